/*
 * Full-screen map that shows planning locations, each a map entry of a name and Coordinates. Items
 * are keyed by the entry's key. The view pager adapter is unwrapped from the CenteredViewPager
 * wrapper. A null selection is resolved against the current adapter before being passed to the
 * base class.
 */
package fr.talrira.ui.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

import fr.talrira.core.Locations;
import fr.talrira.ui.R;

import java.util.Map;

public class PlanningMapView extends AbstractFullMapView<Map.Entry<String, Locations.Coordinates>> {

    public PlanningMapView(final Context context, final int defStyle) {
        super(context, defStyle, R.layout.mapview_v2_planning);
    }

    public PlanningMapView(final Context context, final AttributeSet attrs) {
        super(context, attrs, R.layout.mapview_v2_planning);
    }

    public PlanningMapView(final Context context) {
        super(context, R.layout.mapview_v2_planning);
    }

    /**
     * The entry's string key identifies the marker. Two entries with the same key would therefore
     * map to one marker.
     */
    @Override
    protected String getMarkerKey(Map.Entry<String, Locations.Coordinates> item) {
        return item.getKey();
    }

    /**
     * Assumes mPager's adapter is a CenteredViewPager.Wrapped, and returns the adapter it
     * delegates to rather than the wrapper. Any other adapter type makes the cast throw
     * ClassCastException.
     */
    @Override
    protected PagerAdapter getViewPagerAdapter() {
        return ((CenteredViewPager.Wrapped) mPager.getAdapter()).getDelegate();
    }

    /**
     * A non-null item is passed straight through. A null item means selecting again after the
     * adapter's contents may have changed.
     */
    @Override
    public void selectItem(final Map.Entry<String, Locations.Coordinates> item) {
        if (item == null) {
            //reselect the previously selected item if it is still in the adapter,
            //otherwise fall back to the first item of the adapter
            final MapViewV2.MapAdapter adapter = getAdapter();
            if (adapter == null) {
                super.selectItem(null);
            } else {
                final Map.Entry<String, Locations.Coordinates> itemToSelect;
                final Map.Entry<String, Locations.Coordinates> selectedItem = (Map.Entry<String, Locations.Coordinates>) getSelectedItem();
                final int count = adapter.getCount();
                // Matching is by key, not by identity, so the adapter's current entry object is
                // selected. Example: the selected key is "A" and the adapter holds keys "B" and
                // "A". The loop stops at index 1 and selects that new entry.
                if (selectedItem != null) {
                    Map.Entry<String, Locations.Coordinates> selection = null;
                    for (int i = 0; i < count; i++) {
                        if (((Map.Entry<String, Locations.Coordinates>) adapter.getItem(i)).getKey().equals(selectedItem.getKey())) {
                            selection = (Map.Entry<String, Locations.Coordinates>) adapter.getItem(i);
                            break;
                        }
                    }
                    itemToSelect = selection;
                } else {
                    itemToSelect = null;
                }
                // Fallback order is the matched entry, then null when the adapter is empty, then
                // the entry at index 0. Example: if "A" is gone from an adapter of 3 entries,
                // index 0 is selected.
                if (itemToSelect != null) {
                    super.selectItem(itemToSelect);
                } else if (count == 0){
                    super.selectItem(null);
                } else {
                    super.selectItem((Map.Entry<String, Locations.Coordinates>) adapter.getItem(0));
                }
            }
        } else {
            super.selectItem(item);
        }
    }

    /**
     * Returning true tells the base map view to use real markers for this map.
     */
    @Override
    protected boolean getForceUseRealMarkers() {
        return true;
    }
}
