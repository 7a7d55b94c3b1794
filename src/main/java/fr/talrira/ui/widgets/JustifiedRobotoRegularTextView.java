/*
 * Justified text view fixed to the regular Roboto font from assets.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.ui.AssetsTypeface;

public final class JustifiedRobotoRegularTextView extends JustifiedAssetsTypefaceTextView
{
    public JustifiedRobotoRegularTextView(final Context context)
    {
        super(context);
    }

    public JustifiedRobotoRegularTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public JustifiedRobotoRegularTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected final AssetsTypeface getAssetsTypeface()
    {
        // Called during superclass construction, so it returns a shared singleton rather than
        // depending on this object's fields.
        return AssetsTypeface.RobotoRegular.INSTANCE;
    }

}
