/*
 * Builds the drawer content for one menu source and colours every part of it from that source. The
 * constructor inflates the layout, fills the zone bar, adds one row per shown entry to mRows, and
 * sets up the search field and the account entry. Taps post events on Events.DATA, and most of
 * them then close any enclosing DrawerLayout. While attached, the view listens on Events.MAIN:
 * navigation events move the single highlight held in mSelected, and data-source events enable or
 * disable the search field.
 */
package fr.talrira.ui.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talrira.core.App;
import fr.talrira.core.ConnectivityDependent;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.ZonesBuilder;
import fr.talrira.core.json.requests.Online;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Alerts;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.People;
import fr.talrira.core.types.Search;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.R;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.fragments.MenusFragment;
import fr.talrira.ui.widgets.AttachDetachFrameLayout;
import fr.talrira.ui.widgets.EventTextView;
import fr.talrira.ui.widgets.MenuEventTextView;
import fr.talrira.ui.widgets.RequestFixedWidthImageView;
import fr.talrira.ui.widgets.SelectionIndicatorView;

import java.util.HashMap;
import java.util.Map;

/**
 * Side menu of one source: zone bar, search field, the menu's entries and the account entry, in
 * the colours of that source. The entry of the item shown is highlighted.
 */
public class SideMenuView extends AttachDetachFrameLayout {

    /**
     * Supplies the entries and, through its source, every colour that color() returns.
     */
    private final SideMenu.Detailed mMenu;
    /**
     * Entry rows by the full id of their overview.
     */
    private final Map<String, View> mRows = new HashMap<>();
    /**
     * Holds the one highlighted row; it stays null until a navigation event matches a row's full
     * id.
     */
    private View mSelected = null;

