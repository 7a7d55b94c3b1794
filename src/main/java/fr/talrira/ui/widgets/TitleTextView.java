/*
 * Gives a text view the title face through the AssetsTypefaceTextView hook, which returns the
 * shared AssetsTypeface.Title singleton. Being final, neither the class nor the hook can be
 * overridden, and the constructors only forward upward.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.ui.AssetsTypeface;

/**
 * A {@link android.widget.TextView TextView} that uses the Title typeface.
 */
public final class TitleTextView extends AssetsTypefaceTextView {

    // boilerplate

    public TitleTextView(Context context) {
        super(context);
    }

    public TitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // parts of AssetsTypefaceTextView

    @Override
    protected final AssetsTypeface getAssetsTypeface() {
        return AssetsTypeface.Title.INSTANCE;
    }

}
