/*
 * Brings onAttached and onDetached hooks to a LinearLayout. A window attachment calls onAttached
 * once. Saving instance state calls onDetached and hands a one-shot focus listener to the hosting
 * AbstractActivity. Whichever comes first, the next focus gain or a new window attachment, calls
 * onAttached again and removes the listener. mAttached keeps the calls paired, and isAttached
 * exposes it. Previews in the layout editor never touch the activity.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import fr.talrira.ui.activities.AbstractActivity;

public class AttachDetachLinearLayout extends LinearLayout {
    
    private boolean mAttached = false;
    
    public AttachDetachLinearLayout(Context context) {
        super(context);
    }
    
    public AttachDetachLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AttachDetachLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    protected final boolean isAttached() {
        return mAttached;
    }

    protected void onAttached() {
        
    }
    
    protected void onDetached() {
        
    }
    
    /**
     * Accepts the activity itself or a ContextWrapper whose direct base is one. Anything else
     * throws, either as a failed cast or as RuntimeException.
     */
    private AbstractActivity getActivity() {
        Context context = getContext();
        if (context instanceof AbstractActivity) {
            return (AbstractActivity) context;
        }
        if (context instanceof ContextWrapper) {
            return (AbstractActivity) ((ContextWrapper)context).getBaseContext();
        }
        throw new RuntimeException();
    }
    
    private AbstractActivity.WindowFocusListener mListener = new AbstractActivity.WindowFocusListener() {
        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            // A lost-focus callback leaves the listener registered and waiting for the next gain.
            if (hasWindowFocus) {
                getActivity().removeWindowFocusListener(this);
                if (!mAttached) {
                    mAttached = true;
                    onAttached();
                }
            }
        }
    };
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In edit mode neither the activity lookup nor onAttached happens.
        if (!mAttached && !isInEditMode()) {
            // Needed so a listener left over from a state save cannot fire onAttached a second
            // time.
            getActivity().removeWindowFocusListener(mListener);
            mAttached = true;
            onAttached();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // mAttached is left untouched here, so onDetached belongs to onSaveInstanceState alone.
        if (!isInEditMode()) {
            getActivity().removeWindowFocusListener(mListener);
        }
        super.onDetachedFromWindow();
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable savedState = super.onSaveInstanceState();
        if (isInEditMode()) return savedState;
        // Only an attached view is detached, so repeated saves call onDetached once.
        if (mAttached) {
            mAttached = false;
            onDetached();
            // Registered after onDetached so the reattach waits for the next focus gain.
            getActivity().addWindowFocusListener(mListener);
        }
        return savedState;
    }

}
