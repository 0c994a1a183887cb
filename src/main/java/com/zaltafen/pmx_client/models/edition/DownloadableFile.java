package com.zaltafen.pmx_client.models.edition;

import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;

/**
 * A file of an edition that the download service fetches: a page image or a widget file.
 */
public abstract class DownloadableFile {

    public abstract long getId();

    public abstract long getEditionId() throws EditionNotFoundException, PageNotFoundException;

    public abstract String getDownloadUrl();
}
