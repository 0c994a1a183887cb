/*
 * Closes streams and only logs an IOException through DebugLogger instead of throwing it; both
 * public methods share closeQuietly.
 */
package com.zaltafen.server.communication.tools;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {

    public static void closeInputStream(InputStream inputStream) {
        closeQuietly(inputStream);
    }

    public static void closeOutputStream(OutputStream outputStream) {
        closeQuietly(outputStream);
    }

    private static void closeQuietly(Closeable closeable) {
        // A null stream, e.g. one that was never opened, is ignored.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            DebugLogger.e("close failed", e);
        }
    }
}
