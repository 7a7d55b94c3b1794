/*
 * Scroll view that hides itself when connectivity is lost and shows itself again when it is
 * restored. It listens on Events.MAIN only between attach and detach.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;

public class OnlineOnlyScrollView extends AttachDetachScrollView {

    public OnlineOnlyScrollView(final Context context) {
        super(context);
    }

    public OnlineOnlyScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OnlineOnlyScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The current connection state is not read here, so visibility stays as inflated until the
     * first lost or restored event arrives.
     */
    @Override
    protected void onAttached() {
        Events.MAIN.register(this);
    }

    @Override
    protected void onDetached() {
        Events.MAIN.unregister(this);
    }

    /**
     * GONE removes the view from layout entirely, so siblings reclaim its space.
     */
    public void onEventMainThread(final ConnectivityReceiver.ConnectivityLostEvent event) {
        setVisibility(View.GONE);
    }

    public void onEventMainThread(final ConnectivityReceiver.ConnectivityRestoredEvent event) {
        setVisibility(View.VISIBLE);
    }
}
