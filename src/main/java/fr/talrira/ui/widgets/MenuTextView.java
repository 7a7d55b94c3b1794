/*
 * Text view that takes its font from the menu typeface. The base AssetsTypefaceTextView asks
 * getAssetsTypeface for it, and this class overrides only that hook.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.ui.AssetsTypeface;

public final class MenuTextView extends AssetsTypefaceTextView {
    public MenuTextView(final Context context) {
        super(context);
    }

    public MenuTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The final override pins this view to the plain menu variant rather than the main-zone one.
     */
    @Override
    protected final AssetsTypeface getAssetsTypeface() {
        return AssetsTypeface.Menu.INSTANCE;
    }
}
