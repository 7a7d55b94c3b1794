/*
 * Contracts for listings identified by a playlist id. The detailed form holds paged overview
 * content, per-key coordinates, points of interest, the request location, display flags and a
 * default Display, plus a list of facets. Each facet variant keeps a value of its own shape, a
 * string set, a map of bundles, one string, a date pair, an int pair or one int, and writes it
 * into a supplied JSONObject through writeValue.
 */
package fr.talrira.core.types;

import android.location.Location;
import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public interface Listing extends Item {

    String getPlaylistId();

    boolean displayCount();

    interface Detailed extends Listing, Item.Detailed {

        Map<String, Locations.Coordinates> getAllCoordinates();

        int getCount();

        List<Page> getPages();

        void addPage(Page page);

        /**
         * Takes a whole Listing.Detailed with an index rather than a single Page.
         */
        void replacePages(int index, Listing.Detailed detailed);

        boolean hasMore();

        boolean isSinglePage();

        List<Facet> getFacets();

        void revertFacets();

        Route.PointOfInterestItem[] getPois();

        Location getRequestLocation();

        boolean displaySelectionByDefault();

        boolean displayMap();

        boolean displayList();

        boolean displayGrid();

        boolean displayAugmentedReality();

        Display getDefaultDisplay();

        enum Display {

            LIST,
            GRID,
            MAP,
            SEARCH

        }

        interface Page {

            /**
             * Interface constants are implicitly public static final, so every Page implementation
             * and caller shares this value of 20.
             */
            int PAGE_COUNT = 20;

            int getCount();

            List<? extends Item.Overview> getContent();

        }

        interface Facet extends Bundleable {

            String getKey();

            String getName();

            /**
             * Writes into the given JSON object instead of returning one, so several facets can
             * add their entries to the same object.
             */
            void writeValue(JSONObject json);

            /**
             * The argument is typed only as Facet, so a variant that needs its own fields has to
             * cast it.
             */
            void sync(Facet facet);

            void resetValue();

            void revertValue();

            void commitValue();

        }

        interface CheckBoxesFacet extends Facet {

            List<Choice> getChoices();

            Set<String> getValue();

            /**
             * This setter adds or removes a single key according to add; the overload replaces the
             * whole set.
             */
            void setValue(String key, boolean add);

            void setValue(Set<String> value);

            interface Choice {

                String getName();

                String getKey();

                int getCount();

            }

        }

        interface ExpandableCheckBoxesFacet extends Facet {

            List<Choice> getChoices();

            Map<String, Bundle> getValue();

            /**
             * Adds a force flag to the add or remove pair, and values map each key to a Bundle
             * instead of forming a plain set.
             */
            void setValue(String key, boolean add, boolean force);

            void setValue(Map<String, Bundle> value);

            interface Choice {

                String getName();

                String getKey();

                int getCount();

                /**
                 * Each choice nests a check-box facet of its own.
                 */
                CheckBoxesFacet getFacet();

            }

        }

        interface CheckBoxesHorizontalFacet extends Facet {

            List<Choice> getChoices();

            Set<String> getValue();

            void setValue(String key, boolean add);

            void setValue(Set<String> value);

            interface Choice {

                String getName();

                String getKey();

                int getCount();

            }

        }

        interface RadioButtonsFacet extends Facet {

            List<Choice> getChoices();

            String getValue();

            void setValue(String value);

            interface Choice {

                String getName();

                String getKey();

                int getCount();

            }

        }

        interface DateRangeFacet extends Facet {

            Date getMin();
            Date getMax();

            Date getMinValue();
            Date getMaxValue();

            void setValue(Date min, Date max);

        }

        /**
         * Same range as DateRangeFacet plus default minimum and maximum values.
         */
        interface DateRangePeriodFacet extends Facet {

            Date getMin();
            Date getMax();

            Date getMinValue();
            Date getMaxValue();

            Date getDefaultMinValue();
            Date getDefaultMaxValue();

            void setValue(Date min, Date max);

        }

        /**
         * Integer range that also carries a step and a unit string.
         */
        interface NumberRangeFacet extends Facet {

            int getMin();
            int getMax();

            int getLowValue();
            int getHighValue();

            void setValue(int low, int high);

            int getStep();

            String getUnit();

        }

        interface SliderFacet extends Facet {

            int getMin();
            int getMax();

            int getValue();

            void setValue(int neu);

            boolean isDistance();

        }

    }

    /**
     * The overview exposes a count without the page list.
     */
    interface Overview extends Listing, Item.Overview {

        int getCount();

    }

}
