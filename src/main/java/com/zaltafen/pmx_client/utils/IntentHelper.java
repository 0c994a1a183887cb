/*
 * Builds plain-text send intents, and the email variant is built on top of the text one.
 */
package com.zaltafen.pmx_client.utils;

import android.content.Intent;

/**
 * Builds the send intents used for sharing.
 */
public class IntentHelper {

    private static final String MIME_TEXT_PLAIN = "text/plain";
    private static final String MIME_EMAIL = "message/rfc822";

    public static Intent getBaseSendTextIntent(String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MIME_TEXT_PLAIN);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /**
     * The email intent starts from the text intent so the body sits in EXTRA_TEXT, and then its
     * type is replaced. EXTRA_EMAIL takes an array, which is why the single address is wrapped.
     */
    public static Intent getEmailShareIntent(String to, String subject, String body) {
        Intent intent = getBaseSendTextIntent(body);
        intent.setType(MIME_EMAIL);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        return intent;
    }
}
