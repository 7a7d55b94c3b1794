/*
 * Shows a list of side menus as pages of a ViewPager, one MenuFragment per menu, and keeps that
 * list and the shown page index across state saving and restoring. While its view exists it
 * listens on the MAIN and DATA event buses. Navigation events move the pager to the menu with the
 * same source. Going online requests every placeholder (Item.Missing) menu, and each answer comes
 * back as a MenuZoneEvent that replaces the placeholder and refreshes the pager. Zone changes and
 * going offline post overview events on DATA.
 */
package fr.talrira.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import fr.talrira.core.App;
import fr.talrira.core.Bundleable;
import fr.talrira.core.Events;
import fr.talrira.core.Requests;
import fr.talrira.core.Version;
import fr.talrira.core.json.builders.ZonesBuilder;
import fr.talrira.core.json.requests.Offline;
import fr.talrira.core.types.Account;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.SideMenu;
import fr.talrira.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link Fragment} contenant les différents {@link MenuFragment} correspondant aux menus de {@link #mItems}
 */
public class MenusFragment extends Fragment {
    /**
     * Tag utilisé dans {@link android.support.v4.app.FragmentManager#getFragment(android.os.Bundle, String)}
     */
    public static final String TAG = "FRAGMENT_MENUS";
    /**
     * Menus in page order. The adapter reads this list directly, so changes reach the pager only
     * after notifyDataSetChanged.
     */
    protected final List<SideMenu.Detailed> mItems = new ArrayList<>(8);
    /**
     * Index of the page shown. It is saved and restored with the items and picks the current zone
     * when going offline.
     */
    private int mZoneIndex = 0;

    /**
     * Constructeur
     */
    public MenusFragment() {
    }

    /**
     * Setter de {@link #mItems}
     *
     * @param items {@link #mItems}
     */
    public final void setItems(final SideMenu.Detailed[] items) {
        // Replaces the list rather than appending to it. A null array makes Collections.addAll
        // throw.
        this.mItems.clear();
        Collections.addAll(this.mItems, items);
    }

    /**
     * Getter de {@link #mItems}
     *
     * @return {@link #mItems} non modifiable
     */
    public List<SideMenu.Detailed> getItems() {
        // Read-only view over the live list, so later setItems calls and zone replacements show
        // through it.
        return Collections.unmodifiableList(this.mItems);
    }

    /**
     * {@inheritDoc}<br/><br/>
     * Sauvegarde les éléments de {@link #mItems} puis
     * le {@link #mZoneIndex}
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each menu goes under ITEM_0, ITEM_1 and so on, with ITEM_COUNT giving how many. For
        // example, three menus give ITEM_0 to ITEM_2 and ITEM_COUNT 3, which setFinalMembers reads
        // back in the same order.
        final int size = this.mItems.size();
        outState.putInt("ITEM_COUNT", size);

        for (int i = 0; i < size; i++) {
            final Bundle bItem = this.mItems.get(i).toBundle();
            outState.putBundle("ITEM_" + i, bItem);
        }
        outState.putInt("ZONE_INDEX", this.mZoneIndex);
    }

    /**
     * {@inheritDoc}<br/><br/>
     * Restaure les éléments de {@link #mItems} s'ils sont absents
     * puis le {@link #mZoneIndex}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Restoring first means mItems is already filled when onCreateView later sizes the pager
        // from it.
        this.setFinalMembers(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void setFinalMembers(final Bundle savedInstanceState) {
        // Restores only into an empty list, so items given by setItems before onCreate win over
        // saved state. The zone index is restored only in that same case.
        if (this.mItems.isEmpty() && savedInstanceState != null) {
            final int itemCount = savedInstanceState.getInt("ITEM_COUNT", 0);
            for (int i = 0; i < itemCount; i++) {
                final Bundle itemBundle = savedInstanceState.getBundle("ITEM_" + i);
                // Each bundle must hold a SideMenu.Detailed, or this cast fails.
                final SideMenu.Detailed item = (SideMenu.Detailed) Bundleable.Extractor.fromBundle(itemBundle);
                this.mItems.add(item);
            }
            this.mZoneIndex = savedInstanceState.getInt("ZONE_INDEX", 0);
        }
    }

    /**
     * {@inheritDoc}<br/><br/>
     * Créé un {@link ViewPager} non glissable dont chaque page est un
     * {@link MenuFragment} correspondant à un élément de {@link #mItems}
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final FragmentActivity activity = this.getActivity();
        // Returning false from onInterceptTouchEvent stops the pager from taking swipes for
        // itself, so pages change only through setCurrentItem.
        final ViewPager pager = new ViewPager(activity) {

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return false;
            }
        };
        // The id lets the event handlers find this pager again through getView().findViewById.
        // FragmentStatePagerAdapter also needs it as the container for its page fragments.
        pager.setId(R.id.side_menu);
        // Empêche les vues parentes d'intercepter les gestes effectués sur le pager
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false afterwards lets the touch go on to the pager as usual.
                pager.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // Uses the child fragment manager so the page fragments belong to this fragment.
        pager.setAdapter(new FragmentStatePagerAdapter(this.getChildFragmentManager()) {
            @Override
            public Fragment getItem(final int position) {
                // Each page is a new MenuFragment given the menu at that position, with no parent.
                final SideMenu.Detailed item = mItems.get(position);
                final Fragment menu = new MenuFragment();
                ((MenuFragment) menu).setItem(item, null);
                return menu;
            }

            @Override
            public int getCount() {
                return mItems.size();
            }


            @Override
            public int getItemPosition(Object object) {
                // Placeholder pages report POSITION_NONE, so notifyDataSetChanged rebuilds them
                // once a MenuZoneEvent has replaced their menu. All other pages are kept.
                if (object instanceof MenuFragment && ((MenuFragment) object).getItem() instanceof Item.Missing) {
                    return POSITION_NONE;
                } else {
                    return POSITION_UNCHANGED;
                }
            }

        });
        // Reopens the saved or last navigated page. For example, index 2 after restore shows the
        // third menu.
        pager.setCurrentItem(this.mZoneIndex);
        // Registered here and unregistered in onDestroyView, so events are handled only while the
        // view exists.
        Events.MAIN.register(this);
        Events.DATA.register(this);
        return pager;
    }

    /**
     * {@inheritDoc}<br/><br/>
     * DesEnregistre auprès des {@link Events}
     */
    @Override
    public void onDestroyView() {
        Events.MAIN.unregister(this);
        Events.DATA.unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(Events.Sticky.DataSourceSelectionEvent event) {
        if (event == Events.Sticky.DataSourceSelectionEvent.ONLINE) {
            for (final SideMenu.Detailed item : this.mItems) {
                if (item instanceof Item.Missing) {
                    // One request per placeholder. It answers with a MenuZoneEvent carrying the
                    // menu on success, or a null item on failure.
                    Version.CURRENT.requestItem(item.getSource(), item.getParentId(), item.getFullId(), new Requests.ItemEventCreator<SideMenu.Detailed>() {
                        @Override
                        public Requests.ItemEvent<SideMenu.Detailed> success(final int position, final SideMenu.Detailed item) {
                            return new MenuZoneEvent(true, item, position);
                        }

                        @Override
                        public Requests.ItemEvent<SideMenu.Detailed> failure(final int position) {
                            return new MenuZoneEvent(false, null, position);
                        }
                    });
                }

            }
        } else if (event == Events.Sticky.DataSourceSelectionEvent.OFFLINE) {
            // mZoneIndex must be a valid position; an empty list throws here.
            final SideMenu.Detailed zone = this.mItems.get(mZoneIndex);
            final String source = zone.getSource();
            // If no offline data exists for the current zone's source, posts an overview built
            // from the first menu instead.
            if (!Offline.DATA.isAvailable(source)) {
                Events.DATA.post(new Item.OverviewEvent(ZonesBuilder.createZoneOverview(this.mItems.get(0)), null));
            }
        }
    }

    /**
     * Ignore l'événement si l'{@link Item} contenu dans le {@link Item.NavigationEvent} est un {@link fr.talrira.core.types.Account.Feature},
     * sinon recherche le menu de même source afin de mettre à jour {@link #mZoneIndex} et naviguer jusqu'à lui avec {@link ViewPager#setCurrentItem(int, boolean)}
     */
    public void onEventMainThread(final Item.NavigationEvent event) {
        if (event.item instanceof Account.Feature) {
            return;
        }
        final String itemSource = event.item.getSource();
        // index follows the loop position, so it equals the matching menu's position at the break.
        // For example, a match on the second menu leaves index 1.
        int index = -1;
        for (final SideMenu.Detailed item : this.mItems) {
            index++;
            if (itemSource.equals(item.getSource())) {
                final View view = this.getView();
                // Without a view, mZoneIndex is not updated either, so a recreated view keeps the
                // previous page.
                if (view != null) {
                    final ViewPager pager = (ViewPager) view.findViewById(R.id.side_menu);
                    this.mZoneIndex = index;
                    pager.setCurrentItem(index, false);
                }
                break;
            }

        }
    }

    public void onEventMainThread(App.Sources.ZoneChangeEvent event) {
        final String changedSource = event.source;
        for (final SideMenu.Detailed item : this.mItems) {
            if (changedSource.equals(item.getSource())) {
                // The first content entry of the matching menu must be an Item.Overview. Only the
                // first menu with that source is used.
                final Item.Overview overview = (Item.Overview) item.getContent().get(0);
                Events.DATA.post(new Item.OverviewEvent(overview,null));
                break;
            }
        }
    }

    public void onEventMainThread(final MenuZoneEvent event) {
        // Failed requests carry no item and are ignored.
        if (event.item == null) {
            return;
        }
        final String eventSource = event.item.getSource();
        int index = -1;
        boolean found = false;
        for (final SideMenu.Detailed item : this.mItems) {
            index++;
            // Only a placeholder with the answer's source is replaced, so a second answer for the
            // same source finds nothing to replace.
            if (item instanceof Item.Missing && item.getSource().equals(eventSource)) {
                found = true;
                break;
            }
        }
        if (found && index > -1 && index < this.mItems.size()) {
            // Removing then adding at the same index keeps the page order.
            this.mItems.remove(index);
            this.mItems.add(index, event.item);
            final View view = this.getView();
            if (view != null) {
                final ViewPager pager = (ViewPager) view.findViewById(R.id.side_menu);
                if (pager != null) {
                    pager.getAdapter().notifyDataSetChanged();
                }
            }
            // Tells DATA listeners that a placeholder menu has been filled in.
            Events.DATA.post(MenuZoneUpdateEvent.INSTANCE);
        }
    }


    /**
     * Own event type, so onEventMainThread(MenuZoneEvent) receives exactly the answers to the
     * requests made in this fragment.
     */
    private static class MenuZoneEvent extends Requests.ItemEvent<SideMenu.Detailed> {

        public MenuZoneEvent(boolean success, SideMenu.Detailed item, int position) {
            super(success, item, position);
        }
    }

    /**
     * Single-value marker event posted on DATA after a placeholder menu is replaced.
     */
    public enum MenuZoneUpdateEvent implements Events.Event {
        INSTANCE
    }
}
