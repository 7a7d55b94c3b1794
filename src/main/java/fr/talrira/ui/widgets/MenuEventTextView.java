package fr.talrira.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import fr.talrira.core.Events;
import fr.talrira.ui.AssetsTypeface;

/**
 * Menu text view that listens on Events.DATA while it is attached and has a key, and passes events
 * with a matching key to its listener.
 */
public final class MenuEventTextView extends AssetsTypefaceTextView {

    private boolean mAttached = false;
    private String mKey = null;
    private EventTextView.EventListener mListener = null;


    public MenuEventTextView(final Context context) {
        super(context);
    }

    public MenuEventTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuEventTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final AssetsTypeface getAssetsTypeface() {
        return AssetsTypeface.Menu.INSTANCE;
    }

    public void setEventListener(EventTextView.EventListener<?> listener) {
        mListener = listener;
    }

    public void setKey(String key) {
        final String oldKey = mKey;
        mKey = key;
        // Registers only on the change from no key to a key while attached, and unregisters when
        // the key is cleared while attached; switching from one key to another reuses the existing
        // registration.
        if (oldKey == null && key != null && mAttached) {
            Events.DATA.register(this);
        } else if (oldKey != null && key == null && mAttached) {
            Events.DATA.unregister(this);
        }
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        mAttached = true;
        if (mKey != null) {
            Events.DATA.register(this);
        }
    }

    @Override
    protected void onDetached() {
        // A registration exists only when a key is set, so unregistering is skipped otherwise.
        if (mKey != null) {
            Events.DATA.unregister(this);
        }
        mAttached = false;
        super.onDetached();
    }

    public void onEventMainThread(final Event event) {
        // Events for other keys are ignored; an event with a null key throws here.
        if (event.getKey().equals(mKey)) {
            // The listener runs while this view is unregistered from Events.DATA and marked
            // detached; both are restored afterwards.
            mAttached = false;
            Events.DATA.unregister(this);
            if (mListener != null) {
                mListener.onEvent(event);
            }
            mAttached = true;
            Events.DATA.register(this);
        }
    }

    public static class Event implements EventTextView.Event {
        private final String mKey;
        /**
         * Stored as a short, so counts are limited to 32767.
         */
        private final short mUnreadCount;

        public Event(final String key, final short unreadCount) {
            mKey = key;
            mUnreadCount = unreadCount;
        }

        @Override
        public String getKey() {
            return mKey;
        }

        public short getUnreadCount() {
            return mUnreadCount;
        }
    }
}
