/*
 * Text view that always uses the rating-label font from assets.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.ui.AssetsTypeface;

public final class LabelRatingsTextView extends AssetsTypefaceTextView
{
    public LabelRatingsTextView(final Context context)
    {
        super(context);
    }

    public LabelRatingsTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LabelRatingsTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected final AssetsTypeface getAssetsTypeface()
    {
        // Supplies the shared instance of the rating-label font; it is read while the superclass
        // is still being built.
        return AssetsTypeface.LabelRatings.INSTANCE;
    }

}
