/*
 * Text view that takes its font from the main-zone menu typeface. The base AssetsTypefaceTextView
 * asks getAssetsTypeface for it, and this class overrides only that hook.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.ui.AssetsTypeface;

public final class MenuMainZoneTextView extends AssetsTypefaceTextView {
    public MenuMainZoneTextView(final Context context) {
        super(context);
    }

    public MenuMainZoneTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuMainZoneTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The final override pins this view to the main-zone variant and stops subclasses from
     * changing it.
     */
    @Override
    protected final AssetsTypeface getAssetsTypeface() {
        return AssetsTypeface.MenuMainZone.INSTANCE;
    }
}
