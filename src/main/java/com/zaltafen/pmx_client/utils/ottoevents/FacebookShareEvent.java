package com.zaltafen.pmx_client.utils.ottoevents;

/**
 * The Facebook sharing button of the reader toolbar was tapped.
 */
public class FacebookShareEvent {
}
