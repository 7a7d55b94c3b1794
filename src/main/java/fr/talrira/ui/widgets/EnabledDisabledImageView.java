/*
 * An ImageView whose alpha follows its enabled state: 1.0 when enabled and 0.5 when disabled.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EnabledDisabledImageView extends ImageView {
    public EnabledDisabledImageView(Context context) {
        super(context);
    }

    public EnabledDisabledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnabledDisabledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Alpha changes only through setEnabled, so the constructors leave it as it is.
        setAlpha(enabled ? 1.0f : 0.5f);
    }
}
