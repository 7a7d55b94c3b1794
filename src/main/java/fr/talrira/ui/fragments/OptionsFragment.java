/*
 * Shows the filter options drawer for a detailed listing held by the target ItemFragment, and
 * turns taps on its rows into changes to that listing's facets. onCreateView picks the listing and
 * the initial view mode, then updateFacets builds one row group per facet and reuses existing
 * views found by their String tags on later rebuilds. Each change goes through
 * dispatchFacetChanged, which posts a CommitEvent on Events.MAIN. Its success callback rebuilds
 * the rows and refreshes the options button, and mBusy lets only one commit be pending at a time.
 * onStart and onStop register and remove this fragment as the target's options-locked listener,
 * which hides the options button and locks the drawer.
 */
package fr.talrira.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.uncopt.android.ports.datetimepicker.date.DatePickerDialog;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.Locations;
import fr.talrira.core.formatters.Dates;
import fr.talrira.core.formatters.Text;
import fr.talrira.core.formatters.Times;
import fr.talrira.core.types.Item;
import fr.talrira.core.types.Listing;
import fr.talrira.core.types.Search;
import fr.talrira.ui.R;
import fr.talrira.ui.widgets.EventTextView;
import fr.talrira.ui.widgets.MainDrawerLayout;
import fr.talrira.ui.widgets.RangeSliderBar;
import fr.talrira.ui.widgets.SliderBar;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Needs a target fragment that is an ItemFragment. onStart, onStop and onCreateView cast
 * getTargetFragment() without checking it, so it must be set before the fragment is added.
 */
public class OptionsFragment extends Fragment implements ItemFragment.OnOptionsLockedListener {
    public static final String TAG = "FRAGMENT_OPTIONS";

    /**
     * Reset-all button. It is looked up in onCreateView before the first updateFacets call,
     * because updateFacets sets its visibility and click handler on every rebuild and does not
     * check for null.
     */
    private View mDefaultValuesBtn;
    /**
     * True while a CommitEvent is waiting for its answer. Only dispatchFacetChanged sets it, and
     * only the two runnables it passes clear it. A subscriber must therefore run one of them, or
     * every later change stops being posted.
     */
    private AtomicBoolean mBusy = new AtomicBoolean(false);

    /**
     * Listing whose facets are drawn. It is set in onCreateView from the target's item.
     * updateOptionsButton accepts null here, but updateFacets reads it without a check, so
     * updateFacets must only run after onCreateView has set it.
     */
    private Listing.Detailed mItem;

    //////////////////
    // EVENTS

    public static class GridViewModeEvent implements Events.Event {
        /**
         * Listing the grid mode applies to. The constructor is private, so only this class can
         * create the event.
         */
        public Listing.Detailed listing;

        private GridViewModeEvent(Listing.Detailed listing) {
            this.listing = listing;
        }
    }

    /**
     * Carries the listing for a switch to list mode. As with the other events, only this class can
     * create it, because the constructor is private.
     */
    public static class ListViewModeEvent implements Events.Event {
        public Listing.Detailed listing;

        private ListViewModeEvent(Listing.Detailed listing) {
            this.listing = listing;
        }
    }

    /**
     * Typed as Item.Detailed, yet the map click in onCreateView passes a Listing.Detailed, which
     * therefore has to be assignable to Item.Detailed.
     */
    public static class MapViewModeEvent implements Events.Event {
        public Item.Detailed detailed;

        private MapViewModeEvent(Item.Detailed detailed) {
            this.detailed = detailed;
        }
    }

    /**
     * Posted after each facet change. The receiver is expected to apply the listing's current
     * facet values and then run exactly one callback. onSuccess rebuilds the facet rows and the
     * options button and then clears mBusy. onFailure only clears mBusy, so the rows keep showing
     * the old state.
     */
    public static class CommitEvent implements Events.Event {
        public Listing.Detailed listing;
        public Runnable onSuccess;
        public Runnable onFailure;

        /**
         * Private so that commits only come from dispatchFacetChanged, which also handles the
         * mBusy flag.
         */
        private CommitEvent(Listing.Detailed listing, Runnable onSuccess, Runnable onFailure) {
            this.listing = listing;
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }
    }

    //////////////////
    // FRAGMENT INTERFACE

    @Override
    public void onStart() {
        // When the fragment has no activity, nothing is unlocked or registered. onStop still
        // clears the listener in that case.
        Activity activity = getActivity();

        if (activity != null) {
            // Unlock drawer
            ((MainDrawerLayout) activity.findViewById(R.id.drawer)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);

            // Set up button if any
            updateOptionsButton();

            // Set up listener if any
            ItemFragment itemFragment = (ItemFragment) getTargetFragment();
            // After registering, the current lock state is read right away. A lock that happened
            // before this fragment started is then applied now, not only at the next lock
            // callback.
            itemFragment.setOnOptionsLockedListener(this);
            if (itemFragment.areOptionsLocked()) {
                onOptionsLocked();
            }
        }

        // super.onStart() runs after the drawer and listener setup, so the setup is already in
        // place when the base class continues starting.
        super.onStart();
    }

    @Override
    public void onStop() {
        // Remove listener if any
        ItemFragment itemFragment = (ItemFragment) getTargetFragment();
        // Unregisters so the target stops calling onOptionsLocked on a stopped fragment. The cast
        // runs without a check, so the target must still be an ItemFragment here.
        itemFragment.setOnOptionsLockedListener(null);

        // Parent interface
        super.onStop();
    }

