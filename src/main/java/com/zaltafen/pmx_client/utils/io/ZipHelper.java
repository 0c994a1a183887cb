/*
 * Extracts a zip archive entry by entry into destinationDir. unzipIfPossible filters by suffix and
 * existence, and tryUnzip turns IO failures into log lines. unzip walks the entries in order, and
 * writeEntry creates directories or copies one file entry's bytes.
 */
package com.zaltafen.pmx_client.utils.io;

import android.util.Log;

import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks downloaded zip packages (HTML widgets) next to the zip file.
 */
public class ZipHelper {

    private static final String LOG_TAG = ZipHelper.class.getSimpleName();

    /**
     * Unzips the file into destinationDir when its name ends with ".zip"; other files are left
     * alone. Failures are logged.
     */
    public static void unzipIfPossible(String zipPath, String destinationDir) {
        // A name ending in .zip is not enough; the path must also be an existing file, or nothing
        // happens.
        if (zipPath.endsWith(FileHelper.SUFFIX_ZIP) && FileHelper.isFile(zipPath)) {
            tryUnzip(zipPath, destinationDir);
        }
    }

    private static void tryUnzip(String zipPath, String destinationDir) {
        try {
            unzip(zipPath, destinationDir);
        } catch (IOException e) {
            // A failure stops extraction, and the entries already written stay in destinationDir.
            Log.e(LOG_TAG, ":: tryUnzip ::" + e, e);
        }
    }

    private static void unzip(String zipPath, String destinationDir) throws IOException {
        ZipInputStream zipInputStream = null;

        try {
            zipInputStream = new ZipInputStream(new FileInputStream(zipPath));
            ZipEntry entry;

            // getNextEntry closes the previous entry and moves the stream to the start of the next
            // entry's data.
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // The entry name is resolved against destinationDir, so nested names such as
                // a/b.html land in subdirectories.
                writeEntry(zipInputStream, entry, new File(destinationDir, entry.getName()));
            }

        } finally {
            // Runs even when an entry fails, so the archive file is closed on every path.
            IOUtils.closeInputStream(zipInputStream);
        }
    }

    private static void writeEntry(InputStream inputStream, ZipEntry entry, File target) throws IOException {
        if (entry.isDirectory()) {
            FileHelper.createDirectory(target);
            return;
        }

        // Parents are created for file entries, because an archive may list a file before its
        // directory entry or have no directory entry at all.
        FileHelper.createDirectory(target.getParentFile());
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(target);
            byte[] buffer = new byte[1024];
            int numRead;

            // ZipInputStream returns -1 at the end of the current entry, so this loop copies
            // exactly one entry's bytes.
            while ((numRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, numRead);
            }

        } finally {
            // Closed in finally, so a failed write does not leave the output file open.
            IOUtils.closeOutputStream(outputStream);
        }
    }
}
