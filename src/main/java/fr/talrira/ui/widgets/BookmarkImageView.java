/*
 * Shows a bookmark toggle for one item. The image is half transparent when the item is not
 * bookmarked and opaque when it is. It is visible only when the LOGIN account feature is enabled.
 * While attached with an item it listens on the MAIN and DATA buses and refreshes on bookmark and
 * account events. A click either posts an overview event when no user is known, or disables the
 * view and posts an add or remove request that the next BookmarksEvent answers by re-enabling it.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Bookmarks;
import fr.talrira.core.types.Item;

public class BookmarkImageView extends AttachDetachImageView {
    /**
     * This class's own flag, set only by its onAttached and onDetached overrides.
     */
    private boolean mAttached = false;

    private Item.Overview mItem = null;
    private Account.User mUser = null;
    private boolean mBookmarked = false;

    public BookmarkImageView(Context context) {
        super(context);
        // Stays invisible until an item is applied while attached.
        setVisibility(View.INVISIBLE);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(false);
    }

    public BookmarkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.INVISIBLE);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(false);
    }

    public BookmarkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(View.INVISIBLE);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(false);
    }

    public void setItem(Item.Overview item) {
        // While detached the item is only stored, and onAttached applies it later.
        if (mAttached && item != null) {
            update(item);
            final boolean enabled = App.AccountFeatures.LOGIN.enabled;
            mUser = enabled ? Account.Connection.MANAGER.getUser() : null;
            setVisibility(enabled ? View.VISIBLE : View.GONE);
            // Registers only on the first non-null item, because a previous non-null item already
            // registered this view.
            if (mItem == null) {
                Events.MAIN.register(this);
                Events.DATA.register(this);
            }
        }
        mItem = item;
    }

    @Override
    protected void onAttached() {
        mAttached = true;
        if (mItem != null) {
            update(mItem);
            final boolean enabled = App.AccountFeatures.LOGIN.enabled;
            mUser = enabled ? Account.Connection.MANAGER.getUser() : null;
            setVisibility(enabled ? View.VISIBLE : View.GONE);
            Events.MAIN.register(this);
            Events.DATA.register(this);
        }
    }

    @Override
    protected void onDetached() {
        mAttached = false;
        // The checks cover the case where no item was ever set, so nothing was registered.
        if (Events.MAIN.isRegistered(this)) {
            Events.MAIN.unregister(this);
        }
        if (Events.DATA.isRegistered(this)) {
            Events.DATA.unregister(this);
        }
    }

    private void update(final Item.Overview item) {
        // Both branches set the same white filter; only the alpha and mBookmarked differ.
        if (item == null || !Bookmarks.Data.MANAGER.isBookmarked(item.getFullId())) {
            setColorFilter(Color.WHITE);
            setAlpha(0.5f);
            mBookmarked = false;
        } else {
            setColorFilter(Color.WHITE);
            setAlpha(1.0f);
            mBookmarked = true;
        }
    }

    public void onEventMainThread(Bookmarks.BookmarksEvent event) {
        // Re-enables the view that performClick disabled while a request was pending.
        setEnabled(true);
        if (mItem != null) {
            update(mItem);
        }
    }

    public void onEventMainThread(Account.GetUserInfoEvent event) {
        mUser = event.user;
        // update also handles a null item and shows the not-bookmarked look.
        update(mItem);
    }

    public void onEventMainThread(Account.DisconnectionEvent event) {
        mUser = null;
        update(mItem);
    }

    public void onEventMainThread(Account.NeedLoginEvent event) {
        mUser = null;
        update(mItem);
    }

    @Override
    public boolean performClick() {
        final Account.User user = mUser;
        // A click counts only when the view is enabled and visible.
        if (isEnabled() && getVisibility() == View.VISIBLE) {
            if (user == null) {
                // With no user, it posts an Item.OverviewEvent built from the connection manager's
                // overview and leaves the bookmarks unchanged.
                Events.DATA.post(new Item.OverviewEvent(Account.Connection.MANAGER.getOverview(), null));
            } else {
                // Disabled until the next BookmarksEvent, so repeated taps cannot post duplicate
                // requests.
                setEnabled(false);
                final Item.Overview item = mItem;
                if (mBookmarked) {
                    App.Analytics.Tracker.postEvent(item.getFullId(), item.getName(), App.Analytics.Action.UNBOOKMARK);
                    Events.MAIN.post(new Bookmarks.RemoveBookmarkEvent(user, item.getFullId()));
                } else {
                    App.Analytics.Tracker.postEvent(item.getFullId(), item.getName(), App.Analytics.Action.BOOKMARK);
                    Events.MAIN.post(new Bookmarks.AddBookmarkEvent(user, item));
                }
            }
            return true;
        } else {
            return super.performClick();
        }
    }
}
