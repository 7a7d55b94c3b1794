/*
 * Edit text whose constructors all end in initTypeface, which applies the menu typeface from
 * AssetsTypeface. The two-argument setTypeface does nothing, so later calls through it keep the
 * menu font. Disabling the view also fades it to half opacity.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import fr.talrira.ui.AssetsTypeface;

public class MenuEditText extends AttachDetachEditText {

    public MenuEditText(final Context context) {
        super(context);
        initTypeface();
    }

    public MenuEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public MenuEditText(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // Enabled is fully opaque and disabled is 50% opaque, so the state is visible as well as
        // enforced.
        setAlpha(enabled ? 1f : 0.5f);
    }

    @Override
    public void setTypeface(final Typeface tf, final int style) {
        // external typeface changes are ignored, the menu typeface is kept
    }

    /**
     * Calls the inherited one-argument setTypeface, which this class does not override. When the
     * asset typeface is null, the default font stays.
     */
    private void initTypeface() {
        Typeface tf = AssetsTypeface.Menu.INSTANCE.getTypeface();
        if (tf != null) {
            super.setTypeface(tf);
        }
    }
}
