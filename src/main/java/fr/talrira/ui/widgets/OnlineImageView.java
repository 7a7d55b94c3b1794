/*
 * Image view that is enabled only while the device is online. On attach it registers for
 * connectivity events on Events.MAIN and sets enabled from the current connection state. Lost and
 * restored events then toggle enabled, and setEnabled halves the opacity when disabled. Detaching
 * unregisters it.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;

public class OnlineImageView extends AttachDetachImageView {

    public OnlineImageView(final Context context) {
        super(context);
    }

    public OnlineImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Registration comes first so onDetached's unregister is always paired. In the layout editor
     * the connectivity query is skipped and the view stays as inflated.
     */
    @Override
    protected void onAttached() {
        Events.MAIN.register(this);
        if (isInEditMode()) {
            return;
        }
        setEnabled(ConnectivityReceiver.Connectivity.MANAGER.isConnected());
    }

    @Override
    protected void onDetached() {
        Events.MAIN.unregister(this);
    }

    /**
     * Alpha follows the enabled flag: 1 when enabled, 0.5 when disabled.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * These handlers run only while the view is attached, because registration is tied to
     * onAttached and onDetached.
     */
    public void onEventMainThread(final ConnectivityReceiver.ConnectivityLostEvent event) {
        setEnabled(false);
    }

    public void onEventMainThread(final ConnectivityReceiver.ConnectivityRestoredEvent event) {
        setEnabled(true);
    }
}