    /**
     * The fragment's activity is read here to find the item already shown. Its parent fragment is
     * cast to MenusFragment when the zone label is tapped.
     */
    public SideMenuView(final Context context, final SideMenu.Detailed menu, final ItemFragment<SideMenu.Detailed> fragment) {
        super(context);
        mMenu = menu;
        setId(R.id.side_menu_view);
        inflate(context, R.layout.side_menu, this);
        setBackgroundColor(color(App.Colors.MENU_BACKGROUND));

        // Zone bar: the name of this menu's zone; a tap shows the list of zones
        final SideMenu.Zone[] zones = App.Sources.ZONES.get();
        // The menu is global when its source is the app's current source; the zone label then uses
        // the selection colours.
        final boolean global = menu.getSource().equals(App.get().getSource());
        final TextView zone = (TextView) findViewById(R.id.zone);
        findViewById(R.id.zones).setBackgroundColor(color(App.Colors.ZONES_BACKGROUND));
        findViewById(R.id.zones_separator).setBackgroundColor(color(App.Colors.ZONES_SEPARATOR));
        zone.setText(ZonesBuilder.createZonesOverview(menu, zones).getName());
        zone.setTextColor(color(global ? App.Colors.SUBMENU_SELECTION_FOREGROUND : App.Colors.SUBMENU_FOREGROUND));
        zone.setBackground(background(App.Colors.SUBMENU_SELECTOR, global ? App.Colors.SUBMENU_SELECTION_BACKGROUND : App.Colors.ZONE_BACKGROUND));
        zone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Events.DATA.post(new Item.DetailedEvent(ZonesBuilder.createZonesDetailed(menu,
                        ((MenusFragment) fragment.getParentFragment()).getItems()), menu));
                closeDrawer();
            }
        });
        // With an empty zone array, the bar and its separator are hidden, but the label text above
        // has still been set.
        if (zones.length == 0) {
            findViewById(R.id.zones).setVisibility(GONE);
            findViewById(R.id.zones_separator).setVisibility(GONE);
        }

        // Entries; the search entry is the search field, account features need their flag
        final LayoutInflater inflater = LayoutInflater.from(context);
        final ViewGroup entries = (ViewGroup) findViewById(R.id.entries);
        Search.Overview search = null;
        // Only the first Search overview is kept as the search target; later ones are dropped.
        // Alerts and People entries are skipped while their feature flag is off. Every other entry
        // gets a row, in content order.
        for (final Item.Overview overview : menu.getContent()) {
            if (overview instanceof Search.Overview) {
                search = search == null ? (Search.Overview) overview : search;
            } else if (!(overview instanceof Alerts.Overview && !App.AccountFeatures.ALERTS.enabled
                    || overview instanceof People.Overview && !App.AccountFeatures.PEOPLE.enabled)) {
                entries.addView(createRow(inflater, entries, overview));
            }
        }

        // Search field: its query lists the search entry's results
        final TextView field = (TextView) findViewById(R.id.search);
        findViewById(R.id.search_separator).setBackgroundColor(color(App.Colors.SUBMENU_SEPARATOR));
        field.setBackgroundColor(color(App.Colors.SUBMENU_BACKGROUND));
        field.setTextColor(color(App.Colors.SUBMENU_FOREGROUND));
        // The mask keeps the RGB part and only the top alpha bit. For example, 0xFF336699 becomes
        // 0x80336699, about half opacity, while any alpha below 0x80 becomes fully transparent.
        field.setHintTextColor(color(App.Colors.SUBMENU_FOREGROUND) & 0x80ffffff);
        // The field is enabled only when the current delegate is the online one;
        // DataSourceSelectionEvent updates this later.
        field.setEnabled(Version.CURRENT.getDelegate() == Online.DATA);
        // The target is null only when no search entry exists, and in that case the field is
        // hidden below.
        final Search.Overview target = search;
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                final String query = v.getText().toString().trim();
                // A blank or whitespace-only query returns false, so the action is not consumed
                // and the drawer stays open.
                if (query.isEmpty()) {
                    return false;
                }
                Version.CURRENT.requestSearchListing(target.getSource(), target.getParentId(), target.getFullId(), query,
                        new Requests.ItemEventCreator<Listing.Detailed>() {
                    @Override
                    public Events.Event success(final int requestId, final Listing.Detailed item) {
                        return new Item.DetailedEvent(item, menu);
                    }

                    @Override
                    public Events.Event failure(final int requestId) {
                        // On failure an empty anonymous event is returned, so no listing is
                        // posted.
                        return new Events.Event() {};
                    }
                });
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                closeDrawer();
                return true;
            }
        });
        if (search == null) {
            field.setVisibility(GONE);
            findViewById(R.id.search_separator).setVisibility(GONE);
        }

        // Account entry: signs in or opens the account; its button signs out. Without accounts it
        // is removed, so that its AccountLinearLayout never checks the connection.
        final View account = findViewById(R.id.account);
        // The account variable still refers to the removed view, so the styling and listeners
        // below run without null checks.
        if (!App.AccountFeatures.LOGIN.enabled) {
            ((ViewGroup) account.getParent()).removeView(account);
        }
        account.setBackground(background(App.Colors.MENU_SELECTOR, App.Colors.ACCOUNT_MENU_BACKGROUND));
        ((TextView) account.findViewById(R.id.text)).setTextColor(color(App.Colors.ACCOUNT_MENU_FOREGROUND));
        ((TextView) account.findViewById(R.id.button)).setTextColor(color(App.Colors.ACCOUNT_MENU_FOREGROUND));
        account.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Events.DATA.post(new Item.OverviewEvent(Account.Connection.MANAGER.getOverview(), menu));
                closeDrawer();
            }
        });
        account.findViewById(R.id.button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Unlike the other taps, signing out posts a logout overview without closing the
                // drawer.
                Events.DATA.post(new Item.OverviewEvent(new Account.LogoutOverview(), menu));
            }
        });

        // The item already shown, if any
        final Fragment main = fragment.getActivity().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // This runs before the view is attached and registered on Events.MAIN, so the handler is
        // called directly to highlight the entry of the current item.
        if (main instanceof ItemFragment && ((ItemFragment) main).getItem() != null) {
            onEventMainThread(new Item.NavigationEvent(((ItemFragment) main).getItem()));
        }
    }

    /**
     * Registration is tied to attachment, so navigation events sent while the view is detached are
     * missed; the constructor's replay covers the first display.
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
     * An item with no row here leaves the current highlight unchanged. A matching row is
     * highlighted only after the previous one is reset.
     */
    public void onEventMainThread(final Item.NavigationEvent event) {
        final View row = mRows.get(event.item.getFullId());
        if (row != null) {
            if (mSelected != null) {
                select(mSelected, false);
            }
            select(mSelected = row, true);
        }
    }

    /**
     * Only ONLINE enables the search field; any other selection disables it.
     */
    public void onEventMainThread(final Events.Sticky.DataSourceSelectionEvent event) {
        findViewById(R.id.search).setEnabled(event == Events.Sticky.DataSourceSelectionEvent.ONLINE);
    }

    /**
     * Inflates with attach set to false so the caller adds the row. The overview is stored as the
     * tag so that select() can recognise account features. The row is registered in mRows under
     * its full id; a duplicate id replaces the earlier row, which can then never be highlighted.
     */
    private View createRow(final LayoutInflater inflater, final ViewGroup entries, final Item.Overview overview) {
        final View row = inflater.inflate(R.layout.side_menu_entry, entries, false);
        row.setTag(overview);
        final TextView name = (TextView) row.findViewById(R.id.name);
        name.setText(overview.getName());
        // The names of entries that are not available offline are marked as online-only through
        // their ConnectivityDependent widget.
        if (!overview.isAvailableOffline()) {
            ((ConnectivityDependent) name).online();
        }
        if (overview.getImageUrl() != null) {
            ((RequestFixedWidthImageView) row.findViewById(R.id.icon)).setBitmapAsync(overview.getImageUrl(), false);
        }
        row.findViewById(R.id.separator).setBackgroundColor(color(overview instanceof Account.Feature
                ? App.Colors.ACCOUNT_SUBMENU_SEPARATOR : App.Colors.MENU_SEPARATOR));
        ((SelectionIndicatorView) row.findViewById(R.id.indicator)).setIndicatorColor(color(App.Colors.MENU_SELECTION_FOREGROUND));
        // People rows show an unread count, hidden when it is zero or less. The count view
        // receives events under the key set below.
        if (overview instanceof People.Overview) {
            final MenuEventTextView count = (MenuEventTextView) row.findViewById(R.id.count);
            count.setEventListener(new EventTextView.EventListener<MenuEventTextView.Event>() {
                @Override
                public void onEvent(final MenuEventTextView.Event event) {
                    count.setText(String.valueOf(event.getUnreadCount()));
                    count.setVisibility(event.getUnreadCount() > 0 ? VISIBLE : GONE);
                }
            });
            count.setKey("MENU_CHAT_EVENT_KEY");
        }
        // The menu field is used rather than the constructor argument, so the click sends the same
        // menu the view was built for.
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Events.DATA.post(new Item.OverviewEvent(overview, mMenu));
                closeDrawer();
            }
        });
        // Each row starts unselected, so all rows get their normal colours and a hidden indicator.
        select(row, false);
        mRows.put(overview.getFullId(), row);
        return row;
    }

    /**
     * Colours are chosen in priority order: the selection colours first, then the account-submenu
     * colours for Account.Feature tags, then the plain menu colours.
     */
    private void select(final View row, final boolean selected) {
        final boolean feature = row.getTag() instanceof Account.Feature;
        row.setBackground(background(App.Colors.MENU_SELECTOR, selected ? App.Colors.MENU_SELECTION_BACKGROUND
                : feature ? App.Colors.ACCOUNT_SUBMENU_BACKGROUND : App.Colors.MENU_BACKGROUND));
        ((TextView) row.findViewById(R.id.name)).setTextColor(color(selected ? App.Colors.MENU_SELECTION_FOREGROUND
                : feature ? App.Colors.ACCOUNT_SUBMENU_FOREGROUND : App.Colors.MENU_FOREGROUND));
        ((ImageView) row.findViewById(R.id.icon)).setColorFilter(color(selected ? App.Colors.MENU_SELECTION_ICON : App.Colors.MENU_ICON), PorterDuff.Mode.MULTIPLY);
        // INVISIBLE rather than GONE keeps the indicator's space, so the text does not shift when
        // the highlight moves.
        row.findViewById(R.id.indicator).setVisibility(selected ? VISIBLE : INVISIBLE);
    }

    private int color(final App.Colors color) {
        return color.getColor(mMenu.getSource());
    }

    /**
     * StateListDrawable uses the first state set that matches. The empty set matches any state, so
     * the pressed entry must be added first, or the pressed colour would never show.
     */
    private Drawable background(final App.Colors pressed, final App.Colors normal) {
        final StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(color(pressed)));
        drawable.addState(new int[0], new ColorDrawable(color(normal)));
        return drawable;
    }

    /**
     * Walks every ancestor up to the root and closes each DrawerLayout found, not only the nearest
     * one.
     */
    private void closeDrawer() {
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof DrawerLayout) {
                ((DrawerLayout) parent).closeDrawers();
            }
        }
    }
}