    @Override
    public void onOptionsLocked() {
        // Hides the options button and keeps the right drawer locked closed until
        // onOptionsUnlocked reverses both. With no activity attached, the call does nothing.
        Activity activity = getActivity();
        if (activity != null) {
            // Hide options button
            activity.findViewById(R.id.options_button).setVisibility(View.GONE);

            // Lock drawer - closed
            ((MainDrawerLayout) activity.findViewById(R.id.drawer)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        }
    }

    @Override
    public void onOptionsUnlocked() {
        // Reverses onOptionsLocked. The drawer is unlocked and updateOptionsButton makes the
        // button visible again and refreshes its filter count.
        Activity activity = getActivity();
        if (activity != null) {
            // Unlock drawer
            ((MainDrawerLayout) activity.findViewById(R.id.drawer)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);

            // Set up button if any
            updateOptionsButton();
        }
    }

    /**
     * Shows the options button and sets its icon and badge from the number of active filters. That
     * number is worked out by letting every facet write into one empty JSONObject.
     */
    private void updateOptionsButton() {
        Activity activity = getActivity();

        if (activity != null) {
            //////////////////
            // FIND VIEWS

            final View options_button = activity.findViewById(R.id.options_button);
            // Made visible on every call, which undoes the GONE set by onOptionsLocked.
            options_button.setVisibility(View.VISIBLE);

            final ImageView options_icon = (ImageView) options_button.findViewById(R.id.options_icon);
            final TextView options_count = (TextView) options_button.findViewById(R.id.options_count);

            //////////////////
            // COUNT FILTERS

            List<Listing.Detailed.Facet> facets = (mItem == null ? null : mItem.getFacets());
            // Each facet writes its value into this object. The badge shows the number of keys
            // written, not the number of facets. For example, if two facets with a selection each
            // write one key and the others write none, the icon turns on and the count reads "2".
            // When mItem is null, nothing is written and the icon stays off.
            JSONObject value = new JSONObject();
            if (facets != null) for (Listing.Detailed.Facet facet : facets) {
                facet.writeValue(value);
            }

            //////////////////
            // UPDATE VIEW

            if (value.length() > 0) {
                options_icon.setImageResource(R.drawable.ic_filter_on);

                // The badge is made visible only when the display_filter_count resource is true,
                // but its text is set either way. With the flag false, a badge hidden earlier
                // stays GONE.
                if (activity.getResources().getBoolean(R.bool.display_filter_count)) {
                    options_count.setVisibility(View.VISIBLE);
                }
                options_count.setText(String.valueOf(value.length()));
            } else {
                options_icon.setImageResource(R.drawable.ic_filter_off);
                options_count.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves "map" or "details" under "MODE", depending on which view-mode row is selected.
     * onCreateView reads "MODE" back in place of its computed default. When neither row exists or
     * is selected, no key is written and the default applies again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Parent interface
        super.onSaveInstanceState(outState);

        // Save current mode
        View view = getView();
        if (view != null) {
            View map = view.findViewById(R.id.view_mode_map);
            View details = view.findViewById(R.id.view_mode_details);

            String mode = null;
            if (map != null && map.isSelected()) {
                mode = "map";
            } else
            if (details != null && details.isSelected()) {
                mode = "details";
            }

            //////////////////
            // UPDATE

            if (mode != null)
                outState.putString("MODE", mode);
        }
    }

    /**
     * The content is inflated through defaultInflater, whose context must be the activity. If the
     * given inflater holds an Activity context, it is used as is. If it holds a ContextWrapper, an
     * inflater is built from that wrapper's base context, unwrapping one level only. Any other
     * context throws. The facet rows below use the original inflater.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // GET LISTING
        ItemFragment itemFragment = ((ItemFragment) getTargetFragment());
        Context ctx = inflater.getContext();
        LayoutInflater defaultInflater;
        if (ctx instanceof Activity)
            defaultInflater = inflater; // already have right context
        else if (ctx instanceof ContextWrapper)
            defaultInflater = LayoutInflater.from(((ContextWrapper) ctx).getBaseContext()); // need base context
        else
            throw new RuntimeException("Could not get activity context.");

        final Listing.Detailed listing;
        // Any item that is not a Listing.Detailed gives no view at all, and mItem keeps its
        // earlier value. Callers must handle a null view.
        if (itemFragment.mItem instanceof Listing.Detailed) {
            listing = (Listing.Detailed) itemFragment.mItem;
            mItem = listing;
        } else
            return null;

        // The listing's source selects the main color used for selection highlights here and in
        // updateFacets.
        final String source = listing.getSource();

        // VIEWS
        final View root = defaultInflater.inflate(R.layout.fragment_options, container, false);
        // Inflation is checked here so a failure shows up as an exception at this point rather
        // than later as a failed lookup.
        if (root == null) throw new NullPointerException("Could not inflate root view");

        //////////////////
        // VIEW MODES
        // Default view mode, can be user overriden

        int view_modes = 0;
        // Counts the display modes this listing enables. The map row only gets its click handler
        // when this is above one. For example, list plus map gives 2, so the row is wired, while
        // map alone gives 1 and the row stays passive.
        if (listing.displayList()) view_modes++;
        if (listing.displayGrid()) view_modes++;
        if (listing.displayMap()) view_modes++;
        if (listing.displayAugmentedReality()) view_modes++;

        // Picks the starting mode. A Search that can show a map starts on the map. Otherwise the
        // first enabled mode wins in the order list, grid, map, augmented reality. For example, a
        // Search with list and map enabled starts on "map", but a plain listing with the same
        // flags starts on "list". With no mode enabled, view_mode stays null.
        String view_mode = null;
        if (mItem instanceof Search && listing.displayMap()) {
            view_mode = "map";
        } else
        if (listing.displayList()) {
            view_mode = "list";
        } else
        if (listing.displayGrid()) {
            view_mode = "grid";
        } else
        if (listing.displayMap()) {
            view_mode = "map";
        } else
        if (listing.displayAugmentedReality()) {
            view_mode = "ar";
        }

        if (savedInstanceState != null) {
            // A saved "MODE" replaces the computed default. When the key is absent, getString
            // returns the computed value, so view_mode is unchanged.
            view_mode = savedInstanceState.getString("MODE", view_mode);
        }

        // Selection highlight color for this listing's source. It tints the map row's icon and
        // text when selected.
        final int main_color = App.Colors.MAIN.getColor(source);

        // VIEWS - Map mode
        View vvm = root.findViewById(R.id.view_mode_map);
        // The layout may leave out the map row, in which case the whole map setup is skipped.
        if (vvm != null) {
            final View view_modes_map = vvm;
            final ImageView map_icon = (ImageView) view_modes_map.findViewById(R.id.view_mode_map_icon);
            final TextView map_text = (TextView) view_modes_map.findViewById(R.id.view_mode_map_text);

            // First highlight, taken from view_mode. The default display applied further down can
            // still override it.
            if ("map".equals(view_mode)) {
                view_modes_map.setSelected(true);
                map_icon.setColorFilter(main_color);
                map_text.setTextColor(main_color);
                map_text.getPaint().setFakeBoldText(true);
            }

            // selectable
            final int deactivated_color = Color.parseColor("#ff444444");
            // Deselected text gets a fixed deactivated color. Only the deselect step sets it, so a
            // row that is never deselected keeps the text color from the layout. The two runnables
            // below are the only code that changes the row's selected state and look.
            if (view_modes > 1) {
                // Deselect map mode
                final Runnable map_deselect = new Runnable() {
                    @Override
                    public void run() {
                        view_modes_map.setSelected(false);
                        map_icon.setColorFilter(null);
                        map_text.getPaint().setFakeBoldText(false);
                        map_text.setTextColor(deactivated_color);
                    }
                };

                // Select map mode
                final Runnable map_select = new Runnable() {
                    @Override
                    public void run() {
                        view_modes_map.setSelected(true);
                        map_icon.setColorFilter(main_color);
                        map_text.getPaint().setFakeBoldText(true);
                        map_text.setTextColor(main_color);
                    }
                };

                // A click posts MapViewModeEvent with the listing and then highlights the row.
                // Nothing in this class removes the highlight on a later click.
                view_modes_map.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Events.MAIN.post(new MapViewModeEvent(listing));
                        map_select.run();
                    }
                });

                // Visibility follows displayMap() only inside this branch. With a single mode, the
                // row keeps the visibility set in its layout.
                vvm.setVisibility(listing.displayMap() ? View.VISIBLE : View.GONE);

                // Apply default display mode
                final Listing.Detailed.Display mode = listing.getDefaultDisplay();
                // The listing's default display runs after the view_mode highlight and can
                // override it. For example, a saved "MODE" of "map" selects the row at first, but
                // a default display of LIST then deselects it. With no default display, the first
                // enabled mode among list, grid and map decides. Any other Display value leaves
                // the earlier highlight as it was.
                if (mode == null) {
                    if (listing.displayList()) {
                        map_deselect.run();
                    } else
                    if (listing.displayGrid()) {
                        map_deselect.run();
                    } else
                    if (listing.displayMap()) {
                        map_select.run();
                    }
                } else {
                    switch (mode) {
                        case LIST: map_deselect.run(); break;
                        case GRID: map_deselect.run(); break;
                        case MAP: map_select.run(); break;
                        default: break;
                    }
                }
            }
        }

        // DEFAULT VALUES BUTTON
        mDefaultValuesBtn = root.findViewById(R.id.default_values_btn);

        //////////////////
        // FACETS

        updateFacets((LinearLayout) root.findViewById(R.id.facets), inflater);

        //////////////////
        // RETURN

        return root;
    }

    /**
     * Every facet handler calls this after writing its new value into the facet. getAndSet makes
     * the check and the claim a single step, so a change arriving while a commit is pending
     * returns at once. Its new value still sits in mItem, which the next CommitEvent carries.
     */
    private void dispatchFacetChanged(final LinearLayout facetsLayout, final LayoutInflater inflater) {
        // LOCK
        if (mBusy.getAndSet(true)) {
            // Dropped while a commit is pending: no event is posted and the rows are not rebuilt
            // for this change.
            return;
        }

        // NOTIFY FACET LISTENERS
        Events.MAIN.post(new CommitEvent(mItem, new Runnable() {
            @Override
            public void run() {
                // Success path. The rows are rebuilt from the updated facets and the badge is
                // recounted. mBusy is cleared last, so taps made during the rebuild are still
                // dropped.
                updateFacets(facetsLayout, inflater);
                updateOptionsButton();
                mBusy.set(false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Failure path. Only the lock is released, and the rows keep showing what they
                // showed before the tap.
                mBusy.set(false);
            }
        }));
    }

    /**
     * Rebuilds the facet rows inside facetsLayout from mItem's facets. Existing children are
     * collected by their String tag, which is the facet key, and then every child is removed. Each
     * facet then reuses its old view or inflates a new one, and the views are added back in facet
     * order. Children without a String tag, or whose key no longer matches a facet, are dropped.
     * Each facet view repeats the same collect-and-reuse step for its choice rows, so expanded
     * sections and other view state survive a rebuild.
     */
    private void updateFacets(final LinearLayout facetsLayout, final LayoutInflater inflater) {
        //////////////////
        // EXTRACT SAVED VIEWS

        int childCount = facetsLayout.getChildCount();
        // Maps facet key to the view built for that facet in the previous pass. When two children
        // share a tag, the later one wins.
        final Map<String, View> savedViews = new HashMap<>(childCount);
        for (int childNum = 0; childNum < childCount; childNum++) {
            final View savedView = facetsLayout.getChildAt(childNum);
            if (savedView != null && savedView.getTag() instanceof String)
                savedViews.put((String) savedView.getTag(), savedView);
        }

        // All children are detached before the rows are re-added, so each row appears only once
        // and in the current facet order.
        facetsLayout.removeAllViews();

        //////////////////
        // LISTING

        final Listing.Detailed listing = mItem;
        // Source and main color are read again here because this method also runs from the commit
        // callback, long after onCreateView.
        String source = listing.getSource();
        final List<Listing.Detailed.Facet> facets = listing.getFacets();
        final int main_color = App.Colors.MAIN.getColor(source);

        //////////////////
        // RESET

        mDefaultValuesBtn.setVisibility((facets.size() == 0) ? View.GONE : View.VISIBLE);
        // The reset button shows only when there is at least one facet. One click resets every
        // facet and then sends a single commit, not one per facet.
        mDefaultValuesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (Listing.Detailed.Facet facet : facets) {
                    facet.resetValue();
                }
                dispatchFacetChanged(facetsLayout, inflater);
            }
        });

        //////////////////
        // FACETS

        if (facets.size() > 0) for (Listing.Detailed.Facet facet : facets) {
            //////////////////
            // EXPANDABLE CHECKBOXES
            if (facet instanceof Listing.Detailed.ExpandableCheckBoxesFacet) {
                // The expandable-checkboxes and plain-checkboxes checks are separate if
                // statements. The radio, date, number and slider branches form an else-if chain
                // that starts at the horizontal-icons check. Every matching block adds its own
                // facet view.
                final ViewGroup facetView;

                // A view is inflated and tagged with the facet key only when the previous pass had
                // none. Otherwise the earlier view is reused.
                if (savedViews.get(facet.getKey()) == null) {
                    facetView = (ViewGroup) inflater.inflate(R.layout.facet_expandable_checkboxes, facetsLayout, false);
                    facetView.setTag(facet.getKey());
                } else {
                    facetView = (ViewGroup) savedViews.get(facet.getKey());
                }

                final ViewGroup choicesLayout = (ViewGroup) facetView.findViewById(R.id.facet_choices);
                TextView facetTitle = (TextView) facetView.findViewById(R.id.facet_title);

                String title = facet.getName();
                if (title == null) {
                    facetTitle.setVisibility(View.GONE);
                } else {
                    facetTitle.setVisibility(View.GONE);
                }

                // EXTRACT SAVED CHOICES - clear childs
                childCount = choicesLayout.getChildCount();
                // Second level of reuse. The choice rows inside this facet are kept by choice key,
                // so an expanded choice keeps its child rows.
                Map<String, View> saved = new HashMap<>(childCount);
                for (int childNum = 0; childNum < childCount; childNum++) {
                    final View savedView = choicesLayout.getChildAt(childNum);
                    if (savedView != null && savedView.getTag() instanceof String)
                        saved.put((String) savedView.getTag(), savedView);
                }
                choicesLayout.removeAllViews();

                final Listing.Detailed.ExpandableCheckBoxesFacet checkboxesFacet =
                        (Listing.Detailed.ExpandableCheckBoxesFacet) facet;

                // The "all" row is stored under the empty-string tag so a rebuild finds and reuses
                // it. Tapping it resets the whole facet, which clears every selected choice.
                View img_facet = saved.get("");
                if (img_facet == null) {
                    img_facet = inflater.inflate((R.layout.facet_checkbox_all_categories), choicesLayout, false);
                    img_facet.setTag("");
                }

                final CheckBox img_checkbox = (CheckBox) img_facet.findViewById(R.id.checkbox);
                final ImageView img_checkbox_img = (ImageView) img_facet.findViewById(R.id.checkbox_img);

                img_facet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkboxesFacet.resetValue();
                        dispatchFacetChanged(facetsLayout, inflater);
                    }
                });

                // The "all" row counts as checked exactly when no choice key is in the facet's
                // value map.
                final boolean img_checked = checkboxesFacet.getValue().isEmpty();

                // setChecked is posted to the checkbox's message queue, so the box changes after
                // this rebuild returns. The text and icon states below are set at once.
                img_checkbox.post(new Runnable() {
                    @Override
                    public void run() {
                        img_checkbox.setChecked(img_checked);
                    }
                });

                TextView img_checkbox_text = (TextView) img_facet.findViewById(R.id.checkbox_text);
                img_checkbox_text.setSelected(img_checked);
                img_checkbox_text.getPaint().setFakeBoldText(img_checked);
                if (img_checked) {
                    img_checkbox_img.setColorFilter(Color.BLACK);
                } else {
                    img_checkbox_img.setColorFilter(null);
                }

                // The "all" row is added first, so it always sits above the individual choices.
                choicesLayout.addView(img_facet);

                // Choices
                for (final Listing.Detailed.ExpandableCheckBoxesFacet.Choice choice : checkboxesFacet.getChoices()) {
                    // When a choice row is first created, its name is set and an icon is picked by
                    // its key. For example, the key "events" gets ic_agenda, and any key not
                    // listed keeps the icon from the layout. A reused row keeps its earlier name
                    // and icon.
                    View checkbox = saved.get(choice.getKey());
                    if (checkbox == null) {
                        checkbox = inflater.inflate((R.layout.facet_checkbox_expandable), choicesLayout, false);
                        final String key = choice.getKey();
                        checkbox.setTag(key);

                        TextView checkbox_text = (TextView) checkbox.findViewById(R.id.checkbox_text);
                        checkbox_text.setText(choice.getName());

                        ImageView checkbox_img = (ImageView) checkbox.findViewById(R.id.checkbox_img);
                        if ("activities".equals(key)) {
                            checkbox_img.setImageResource(R.drawable.ic_activities);
                        } else
                        if ("events".equals(key)) {
                            checkbox_img.setImageResource(R.drawable.ic_agenda);
                        } else
                        if ("restaurants".equals(key)) {
                            checkbox_img.setImageResource(R.drawable.ic_food);
                        } else
                        if ("routes".equals(key)) {
                            checkbox_img.setImageResource(R.drawable.ic_route);
                        } else
                        if ("services".equals(key)) {
                            checkbox_img.setImageResource(R.drawable.ic_services);
                        } else
                        if ("accomodations".equals(key)) {
                            checkbox_img.setImageResource(R.drawable.ic_accommodation);
                        }
                    }

                    // Looked up again because a reused row skips the block above. The variable
                    // from that block is not in scope here.
                    final ImageView checkbox_img = (ImageView) checkbox.findViewById(R.id.checkbox_img);

                    TextView checkbox_count = (TextView) checkbox.findViewById(R.id.checkbox_count);
                    // The count is refreshed on every pass. For example, a count of 12 shows as
                    // "(12)".
                    checkbox_count.setText("(" + choice.getCount() + ")");

                    final CheckBox checkbox_checkbox = (CheckBox) checkbox.findViewById(R.id.checkbox);
                    TextView checkbox_text = (TextView) checkbox.findViewById(R.id.checkbox_text);

                    // Tapping the header flips the choice. The new value is the opposite of what
                    // the checkbox shows at tap time, and it is written with false as the third
                    // argument before the commit.
                    View checkbox_bar = checkbox.findViewById(R.id.checkbox_header);
                    checkbox_bar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The state is read from the widget, not the facet. Because setChecked
                            // is posted, a tap that arrives before that posted call runs reads the
                            // previous state.
                            boolean value = !checkbox_checkbox.isChecked();
                            checkboxesFacet.setValue(choice.getKey(), value, false);
                            dispatchFacetChanged(facetsLayout, inflater);
                        }
                    });

                    // A choice is checked when its key is in the value map. Its expanded flag
                    // comes from the Bundle stored under that key, and Bundle.getBoolean returns
                    // false when "expanded" is missing. An unchecked choice always starts
                    // collapsed.
                    final boolean choice_checked = checkboxesFacet.getValue().containsKey(choice.getKey());

                    final boolean choice_expanded;
                    if (choice_checked)
                        choice_expanded = checkboxesFacet.getValue().get(choice.getKey()).getBoolean("expanded");
                    else
                        choice_expanded = false;

                    // The icon and visibility reflect the expanded state taken from the facet. The
                    // state is not taken from the previous view, because a reused row may have
                    // been toggled since.
                    final ImageView expand_button = (ImageView) checkbox.findViewById(R.id.checkbox_expand);
                    expand_button.setImageResource(choice_expanded ?
                            R.drawable.ic_collapse : R.drawable.ic_expand);

                    final ViewGroup choiceContent = (ViewGroup) checkbox.findViewById(R.id.checkbox_content);
                    choiceContent.setVisibility(choice_expanded ? View.VISIBLE : View.GONE);

                    // EXTRACT SAVED CHOICES - clear content
                    childCount = choiceContent.getChildCount();
                    // Third level of reuse: the sub-choice rows inside this choice's collapsible
                    // part, keyed by sub-choice key, with the "all" row under the empty tag.
                    Map<String, View> savedContent = new HashMap<>(childCount);
                    for (int childNum = 0; childNum < childCount; childNum++) {
                        final View savedView = choiceContent.getChildAt(childNum);
                        if (savedView != null && savedView.getTag() instanceof String)
                            savedContent.put((String) savedView.getTag(), savedView);
                    }
                    choiceContent.removeAllViews();

                    // Expanding or collapsing only changes visibility and the stored "expanded"
                    // flag. No commit is sent, so expanding causes no server round trip.
                    expand_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (choiceContent.getVisibility() == View.VISIBLE) {
                                expand_button.setImageResource(R.drawable.ic_expand);
                                choiceContent.setVisibility(View.GONE);

                                // Collapsing only updates a Bundle that already exists. With no
                                // entry for this key, there is nothing to store.
                                Bundle collapsed = checkboxesFacet.getValue().get(choice.getKey());
                                if (collapsed != null) {
                                    collapsed.putBoolean("expanded", false);
                                }
                            } else {
                                expand_button.setImageResource(R.drawable.ic_collapse);
                                choiceContent.setVisibility(View.VISIBLE);

                                // Expanding writes into the map returned by getValue(), adding a
                                // Bundle when the key has none, so the flag can be read back as
                                // choice_expanded on the next rebuild.
                                Map<String, Bundle> values = checkboxesFacet.getValue();
                                Bundle value = values.get(choice.getKey());
                                if (value == null) {
                                    value = new Bundle();
                                    values.put(choice.getKey(), value);
                                }

                                value.putBoolean("expanded", true);
                            }
                        }
                    });

                    // Posted like the other setChecked calls, so it lands after any state the view
                    // restores while it is attached.
                    checkbox_checkbox.post(new Runnable() {
                        @Override
                        public void run() {
                            checkbox_checkbox.setChecked(choice_checked);
                        }
                    });

                    // The text view is checked for null before use, unlike the count view above.
                    if (checkbox_text != null) {
                        checkbox_text.setSelected(choice_checked);
                        checkbox_text.getPaint().setFakeBoldText(choice_checked);
                    }

                    // A checked choice has its icon tinted black. An unchecked one has the tint
                    // removed.
                    if (choice_checked) {
                        checkbox_img.setColorFilter(Color.BLACK);
                    } else {
                        checkbox_img.setColorFilter(null);
                    }

                    choicesLayout.addView(checkbox);

                    //////////////////
                    // COLLAPSIBLE PART

                    final Listing.Detailed.CheckBoxesFacet collapsible = choice.getFacet();

                    // "any"
                    View checkbox_text_facet_sub = savedContent.get("");
                    // Each choice's sub-facet gets its own "all" row. On first inflation its label
                    // comes from display_all.
                    if (checkbox_text_facet_sub == null) {
                        checkbox_text_facet_sub = inflater.inflate((R.layout.facet_checkbox_text), choiceContent, false);
                        checkbox_text_facet_sub.setTag("");

                        TextView all_text = (TextView) checkbox_text_facet_sub.findViewById(R.id.checkbox_text);
                        all_text.setText(R.string.display_all);
                    }

                    final CheckBox checkbox_checkbox_sub = (CheckBox) checkbox_text_facet_sub.findViewById(R.id.checkbox);
                    // Tapping this "all" row resets only the sub-facet. The parent choice's entry
                    // in the expandable facet is left alone.
                    checkbox_text_facet_sub.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            collapsible.resetValue();
                            dispatchFacetChanged(facetsLayout, inflater);
                        }
                    });

                    // The row shows as checked only when the sub-facet is empty and the parent
                    // choice is checked. For example, an unchecked parent with nothing selected
                    // below it leaves this row unchecked.
                    final boolean choice_checked_sub = collapsible.getValue().isEmpty() && choice_checked;
                    checkbox_checkbox_sub.post(new Runnable() {
                        @Override
                        public void run() {
                            checkbox_checkbox_sub.setChecked(choice_checked_sub);
                        }
                    });

                    TextView checkbox_count_sub = (TextView) checkbox_text_facet_sub.findViewById(R.id.checkbox_count);
                    // The "all" row has no meaningful count, so its count view is hidden.
                    checkbox_count_sub.setVisibility(View.GONE);

                    TextView checkbox_text_sub = (TextView) checkbox_text_facet_sub.findViewById(R.id.checkbox_text);
                    checkbox_text_sub.setSelected(choice_checked_sub);
                    checkbox_text_sub.getPaint().setFakeBoldText(choice_checked_sub);

                    // Add "any" to view
                    choiceContent.addView(checkbox_text_facet_sub);

                    // Other choices
                    for (final Listing.Detailed.CheckBoxesFacet.Choice subchoice : collapsible.getChoices()) {
                        // A sub-choice row gets its name only when it is first inflated. The count
                        // text is refreshed on every pass.
                        View sub_checkbox_text_facet = savedContent.get(subchoice.getKey());

                        if (sub_checkbox_text_facet == null) {
                            sub_checkbox_text_facet = inflater.inflate((R.layout.facet_checkbox_text), choiceContent, false);
                            sub_checkbox_text_facet.setTag(subchoice.getKey());

                            checkbox_text_sub = (TextView) sub_checkbox_text_facet.findViewById(R.id.checkbox_text);
                            checkbox_text_sub.setText(subchoice.getName());
                        }

                        checkbox_count_sub = (TextView) sub_checkbox_text_facet.findViewById(R.id.checkbox_count);
                        checkbox_count_sub.setText("(" + subchoice.getCount() + ")");

                        final CheckBox sub_checkbox = (CheckBox) sub_checkbox_text_facet.findViewById(R.id.checkbox);
                        TextView sub_checkbox_text = (TextView) sub_checkbox_text_facet.findViewById(R.id.checkbox_text);

                        // Tapping flips the sub-choice from its current checkbox state and commits
                        // it through the sub-facet's two-argument setValue.
                        sub_checkbox_text_facet.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                boolean value = !sub_checkbox.isChecked();
                                collapsible.setValue(subchoice.getKey(), value);
                                dispatchFacetChanged(facetsLayout, inflater);
                            }
                        });

                        // A sub-choice is checked when its key is in the sub-facet's value
                        // collection. Unlike the "all" row, this does not depend on the parent
                        // choice.
                        final boolean sub_checked = collapsible.getValue().contains(subchoice.getKey());
                        sub_checkbox.post(new Runnable() {
                            @Override
                            public void run() {
                                sub_checkbox.setChecked(sub_checked);
                            }
                        });

                        if (sub_checkbox_text != null) {
                            sub_checkbox_text.setSelected(sub_checked);
                            sub_checkbox_text.getPaint().setFakeBoldText(sub_checked);
                        }

                        choiceContent.addView(sub_checkbox_text_facet);
                    }
                }

                // The facet view goes back into facetsLayout whether it was reused or new, after
                // all its child rows have been rebuilt.
                facetsLayout.addView(facetView);
            }
            //////////////////
            // CHECKBOXES
            if (facet instanceof Listing.Detailed.CheckBoxesFacet) {
                // Same reuse scheme as above, for a flat list of choices. Unlike the expandable
                // variant, the title is shown in the main color whenever the facet has a name.
                final ViewGroup facetView;

                if (savedViews.get(facet.getKey()) == null) {
                    facetView = (ViewGroup) inflater.inflate(R.layout.facet_checkboxes, facetsLayout, false);
                    facetView.setTag(facet.getKey());
                } else {
                    facetView = (ViewGroup) savedViews.get(facet.getKey());
                }

                final ViewGroup choicesLayout = (ViewGroup) facetView.findViewById(R.id.facet_choices);
                TextView facetTitle = (TextView) facetView.findViewById(R.id.facet_title);

                String title = facet.getName();
                if (title == null) {
                    facetTitle.setVisibility(View.GONE);
                } else {
                    facetTitle.setText(title);
                    facetTitle.setTextColor(main_color);
                    facetTitle.setVisibility(View.VISIBLE);
                }

                // EXTRACT SAVED CHOICES - clear childs
                childCount = choicesLayout.getChildCount();
                Map<String, View> saved = new HashMap<>(childCount);
                for (int childNum = 0; childNum < childCount; childNum++) {
                    final View savedView = choicesLayout.getChildAt(childNum);
                    if (savedView != null && savedView.getTag() instanceof String)
                        saved.put((String) savedView.getTag(), savedView);
                }
                choicesLayout.removeAllViews();

                // The "all" row again uses the empty-string tag. Tapping it clears the facet, and
                // it shows as checked when the value collection is empty.
                final Listing.Detailed.CheckBoxesFacet collapsible2 =
                        (Listing.Detailed.CheckBoxesFacet) facet;

                View checkbox_text_facet_sub = saved.get("");
                if (checkbox_text_facet_sub == null) {
                    checkbox_text_facet_sub = inflater.inflate((R.layout.facet_checkbox_text), choicesLayout, false);
                    checkbox_text_facet_sub.setTag("");

                    TextView checkbox_text = (TextView) checkbox_text_facet_sub.findViewById(R.id.checkbox_text);
                    checkbox_text.setText(R.string.display_all);
                }

                final CheckBox checkbox_checkbox_sub = (CheckBox) checkbox_text_facet_sub.findViewById(R.id.checkbox);
                checkbox_text_facet_sub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collapsible2.resetValue();
                        dispatchFacetChanged(facetsLayout, inflater);
                    }
                });

                final boolean choice_checked_sub = collapsible2.getValue().isEmpty();
                checkbox_checkbox_sub.post(new Runnable() {
                    @Override
                    public void run() {
                        checkbox_checkbox_sub.setChecked(choice_checked_sub);
                    }
                });

                TextView checkbox_count_sub = (TextView) checkbox_text_facet_sub.findViewById(R.id.checkbox_count);
                checkbox_count_sub.setVisibility(View.GONE);

                TextView checkbox_text_sub = (TextView) checkbox_text_facet_sub.findViewById(R.id.checkbox_text);
                checkbox_text_sub.setSelected(choice_checked_sub);
                checkbox_text_sub.getPaint().setFakeBoldText(choice_checked_sub);

                // Add "any" to view
                choicesLayout.addView(checkbox_text_facet_sub);

                // Other choices
                for (final Listing.Detailed.CheckBoxesFacet.Choice subchoice : collapsible2.getChoices()) {
                    // On first inflation, a name starting with "img:" gets the image layout and a
                    // small predefined drawable. For example, "img:smiley_3" gives rating_3_small.
                    // Every other name gets the text layout with the name as its label. A reused
                    // row keeps whichever layout it was built with.
                    final View sub_checkbox_text_facet = saved.get(subchoice.getKey());

                    View sub_checkbox_img_facet_sub;

                    if (sub_checkbox_text_facet == null) {
                        // Icon ?
                        if (subchoice.getName().startsWith("img:")) {
                            sub_checkbox_img_facet_sub = inflater.inflate(R.layout.facet_checkbox_img, choicesLayout, false);
                            sub_checkbox_img_facet_sub.setTag(subchoice.getKey());

                            ImageView checkbox_image = (ImageView) sub_checkbox_img_facet_sub.findViewById(R.id.checkbox_img);
                            checkbox_image.setImageResource(getPredefinedImageResourceSmall(subchoice.getName()));
                        }
                        // Default to text
                        else {
                            sub_checkbox_img_facet_sub = inflater.inflate(R.layout.facet_checkbox_text, choicesLayout, false);
                            sub_checkbox_img_facet_sub.setTag(subchoice.getKey());

                            ((TextView) sub_checkbox_img_facet_sub.findViewById(R.id.checkbox_text)).setText(subchoice.getName());
                        }
                    } else {
                        sub_checkbox_img_facet_sub = sub_checkbox_text_facet;
                    }

                    // Both row layouts must contain checkbox_count, because its text is set on
                    // whichever layout the row uses.
                    TextView checkbox_count = (TextView) sub_checkbox_img_facet_sub.findViewById(R.id.checkbox_count);
                    String checkbox_count_value = subchoice.getName();

                    // For names containing "smiley", the last character picks a label string,
                    // followed by the count. For example, "img:smiley_4" with count 7 shows the
                    // smiley_4 string plus " (7)". A last character outside 1 to 5 gives just "
                    // (7)", and names without "smiley" show "(7)".
                    if (checkbox_count_value.contains("smiley")) {
                        switch (subchoice.getName().charAt(subchoice.getName().length() - 1)) {
                            case '1':
                                checkbox_count_value = getString(R.string.smiley_1);
                                break;
                            case '2':
                                checkbox_count_value = getString(R.string.smiley_2);
                                break;
                            case '3':
                                checkbox_count_value = getString(R.string.smiley_3);
                                break;
                            case '4':
                                checkbox_count_value = getString(R.string.smiley_4);
                                break;
                            case '5':
                                checkbox_count_value = getString(R.string.smiley_5);
                                break;
                            default:
                                checkbox_count_value = "";
                        }

                        checkbox_count_value += " (" + subchoice.getCount() + ")";
                    } else {
                        checkbox_count_value = "(" + subchoice.getCount() + ")";
                    }

                    checkbox_count.setText(checkbox_count_value);

                    // The image layout may have no checkbox_text view, which is why the text
                    // styling below checks for null.
                    final CheckBox sub_checkbox = (CheckBox) sub_checkbox_img_facet_sub.findViewById(R.id.checkbox);
                    final TextView sub_checkbox_text = (TextView) sub_checkbox_img_facet_sub.findViewById(R.id.checkbox_text);

                    // Tapping the row, not only the box, flips this choice from the checkbox's
                    // shown state and then commits.
                    sub_checkbox_img_facet_sub.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            boolean value = !sub_checkbox.isChecked();
                            collapsible2.setValue(subchoice.getKey(), value);
                            dispatchFacetChanged(facetsLayout, inflater);
                        }
                    });

                    // A choice is checked when its key is in the facet's value collection. The box
                    // is set through post, and the text styling is set at once.
                    final boolean sub_checked = collapsible2.getValue().contains(subchoice.getKey());
                    sub_checkbox.post(new Runnable() {
                        @Override
                        public void run() {
                            sub_checkbox.setChecked(sub_checked);
                        }
                    });

                    if (sub_checkbox_text != null) {
                        sub_checkbox_text.setSelected(sub_checked);
                        sub_checkbox_text.getPaint().setFakeBoldText(sub_checked);
                    }

                    choicesLayout.addView(sub_checkbox_img_facet_sub);
                }

                facetsLayout.addView(facetView);
            }
            //////////////////
            // HORIZONTAL LIST OF ICONS
            if (facet instanceof Listing.Detailed.CheckBoxesHorizontalFacet) {
                // A row of icons. The "all" entry gets display_all_medium tinted with the main
                // color when it is first inflated. Each choice gets a medium predefined drawable
                // chosen from its name.
                final ViewGroup facetView;

                if (savedViews.get(facet.getKey()) == null) {
                    facetView = (ViewGroup) inflater.inflate(R.layout.facet_horizontal_checkboxes, facetsLayout, false);
                    facetView.setTag(facet.getKey());
                } else {
                    facetView = (ViewGroup) savedViews.get(facet.getKey());
                }

                final ViewGroup choicesLayout = (ViewGroup) facetView.findViewById(R.id.facet_choices);
                TextView facetTitle = (TextView) facetView.findViewById(R.id.facet_title);

                String title = facet.getName();
                if (title == null) {
                    facetTitle.setVisibility(View.GONE);
                } else {
                    facetTitle.setVisibility(View.GONE);
                }

                // EXTRACT SAVED CHOICES - clear childs
                childCount = choicesLayout.getChildCount();
                Map<String, View> saved = new HashMap<>(childCount);
                for (int childNum = 0; childNum < childCount; childNum++) {
                    final View savedView = choicesLayout.getChildAt(childNum);
                    if (savedView != null && savedView.getTag() instanceof String)
                        saved.put((String) savedView.getTag(), savedView);
                }
                choicesLayout.removeAllViews();

                final Listing.Detailed.CheckBoxesHorizontalFacet checkboxesFacet =
                        (Listing.Detailed.CheckBoxesHorizontalFacet) facet;

                // Tapping the "all" icon resets the facet and commits.
                View hcheckbox_text_facet = saved.get("");
                if (hcheckbox_text_facet == null) {
                    hcheckbox_text_facet = inflater.inflate((R.layout.facet_checkbox_horizontal), choicesLayout, false);
                    hcheckbox_text_facet.setTag("");

                    ImageView hcheckbox_image = (ImageView) hcheckbox_text_facet.findViewById(R.id.checkbox_img);
                    hcheckbox_image.setImageResource(R.drawable.display_all_medium);
                    hcheckbox_image.setColorFilter(main_color);
                }

                final CheckBox hcheckbox_checkbox = (CheckBox) hcheckbox_text_facet.findViewById(R.id.checkbox);
                hcheckbox_text_facet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkboxesFacet.resetValue();
                        dispatchFacetChanged(facetsLayout, inflater);
                    }
                });

                final ImageView checkbox_img = (ImageView) hcheckbox_text_facet.findViewById(R.id.checkbox_img);
                // The "all" icon shows the main color while nothing is selected and the fixed
                // deactivated color once any choice is selected. This tint replaces the one set
                // when the row was inflated.
                final boolean choice_checked = checkboxesFacet.getValue().isEmpty();
                final int deactivated_color = 0xFF808080;
                checkbox_img.setColorFilter(choice_checked ? main_color : deactivated_color);

                hcheckbox_checkbox.post(new Runnable() {
                    @Override
                    public void run() {
                        hcheckbox_checkbox.setChecked(choice_checked);
                    }
                });

                TextView checkbox_count_sub = (TextView) hcheckbox_text_facet.findViewById(R.id.checkbox_count);
                checkbox_count_sub.setVisibility(View.GONE);

                // Add "any" to view
                choicesLayout.addView(hcheckbox_text_facet);

                // Other choices
                for (final Listing.Detailed.CheckBoxesHorizontalFacet.Choice choice : checkboxesFacet.getChoices()) {
                    View checkbox_text_facet_sub = saved.get(choice.getKey());

                    if (checkbox_text_facet_sub == null) {
                        final String name = choice.getName();

                        // The icon is set only on first inflation. Names without a predefined
                        // drawable get resource 0.
                        checkbox_text_facet_sub = inflater.inflate((R.layout.facet_checkbox_horizontal), choicesLayout, false);
                        checkbox_text_facet_sub.setTag(choice.getKey());

                        ImageView checkbox_image = (ImageView) checkbox_text_facet_sub.findViewById(R.id.checkbox_img);
                        checkbox_image.setImageResource(getPredefinedImageResource(choice.getName()));
                    }

                    checkbox_count_sub = (TextView) checkbox_text_facet_sub.findViewById(R.id.checkbox_count);
                    checkbox_count_sub.setText("(" + choice.getCount() + ")");

                    // Choices with a zero count are drawn at half opacity but stay clickable.
                    checkbox_text_facet_sub.setAlpha(choice.getCount() == 0 ? 0.5f : 1.0f);

                    final CheckBox checkbox_sub = (CheckBox) checkbox_text_facet_sub.findViewById(R.id.checkbox);
                    final ImageView checkbox_img_sub = (ImageView) checkbox_text_facet_sub.findViewById(R.id.checkbox_img);

                    // Tapping flips this choice from the checkbox's current state and commits.
                    checkbox_text_facet_sub.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            boolean value = !checkbox_sub.isChecked();
                            checkboxesFacet.setValue(choice.getKey(), value);
                            dispatchFacetChanged(facetsLayout, inflater);
                        }
                    });

                    // A selected choice shows its icon without a tint. An unselected one gets the
                    // deactivated tint.
                    final boolean choice_checked_sub = checkboxesFacet.getValue().contains(choice.getKey());
                    if (choice_checked_sub) {
                        checkbox_img_sub.setColorFilter(null);
                    } else {
                        checkbox_img_sub.setColorFilter(deactivated_color);
                    }

                    checkbox_sub.post(new Runnable() {
                        @Override
                        public void run() {
                            checkbox_sub.setChecked(choice_checked_sub);
                        }
                    });

                    choicesLayout.addView(checkbox_text_facet_sub);
                }

                // With the COMMENTS_DISABLED option set, the whole facet view is hidden but still
                // built and added. It remains available for reuse on the next rebuild.
                if (App.Options.COMMENTS_DISABLED.get())
                    facetView.setVisibility(View.GONE);

                facetsLayout.addView(facetView);
            }
            //////////////////
            // RADIO BUTTONS
            else if (facet instanceof Listing.Detailed.RadioButtonsFacet) {
                // Single choice. An "all" row, checked when the value is null, is followed by one
                // row per choice, shown as an image when the name starts with "img:" and as text
                // otherwise.
                final ViewGroup facetView;

                if (savedViews.get(facet.getKey()) == null) {
                    facetView = (ViewGroup) inflater.inflate(R.layout.facet_radiobuttons, facetsLayout, false);
                    facetView.setTag(facet.getKey());
                } else {
                    facetView = (ViewGroup) savedViews.get(facet.getKey());
                }

                final ViewGroup choicesLayout = (ViewGroup) facetView.findViewById(R.id.facet_choices);
                TextView facetTitle = (TextView) facetView.findViewById(R.id.facet_title);

                String title = facet.getName();
                if (title == null) {
                    facetTitle.setVisibility(View.GONE);
                } else {
                    facetTitle.setText(title);
                    facetTitle.setTextColor(main_color);
                    facetTitle.setVisibility(View.VISIBLE);
                }

                // EXTRACT SAVED CHOICES - clear childs
                childCount = choicesLayout.getChildCount();
                Map<String, View> saved = new HashMap<>(childCount);
                for (int childNum = 0; childNum < childCount; childNum++) {
                    final View savedView = choicesLayout.getChildAt(childNum);
                    if (savedView != null && savedView.getTag() instanceof String)
                        saved.put((String) savedView.getTag(), savedView);
                }
                choicesLayout.removeAllViews();

                final Listing.Detailed.RadioButtonsFacet radiosFacet =
                        (Listing.Detailed.RadioButtonsFacet) facet;

                // Tapping the "all" row resets the facet. With the value null afterwards, this row
                // shows as checked on the next rebuild.
                View radiobutton_text_facet = saved.get("");
                if (radiobutton_text_facet == null) {
                    radiobutton_text_facet = inflater.inflate(R.layout.facet_radiobutton_text, choicesLayout, false);
                    radiobutton_text_facet.setTag("");

                    TextView checkbox_text = (TextView) radiobutton_text_facet.findViewById(R.id.radiobutton_text);
                    checkbox_text.setText(R.string.display_all);
                }

                final RadioButton radiobutton_radiobutton = (RadioButton) radiobutton_text_facet.findViewById(R.id.radiobutton);
                radiobutton_text_facet.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        radiosFacet.resetValue();
                        dispatchFacetChanged(facetsLayout, inflater);
                    }
                });

                final boolean choice_checked = radiosFacet.getValue() == null;
                radiobutton_radiobutton.post(new Runnable() {
                    @Override
                    public void run() {
                        radiobutton_radiobutton.setChecked(choice_checked);
                    }
                });

                TextView radiobutton_count = (TextView) radiobutton_text_facet.findViewById(R.id.radiobutton_count);
                radiobutton_count.setVisibility(View.GONE);

                TextView radiobutton_text = (TextView) radiobutton_text_facet.findViewById(R.id.radiobutton_text);
                radiobutton_text.setSelected(choice_checked);
                radiobutton_text.getPaint().setFakeBoldText(choice_checked);

                choicesLayout.addView(radiobutton_text_facet);

                // Other choices
                for (final Listing.Detailed.RadioButtonsFacet.Choice choice : radiosFacet.getChoices()) {
                    View sub_radiobutton_text_facet = saved.get(choice.getKey());

                    View sub_radiobutton_img_facet;

                    if (sub_radiobutton_text_facet == null) {
                        if (choice.getName().startsWith("img:")) {
                            sub_radiobutton_img_facet = inflater.inflate(R.layout.facet_radiobutton_img, choicesLayout, false);
                            sub_radiobutton_img_facet.setTag(choice.getKey());

                            ImageView radiobutton_image = (ImageView) sub_radiobutton_img_facet.findViewById(R.id.radiobutton_img);
                            radiobutton_image.setImageResource(getPredefinedImageResourceSmall(choice.getName()));
                        } else {
                            sub_radiobutton_img_facet = inflater.inflate(R.layout.facet_radiobutton_text, choicesLayout, false);
                            sub_radiobutton_img_facet.setTag(choice.getKey());

                            ((TextView) sub_radiobutton_img_facet.findViewById(R.id.radiobutton_text)).setText(choice.getName());
                        }
                    } else {
                        sub_radiobutton_img_facet = sub_radiobutton_text_facet;
                    }
                    // The count view must exist in both the image and the text radio layouts. The
                    // count text is refreshed on every pass, for example "(3)".
                    radiobutton_count = (TextView) sub_radiobutton_img_facet.findViewById(R.id.radiobutton_count);
                    radiobutton_count.setText("(" + choice.getCount() + ")");

                    final RadioButton radiobutton = (RadioButton) sub_radiobutton_img_facet.findViewById(R.id.radiobutton);
                    final TextView radiobutton_text2 = (TextView) sub_radiobutton_img_facet.findViewById(R.id.radiobutton_text);

                    sub_radiobutton_img_facet.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Tapping the selected choice clears the value to null, which makes
                            // "all" checked again. Tapping any other choice selects it instead.
                            if (radiobutton.isChecked()) {
                                radiosFacet.setValue(null);
                            } else {
                                radiosFacet.setValue(choice.getKey());
                            }

                            dispatchFacetChanged(facetsLayout, inflater);
                        }
                    });

                    // The comparison starts from the choice key, so a null facet value simply
                    // gives false.
                    final boolean choice_checked_sub = choice.getKey().equals(radiosFacet.getValue());
                    radiobutton.post(new Runnable() {
                        @Override
                        public void run() {
                            radiobutton.setChecked(choice_checked_sub);
                        }
                    });

                    if (radiobutton_text2 != null) {
                        radiobutton_text2.setSelected(choice_checked_sub);
                        radiobutton_text2.getPaint().setFakeBoldText(choice_checked_sub);
                    }

                    choicesLayout.addView(sub_radiobutton_img_facet);
                }

                facetsLayout.addView(facetView);
            }
            //////////////////
            // DATERANGEPERIOD
            else if (facet instanceof Listing.Detailed.DateRangePeriodFacet) {
                // Shown as one text field that opens a period picker. The same key, listing full
                // id plus "#" plus facet key, is given to the EventTextView and passed to the
                // picker as REQUEST_KEY. That shared key ties the picker's SelectDatePeriodEvent
                // to this field.
                final ViewGroup facetView;

                if (savedViews.get(facet.getKey()) == null) {
                    facetView = (ViewGroup) inflater.inflate(R.layout.facet_daterangeperiod, facetsLayout, false);
                    facetView.setTag(facet.getKey());
                } else {
                    facetView = (ViewGroup) savedViews.get(facet.getKey());
                }

                final TextView facetTitle = (TextView) facetView.findViewById(R.id.facet_title);
                final String title = facet.getName();
                if (title == null) {
                    facetTitle.setVisibility(View.GONE);
                } else {
                    facetTitle.setVisibility(View.GONE);
                }

                final EventTextView facetText = (EventTextView) facetView.findViewById(R.id.facet_text);
                facetText.setKey(mItem.getFullId() + "#" + facet.getKey());
                final View facetValue = facetView.findViewById(R.id.facet_value);

                final Listing.Detailed.DateRangePeriodFacet datesFacet =
                        (Listing.Detailed.DateRangePeriodFacet) facet;
                facetText.setEventListener(new EventTextView.EventListener<DatePeriodPickerFragment.SelectDatePeriodEvent>() {
                    @Override
                    public void onEvent(DatePeriodPickerFragment.SelectDatePeriodEvent event) {
                        // A time of 0 in the event means that end is unset and is stored as null.
                        // Either end can be cleared this way.
                        datesFacet.setValue((event.start == 0L ? null : new Date(event.start)), (event.end == 0L ? null : new Date(event.end)));
                        dispatchFacetChanged(facetsLayout, inflater);
                    }
                });

                // Display fallback for each end: the chosen value, then the facet's default value,
                // then the facet's overall bound. For example, with no chosen start and no default
                // start, the text begins at getMin().
                final Date from = datesFacet.getMinValue();
                final Date to = datesFacet.getMaxValue();
                Date default_from = (datesFacet.getDefaultMinValue() == null ? datesFacet.getMinValue() : datesFacet.getDefaultMinValue());
                Date default_to = (datesFacet.getDefaultMaxValue() == null ? datesFacet.getMaxValue() : datesFacet.getDefaultMaxValue());

                Resources resources = getResources();
                // The chosen start and end are formatted as one period, and its first letter is
                // capitalised.
                facetText.setText(
                        Text.capitalizeFirstLetter(
                                Dates.format(resources,
                                        (from == null ? (default_from == null ? datesFacet.getMin() : default_from) : from).getTime(),
                                        (to == null ? (default_to == null ? datesFacet.getMax() : default_to) : to).getTime())));

                // The picker opens at the chosen start, or at the current time when none is
                // chosen. It ends at the chosen end, or at getMax() when none is chosen. The facet
                // defaults are not used here.
                facetValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatePeriodPickerFragment picker = new DatePeriodPickerFragment();
                        Bundle args = new Bundle();
                        args.putString("REQUEST_KEY", listing.getFullId() + "#" + facet.getKey());
                        args.putLong("START_TIME", (from == null ? System.currentTimeMillis() : from.getTime()));
                        args.putLong("END_TIME", (to == null ? datesFacet.getMax() : to).getTime());
                        picker.setArguments(args);
                        picker.show(getChildFragmentManager(), "DATE_PERIOD_PICKER");
                    }
                });

                facetsLayout.addView(facetView);
            }
            //////////////////
            // DATERANGE
            else if (facet instanceof Listing.Detailed.DateRangeFacet) {
                // Separate from and to fields. Each text shows the chosen date, or the facet's
                // bound when none is chosen, and is bold only when a date is chosen.
                final ViewGroup facetView;

                if (savedViews.get(facet.getKey()) == null) {
                    facetView = (ViewGroup) inflater.inflate(R.layout.facet_daterange, facetsLayout, false);
                    facetView.setTag(facet.getKey());
                } else {
                    facetView = (ViewGroup) savedViews.get(facet.getKey());
                }

                TextView facetTitle = (TextView) facetView.findViewById(R.id.facet_title);

                String title = facet.getName();
                if (title == null) {
                    facetTitle.setVisibility(View.GONE);
                } else {
                    facetTitle.setText(title);
                    facetTitle.setTextColor(main_color);
                    facetTitle.setVisibility(View.VISIBLE);
                }

                // FROM/TO
                final TextView facet_from_text = (TextView) facetView.findViewById(R.id.facet_from_text);
                final View facet_from_button = facetView.findViewById(R.id.facet_from_button);

                final TextView facet_to_text = (TextView) facetView.findViewById(R.id.facet_to_text);
                final View facet_to_button = facetView.findViewById(R.id.facet_to_button);

                final Listing.Detailed.DateRangeFacet datesFacet =
                        (Listing.Detailed.DateRangeFacet) facet;

                Date from = datesFacet.getMinValue();
                facet_from_text.setText(Dates.format(getActivity(), from == null ?
                        datesFacet.getMin() : from));
                facet_from_text.getPaint().setFakeBoldText(from != null);

                Date to = datesFacet.getMaxValue();
                facet_to_text.setText(Dates.format(getActivity(), to == null ?
                        datesFacet.getMax() : to));
                facet_to_text.getPaint().setFakeBoldText(to != null);

                // From - reset
                facet_from_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears only the start. When the start is already unset, the tap returns
                        // without a commit, so no event is posted for a change that would do
                        // nothing.
                        if (datesFacet.getMinValue() == null) return;

                        datesFacet.setValue(null, datesFacet.getMaxValue());
                        dispatchFacetChanged(facetsLayout, inflater);
                    }
                });

                // To - reset
                facet_to_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears only the end, with the same early return when the end is already
                        // unset.
                        if (datesFacet.getMaxValue() == null) return;

                        datesFacet.setValue(datesFacet.getMinValue(), null);
                        dispatchFacetChanged(facetsLayout, inflater);
                    }
                });

                // From - select
                facet_from_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens on the chosen start date, or on the facet's minimum
                        // when none is chosen.
                        Calendar now = Calendar.getInstance();
                        Date value = datesFacet.getMinValue();
                        if (value == null) {
                            now.setTime(datesFacet.getMin());
                        } else {
                            now.setTime(value);
                        }

                        DatePickerDialog.newInstance(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                                // Starts from the current time and replaces only year, month and
                                // day. The stored date therefore carries the time of day at which
                                // the user picked it.
                                Calendar newdate = Calendar.getInstance();
                                newdate.set(Calendar.YEAR, year);
                                newdate.set(Calendar.MONTH, monthOfYear);
                                newdate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                // Only the start is replaced. The current end is passed back
                                // unchanged.
                                datesFacet.setValue(newdate.getTime(), datesFacet.getMaxValue());
                                dispatchFacetChanged(facetsLayout, inflater);
                            }
                        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
                                .show(getChildFragmentManager(), "DATE_PICKER");
                    }
                });

                // To - select
                facet_to_text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker opens on the chosen end date, or on the facet's maximum when
                        // none is chosen.
                        Calendar now = Calendar.getInstance();
                        Date value = datesFacet.getMaxValue();
                        if (value == null) {
                            now.setTime(datesFacet.getMax());
                        } else {
                            now.setTime(value);
                        }

                        DatePickerDialog.newInstance(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth) {
                                Calendar newdate = Calendar.getInstance();
                                newdate.set(Calendar.YEAR, year);
                                newdate.set(Calendar.MONTH, monthOfYear);
                                newdate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                // Only the end is replaced, and the start is kept. The time of day
                                // again comes from the moment of picking.
                                datesFacet.setValue(datesFacet.getMinValue(), newdate.getTime());
                                dispatchFacetChanged(facetsLayout, inflater);
                            }
                        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
                                .show(getChildFragmentManager(), "DATE_PICKER");
                    }
                });

                facetsLayout.addView(facetView);
            }
            //////////////////
            // NUMBERRANGE
            else if (facet instanceof Listing.Detailed.NumberRangeFacet) {
                // A range slider. A low or high value of -1 means unset and is shown as the
                // facet's min or max.
                final ViewGroup facetView;

                if (savedViews.get(facet.getKey()) == null) {
                    facetView = (ViewGroup) inflater.inflate(R.layout.facet_numberrange, facetsLayout, false);
                    facetView.setTag(facet.getKey());
                } else {
                    facetView = (ViewGroup) savedViews.get(facet.getKey());
                }

                TextView facetTitle = (TextView) facetView.findViewById(R.id.facet_title);

                String title = facet.getName();
                if (title == null) {
                    facetTitle.setVisibility(View.GONE);
                } else {
                    facetTitle.setText(title);
                    facetTitle.setTextColor(main_color);
                    facetTitle.setVisibility(View.VISIBLE);
                }

                final Listing.Detailed.NumberRangeFacet numbersFacet =
                        (Listing.Detailed.NumberRangeFacet) facet;

                String unit = numbersFacet.getUnit();
                final TextView sliderText = (TextView) facetView.findViewById(R.id.facet_slider_text);
                // For example, with min 0, max 100, low -1 and high 40, the slider and text start
                // at 0 and 40.
                final int startValue = (numbersFacet.getLowValue() == -1 ?
                        numbersFacet.getMin() :
                        numbersFacet.getLowValue());
                final int endValue = (numbersFacet.getHighValue() == -1 ?
                        numbersFacet.getMax() :
                        numbersFacet.getHighValue());
                // The text format depends on the unit. No unit gives plain numbers joined by an
                // arrow. "mins" goes through Times.formatDuration. "meters" or "m" goes through
                // Locations.formatDistance. Any other unit is appended to each number, for example
                // "0 kg → 40 kg".
                if (unit == null) {
                    sliderText.setText(
                            startValue +
                                    " " + "\u2192" + " " +
                                    endValue);
                } else
                if ("mins".equals(unit)) {
                    sliderText.setText(
                            Times.formatDuration(startValue) +
                                    " " + "\u2192" + " " +
                                    Times.formatDuration(endValue));
                } else
                if ("meters".equals(unit) || "m".equals(unit)) {
                    sliderText.setText(
                            Locations.formatDistance(startValue) +
                                    " " + "\u2192" + " " +
                                    Locations.formatDistance(endValue));
                } else {
                    sliderText.setText(
                            startValue + " " + unit +
                                    " " + "\u2192" + " " +
                                    endValue + " " + unit);
                }

                RangeSliderBar rangeSeekBar = (RangeSliderBar) facetView.findViewById(R.id.facet_seek_bar);
                // When setValues throws IllegalArgumentException, the error is logged and this
                // facet's view is not added, because addView sits inside the try.
                try {
                    rangeSeekBar.setValues(numbersFacet.getMin(), numbersFacet.getMax(),
                            startValue,
                            endValue);
                    rangeSeekBar.setOnRangeSliderChangeListener(new RangeSliderBar.OnRangeSliderChangeListener() {
                        @Override
                        public void onRangeSliderValuesChanged(RangeSliderBar rangeSliderBar, int minValue, int maxValue) {
                            // With a step other than 1, each end strictly between min and max is
                            // rounded down onto min plus a whole number of steps. Ends equal to
                            // min, max or -1 are kept as they are. For example, with min 0, max
                            // 100 and step 15, a low of 47 becomes 0 + 3 × 15 = 45, and a high of
                            // 100 stays 100.
                            int step = numbersFacet.getStep();
                            if (step != 1) {
                                // Low
                                int l_min = numbersFacet.getMin(), l_max = numbersFacet.getMax(), l_val = minValue;
                                if (l_val == l_min || l_val == l_max || l_val == -1) {
                                    minValue = l_val;
                                } else {
                                    // Integer division drops the remainder, which gives the
                                    // rounding down.
                                    int steps = l_val - l_min;
                                    steps /= step;
                                    l_val = l_min + steps * step;
                                    minValue = l_val;
                                }

                                // High
                                int h_min = numbersFacet.getMin(), h_max = numbersFacet.getMax(), h_val = maxValue;
                                if (h_val == h_min || h_val == h_max || h_val == -1) {
                                    maxValue = h_val;
                                } else {
                                    int steps = h_val - h_min;
                                    steps /= step;
                                    h_val = h_min + steps * step;
                                    maxValue = h_val;
                                }

                                // Both ends are written together and one commit follows. A new
                                // commit is only posted when no earlier one is pending.
                                numbersFacet.setValue(minValue, maxValue);
                            } else {
                                numbersFacet.setValue(minValue, maxValue);
                            }

                            dispatchFacetChanged(facetsLayout, inflater);
                        }
                    });

                    facetsLayout.addView(facetView);
                }
                catch (IllegalArgumentException e) {
                    Log.e("OptFragment", e.getMessage(), e);
                }
            }
            //////////////////
            // SLIDER
            else if (facet instanceof Listing.Detailed.SliderFacet) {
                // A single-value slider. A value of -1 is shown in the text as the facet's
                // maximum.
                final ViewGroup facetView;

                if (savedViews.get(facet.getKey()) == null) {
                    facetView = (ViewGroup) inflater.inflate(R.layout.facet_slider, facetsLayout, false);
                    facetView.setTag(facet.getKey());
                } else {
                    facetView = (ViewGroup) savedViews.get(facet.getKey());
                }

                TextView facetTitle = (TextView) facetView.findViewById(R.id.facet_title);

                String title = facet.getName();
                if (title == null) {
                    facetTitle.setVisibility(View.GONE);
                } else {
                    facetTitle.setText(title);
                    facetTitle.setTextColor(main_color);
                    facetTitle.setVisibility(View.VISIBLE);
                }

                final Listing.Detailed.SliderFacet sliderFacet =
                        (Listing.Detailed.SliderFacet) facet;

                final TextView sliderText = (TextView) facetView.findViewById(R.id.facet_slider_text);
                int value = (sliderFacet.getValue() == -1 ?
                        sliderFacet.getMax() :
                        sliderFacet.getValue());
                // Distance facets are formatted with Locations.formatDistance. Other slider facets
                // show the raw number.
                if (sliderFacet.isDistance()) {
                    sliderText.setText(Locations.formatDistance(value));
                } else {
                    sliderText.setText(String.valueOf(value));
                }

                SliderBar sliderBar = (SliderBar) facetView.findViewById(R.id.facet_seek_bar);
                // The bar gets the facet's raw value, so -1 is passed through to SliderBar
                // unchanged.
                sliderBar.setValues(sliderFacet.getMin(), sliderFacet.getMax(), sliderFacet.getValue());
                sliderBar.setOnSliderChangeListener(new SliderBar.OnSliderChangeListener() {
                    @Override
                    public void onSliderValueChanged(SliderBar sliderBar, int value) {
                        // Each slider change is written straight into the facet and committed.
                        sliderFacet.setValue(value);
                        dispatchFacetChanged(facetsLayout, inflater);
                    }
                });

                facetsLayout.addView(facetView);
            }
        }
    }

    /**
     * Maps the five "img:smiley_N" names to the medium rating drawables used by the horizontal
     * icon facet. Any other name, null included, returns 0.
     */
    private static int getPredefinedImageResource(String name) {
        if ("img:smiley_1".equals(name)) return R.drawable.rating_1_medium;
        if ("img:smiley_2".equals(name)) return R.drawable.rating_2_medium;
        if ("img:smiley_3".equals(name)) return R.drawable.rating_3_medium;
        if ("img:smiley_4".equals(name)) return R.drawable.rating_4_medium;
        if ("img:smiley_5".equals(name)) return R.drawable.rating_5_medium;
        return 0;
    }

    /**
     * Small counterparts of the rating drawables, used by image rows in the checkbox and radio
     * facets. Unknown names also return 0.
     */
    private static int getPredefinedImageResourceSmall(String name) {
        if ("img:smiley_1".equals(name)) return R.drawable.rating_1_small;
        if ("img:smiley_2".equals(name)) return R.drawable.rating_2_small;
        if ("img:smiley_3".equals(name)) return R.drawable.rating_3_small;
        if ("img:smiley_4".equals(name)) return R.drawable.rating_4_small;
        if ("img:smiley_5".equals(name)) return R.drawable.rating_5_small;
        return 0;
    }
}
