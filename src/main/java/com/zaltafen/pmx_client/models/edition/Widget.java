/*
 * Represents an element placed on an edition page, stored by ORMLite in the widgets table and
 * filled from JSON by Gson through matching column and serialized names. The raw type string is
 * mapped to a WidgetType, which in turn decides the file suffix and whether the widget counts as a
 * file, downloadable or external-browser widget. Page getters all go through the foreign Page and
 * throw PageNotFoundException when no page is attached, so setPage or setPageId must be called
 * first. Edition lookups go through the page and fall back to an id given to setFallbackEditionId
 * when the page cannot supply one.
 */
package com.zaltafen.pmx_client.models.edition;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.database.DatabaseHelper;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Downloads come from mContent via getDownloadUrl, and the local copy lives at the path FileHelper
 * derives from this widget.
 */
@DatabaseTable(tableName = "widgets")
public class Widget extends DownloadableFile implements HasResource {

	/**
	 * Raw type strings as they arrive in the type field; getType compares against these, and
	 * WidgetControl reuses several of them as icon keys. "game" has no branch in getType, so it
	 * maps to CLASSIC like any unknown value.
	 */
	public static final String KEY_CLASSIC = "classic",
								KEY_AUDIO = "audio",
								KEY_VIDEO = "video",
								KEY_EMAIL = "email",
								KEY_MAPS = "maps",
								KEY_GALLERY = "gallery",
								KEY_FACEBOOK = "facebook",
								KEY_TWITTER = "twitter",
								KEY_URL_INTERN = "url_intern",
								KEY_URL_EXTERN = "url_extern",
								KEY_YOUTUBE = "youtube",
								KEY_TEXT = "text",
								KEY_IMAGE = "image",
								KEY_PAGE = "page",
								KEY_CLIPPING = "image_clipping",
								KEY_GAME = "game";

	// id 			- id of the widget
	// controls		- widget controls belonging to the widget
	// type		 	- type of the widget (as defined in the statics)
	// content		- content url of the widget
	// x			- x position of the widget frame inside the page
	// y			- y position of the widget frame inside the page
	// width		- width of the widget frame inside the page
	// height		- height of the widget frame inside the page
	// description	- description of the widget
	private static final String LOG_TAG = Widget.class.getSimpleName();

	public static final String DB_COLUMN_ICON = "icon";
	public static final String DB_COLUMN_IS_TAPPABLE = "is_tappable";
	public static final String DB_COLUMN_RESOURCE_ID = "resource_id";

	public static final String DB_COLUMN_ID = "id";
	@SerializedName(DB_COLUMN_ID)
	@DatabaseField(id = true, columnName = DB_COLUMN_ID)
	public long mId;

	/**
	 * ORMLite fills this from the control rows that point back to this widget, while Gson fills it
	 * from the controls array.
	 */
	public static final String DB_COLUMN_WIDGET_CONTROLS_ID = "widget_controls_id";
	@SerializedName("controls")
	@ForeignCollectionField(columnName = DB_COLUMN_WIDGET_CONTROLS_ID)
	private Collection<WidgetControl> mControls;

	public static final String DB_COLUMN_TYPE = "type";
	@SerializedName(DB_COLUMN_TYPE)
	@DatabaseField(columnName = DB_COLUMN_TYPE)
	private String mType;

	public static final String DB_COLUMN_CONTENT = "content";
	@SerializedName(DB_COLUMN_CONTENT)
	@DatabaseField(columnName = DB_COLUMN_CONTENT)
	public String mContent;

	public static final String DB_COLUMN_X = "x";
	@SerializedName(DB_COLUMN_X)
	@DatabaseField(columnName = DB_COLUMN_X)
	public int mX;

	public static final String DB_COLUMN_Y = "y";
	@SerializedName(DB_COLUMN_Y)
	@DatabaseField(columnName = DB_COLUMN_Y)
	public int mY;

	public static final String DB_COLUMN_WIDTH = "width";
	@SerializedName(DB_COLUMN_WIDTH)
	@DatabaseField(columnName = DB_COLUMN_WIDTH)
	public int mWidth;

