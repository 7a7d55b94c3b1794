/*
 * Text view that draws with a typeface supplied by the subclass through getAssetsTypeface, and
 * that can follow network connectivity once online() has been called. From then on, while
 * attached, it registers itself on Events.MAIN, starts enabled or disabled from
 * ConnectivityReceiver's current state, and flips enabled when a lost or restored event arrives.
 * Registration follows the superclass onAttached and onDetached hooks rather than raw window
 * attachment. A disabled view is drawn at half opacity.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import fr.talrira.core.ConnectivityDependent;
import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;
import fr.talrira.ui.AssetsTypeface;

public abstract class AssetsTypefaceTextView extends AttachDetachTextView implements ConnectivityDependent {
    
    private boolean mItalic;
    /**
     * Set only by online() and never cleared; until then the view ignores connectivity entirely.
     */
    private boolean mOnline = false;
    private boolean mAttached = false;
    
    public AssetsTypefaceTextView(Context context) {
        super(context);
        initTypeface();
    }
    
    public AssetsTypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface();
    }
    
    public AssetsTypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTypeface();
    }
    
    @Override
    public void online() {
        mOnline = true;
        // When not yet attached, registration is left to onAttached.
        if (mAttached) {
            // Guards against registering a second time when online() is called again while
            // attached.
            if (!Events.MAIN.isRegistered(this)) {
                Events.MAIN.register(this);
                // The layout editor always shows the view enabled without consulting the
                // connectivity manager.
                setEnabled(isInEditMode() ? true : ConnectivityReceiver.Connectivity.MANAGER.isConnected());
            }
        }
    }

    @Override
    protected void onAttached() {
        mAttached = true;
        if (mOnline) {
            Events.MAIN.register(this);
            setEnabled(isInEditMode() ? true : ConnectivityReceiver.Connectivity.MANAGER.isConnected());
        }
    }
    
    @Override
    protected void onDetached() {
        // Unregisters only when online() has run, since only then could onAttached or online()
        // have registered the view.
        if (mOnline) {
            Events.MAIN.unregister(this);
        }
        mAttached = false;
    }
    
    @Override
    public void setTypeface(Typeface tf, int style) {
        // Only records whether the style is exactly ITALIC, so BOLD_ITALIC counts as not italic;
        // the face is applied by initTypeface through super.setTypeface, and calls after
        // construction do not reapply it.
        mItalic = style == Typeface.ITALIC;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // For example, setEnabled(false) gives alpha 0.5 and setEnabled(true) restores 1.
        setAlpha(enabled ? 1f : 0.5f);
    }
    
    private void initTypeface() {
        // Called from the constructors, before any subclass field initializers have run.
        Typeface tf = getAssetsTypeface().getTypeface();
        // A null face leaves the inherited typeface in place.
        if (tf != null) {
            super.setTypeface(tf, mItalic ? Typeface.ITALIC : Typeface.NORMAL);
        }
    }
    
    protected abstract AssetsTypeface getAssetsTypeface();
    
    public void onEventMainThread(ConnectivityReceiver.ConnectivityLostEvent event) {
        setEnabled(false);
    }
    
    public void onEventMainThread(ConnectivityReceiver.ConnectivityRestoredEvent event) {
        setEnabled(true);
    }
    
}
