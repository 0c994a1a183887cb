/*
 * Tells the download machinery how to fetch the file of one widget, with the URL, id, edition and
 * on-disk check taken from the Widget. The target path depends on the kind of widget. File widgets
 * go straight to their own file path, and any other widget gets a zip path in its edition's
 * widgets folder.
 */
package com.zaltafen.pmx_client.callables.download;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.models.edition.Edition;
import com.zaltafen.pmx_client.models.edition.Widget;
import com.zaltafen.pmx_client.utils.download.DownloadHelper;
import com.zaltafen.pmx_client.utils.io.FileHelper;

/**
 * Downloads the file of a widget as a plain file. Media widgets are stored under their file path;
 * HTML packages are stored as "&lt;id&gt;.zip", which {@link DownloadHelper} unzips into the
 * widget's folder.
 */
public class WidgetDownloadCallable extends DownloadCallable {

    private final Widget mWidget;

    public WidgetDownloadCallable(Widget widget) {
        mWidget = widget;
    }

    @Override
    protected DownloadHelper getDownloadHelper() {
        // The plain helper, so the file is written unencrypted.
        return new DownloadHelper();
    }

    @Override
    public boolean hasResourceOnDisk() {
        return mWidget.hasResourceOnDisk();
    }

    @Override
    public Edition getEdition() throws EditionNotFoundException, PageNotFoundException {
        return mWidget.getEdition();
    }

    @Override
    public String getDownloadUrl() {
        return mWidget.getDownloadUrl();
    }

    @Override
    public long getFileId() {
        return mWidget.mId;
    }

    @Override
    protected String getPathToFile() throws EditionNotFoundException, PageNotFoundException {
        // isFileWidget picks between the widget's own file path and the zip path.
        return mWidget.isFileWidget() ? mWidget.getFilePath() : getPathToZip();
    }

    private String getPathToZip() throws PageNotFoundException {
        // For a widget with mId 17 the path is its edition's widgets folder path, then "17", then
        // SUFFIX_ZIP, with no separator added here.
        return FileHelper.getWidgetsFolderPath(mWidget.getEditionId()) + mWidget.mId + FileHelper.SUFFIX_ZIP;
    }

    @Override
    public long getEditionId() throws PageNotFoundException {
        // Declares only PageNotFoundException, unlike getEdition.
        return mWidget.getEditionId();
    }
}
