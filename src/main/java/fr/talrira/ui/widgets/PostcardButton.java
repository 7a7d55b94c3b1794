/*
 * Image button that is shown only while online, and only if it has click listeners when it is
 * attached. It can be drawn shifted vertically by mOffsetY: setFrame adds the offset to every
 * frame the parent assigns. The shift survives state restore through SavedState, which recomputes
 * it from the laid-out position and the top margin.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.ConnectivityReceiver;
import fr.talrira.core.Events;

public class PostcardButton extends AttachDetachImageView {

    /**
     * Pixels added to both the top and bottom edges in setFrame. Zero means no shift.
     */
    private int mOffsetY = 0;

    public PostcardButton(final Context context) {
        super(context);
        // Save is enabled explicitly so that onSaveInstanceState and onRestoreInstanceState take
        // part in state saving.
        setSaveEnabled(true);
    }

    public PostcardButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setSaveEnabled(true);
    }

    public PostcardButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setSaveEnabled(true);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The offset is derived from the current position, not taken from mOffsetY. Example: top
        // 150 with topMargin 100 saves 50. Layout params without margins save 0.
        Parcelable superState = super.onSaveInstanceState();
        int offsetY = 0;
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            offsetY = getTop() - ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;
        }
        return new SavedState(superState, offsetY);
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // A state of any other type goes straight to the superclass and leaves mOffsetY unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mOffsetY = ss.offsetY;
    }

    /**
     * Nothing is laid out again here, so the new offset applies at the next setFrame call.
     */
    public void setOffsetY(final int offsetY) {
        mOffsetY = offsetY;
    }

    /**
     * Shifts the frame down by mOffsetY and keeps its height. Example: a requested top of 100 and
     * bottom of 160 with offset 50 becomes 150 to 210.
     */
    @Override
    protected boolean setFrame(final int left, final int top, final int right, final int bottom) {
        return super.setFrame(left, top + mOffsetY, right, bottom + mOffsetY);
    }

    /**
     * The listener check happens at attach time. A click listener must therefore be set before
     * attach and kept until detach, so that the register here and the unregister in onDetached
     * pair up. Without listeners the button ignores connectivity.
     */
    @Override
    protected void onAttached() {
        super.onAttached();
        if (isInEditMode()) {
            return;
        }
        if (hasOnClickListeners()) {
            Events.MAIN.register(this);
            if (ConnectivityReceiver.Connectivity.MANAGER.isConnected()) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }
        }
    }

    @Override
    protected void onDetached() {
        if (hasOnClickListeners()) {
            Events.MAIN.unregister(this);
        }
        super.onDetached();
    }

    public void onEventMainThread(final ConnectivityReceiver.ConnectivityLostEvent event) {
        setVisibility(GONE);
    }

    public void onEventMainThread(final ConnectivityReceiver.ConnectivityRestoredEvent event) {
        setVisibility(VISIBLE);
    }

    /**
     * Adds the vertical offset to the base view state. writeToParcel writes the superclass data
     * and then one int, and the Parcel constructor reads them back in the same order.
     */
    public static class SavedState extends View.BaseSavedState {

        private final int offsetY;

        public SavedState(final Parcelable superState, final int offset) {
            super(superState);
            offsetY = offset;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(offsetY);
        }

        private SavedState(final Parcel in) {
            super(in);
            offsetY = in.readInt();
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState instances from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
    }
}
