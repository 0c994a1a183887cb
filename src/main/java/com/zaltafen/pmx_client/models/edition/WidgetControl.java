/*
 * Describes a positioned control that belongs to a widget, stored by ORMLite and read from JSON by
 * Gson. Each control keeps a foreign reference to its Widget and forwards type, content, page and
 * local file lookups to it, throwing WidgetNotFoundException with the control id when that
 * reference is null. Its icon string is mapped separately to a string resource.
 */
package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.models.AbstractDataObject;

public class WidgetControl extends AbstractDataObject {

	public static final String DB_COLUMN_ID = "id";
	@SerializedName(DB_COLUMN_ID)
	@DatabaseField(id = true, columnName = DB_COLUMN_ID)
	public long mId;

	public static final String DB_COLUMN_WIDGET_ID = "widget_id";
	/**
	 * foreignAutoRefresh loads the full Widget row when a control is read, so getType and
	 * getContent see the stored widget and not only its id.
	 */
	@DatabaseField(columnName = DB_COLUMN_WIDGET_ID, foreign = true, foreignAutoRefresh = true)
	private Widget mWidget;

	public static final String DB_COLUMN_ICON = "icon";
	@SerializedName(DB_COLUMN_ICON)
	@DatabaseField(columnName = DB_COLUMN_ICON)
	public String mIcon;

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

	public WidgetControl() {
		// Starts with an empty Widget so setWidgetId has an object to write the id into; when
		// reading, ORMLite replaces it with the referenced widget.
		mWidget = new Widget();
	}

	@Override
	public long getId() {
		return mId;
	}

	public long getWidgetId() throws WidgetNotFoundException {
		if (mWidget == null) {
			throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
		}
		return mWidget.mId;
	}

	public void setWidgetId(long widgetId) {
		// Does nothing when the widget reference is null.
		if (mWidget != null) {
			mWidget.mId = widgetId;
		}
	}

	public long getPageId() throws PageNotFoundException, WidgetNotFoundException {
		if (mWidget == null) {
			throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
		}

		// Reaches one level further to the widget's page, so a widget with no page throws
		// PageNotFoundException instead.
		return mWidget.getPageId();
	}

	public WidgetType getType() throws WidgetNotFoundException {
		if (mWidget == null) {
			throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
		}

		// The control has no type of its own; it takes its parent widget's.
		return mWidget.getType();
	}

	public String getContent() throws WidgetNotFoundException {
		if (mWidget == null) {
			throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
		}

		return mWidget.mContent;
	}

	public String getLocalFilePath() throws EditionNotFoundException, PageNotFoundException, WidgetNotFoundException {
		if (mWidget == null) {
			throw new WidgetNotFoundException("No widget found at widget control with id: " + mId);
		}

		// Delegates to the widget, which needs both page and edition to build the path.
		return mWidget.getLocalFilePath();
	}

	public int getWidgetIconId() {
		// mIcon must be non-null. Icon keys reuse Widget's type strings; "video" maps to the play
		// icon, and anything unmatched, e.g. "url_extern" or "classic", falls back to the link
		// icon.
		return (mIcon.equals(Widget.KEY_IMAGE))        		 ? R.string.icon_image :
				(mIcon.equals(Widget.KEY_TEXT))              ? R.string.icon_text :
				(mIcon.equals(Widget.KEY_AUDIO))             ? R.string.icon_audio :
				(mIcon.equals(Widget.KEY_VIDEO))             ? R.string.icon_play :
				(mIcon.equals(Widget.KEY_EMAIL))             ? R.string.icon_email :
				(mIcon.equals(Widget.KEY_MAPS))              ? R.string.icon_gmap :
				(mIcon.equals(Widget.KEY_GALLERY))         ? R.string.icon_image_gallery_widget :
				(mIcon.equals(Widget.KEY_FACEBOOK))          ? R.string.icon_facebook :
				(mIcon.equals(Widget.KEY_TWITTER))           ? R.string.icon_twitter :
				(mIcon.equals(Widget.KEY_YOUTUBE))           ? R.string.icon_youtube :
						R.string.icon_link;
	}
}
