/*
 * A Roboto Regular text view that waits for one Event with a matching key. While it is attached
 * and has a key, it is registered on the MAIN bus. A matching event unregisters it, clears the key
 * and passes the event to the listener, so each key fires at most once.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.Events;
import fr.talrira.ui.AssetsTypeface;

public class EventTextView extends AssetsTypefaceTextView {
    private String mKey = null;
    private boolean mAttached = false;
    private EventListener mListener = null;

    public EventTextView(Context context) {
        super(context);
    }

    public EventTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected AssetsTypeface getAssetsTypeface() {
        return AssetsTypeface.RobotoRegular.INSTANCE;
    }

    /**
     * Stored as a raw type, so the listener gets whatever Event matched, with no check of its type
     * parameter.
     */
    public void setEventListener(EventListener<?> listener) {
        mListener = listener;
    }

    public void setKey(String key) {
        final String oldKey = mKey;
        mKey = key;
        // Registers only when going from no key to a key while attached, and unregisters when the
        // key is cleared while attached. Replacing one key with another keeps the existing
        // registration.
        if (oldKey == null && key != null && mAttached) {
            Events.MAIN.register(this);
        } else if (oldKey != null && key == null && mAttached) {
            Events.MAIN.unregister(this);
        }
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        mAttached = true;
        if (mKey != null) {
            Events.MAIN.register(this);
        }
    }

    @Override
    protected void onDetached() {
        // The key is kept on detach, so attaching again registers again.
        if (mKey != null) {
            Events.MAIN.unregister(this);
        }
        mAttached = false;
        super.onDetached();
    }

    public void onEventMainThread(Event event) {
        // mKey is never null here while registered; an event whose key is null would throw.
        if (event.getKey().equals(mKey)) {
            // Unregistering and clearing the key before the callback lets the listener call setKey
            // and register again.
            Events.MAIN.unregister(this);
            mKey = null;
            if (mListener != null) {
                mListener.onEvent(event);
            }
        }
    }

    public interface Event extends Events.Event {
        String getKey();
    }

    public interface EventListener<T extends Event> {
        void onEvent(T event);
    }
}
