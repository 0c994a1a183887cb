/*
 * Converts between JSON and the app's model objects with Gson. Static methods read a Reader or
 * String into profile, user, edition, cover, search, receipt and error models, and matching
 * methods write models, Amazon purchase responses and wrapped receipt or query values back to JSON
 * strings. Each call builds its own Gson instance, so the methods share no state and can be called
 * in any order. Only the user parsers do work after deserialization, and the download-URL parser
 * returns a single field rather than the parsed object.
 */
package com.zaltafen.pmx_client.utils;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.google.gson.Gson;
import com.zaltafen.pmx_client.models.ServerError;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.EditionDownloadResponse;
import com.zaltafen.pmx_client.models.inappbilling.GoogleReceipt;
import com.zaltafen.pmx_client.models.inappbilling.RestoreReceipt;
import com.zaltafen.pmx_client.models.profile.Cover;
import com.zaltafen.pmx_client.models.profile.CoversContainer;
import com.zaltafen.pmx_client.models.profile.Profile;
import com.zaltafen.pmx_client.models.search.SearchPhrase;
import com.zaltafen.pmx_client.models.search.SearchResult;
import com.zaltafen.pmx_client.models.user.User;

import java.io.Reader;
import java.util.ArrayList;

public class GsonHelper {


    public static final String USER = "user";
    private static final String LOG_TAG = GsonHelper.class.getSimpleName();

    public static Profile parseProfileFromReader(Reader reader) throws Exception {
        return new Gson().fromJson(reader, Profile.class);
    }

    public static User parseUserFromReader(Reader reader) throws Exception {
        User user = new Gson().fromJson(reader, User.class);
        // Gson fills fields directly without running model logic, so
        // initSubscriptionUrlsFromJsonHalLinks has to be called after parsing for its derived
        // values to be set before the user is returned.
        user.initSubscriptionUrlsFromJsonHalLinks();
        return user;
    }

    /**
     * Same steps as the Reader overload, so a user parsed from a stored string ends up in the same
     * state as one read from a stream.
     */
    public static User parseUserFromReader(String jsonString) throws Exception {
        User user = new Gson().fromJson(jsonString, User.class);
        user.initSubscriptionUrlsFromJsonHalLinks();
        return user;
    }

    public static Edition parseEditionFromReader(Reader reader) throws Exception {
        return new Gson().fromJson(reader, Edition.class);
    }

    public static Edition parseEditionFromReader(String source) throws Exception {
        return new Gson().fromJson(source, Edition.class);
    }

    public static String parseCoverToJson(Cover cover) {
        return new Gson().toJson(cover);
    }

    public static Cover parseCoverFromJson(String source) throws Exception {
        return new Gson().fromJson(source, Cover.class);
    }

    public static String parseSearchResultToJson(SearchResult searchResult) {
        return new Gson().toJson(searchResult);
    }

    public static SearchResult parseSearchResultFromJson(String string) {
        return new Gson().fromJson(string, SearchResult.class);
    }

    public static CoversContainer parseCoversContainerFromReader(Reader reader) throws Exception {
        return new Gson().fromJson(reader, CoversContainer.class);
    }

    public static String parseEditionDownloadUrlFromReader(Reader reader) throws Exception {
        // The body is parsed into EditionDownloadResponse only to read its edition JSON URL; the
        // wrapper object is not kept.
        EditionDownloadResponse response = new Gson().fromJson(reader, EditionDownloadResponse.class);
        return response.getEditionJsonUrl();
    }

    public static String parseAmazonPurchaseResponseToJson(PurchaseResponse purchaseResponse) {
        return new Gson().toJson(purchaseResponse);
    }

    public static String parsePurchaseReceiptsToJson(
            ArrayList<GoogleReceipt> receipts) {
        // The list is wrapped in RestoreReceipt so the output has that object's shape instead of a
        // bare JSON array.
        return new Gson().toJson(new RestoreReceipt(receipts));
    }

    public static GoogleReceipt parseGoogleReceiptFromJson(String string)
            throws Exception {
        return new Gson().fromJson(string, GoogleReceipt.class);
    }

    public static ServerError parseServerErrorFromJson(String string)
            throws Exception {
        return new Gson().fromJson(string, ServerError.class);
    }

    public static String parseSearchPhraseToJson(String query) {
        // Wrapping the query in SearchPhrase makes the output a JSON object holding the query
        // rather than a plain quoted string.
        return new Gson().toJson(new SearchPhrase(query));
    }

    public static String parseAmazonPurchaseUpdatesResponseToJson(
            PurchaseUpdatesResponse purchaseUpdatesResponse) {
        return new Gson().toJson(purchaseUpdatesResponse);
    }

}
