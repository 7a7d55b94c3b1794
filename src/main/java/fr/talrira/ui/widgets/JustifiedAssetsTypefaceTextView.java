/*
 * Justified text view whose typeface comes from an asset font that each subclass chooses through
 * getAssetsTypeface. The font is applied once, during construction, and later calls that set a
 * typeface with a style are ignored, so it keeps that font.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.uncopt.android.widget.text.justify.JustifiedTextView;

import fr.talrira.ui.AssetsTypeface;

public abstract class JustifiedAssetsTypefaceTextView extends JustifiedTextView
{
    public JustifiedAssetsTypefaceTextView(final Context context)
    {
        super(context);
        initTypeface();
    }

    public JustifiedAssetsTypefaceTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        initTypeface();
    }

    public JustifiedAssetsTypefaceTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        initTypeface();
    }

    @Override
    public void setTypeface(final Typeface typeface, final int style)
    {
    }

    /**
     * Called from the constructors, so subclasses must return their typeface without relying on
     * their own fields; when the typeface is null the default font stays.
     */
    private void initTypeface()
    {
        final Typeface typeface = getAssetsTypeface().getTypeface();
        if(typeface != null)
            super.setTypeface(typeface);
    }

    protected abstract AssetsTypeface getAssetsTypeface();

}
