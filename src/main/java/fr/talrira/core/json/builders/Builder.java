/*
 * Maps the "type" field of a JSON object to an item class and creates an instance of it by
 * reflection. A type can be overridden by a class in a subpackage named after the type (or after
 * an alias), found with Class.forName. Each lookup result, including a miss, is cached, and the
 * built-in builder enums are the fallback. Overview lookups end at the generic overview for types
 * they do not know, while detailed lookups throw. Every class returned must declare a constructor
 * that takes (String, String, JSONObject), plus a Location for detailed items.
 */
package fr.talrira.core.json.builders;

import android.location.Location;

import fr.talrira.core.types.Account;
import fr.talrira.core.types.Item;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public interface Builder<T extends Item> {

    public Class<? extends T> getItemClass();

    public class Helper {

        /**
         * Per-type caches of extension lookups. A type maps to null when no extension class
         * exists, so a class is not searched for again.
         */
        private static Map<String, Class<? extends Item>> mOverviewExtensions = new HashMap<>(0);
        private static Map<String, Class<? extends Item>> mDetailedExtensions = new HashMap<>(0);

        /**
         * A missing "type" gives null, which selects the generic overview class. The cast to T is
         * unchecked, so a wrong expected type only fails where the result is used.
         */
        public static <T extends Item.Overview> T buildOverview(String uuid, String url, JSONObject json) {
            String type = json.optString("type", null);
            return (T) build(selectOverviewItemBuilder(type), uuid, url, json);
        }

        /**
         * A "list" whose "search" field is not empty is built as a search item. An item that is a
         * Selector is replaced by its selection, so the caller may receive a different item than
         * the one built.
         */
        public static <T extends Item.Detailed> T buildDetailed(String uuid, String url, JSONObject json, Location location) {
            String type = json.optString("type", null);
            Item.Detailed item = (Item.Detailed) build(
                    "list".equals(type) && json.optString("search", "").length() > 0 ?
                            selectDetailedItemBuilder("search") : selectDetailedItemBuilder(type),
                    uuid,
                    url,
                    json,
                    location);

            return item instanceof Item.Selector ? (T) ((Item.Selector) item).getSelection() : (T) item;
        }

        /**
         * Needs a declared constructor that takes exactly (String, String, JSONObject).
         * setAccessible allows package-private constructors, and any failure, including a missing
         * constructor or an exception from it, is wrapped in a RuntimeException.
         */
        private static <T extends Item> T build(Class<? extends T> clas, String uuid, String url,
                JSONObject json) {
            T item;

            try {
                Constructor<? extends T> constructor = clas.getDeclaredConstructor(String.class,
                        String.class, JSONObject.class);
                constructor.setAccessible(true);
                item = constructor.newInstance(uuid, url, json);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return item;
        }

        /**
         * Same as above, but the constructor must also take a Location.
         */
        private static <T extends Item> T build(Class<? extends T> clas, String uuid, String url,
                JSONObject json, Location location) {

            T item;

            try {
                Constructor<? extends T> constructor = clas.getDeclaredConstructor(String.class,
                        String.class, JSONObject.class, Location.class);
                constructor.setAccessible(true);
                item = constructor.newInstance(uuid, url, json, location);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            return item;
        }

        /**
         * Uses keySet().contains rather than a null check, so a cached miss returns null straight
         * away instead of calling Class.forName again.
         */
        private static Class<? extends Item> lookupOverviewExtension(String type) {
            if (mOverviewExtensions.keySet().contains(type)) {
                return mOverviewExtensions.get(type);
            }
            // An overview extension is a top-level class named Overview in a subpackage named
            // after the type.
            final String pkgName = "fr.talrira.core.json.builders." + type + ".Overview";
            try {
                Class<? extends Item> clas = (Class<? extends Item>) Class.forName(pkgName);
                mOverviewExtensions.put(type, clas);
                return clas;
            } catch (Exception e) {
                mOverviewExtensions.put(type, null);
                return null;
            }
        }

        private static Class<? extends Item> lookupDetailedExtension(String type) {
            if (mDetailedExtensions.keySet().contains(type)) {
                return mDetailedExtensions.get(type);
            }
            // A detailed extension is the nested Detailed class of a Builder class in the
            // subpackage named after the type.
            final String pkgName = "fr.talrira.core.json.builders." + type + ".Builder$Detailed";
            try {
                Class<? extends Item> clas = (Class<? extends Item>) Class.forName(pkgName);
                mDetailedExtensions.put(type, clas);
                return clas;
            } catch (Exception e) {
                mDetailedExtensions.put(type, null);
                return null;
            }
        }

        /**
         * Some types are looked up under another name: "list" and "list_highlighted" use
         * "listing", "list2" uses "listing2", and "sheet_with_coupon" uses "coupon". Each named
         * type falls back to its own built-in builder when no extension is found.
         */
        private static Class<? extends Item> selectOverviewItemBuilder(String type) {

            if (type != null) {

                if ("home".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension(type);
                    return clas == null ? HomeBuilder.OVERVIEW.getItemClass() : clas;
                }

                if ("list".equals(type) || "list_highlighted".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension("listing");
                    return clas == null ? ListingBuilder.OVERVIEW.getItemClass() : clas;
                }

                if ("list2".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension("listing2");
                    return clas == null ? ListingBuilder.OVERVIEW.getItemClass() : clas;
                }

                if ("search".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension(type);
                    return clas == null ? SearchBuilder.OVERVIEW.getItemClass() : clas;
                }

                if ("web".equals(type) || "webcam".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension(type);
                    return clas == null ? WebBuilder.OVERVIEW.getItemClass() : clas;
                }

                if ("sheet".equals(type) || "linked_sheet".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension(type);
                    return clas == null ? SheetBuilder.OVERVIEW.getItemClass() : clas;
                }

                if ("route".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension(type);
                    return clas == null ? RouteBuilder.OVERVIEW.getItemClass() : clas;
                }

                if ("sheet_with_coupon".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension("coupon");
                    return clas == null ? CouponBuilder.OVERVIEW.getItemClass() : clas;
                }

                if ("picture".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension(type);
                    return clas == null ? PictureBuilder.OVERVIEW.getItemClass() : clas;
                }

                if ("pdf".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension(type);
                    return clas == null ? PdfBuilder.OVERVIEW.getItemClass() : clas;
                }

                if ("postcard".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension(type);
                    return clas == null ? PostcardBuilder.OVERVIEW.getItemClass() : clas;
                }

                if ("alerts".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension(type);
                    return clas == null ? Account.AlertsOverview.class : clas;
                }

                if ("people".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension(type);
                    return clas == null ? Account.PeopleOverview.class : clas;
                }

                if ("settings".equals(type)) {
                    Class<? extends Item> clas = lookupOverviewExtension(type);
                    return clas == null ? SettingsBuilder.OVERVIEW.getItemClass() : clas;
                }

                // Any other type is tried directly as an Overview class in its own subpackage.
                // This lookup is not cached, so it runs again for every item of that type.
                final String pkgName = "fr.talrira.core.json.builders." + type + ".Overview";
                try {
                    return (Class<? extends Item>) Class.forName(pkgName);
                } catch (Exception e) {
                }
            }

            // Used for a null type and for a type that no class matches.
            return GenericBuilder.OVERVIEW.getItemClass();
        }

        /**
         * Unlike the overview lookup, there is no generic fallback here: a null type or one with
         * no class throws. "sidebar" is looked up as "sidemenu", "list" and "closable_list" as
         * "listing", and "sheet_with_coupon" as "sheet".
         */
        private static Class<? extends Item> selectDetailedItemBuilder(String type) {

            if (type != null) {

                if ("sidebar".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension("sidemenu");
                    return clas == null ? SideMenuBuilder.DETAILED.getItemClass() : clas;
                }

                if ("home".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension(type);
                    return clas == null ? HomeBuilder.DETAILED.getItemClass() : clas;
                }

                if ("aroundme".equals(type)) {
                    // "aroundme" has its own extension name but shares the listing class as its
                    // fallback.
                    Class<? extends Item> clas = lookupDetailedExtension("aroundme");
                    return clas == null ? ListingBuilder.DETAILED.getItemClass() : clas;
                }

                if ("list".equals(type) || "closable_list".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension("listing");
                    return clas == null ? ListingBuilder.DETAILED.getItemClass() : clas;
                }

                if ("list2".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension("listing2");
                    return clas == null ? ListingBuilder.DETAILED.getItemClass() : clas;
                }

                if ("search".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension("search");
                    return clas == null ? SearchBuilder.DETAILED.getItemClass() : clas;
                }

                if ("web".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension(type);
                    return clas == null ? WebBuilder.DETAILED.getItemClass() : clas;
                }

                if ("sheet".equals(type) || "sheet_with_coupon".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension("sheet");
                    return clas == null ? SheetBuilder.DETAILED.getItemClass() : clas;
                }

                if ("route".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension(type);
                    return clas == null ? RouteBuilder.DETAILED.getItemClass() : clas;
                }

                if ("pictures".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension(type);
                    return clas == null ? PicturesBuilder.DETAILED.getItemClass() : clas;
                }

                if ("message".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension(type);
                    return clas == null ? MessageBuilder.DETAILED.getItemClass() : clas;
                }

                if ("audio".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension(type);
                    return clas == null ? AudioBuilder.DETAILED.getItemClass() : clas;
                }

                if ("video".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension(type);
                    return clas == null ? VideoBuilder.DETAILED.getItemClass() : clas;
                }

                if ("quiz".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension(type);
                    return clas == null ? QuizBuilder.DETAILED.getItemClass() : clas;
                }
                if ("panorama".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension(type);
                    return clas == null ? PanoramaBuilder.DETAILED.getItemClass() : clas;
                }

                if ("settings".equals(type)) {
                    Class<? extends Item> clas = lookupDetailedExtension(type);
                    return clas == null ? SettingsBuilder.DETAILED.getItemClass() : clas;
                }

                // Unlisted types are tried as a Builder$Detailed class in their own subpackage,
                // without caching.
                final String pkgName = "fr.talrira.core.json.builders." + type + ".Builder$Detailed";
                try {
                    return (Class<? extends Item>) Class.forName(pkgName);
                } catch (Exception e) {
                }
            }

            // Unknown item type
            throw new RuntimeException("Unknown item type: \"" + type + "\".");
        }
    }
}
