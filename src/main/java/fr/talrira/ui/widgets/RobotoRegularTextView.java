/*
 * Gives a text view the Roboto Regular face by returning the shared AssetsTypeface.RobotoRegular
 * singleton from the AssetsTypefaceTextView hook. The constructors just pass their arguments up,
 * matching the signatures used for creation in code and from XML layouts.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.ui.AssetsTypeface;

/**
 * A {@link android.widget.TextView TextView} that uses the Roboto Regular typeface.
 */
public final class RobotoRegularTextView extends AssetsTypefaceTextView {

    // boilerplate

    public RobotoRegularTextView(Context context) {
        super(context);
    }

    public RobotoRegularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RobotoRegularTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // parts of AssetsTypefaceTextView

    @Override
    protected final AssetsTypeface getAssetsTypeface() {
        return AssetsTypeface.RobotoRegular.INSTANCE;
    }

}
