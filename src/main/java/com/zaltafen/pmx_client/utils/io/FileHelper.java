/*
 * Resolves and manages the app's storage tree under <external
 * storage>/Android/data/<package>/files/. That tree holds per-edition folders with pages/,
 * pages/thumbnails/ and widgets/, plus bookmarks/ and covers/. Folder paths are built through
 * getFullPath, whose result always ends with a slash, so ids and suffixes are appended to it
 * directly. Image helpers read page files through DecryptionInputStream, scale or clip them, and
 * write results with saveBitmapOnDisk, which first creates the parent folder and, through
 * createDirectory, a .nomedia marker in the files root. Methods ending in Async hand work to
 * background tasks via Utils.executeBackgroundTask; createPageBookmarkThumbnailAsync crops on the
 * caller's thread and only its save runs in the background.
 */
package com.zaltafen.pmx_client.utils.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.zaltafen.pmx_client.PMXApplication;
import com.zaltafen.pmx_client.callables.download.DownloadCallable;
import com.zaltafen.pmx_client.callables.download.PageDownloadCallable;
import com.zaltafen.pmx_client.callables.download.WidgetDownloadCallable;
import com.zaltafen.pmx_client.exceptions.BookmarkNotFoundException;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.FileNameExtractionException;
import com.zaltafen.pmx_client.exceptions.LoadBitmapException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.listener.AutomatikInvokerTaskListener;
import com.zaltafen.pmx_client.listener.OnBitmapSavedListener;
import com.zaltafen.pmx_client.models.Bookmark;
import com.zaltafen.pmx_client.models.edition.Page;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.task.AutomaticInvokerTask;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.download.DownloadManager;
import com.zaltafen.server.communication.tools.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileHelper {

    public static final String LOG_TAG = FileHelper.class.getSimpleName();

    public static final String PREFIX_LOCAL_FILE = "file://";

    public static final String SUFFIX_ZIP = ".zip";
    public static final String SUFFIX_NOMEDIA = ".nomedia";
    public static final String SUFFIX_JPEG = ".jpeg";
    public static final String SUFFIX_JPG = ".jpg";
    public static final String SUFFIX_MP4 = ".mp4";
    public static final String SUFFIX_MP3 = ".mp3";

    public static final String INDEX_HTML = "index.html";
    public static final String MIME_TYPE_TEXT_HTML = "text/html";
    public static final String MIME_TYPE_MESSAGE = "message/*";
    public static final String MIME_TYPE_VIDEO = "video/mp4";
    public static final String MIME_TYPE_AUDIO = "audio/mp3";

    public static final String THUMBNAILS = "thumbnails";
    public static final String THUMBNAILS_FOLDER = "thumbnails/";
    /**
     * Base thumbnail width before scaling by display density; with density 2.0 a page thumbnail is
     * 200 px wide.
     */
    public static final int PAGE_THUMBNAIL_WIDTH = 100;

    public static final String ENCODING_UTF8 = "utf-8";

    public static final String FILES_FOLDER = "files/";
    public static final String EDITION_FOLDER = "editions/";
    public static final String PAGES_FOLDER = "pages/";
    public static final String WIDGETS_FOLDER = "widgets/";
    public static final String BOOKMARKS_FOLDER = "bookmarks/";
    public static final String COVERS_FOLDER = "covers/";

    /**
     * Three-state result of exists: IS_FILE for a regular file, IS_DIRECTORY for anything else
     * that exists, IS_NOTHING for a missing, null or empty path.
     */
    public static final int IS_NOTHING = 0;
    public static final int IS_FILE = 1;
    public static final int IS_DIRECTORY = -1;

    public static boolean createDirectory(String path) {
        return createDirectory(new File(path));
    }

    /**
     * Creates the folder with any missing parents, then makes sure the files root (not the given
     * folder) holds a .nomedia marker. The result reflects the final state, so it is true even
     * when mkdirs returned false because the folder already existed.
     */
    public static boolean createDirectory(File file) {
        file.mkdirs();

        String directoryPath = getFullPath("");

        // directoryPath ends with a slash, so this checks ".../files/.nomedia".
        if (!isExisting(directoryPath + SUFFIX_NOMEDIA)) {
            tryCreateNoMediaFile(directoryPath);
        }

        return file.exists() && file.isDirectory();
    }

    /**
     * Failure to create the marker is only logged and never changes createDirectory's result.
     */
    private static void tryCreateNoMediaFile(String path) {
        try {
            createNoMediaFile(path);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Couldn't create directory " + path, e);
        }
    }

    private static void createNoMediaFile(String path) throws IOException {
        // createNewFile returns false when the marker already exists, which only changes the debug
        // log line.
        boolean noMediaFileCreated = new File(path, SUFFIX_NOMEDIA).createNewFile();

        if (noMediaFileCreated) {
            Log.d(LOG_TAG, ".nomedia-file created");

        } else {
            Log.d(LOG_TAG, ".nomedia-file not created");
        }
    }

    /**
     * Writable external storage reports MEDIA_MOUNTED; any other state, including a read-only
     * mount, yields false.
     */
    public static boolean hasSdcardAccess() {
        String state = Environment.getExternalStorageState();

        return state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    public static boolean isFile(String path) {
        return exists(path) == IS_FILE;
    }

    /**
     * Null or empty paths short-circuit to IS_NOTHING without touching the filesystem; an existing
     * entry that is not a regular file counts as a directory.
     */
    private static int exists(String path) {
        if (path != null && path.length() > 0) {
            File file = new File(path);

            if (file.exists()) {
                return file.isFile() ? IS_FILE : IS_DIRECTORY;
            }
        }

        return IS_NOTHING;
    }

    public static boolean isDirectory(String path) {
        return exists(path) == IS_DIRECTORY;
    }

    public static boolean isExisting(String path) {
        return exists(path) != IS_NOTHING;
    }

    public static String[] getAllFiles(String path) {
        return getAllFiles(path, false);
    }

    /**
     * Returns the entry names of a directory sorted as strings, so "10.jpg" comes before "9.jpg".
     * File.list returns null when the path is not a readable directory, and that null is passed
     * straight back, so callers must check it.
     */
    public static String[] getAllFiles(String path, boolean addPath) {
        File file = new File(path);
        String[] allFiles = file.list();

        if (allFiles != null && allFiles.length > 0) {
            Arrays.sort(allFiles);

            if (addPath) {
                // Adds a separator only when missing, so "a/b" and "a/b/" both give entries like
                // "a/b/7.jpg".
                String pathWithSlash = path.endsWith("/") ? path : path.concat("/");

                for (int i = 0; i < allFiles.length; i++) {
                    allFiles[i] = pathWithSlash + allFiles[i];
                }
            }
        }

        return allFiles;
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        return deleteFile(file, true);
    }

    /**
     * Deletes a file or a whole folder tree. Only the top-level call renames; children are deleted
     * in place with sync false. Deletion stops at the first child that cannot be removed and
     * returns false, leaving the rest of the tree and the renamed parent on disk.
     */
    private static boolean deleteFile(File file, boolean sync) {
        boolean success = false;

        if (file != null) {
            // Move the file to a unique name first so the original path is free immediately
            if (sync) {
                // The millisecond count is appended with no separator, so ".../editions/42"
                // becomes ".../editions/42" followed by those digits.
                File fileToSync = new File(file.getAbsolutePath() + System.currentTimeMillis());
                file.renameTo(fileToSync);
                file = fileToSync;
            }

            // An empty folder skips the loop and success comes from file.delete() alone.
            if (file.isDirectory()) {
                String[] children = file.list();

                for (int i = 0; children != null && i < children.length; i++) {
                    success = deleteFile(new File(file, children[i]), false);

                    if (!success) {
                        return success;
                    }
                }
            }

            success = file.delete();
        }

        return success;
    }

    public static String getFilesFolderPath() {
        return getFullPath("");
    }

    /**
     * No trailing slash here: getPathToEdition(42) gives ".../files/editions/42", the form
     * deleteFile receives.
     */
    public static String getPathToEdition(long editionId) {
        return getEditionsFolderPath() + editionId;
    }

    public static String getEditionsFolderPath() {
        return getFullPath(EDITION_FOLDER);
    }

    /**
     * Example: editionId 42 gives ".../files/editions/42/pages/", the trailing slash coming from
     * getFullPath.
     */
    public static String getPagesFolderPath(long editionId) {
        StringBuilder builder = new StringBuilder(EDITION_FOLDER).append(editionId).append(File.separator)
                .append(PAGES_FOLDER);

        return getFullPath(builder.toString());
    }

    /**
     * Page images are named by page id with a .jpg suffix, e.g. page 7 of edition 42 is
     * ".../editions/42/pages/7.jpg"; getEditionId can throw EditionNotFoundException.
     */
    public static String getPathToPage(final Page page) throws EditionNotFoundException {
        long editionId = page.getEditionId();

        StringBuilder stringBuilder = new StringBuilder(getPagesFolderPath(editionId));
        stringBuilder.append(page.mId).append(SUFFIX_JPG);

        return stringBuilder.toString();
    }

    /**
     * Thumbnails live in a subfolder of the pages folder, which is why the id scan in addFileId
     * skips the "thumbnails" entry.
     */
    public static String getPageThumbnailsFolderPath(long editionId) {
        StringBuilder builder = new StringBuilder(getPagesFolderPath(editionId));
        builder.append(THUMBNAILS_FOLDER);

        return builder.toString();
    }

    public static String getPathToPageThumbnail(final Page page) throws EditionNotFoundException {
        long editionId = page.getEditionId();

        StringBuilder stringBuilder = new StringBuilder(getPageThumbnailsFolderPath(editionId));
        stringBuilder.append(page.mId).append(SUFFIX_JPG);

        return stringBuilder.toString();
    }

    /**
     * Widget files sit directly in the widgets folder as the widget id followed by the widget's
     * own suffix, e.g. widget 5 with suffix ".mp4" gives ".../widgets/5.mp4".
     */
    public static String getPathToWidget(final Widget widget) throws EditionNotFoundException, PageNotFoundException {
        long editionId = widget.getEditionId();
        long widgetId = widget.mId;

        StringBuilder stringBuilder = new StringBuilder(getPathToWidgetFolder(editionId, widgetId));
        stringBuilder.append(widget.getFileSuffix());

        return stringBuilder.toString();
    }

    private static String getPathToWidgetFolder(long editionId, long widgetId) {
        StringBuilder stringBuilder = new StringBuilder(getWidgetsFolderPath(editionId));
        stringBuilder.append(widgetId);

        return stringBuilder.toString();
    }

    public static String getWidgetsFolderPath(long editionId) {
        StringBuilder builder = new StringBuilder(EDITION_FOLDER).append(editionId).append(File.separator)
                .append(WIDGETS_FOLDER);

        return getFullPath(builder.toString());
    }

    /**
     * Bookmark images are named by page id inside a per-edition folder, e.g.
     * ".../files/bookmarks/42/7.jpg".
     */
    public static String getPathToBookmarkImage(final Bookmark bookmark) throws PageNotFoundException,
            BookmarkNotFoundException, EditionNotFoundException {

        StringBuilder stringBuilder = new StringBuilder(getBookmarksFolderPath(bookmark));
        stringBuilder.append(bookmark.getPageId()).append(SUFFIX_JPG);
        return stringBuilder.toString();
    }

    /**
     * prepareRelativePath adds the slash after the edition id, so the result ends with "/".
     */
    public static String getBookmarksFolderPath(Bookmark bookmark) throws EditionNotFoundException {
        StringBuilder stringBuilder = new StringBuilder(BOOKMARKS_FOLDER);
        stringBuilder.append(bookmark.getEditionId());
        return getFullPath(stringBuilder.toString());
    }

    public static String getCoversFolderPath() {
        StringBuilder builder = new StringBuilder(COVERS_FOLDER);
        return getFullPath(builder.toString());
    }

    /**
     * The cover is stored under whatever name Utils.extractFileName derives from the url; failures
     * surface as FileNameExtractionException.
     */
    public static String getPathToCover(String url) throws FileNameExtractionException {
        String imageFileName = Utils.extractFileName(url);
        StringBuilder stringBuilder = new StringBuilder(getCoversFolderPath());
        return stringBuilder.append(imageFileName).toString();
    }

    public static String getLocalFilePath(String path) {
        StringBuilder builder = new StringBuilder(PREFIX_LOCAL_FILE);
        builder.append(path);

        return builder.toString();
    }

    /**
     * Builds "<application folder>files/<relative>/"; an empty relative path yields just the files
     * root with its trailing slash.
     */
    private static String getFullPath(String relativePath) {
        StringBuilder builder = new StringBuilder();
        builder.append(getApplicationFolder()).append(FILES_FOLDER).append(prepareRelativePath(relativePath));

        return builder.toString();
    }

    /**
     * Needs PMXApplication.getInstance() to be available; the result always ends with "/", so
     * FILES_FOLDER can be appended directly.
     */
    public static String getApplicationFolder() {
        StringBuilder builder = new StringBuilder();
        builder.append(Environment.getExternalStorageDirectory()).append("/Android/data/")
                .append(PMXApplication.getInstance().getPackageName()).append("/");

        return builder.toString();
    }

    /**
     * Empty paths stay empty so getFullPath("") does not produce a double slash.
     */
    private static String prepareRelativePath(String relativePath) {
        if (!relativePath.endsWith("/") && !relativePath.isEmpty()) {
            relativePath = relativePath.concat("/");
        }

        return relativePath;
    }

    /**
     * The path must contain a separator, otherwise lastIndexOf returns -1 and substring throws.
     * The new File is returned even if renameTo fails, so check exists() on it when that matters.
     */
    public static File renameFile(String filePath, String newName) {
        int fileNameStartIndex = filePath.lastIndexOf(File.separator);
        String directory = filePath.substring(0, fileNameStartIndex);

        File newFile = new File(directory, newName);
        new File(filePath).renameTo(newFile);

        return newFile;
    }

    /**
     * Runs the synchronous count in doInBackground of a task built with taskListener, keeping the
     * directory scan off the calling thread.
     */
    public static void getAmountOfFilesOnDiskOfEditionAsync(final long editionId,
                                                            AutomatikInvokerTaskListener<Integer> taskListener) {

        AutomaticInvokerTask<Integer> task = new AutomaticInvokerTask<Integer>(taskListener) {

            @Override
            protected Integer doInBackground(Void... params) {
                return getAmountOfFilesOnDiskOfEdition(editionId);
            }

        };

        Utils.executeBackgroundTask(task);
    }

    /**
     * Adds the ids found in the pages folder to those in the widgets folder; a missing folder
     * contributes zero. Example: pages holding 1.jpg, 2.jpg and thumbnails plus widgets holding
     * 5.mp4 and 6.mp4_dip gives 3.
     */
    public static int getAmountOfFilesOnDiskOfEdition(long editionId) {
        List<Long> fileIds = getIdsOfFilesOnDiskOfEdition(editionId, PageDownloadCallable.class);
        fileIds.addAll(getIdsOfFilesOnDiskOfEdition(editionId, WidgetDownloadCallable.class));

        return fileIds.size();
    }

    /**
     * Lists the folder chosen for the callable type and turns each entry name into an id; filtered
     * and unparseable names are left out, so the list may be shorter than the folder.
     */
    public static List<Long> getIdsOfFilesOnDiskOfEdition(long editionId,
                                                          Class<? extends DownloadCallable> downloadCallable) {

        String downloadFolderPath = getDownloadFolderPath(editionId, downloadCallable);

        String[] fileNames = getAllFiles(downloadFolderPath);
        List<Long> fileIds = new ArrayList<>();

        if (fileNames != null) {
            for (String file : fileNames) {
                addFileIdIfNeeded(fileIds, file);
            }
        }

        return fileIds;
    }

    private static String getDownloadFolderPath(long editionId, Class<? extends DownloadCallable> downloadCallable) {
        String downloadFolderPath;

        // Any class other than PageDownloadCallable, not just WidgetDownloadCallable, maps to the
        // widgets folder.
        if (downloadCallable.equals(PageDownloadCallable.class)) {
            downloadFolderPath = getPagesFolderPath(editionId);

        } else {
            downloadFolderPath = getWidgetsFolderPath(editionId);
        }

        return downloadFolderPath;
    }

    private static void addFileIdIfNeeded(List<Long> fileIds, String file) {
        // Names ending in "_dip" or ".zip" are dropped before any parsing is tried.
        boolean inProgressOrZipped = file.endsWith("_dip") || file.endsWith(SUFFIX_ZIP);

        if (!inProgressOrZipped) {
            tryAddFileId(fileIds, file);
        }
    }

    /**
     * A non-numeric name such as "abc.jpg" is logged and skipped instead of aborting the whole
     * scan.
     */
    private static void tryAddFileId(List<Long> fileIds, String file) {
        try {
            addFileId(fileIds, file);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, ":: tryAddFileId ::" + e, e);
        }
    }

    private static void addFileId(List<Long> fileIds, String file) {
        boolean isThumbnailsFolder = file.equals(THUMBNAILS);

        if (!isThumbnailsFolder) {
            // Example: "12.jpg" is cut to "12" and parsed as 12.
            long id = Long.valueOf(prepareFileNameForIdExctraction(file));
            fileIds.add(id);
        }
    }

    /**
     * Only the last extension is removed, so "12.tar.gz" becomes "12.tar", which then fails to
     * parse and is skipped by tryAddFileId.
     */
    private static String prepareFileNameForIdExctraction(String file) {
        if (file.contains(".")) {
            file = file.substring(0, file.lastIndexOf("."));
        }

        return file;
    }

    /**
     * listener must be non-null: onPostExecute calls it on the main thread whether or not the
     * thumbnail was written, because tryCreateAndSavePageThumbnail swallows every exception.
     */
    public static void createAndSavePageThumbnailAsnyc(final Page page, OnBitmapSavedListener listener) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                tryCreateAndSavePageThumbnail(page);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                listener.onBitmapSaved();
            }

        };

        Utils.executeBackgroundTask(task);
    }

    /**
     * Ensures the thumbnails folder exists, then builds the thumbnail; any exception, including a
     * missing page file or a failed decode, is logged and not rethrown.
     */
    public static void tryCreateAndSavePageThumbnail(Page page) {
        try {
            long editionId = page.getEditionId();

            createDirectory(getPageThumbnailsFolderPath(editionId));
            createAndSavePageThumbnail(page);

        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryCreateAndSavePageThumbnail ::" + e, e);
        }
    }

    /**
     * Decodes the page at a quarter of each dimension, then scales to a fixed width keeping the
     * aspect ratio. Example: density 2.0 and a 1000x1500 page decode to about 250x375; ratio 1.5
     * gives 200x300 px, saved to page.getThumbnailPath().
     */
    private static void createAndSavePageThumbnail(Page page) throws FileNotFoundException, EditionNotFoundException {
        float density = PMXApplication.getDisplayMetrics().density;
        int destWidth = (int) (PAGE_THUMBNAIL_WIDTH * density);
        // BitmapFactory returns null when the stream cannot be decoded; the next line then throws,
        // which tryCreateAndSavePageThumbnail catches.
        Bitmap decryptedBitmap = getDecryptedBitmap(page.getImagePath(), 4);

        float heightWidthRatio = (float) decryptedBitmap.getHeight() / decryptedBitmap.getWidth();
        int destHeight = (int) (PAGE_THUMBNAIL_WIDTH * heightWidthRatio * density);

        decryptedBitmap = Bitmap.createScaledBitmap(decryptedBitmap, destWidth, destHeight, true);
        saveBitmapOnDisk(decryptedBitmap, page.getThumbnailPath());
    }

    /**
     * Reads the file through DecryptionInputStream before decoding; inSampleSize 4 gives roughly a
     * quarter of the width and height, and values below 1 act as 1.
     */
    public static Bitmap getDecryptedBitmap(String path, int sampleSize) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        InputStream in = new DecryptionInputStream(new FileInputStream(path));
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Closed in finally, so the stream is released even when decodeStream throws.
            IOUtils.closeInputStream(in);
        }
    }

    /**
     * Same decode options as getDecryptedBitmap, but reads the raw file bytes without the
     * DecryptionInputStream wrapper.
     */
    public static Bitmap getBitmap(String path, int sampleSize) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        InputStream in = new FileInputStream(path);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            IOUtils.closeInputStream(in);
        }
    }

    public static void saveBitmapOnDiskIfNotExistAsync(final Bitmap bitmap, final String filePath) {
        saveBitmapOnDiskIfNotExistAsync(bitmap, filePath, null);
    }

    /**
     * The existence check runs inside doInBackground, so a file present at that moment is left
     * untouched and the bitmap is not written.
     */
    public static void saveBitmapOnDiskIfNotExistAsync(final Bitmap bitmap, final String filePath,
                                                       AutomatikInvokerTaskListener<Void> taskListener) {

        AutomaticInvokerTask<Void> task = new AutomaticInvokerTask<Void>(taskListener) {

            @Override
            protected Void doInBackground(Void... params) {
                if (!isExisting(filePath)) {
                    saveBitmapOnDisk(bitmap, filePath);
                }

                return null;
            }

        };

        Utils.executeBackgroundTask(task);
    }

    /**
     * Creates the parent folder first, so callers need not. PNG is lossless, so the quality value
     * 80 does not change the output. Write errors are only logged and the method returns normally
     * either way.
     */
    public static void saveBitmapOnDisk(final Bitmap bitmap, final String filePath) {
        // The path must contain a separator; everything before the last one is the folder to
        // create.
        int fileNameStartIndex = filePath.lastIndexOf(File.separator);
        String directory = filePath.substring(0, fileNameStartIndex);
        createDirectory(directory);

        FileOutputStream stream = null;

        try {
            stream = new FileOutputStream(new File(filePath));
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);

        } catch (IOException e) {
            Log.e(LOG_TAG, ":: saveBitmapOnDisk ::" + e, e);

        } finally {
            IOUtils.closeOutputStream(stream);
        }
    }

    /**
     * Same flow as saveBitmapOnDisk, but the JPEG bytes at quality 100 pass through
     * EncryptionOutputStream before reaching the file.
     */
    public static void saveBitmapEncryptedOnDisk(final Bitmap bitmap, final String filePath) {
        int fileNameStartIndex = filePath.lastIndexOf(File.separator);
        String directory = filePath.substring(0, fileNameStartIndex);
        createDirectory(directory);

        EncryptionOutputStream stream = null;

        try {
            stream = new EncryptionOutputStream(new FileOutputStream(new File(filePath)));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        } catch (IOException e) {
            Log.e(LOG_TAG, ":: saveBitmapEncryptedOnDisk ::" + e, e);

        } finally {
            IOUtils.closeOutputStream(stream);
        }
    }

    /**
     * Logs and drops any exception from decoding or cropping; the save itself then runs in the
     * background.
     */
    public static void tryCreatePageBookmarkThumbnailAsync(final Bookmark bookmark) {
        try {
            createPageBookmarkThumbnailAsync(bookmark);

        } catch (Exception e) {
            Log.e(LOG_TAG, ":: tryCreatePageBookmarkThumbnailAsync ::", e);
        }
    }

    public static void createPageBookmarkThumbnailAsync(Bookmark bookmark) throws Exception {
        createPageBookmarkThumbnailAsync(bookmark, null);
    }

    /**
     * Decodes the page thumbnail on the calling thread and keeps its top square, width by width,
     * from the top-left corner. The thumbnail must be at least as tall as it is wide, otherwise
     * createBitmap throws; a missing file makes decodeFile return null and getWidth throw.
     * Example: a 200x300 thumbnail yields its top 200x200.
     */
    public static void createPageBookmarkThumbnailAsync(Bookmark bookmark,
                                                        AutomatikInvokerTaskListener<Void> taskListener) throws Exception {

        Bitmap bitmap = BitmapFactory.decodeFile(bookmark.getPageThumbnailPath());
        int squareDimension = bitmap.getWidth();

        Bitmap cutBitmap = Bitmap.createBitmap(bitmap, 0, 0, squareDimension, squareDimension);
        // The save is skipped when a bookmark image already exists at that path.
        saveBitmapOnDiskIfNotExistAsync(cutBitmap, bookmark.getBookmarkImagePath(), taskListener);
    }

    /**
     * Streams the source into the target in 1 KB chunks, overwriting any existing target; both
     * streams are closed in finally even when a read or write fails, and that exception then
     * propagates.
     */
    public static void copy(File sourceFile, File targetFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(sourceFile);
            out = new FileOutputStream(targetFile);

            byte[] buf = new byte[1024];
            int len;
            // FileInputStream.read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

        } finally {
            IOUtils.closeInputStream(in);

            IOUtils.closeOutputStream(out);
        }
    }

    /**
     * Creates the widgets folder, cuts the widget's rectangle out of its page image and saves it
     * to widget.getFilePath().
     */
    public static void createAndSaveClippingOfImageWidget(Widget widget) throws IOException, EditionNotFoundException,
            PageNotFoundException {
        FileHelper.createDirectory(getWidgetsFolderPath(widget.getEditionId()));

        Bitmap clippingBitmap = createClippingOfImageWidget(widget);
        FileHelper.saveBitmapOnDisk(clippingBitmap, widget.getFilePath());
    }

    /**
     * Decodes only the widget's region of the page instead of the whole page. Example: mX 10, mY
     * 20, mWidth 100, mHeight 50 give Rect(10, 20, 110, 70), a 100x50 bitmap.
     */
    private static Bitmap createClippingOfImageWidget(Widget widget) throws IOException, EditionNotFoundException,
            PageNotFoundException {

        File file = new File(widget.getPagePath());

        DecryptionInputStream inputStream = new DecryptionInputStream(new FileInputStream(file));
        BitmapRegionDecoder regionDecoder = null;

        try {
            regionDecoder = BitmapRegionDecoder.newInstance(inputStream, false);

            Rect clipCoordinates = new Rect(widget.mX, widget.mY, widget.mX + widget.mWidth, widget.mY + widget.mHeight);

            return regionDecoder.decodeRegion(clipCoordinates, new BitmapFactory.Options());
        } finally {
            IOUtils.closeInputStream(inputStream);
            if (regionDecoder != null) {
                regionDecoder.recycle();
            }
        }
    }

    /**
     * Every numeric folder name under editions/ becomes an id; other names are logged and skipped.
     * A missing editions folder makes list return null, giving an empty list.
     */
    public static List<Long> getDownloadedEditionIds() {
        ArrayList<Long> downloadedEditionIds = new ArrayList<>();
        File editionsFolder = new File(getEditionsFolderPath());
        String[] directories = editionsFolder.list();

        if (directories != null) {
            for (String directory : directories) {
                tryAddEditionId(downloadedEditionIds, directory);
            }
        }

        return downloadedEditionIds;
    }

    private static void tryAddEditionId(ArrayList<Long> downloadedEditionIds, String directory) {
        try {
            downloadedEditionIds.add(Long.valueOf(directory));

        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, ":: tryAddEditionId ::" + e, e);
        }
    }

    public static void deleteAndCancelAllDownloadedEditionsAsync(AutomatikInvokerTaskListener<Void> taskListener) {
        AutomaticInvokerTask<Void> task = new AutomaticInvokerTask<Void>(taskListener) {

            @Override
            protected Void doInBackground(Void... params) {
                deleteAndCancelAllDownloadedEditions();

                return null;
            }

        };

        Utils.executeBackgroundTask(task);
    }

    /**
     * For each edition folder, any queued download is cancelled before the folder is deleted;
     * deleteFile's result is not checked.
     */
    private static void deleteAndCancelAllDownloadedEditions() {
        List<Long> downloadedEditionIds = getDownloadedEditionIds();

        for (long downloadedEditionId : downloadedEditionIds) {
            cancelDownloadIfNeeded(downloadedEditionId);

            String path = getPathToEdition(downloadedEditionId);
            deleteFile(path);
        }
    }

    private static void cancelDownloadIfNeeded(long downloadedEditionId) {
        DownloadManager downloadManager = DownloadManager.getInstance();

        if (downloadManager.isDownloadInQueue(downloadedEditionId)) {
            downloadManager.cancelEditionDownload(downloadedEditionId);
        }
    }

    /**
     * Renders a nine-patch resource stretched to width by height into a new ARGB_8888 bitmap. Both
     * sizes must be positive or LoadBitmapException is thrown; the resource is decoded and the
     * bounds set before that check.
     */
    public static Bitmap getNinepatchBitmap(Context context, int id, int width, int height)
            throws LoadBitmapException {

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        byte[] chunk = bitmap.getNinePatchChunk();
        // An empty Rect is passed as padding, and the chunk read from the decoded resource tells
        // the drawable which areas stretch.
        NinePatchDrawable patchy = new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), null);
        patchy.setBounds(0, 0, width, height);

        if (width > 0 && height > 0) {
            Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputBitmap);
            patchy.draw(canvas);

            return outputBitmap;
        }

        throw new LoadBitmapException("width and height must be > 0");
    }

    /**
     * A null view is ignored and nothing is written.
     */
    public static void takeScreenshot(View view, String path) {
        if (view != null) {
            Bitmap bitmap = getScreenshotBitmap(view);

            FileHelper.saveBitmapOnDisk(bitmap, path);
        }
    }

    /**
     * Copies the drawing cache with createBitmap so the result stays valid after the cache is
     * disabled and released; invalidate then asks the view to redraw.
     */
    private static Bitmap getScreenshotBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        view.invalidate();
        return bitmap;
    }

    /**
     * The output has the activity's size: the activity screenshot is drawn dimmed, the dialog
     * screenshot is centered over it, and the result is saved with saveBitmapOnDisk. Nothing
     * happens if either view is null.
     */
    public static void mergeDialogActivityScreenshots(View activityView, View dialogView, String path) {
        if (activityView != null && dialogView != null) {
            Bitmap activityBitmap = getScreenshotBitmap(activityView);
            Bitmap dialogBitmap = getScreenshotBitmap(dialogView);

            int width = activityBitmap.getWidth();
            int height = activityBitmap.getHeight();
            Bitmap mergedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Matrix matrix = new Matrix();

            float[] matrixFloats = new float[9];
            // Starts from the dialog view's own transform, so any translation, scale or rotation
            // it already has is kept and the centering offset is added on top.
            dialogView.getMatrix().getValues(matrixFloats);

            // Center the dialog screenshot on top of the activity screenshot
            matrixFloats[Matrix.MTRANS_X] += (width / 2 - dialogBitmap.getWidth() / 2);
            // Integer division: an activity width of 1080 and a dialog width of 800 shift X by 540
            // - 400 = 140 px; Y is shifted the same way using heights.
            matrixFloats[Matrix.MTRANS_Y] += (height / 2 - dialogBitmap.getHeight() / 2);

            matrix.setValues(matrixFloats);

            Canvas canvas = new Canvas(mergedBitmap);
            Paint paint = new Paint(Color.GRAY);
            // LightingColorFilter multiplies each channel by GRAY (0x88 of 0xFF, about 0.53) and
            // adds 1, dimming the activity behind the dialog.
            ColorFilter filter = new LightingColorFilter(Color.GRAY, 1);
            paint.setColorFilter(filter);

            canvas.drawBitmap(activityBitmap, 0, 0, paint);

            // Drawn second and with no paint, so the dialog stays undimmed on top of the activity.
            canvas.drawBitmap(dialogBitmap, matrix, null);

            FileHelper.saveBitmapOnDisk(mergedBitmap, path);
        }
    }

}
