/*
 * Stores a single edition page as an ORMLite "pages" row, also filled from JSON, with its image
 * URL, size, position, index and widgets. As a DownloadableFile it gives the image URL for
 * download and, through FileHelper, the local image and thumbnail paths. These paths depend on the
 * owning edition's id. That id comes from the linked Edition when one is set, or else from a
 * database lookup that is then cached in memory. Widget access copies the foreign collection and
 * returns an empty list on failure.
 */
package com.zaltafen.pmx_client.models.edition;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.utils.Toaster;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = Page.DB_TABLE_NAME)
public class Page extends DownloadableFile implements HasResource {
	public static final String LOG_TAG = Page.class.getSimpleName();
	public static final String DB_TABLE_NAME = "pages";
	public static final String DB_COLUMN_ID = "id";
	public static final String DB_COLUMN_INDEX = "index";
	public static final String DB_COLUMN_IMAGE_URL = "image_url";
	public static final String DB_COLUMN_HEIGHT = "height";
	public static final String DB_COLUMN_WIDTH = "width";
	public static final String DB_COLUMN_POSITION = "position";
	public static final String DB_COLUMN_EDITION_ID = "edition_id";
	public static final String DB_COLUMN_WIDGETS_ID = "widgets_id";

	@DatabaseField(columnName = DB_COLUMN_INDEX)
	public int mIndex;

	@DatabaseField(columnName = DB_COLUMN_EDITION_ID, foreign = true, foreignAutoRefresh = true)
	private Edition mEdition;

	@DatabaseField(columnName = DB_COLUMN_IMAGE_URL)
	@SerializedName("image")
	public String mImageUrl;

	@DatabaseField(columnName = DB_COLUMN_POSITION)
	@SerializedName("position")
	public int mPosition;

	@DatabaseField(columnName = DB_COLUMN_HEIGHT)
	@SerializedName("height")
	public int mHeight;

	@DatabaseField(columnName = DB_COLUMN_WIDTH)
	@SerializedName("width")
	public int mWidth;

	@ForeignCollectionField(columnName = DB_COLUMN_WIDGETS_ID)
	@SerializedName("widgets")
	private Collection<Widget> mWidgets;

	@DatabaseField(id = true, columnName = DB_COLUMN_ID)
	@SerializedName("id")
	public long mId;

	/**
	 * Not a database column. Zero means no lookup has been made yet, so a lookup that returns zero
	 * is repeated on each call.
	 */
	private long mCachedEditionId;

	public Page() {
	}

	public Page(long id) {
		mId = id;
	}

	public Page(long id, long editionId) {
		mId = id;
		// Builds a stub Edition that carries only the id, which is enough for getEditionId and
		// path building.
		mEdition = new Edition(editionId);
	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public long getEditionId() throws EditionNotFoundException {
		return (mEdition == null) ? getEditionIdFromDatabase() : mEdition.mId;
	}

	private long getEditionIdFromDatabase() throws EditionNotFoundException {
		if (mCachedEditionId == 0) {
			mCachedEditionId = DatabaseHelper.getEditionIdOfPage(mId);
		}
		return mCachedEditionId;
	}

	@Override
	public void deleteResources() throws EditionNotFoundException {
		// Both paths need the edition id, so a missing edition throws before any file is deleted.
		FileHelper.deleteFile(getImagePath());
		FileHelper.deleteFile(getThumbnailPath());
	}

	public void setEditionId(long editionId) {
		// Reuses an existing Edition object and changes its id in place, so any other holder of
		// that object sees the new id too.
		if (mEdition == null) {
			mEdition = new Edition(editionId);
		} else {
			mEdition.mId = editionId;
		}
	}

	@Override
	public String getDownloadUrl() {
		return mImageUrl;
	}

	public String getImagePath() throws EditionNotFoundException {
		return FileHelper.getPathToPage(this);
	}

	public String getThumbnailPath() throws EditionNotFoundException {
		return FileHelper.getPathToPageThumbnail(this);
	}

	public List<Widget> getWidgets() {
		List<Widget> widgets;
		try {
			// Returns a new list on each call, and a database error shows a toast and gives an
			// empty list.
			widgets = queryWidgetsFromDatabase();
		} catch (Exception e) {
			Toaster.toastLong(R.string.toast_error_database_widgets);
			widgets = new ArrayList<Widget>();
		}
		return widgets;
	}

	private List<Widget> queryWidgetsFromDatabase() {
		Collection<Widget> widgets = mWidgets;
		return Utils.isCollectionEmpty(widgets) ? new ArrayList<Widget>() : new ArrayList<Widget>(widgets);
	}

	public void setWidgets(List<Widget> widgets) {
		mWidgets = widgets;
	}

	public void setEdition(Edition edition) {
		mEdition = edition;
	}

	@Override
	public boolean hasResourceOnDisk() {
		boolean isExisting;
		try {
			isExisting = FileHelper.isExisting(getImagePath());
		} catch (Exception e) {
			// Path errors such as a missing edition are logged and counted as no file on disk, so
			// callers see only true or false.
			Log.e(LOG_TAG, ":: hasResourceOnDisk ::" + e, e);
			isExisting = false;
		}
		return isExisting;
	}

	public Edition getEdition() throws EditionNotFoundException {
		// With no linked edition, this makes two database lookups, first for the id and then for
		// the row, and caches neither result.
		return (mEdition == null) ? DatabaseHelper.getEdition(DatabaseHelper.getEditionIdOfPage(mId)) : mEdition;
	}
}
