package com.zaltafen.pmx_client.utils;

/**
 * Image URL helpers. A sized image is asked for with the query parameter "width" (in pixels).
 */
public class ImageUtils {

    private static final String WIDTH_PARAMETER = "width";

    /**
     * Sets the query parameter width=N on the image URL, replacing a width already there; e.g.
     * "http://host/p1.jpg" with 100 gives "http://host/p1.jpg?width=100".
     */
    public static String getSizedImageUrlByWidth(String imageUrl, int width) {
        String widthParameter = WIDTH_PARAMETER + "=" + width;
        // matches needs the whole URL to match, hence the leading and trailing .*.
        if (imageUrl.matches(".*[?&]" + WIDTH_PARAMETER + "=.*")) {
            // Keeps the ? or & in front and stops at the next & or #, e.g. "a.jpg?width=50&x=1"
            // with 100 gives "a.jpg?width=100&x=1".
            return imageUrl.replaceFirst("([?&])" + WIDTH_PARAMETER + "=[^&#]*", "$1" + widthParameter);
        }
        return imageUrl + (imageUrl.contains("?") ? "&" : "?") + widthParameter;
    }
}
