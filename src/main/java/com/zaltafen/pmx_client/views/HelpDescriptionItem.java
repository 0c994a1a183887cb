/*
 * Compound view that inflates a fixed layout of an icon and a text view into itself, then fills
 * both from the helpIcon and helpText XML attributes; the text can later be replaced by a resource
 * id.
 */
package com.zaltafen.pmx_client.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;

/**
 * One help entry: an icon glyph beside its description, both given by the helpIcon and helpText
 * attributes.
 */
public class HelpDescriptionItem extends LinearLayout {

    private IconView mIconView;
    private TextView mDescriptionView;

    public HelpDescriptionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must run before handleAttributeSet, which writes into the child views found here; in the
        // other order both fields would still be null.
        initViews(context);
        handleAttributeSet(context, attrs);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.help_description_item_layout, this);
        mIconView = (IconView) findViewById(R.id.help_description_item_icon);
        mDescriptionView = (TextView) findViewById(R.id.help_description_item_text);
    }

    private void handleAttributeSet(Context context, AttributeSet attrs) {
        // An attribute left out of the XML yields null from getString, which the text views show
        // as empty text.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.HelpDescriptionItem, 0, 0);
        try {
            mIconView.setIcon(ta.getString(R.styleable.HelpDescriptionItem_helpIcon));
            mDescriptionView.setText(ta.getString(R.styleable.HelpDescriptionItem_helpText));
        } finally {
            // Recycled in finally so the TypedArray goes back to its pool even if a setter throws.
            ta.recycle();
        }
    }

    public void setDescriptionText(int resId) {
        mDescriptionView.setText(resId);
    }
}