	public static final String DB_COLUMN_HEIGHT = "height";
	@SerializedName(DB_COLUMN_HEIGHT)
	@DatabaseField(columnName = DB_COLUMN_HEIGHT)
	public int mHeight;

	public static final String DB_COLUMN_DESCRIPTION = "description";
	@SerializedName(DB_COLUMN_DESCRIPTION)
	@DatabaseField(columnName = DB_COLUMN_DESCRIPTION)
	public String mDescription;

	public static final String DB_COLUMN_PAGE_ID = "page_id";
	/**
	 * foreignAutoRefresh makes ORMLite load the whole Page row when a widget is read, so index and
	 * position come from the stored page rather than just its id.
	 */
	@DatabaseField(columnName = DB_COLUMN_PAGE_ID, foreign = true, foreignAutoRefresh = true)
	private Page mPage;

	/**
	 * Not a database column, so it lives only in memory and must be set again after a widget is
	 * reloaded; 0 means unset.
	 */
	private long mFallbackEditionId;

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public long getEditionId() throws PageNotFoundException {
		// Without an attached page, neither the page nor its edition can be reached.
		if (mPage == null) {
			throw new PageNotFoundException();
		}

		try {
			return mPage.getEditionId();
		} catch (EditionNotFoundException e) {
			// Falls back only when a fallback was set: if the page lookup fails and the fallback
			// is 42, this returns 42, but with 0 it reports a missing page rather than a missing
			// edition.
			if (mFallbackEditionId == 0) {
				throw new PageNotFoundException();
			}
			return mFallbackEditionId;
		}
	}

	public List<WidgetControl> getWidgetControls() {
		// Returns a fresh list either way, so callers may change it without touching the stored
		// collection.
		if (Utils.isCollectionEmpty(mControls)) {
			return new ArrayList<WidgetControl>();
		}

		return new ArrayList<WidgetControl>(mControls);
	}

	public void setPageId(long pageId) {
		// Links the widget to a Page built from the id alone, matching the single foreign id
		// column ORMLite stores.
		mPage = new Page(pageId);
	}

	public void setPage(Page page) {
		mPage = page;
	}

	public long getPageId() throws PageNotFoundException {
		if (mPage == null) {
			throw new PageNotFoundException();
		}

		return mPage.mId;
	}

	public String getPagePath() throws EditionNotFoundException, PageNotFoundException {
		if (mPage == null) {
			throw new PageNotFoundException();
		}

		return mPage.getImagePath();
	}

	public int getPageIndex() throws PageNotFoundException {
		if (mPage == null) {
			throw new PageNotFoundException();
		}

		return mPage.mIndex;
	}

	public int getPagePosition() throws PageNotFoundException {
		if (mPage == null) {
			throw new PageNotFoundException();
		}

		return mPage.mPosition;
	}


	@Override
	public void deleteResources() throws EditionNotFoundException, PageNotFoundException {
		// Deletes the file at getFilePath, so it throws the same page and edition exceptions when
		// that path cannot be built.
		FileHelper.deleteFile(this.getFilePath());
	}

	@Override
	public String getDownloadUrl() {
		// The content field doubles as the download source.
		return mContent;
	}

	public void setType(String type) {
		mType = type;
	}

	public boolean isExternalBrowserWidget() {
		// Relies on getType, so an unknown type string counts as CLASSIC and is not an
		// external-browser widget.
		WidgetType type = this.getType();
		return (type.equals(WidgetType.URL_EXTERN) ||
				type.equals(WidgetType.YOUTUBE) ||
				type.equals(WidgetType.FACEBOOK) ||
				type.equals(WidgetType.TWITTER));
	}

