package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view that shows an icon glyph string (the icon_* strings).
 */
public class IconView extends TextView {

    public IconView(Context context) {
        super(context);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The glyph is plain text; which icon appears depends on the font the view draws with.
     */
    public void setIcon(String icon) {
        setText(icon);
    }
}
