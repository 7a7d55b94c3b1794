/*
 * Gives a text view the Roboto Medium face by answering the AssetsTypefaceTextView hook with the
 * shared AssetsTypeface.RobotoMedium singleton. The constructors only forward to the superclass,
 * so the view can be created in code or inflated from XML.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.ui.AssetsTypeface;

/**
 * A {@link android.widget.TextView TextView} that uses the Roboto Medium typeface.
 */
public final class RobotoMediumTextView extends AssetsTypefaceTextView {

    // boilerplate

    public RobotoMediumTextView(Context context) {
        super(context);
    }

    public RobotoMediumTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RobotoMediumTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // parts of AssetsTypefaceTextView

    @Override
    protected final AssetsTypeface getAssetsTypeface() {
        return AssetsTypeface.RobotoMedium.INSTANCE;
    }

}
