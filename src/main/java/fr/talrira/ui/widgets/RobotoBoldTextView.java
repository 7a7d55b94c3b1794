/*
 * Text view that always uses the RobotoBold asset typeface, which it hands to
 * AssetsTypefaceTextView through getAssetsTypeface.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.ui.AssetsTypeface;

public final class RobotoBoldTextView extends AssetsTypefaceTextView {

    public RobotoBoldTextView(final Context context) {
        super(context);
    }

    public RobotoBoldTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RobotoBoldTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected final AssetsTypeface getAssetsTypeface() {
        // Every instance returns the same INSTANCE object.
        return AssetsTypeface.RobotoBold.INSTANCE;
    }
}
