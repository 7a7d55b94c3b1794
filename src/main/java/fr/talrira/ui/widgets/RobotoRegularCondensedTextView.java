/*
 * Gives a text view the condensed Roboto Regular face. The overridden hook returns the shared
 * AssetsTypeface.RobotoRegularCondensed singleton, so every instance returns that same object. The
 * three constructors add nothing beyond the superclass and keep the standard signatures for
 * creation in code and XML inflation.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.ui.AssetsTypeface;

/**
 * A {@link android.widget.TextView TextView} that uses the Roboto Regular Condensed typeface.
 */
public final class RobotoRegularCondensedTextView extends AssetsTypefaceTextView {

    // boilerplate

    public RobotoRegularCondensedTextView(Context context) {
        super(context);
    }

    public RobotoRegularCondensedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RobotoRegularCondensedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // parts of AssetsTypefaceTextView

    @Override
    protected final AssetsTypeface getAssetsTypeface() {
        return AssetsTypeface.RobotoRegularCondensed.INSTANCE;
    }

}
