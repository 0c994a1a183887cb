/*
 * Downloads a URL over HTTP into a temporary file whose name has the "_dip" suffix, then renames
 * it to the final name and unzips it when possible. The public entry point opens and connects the
 * connection. The private overload then creates the parent directory, copies the stream in
 * 1024-byte chunks and closes every resource. The volatile cancel flag is set by cancel() from
 * another thread and is checked before each chunk is written. A cancellation ends the copy with
 * only a warning log and leaves the "_dip" file in place, while any other failure is logged and
 * rethrown.
 */
package com.zaltafen.pmx_client.utils.download;

import android.util.Log;

import com.zaltafen.pmx_client.exceptions.CancellationException;
import com.zaltafen.pmx_client.utils.io.FileHelper;
import com.zaltafen.pmx_client.utils.io.ZipHelper;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * {@link DownloadHelper} can download and save files.
 */
public class DownloadHelper {

    private static final String LOG_TAG = DownloadHelper.class.getSimpleName();

    public static final String SUFFIX_DOWNLOAD_IN_PROGESS = "_dip";

    /**
     * Volatile so that a cancel() from another thread is seen by the copy loop. Once set it is
     * never cleared, so a later download on the same instance stops at its first chunk.
     */
    private volatile boolean mIsCancelled;

    /**
     * Downloads the file from the given url and writes it on the disk.
     *
     * @param downloadUrl the url to download from
     * @param pathOnDisk  the path to write the downloaded file on
     * @throws Exception if the download fails
     */
    public void downloadAndWriteFileOnDisk(String downloadUrl, String pathOnDisk) throws Exception {
        HttpURLConnection urlConnection = getConnectedHttpURLConnection(downloadUrl);

        downloadAndWriteFileOnDisk(pathOnDisk, urlConnection);
    }

    private HttpURLConnection getConnectedHttpURLConnection(String downloadUrl) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        // Connect timeout in milliseconds: 100 * 1000 is 100 seconds.
        urlConnection.setConnectTimeout(100 * 1000);
        urlConnection.connect();
        return urlConnection;
    }

    private void downloadAndWriteFileOnDisk(String pathOnDisk, HttpURLConnection urlConnection) throws Exception {
        // Everything before the last separator, so "/d/x/a.zip" gives "/d/x". pathOnDisk must
        // contain a separator, because lastIndexOf returning -1 makes substring throw.
        String parentDir = pathOnDisk.substring(0, pathOnDisk.lastIndexOf(File.separator));
        FileHelper.createDirectory(parentDir);

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            inputStream = urlConnection.getInputStream();
            // Bytes go to pathOnDisk + "_dip", so a partly written file never sits at the final
            // path.
            fileOutputStream = new FileOutputStream(pathOnDisk + SUFFIX_DOWNLOAD_IN_PROGESS);
            downloadAndWriteFileOnDisk(inputStream, fileOutputStream);
            // Reached only when the copy loop finishes without cancellation or an exception.
            removeDipSuffixFromFileName(pathOnDisk);
        } catch (CancellationException e) {
            // Cancellation is swallowed, so the caller returns normally without a finished file.
            Log.w(LOG_TAG, ":: downloadAndWriteFileOnDisk ::" + e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, ":: downloadAndWriteFileOnDisk ::", e);
            throw e;
        } finally {
            // Runs on success, on cancellation and on rethrow, so the streams and the connection
            // are always released.
            IOUtils.closeInputStream(inputStream);
            IOUtils.closeOutputStream(fileOutputStream);
            urlConnection.disconnect();
        }
    }

    private void removeDipSuffixFromFileName(String pathOnDisk) {
        // The file name is the part after the last separator, so "/d/a.zip" renames "/d/a.zip_dip"
        // to "a.zip".
        int fileNameStartIndex = pathOnDisk.lastIndexOf(File.separator) + 1;
        int fileNameEndIndex = pathOnDisk.length();
        String fileNameWithoutSuffix = pathOnDisk.substring(fileNameStartIndex, fileNameEndIndex);

        FileHelper.renameFile(pathOnDisk + SUFFIX_DOWNLOAD_IN_PROGESS, fileNameWithoutSuffix);

        // Removes every ".zip" in the path, so "/d/a.zip" unzips into "/d/a".
        String unzippedFilePath = pathOnDisk.replace(".zip", "");

        ZipHelper.unzipIfPossible(pathOnDisk, unzippedFilePath);
    }

    private void downloadAndWriteFileOnDisk(InputStream inputStream, OutputStream outputStream) throws IOException, CancellationException {
        byte[] buffer = new byte[1024];
        int numRead;

        while ((numRead = inputStream.read(buffer)) > 0) {
            // Checked after a chunk is read but before it is written, so the chunk that sees the
            // cancel is dropped.
            if (isCancelled()) {
                throw new CancellationException();
            }

            writeFileOnDisk(outputStream, buffer, numRead);
        }
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Protected, so a subclass can intercept each chunk write.
     */
    protected void writeFileOnDisk(OutputStream outputStream, byte[] buffer, int numRead) throws IOException {
        outputStream.write(buffer, 0, numRead);
    }

    public void cancel() {
        mIsCancelled = true;
    }
}
