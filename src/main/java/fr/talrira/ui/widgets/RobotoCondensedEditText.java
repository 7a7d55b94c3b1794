/*
 * EditText fixed to the RobotoRegularCondensed asset typeface and drawn at half opacity while
 * disabled; unlike RobotoBoldEditText, it extends EditText directly.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import fr.talrira.ui.AssetsTypeface;

public class RobotoCondensedEditText extends EditText {

    public RobotoCondensedEditText(Context context) {
        super(context);
        initTypeface();
    }

    public RobotoCondensedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }

    public RobotoCondensedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // A disabled field is drawn at alpha 0.5 and an enabled one at full opacity.
        setAlpha(enabled ? 1.f : 0.5f);
    }

    /**
     * Called from each constructor; a null typeface leaves the default font. It uses the
     * one-argument super method because the two-argument override ignores every call.
     */
    private void initTypeface() {
        Typeface typeface = AssetsTypeface.RobotoRegularCondensed.INSTANCE.getTypeface();

        if(typeface != null) {
            super.setTypeface(typeface);
        }
    }

    @Override
    public void setTypeface(Typeface typeface, int style) {
        // the typeface is fixed, other typefaces are ignored
    }
}