	public WidgetType getType() {
		// Ordered string comparisons against the KEY constants; mType must be non-null since
		// equals is called on it. "url_extern" gives URL_EXTERN, while any unmatched string such
		// as "banner" gives CLASSIC.
		return (mType.equals(KEY_IMAGE))         ? WidgetType.IMAGE :
				(mType.equals(KEY_CLIPPING))     ? WidgetType.IMAGE_CLIPPING :
				(mType.equals(KEY_AUDIO))        ? WidgetType.AUDIO :
				(mType.equals(KEY_VIDEO))        ? WidgetType.VIDEO :
				(mType.equals(KEY_EMAIL))        ? WidgetType.EMAIL :
				(mType.equals(KEY_MAPS))         ? WidgetType.MAPS :
				(mType.equals(KEY_GALLERY))      ? WidgetType.GALLERY :
				(mType.equals(KEY_FACEBOOK))     ? WidgetType.FACEBOOK :
				(mType.equals(KEY_TWITTER))      ? WidgetType.TWITTER :
				(mType.equals(KEY_TEXT))         ? WidgetType.TEXT :
				(mType.equals(KEY_CLASSIC))      ? WidgetType.CLASSIC :
				(mType.equals(KEY_PAGE))         ? WidgetType.PAGE :
				(mType.equals(KEY_URL_INTERN))   ? WidgetType.URL_INTERN :
				(mType.equals(KEY_URL_EXTERN))   ? WidgetType.URL_EXTERN :
				(mType.equals(KEY_YOUTUBE))      ? WidgetType.YOUTUBE :
					WidgetType.CLASSIC;
	}

	public String getTypeAsString() {
		// Returns the raw string, unlike getType, so unknown values stay visible.
		return mType;
	}

	public String getFilePath() throws EditionNotFoundException, PageNotFoundException {
		// Path building is left to FileHelper, which can throw both not-found exceptions because
		// it needs this widget's page and edition.
		return FileHelper.getPathToWidget(this);
	}

	public String getLocalFilePath() throws EditionNotFoundException, PageNotFoundException {
		// Turns the path from getFilePath into its local form via FileHelper.
		return FileHelper.getLocalFilePath(this.getFilePath());
	}

	public String getFileSuffix() {
		// Image and clipping widgets share .jpg; every other type without a case, e.g. TEXT or
		// GALLERY, gets File.separator in place of an extension.
		switch (this.getType()) {
			case IMAGE:
			case IMAGE_CLIPPING:
				return ".jpg";
			case AUDIO:
				return ".mp3";
			case VIDEO:
				return ".mp4";
			default:
				return File.separator;
		}
	}

	public void setWidgetControls(List<WidgetControl> widgetControls) {
		// Stores the given list itself, not a copy.
		mControls = widgetControls;
	}

	public boolean isFileWidget() {
		// The same four types that get a real file extension in getFileSuffix.
		WidgetType type = this.getType();

		return type.equals(WidgetType.AUDIO) ||
				type.equals(WidgetType.VIDEO) ||
				type.equals(WidgetType.IMAGE) ||
				type.equals(WidgetType.IMAGE_CLIPPING);
	}

	public boolean isDownloadableWidget() {
		// Broader than isFileWidget: CLASSIC, GALLERY and MAPS also count, while IMAGE_CLIPPING
		// does not.
		WidgetType type = this.getType();

		return type.equals(WidgetType.AUDIO) ||
				type.equals(WidgetType.CLASSIC) ||
				type.equals(WidgetType.IMAGE) ||
				type.equals(WidgetType.GALLERY) ||
				type.equals(WidgetType.VIDEO) ||
				type.equals(WidgetType.MAPS) ||
				type.equals(WidgetType.HTML);
	}

	public void setContent(String content) {
		mContent = content;
	}

	@Override
	public boolean hasResourceOnDisk() {
		// Any failure to build the path, including a missing page or edition, is logged and
		// reported as no resource on disk.
		try {
			return FileHelper.isExisting(this.getFilePath());
		} catch (Exception e) {
			Log.e(LOG_TAG, ":: hasResourceOnDisk ::" + e, e);
			return false;
		}
	}

	public void setFallbackEditionId(long editionId) {
		// Call this before getEditionId or getEdition when the page may not know its edition.
		mFallbackEditionId = editionId;
	}

	public Edition getEdition() throws PageNotFoundException, EditionNotFoundException {
		if (mPage == null) {
			throw new PageNotFoundException();
		}

		try {
			return mPage.getEdition();
		} catch (EditionNotFoundException e) {
			// Same fallback rule as getEditionId, but the fallback id is resolved to a full
			// Edition through DatabaseHelper.
			if (mFallbackEditionId == 0) {
				throw new PageNotFoundException();
			}
			return DatabaseHelper.getEdition(mFallbackEditionId);
		}
	}
}
