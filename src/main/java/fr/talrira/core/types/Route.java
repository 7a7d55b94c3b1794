/*
 * Declares the route data model: route overviews and detailed routes, their tracks, stages, points
 * of interest, observation points and transportation legs. POIOverview is the one concrete class
 * here. It wraps a PointOfInterest so it can be shown as a PointOfInterestItem, and it round-trips
 * through an Android Bundle: toBundle writes fixed string keys and fromBundle reads them back into
 * anonymous PointOfInterest or Stage values. getRoute holds no route of its own; it asks
 * Selection.MANAGER for the current route or section each time it is called.
 */
package fr.talrira.core.types;

import android.os.Bundle;

import fr.talrira.core.Bundleable;
import fr.talrira.core.Locations;
import fr.talrira.core.Selection;

import java.util.LinkedHashMap;

public interface Route extends Item, WithDetailedView {

    interface Overview extends Route, Item.Overview {

    }

    enum Difficulty {
        VERY_EASY, EASY, MEDIUM, HARD, VERY_HARD;

        /**
         * Matching is exact and case-sensitive on lowercase snake-case names, so "hard" gives HARD
         * but "Hard" or "HARD" gives null. A null or unknown string also gives null.
         */
        public static Difficulty parse(String diffStr) {
            if (diffStr == null) return null;
            else if ("very_easy".equals(diffStr)) return VERY_EASY;
            else if ("easy".equals(diffStr)) return EASY;
            else if ("medium".equals(diffStr)) return MEDIUM;
            else if ("hard".equals(diffStr)) return HARD;
            else if ("very_hard".equals(diffStr)) return VERY_HARD;
            else return null;
        }
    }

    String getCatchphrase();

    boolean isFairguestRatingValid();

    float getFairguestRating();

    int getFairguestRatingReviewCount();

    Transportation[] getTransportations();

    float getLength();

    Sheet.Picture[] getPictures();

    interface Transportation {
        Difficulty getDifficulty();

        int getDuration();

        String getImageUrl();
    }

    /**
     * An implementation's full id is built by joining getRouteFullId and getId, as
     * POIOverview.getFullId shows.
     */
    interface PointOfInterest {
        String getId();

        String getName();

        float getLatitude();

        float getLongitude();

        int getTriggerDistance();

        Item[] getItems();

        String getRouteFullId();

        /**
         * Adapts a point of interest into a list item. Only the name, coordinates and ids come
         * from the wrapped poi; ratings, deals, images and times are fixed empty or zero values.
         */
        public static class POIOverview implements PointOfInterestItem {

            public final PointOfInterest poi;

            private final String mSource;

            private final String mParentId;

            /**
             * Chooses whether getRoute reads the selected section or the selected whole route. It
             * is carried through the bundle under IS_SECTION.
             */
            private final boolean mIsSection;

            public POIOverview(String source,
                               String parentId,
                               PointOfInterest poi,
                               boolean isSection) {
                this.poi = poi;
                mSource = source;
                mParentId = parentId;
                mIsSection = isSection;
            }

            public boolean canDisplayAsMenu() {
                return false;
            }

            public int getRating() {
                return 0;
            }

            public int getRatingCount() {
                return 0;
            }

            public String getImageUrl() {
                return null;
            }

            public int getStickerImageResourceId() {
                return 0;
            }

            /**
             * A new empty array is returned instead of null, so callers can loop over the result
             * without a null check.
             */
            public LabelRating[] getLabelRatings() {
                return new LabelRating[0];
            }

            public String getLocationName() {
                return null;
            }

            public float getLatitude() {
                return poi.getLatitude();
            }

            public float getLongitude() {
                return poi.getLongitude();
            }

            public boolean hasDeals() {
                return false;
            }

            public Deal[] getDeals() {
                return new Deal[0];
            }

            public long getEndTime() {
                return 0;
            }

            public long getStartTime() {
                return 0;
            }

            public boolean isAvailableOffline() {
                return true;
            }

            /**
             * Example: a route full id "r/1" and a poi id "7" give "r/1/7".
             */
            public String getFullId() {
                return poi.getRouteFullId() + '/' + poi.getId();
            }

            public String getName() {
                return poi.getName();
            }

            public String getParentId() {
                return mParentId;
            }

            public String getSource() {
                return mSource;
            }

            public String getType() {
                return "poi";
            }

            /**
             * Writes stage keys for every poi. A non-Stage gets a null label, coordinate index -1,
             * zeros and false; these are the same defaults fromBundle reads back.
             */
            public Bundle toBundle() {
                final Bundle bundle = new Bundle();
                bundle.putString("CLASSNAME", POIOverview.class.getName());
                bundle.putString("SOURCE", mSource);
                // FULLID holds the route's full id, not this overview's getFullId; fromBundle
                // restores it as the poi's getRouteFullId.
                bundle.putString("FULLID", poi.getRouteFullId());
                bundle.putString("PARENTID", mParentId);
                bundle.putBoolean("IS_SECTION", mIsSection);
                bundle.putString("POI_ID", poi.getId());
                bundle.putString("POI_NAME", poi.getName());
                bundle.putFloat("POI_LAT", poi.getLatitude());
                bundle.putFloat("POI_LNG", poi.getLongitude());
                // The label also marks the poi as a stage: fromBundle rebuilds a Stage only when
                // this key is non-null, and a plain PointOfInterest otherwise.
                bundle.putString("STAGE_LABEL", poi instanceof Stage ? ((Stage) poi).getLabel() : null);
                bundle.putInt("STAGE_COORDINDEX", poi instanceof Stage ? ((Stage) poi).getCoordinateIndex() : -1 );
                bundle.putInt("STAGE_LENGTH", poi instanceof Stage ? ((Stage) poi).getLength() : 0);
                bundle.putInt("STAGE_ASCENT", poi instanceof Stage ? ((Stage) poi).getAscent() : 0);
                bundle.putInt("STAGE_DESCENT", poi instanceof Stage ? ((Stage) poi).getDescent() : 0);
                bundle.putBoolean("STAGE_SPECIAL", poi instanceof Stage && ((Stage) poi).isSpecial());
                // Every item must support toBundle. An item whose toBundle throws, as
                // Settings.Elements does, makes this whole call throw.
                final Item[] items = poi.getItems();
                bundle.putInt("POI_ITEM_COUNT", items.length);
                // Keys are 1-based, so three items are stored as POI_ITEM_1, POI_ITEM_2 and
                // POI_ITEM_3 after the count.
                for (int index = 0; index < items.length; ++index) {
                    bundle.putBundle(
                            "POI_ITEM_" + (index + 1),
                            items[index].toBundle()
                    );
                }
                // A non-Stage gets an empty array, so its stored count is 0 and fromBundle builds
                // no transportations.
                final Transportation[] transportations = (poi instanceof Stage) ?
                        ((Stage) poi).getTransportations() : new Transportation[0];
                bundle.putInt("STAGE_TRANSPORTATION_COUNT", transportations.length);
                for (int index = 0; index < transportations.length; ++index) {
                    bundle.putInt(
                            "STAGE_TRANSPORTATION_" + (index + 1) + "_DURATION",
                            transportations[index].getDuration()
                    );
                    bundle.putString(
                            "STAGE_TRANSPORTATION_" + (index + 1) + "_IMG",
                            transportations[index].getImageUrl()
                    );
                    // The difficulty is stored by its enum name(), such as "VERY_EASY", not by the
                    // lowercase form that Difficulty.parse accepts; fromBundle reads it back with
                    // valueOf to match.
                    bundle.putString(
                            "STAGE_TRANSPORTATION_" + (index + 1) + "_DIFFICULTY",
                            transportations[index].getDifficulty() == null ? null : transportations[index].getDifficulty().name()
                    );
                }
                return bundle;
            }

            /**
             * Reverses toBundle. Stage fields use the same defaults toBundle writes for
             * non-stages. Items are rebuilt through Bundleable.Extractor and cast to Item, and
             * each transportation becomes an immutable anonymous value that captures final locals.
             */
            public static POIOverview fromBundle(Bundle bundle) {
                final String source = bundle.getString("SOURCE");
                final String routeFullId = bundle.getString("FULLID");
                final String parentId = bundle.getString("PARENTID");
                final String poiName = bundle.getString("POI_NAME");
                final String poiId = bundle.getString("POI_ID");
                final boolean isSection = bundle.getBoolean("IS_SECTION");
                final float lat = bundle.getFloat("POI_LAT");
                final float lng = bundle.getFloat("POI_LNG");
                final String label = bundle.getString("STAGE_LABEL", null);
                final int coordIndex = bundle.getInt("STAGE_COORDINDEX", -1);
                final int length = bundle.getInt("STAGE_LENGTH", 0);
                final int ascent = bundle.getInt("STAGE_ASCENT", 0);
                final int descent = bundle.getInt("STAGE_DESCENT", 0);
                final boolean special = bundle.getBoolean("STAGE_SPECIAL", false);
                // Bundle.getInt returns 0 for a missing key, so a bundle without this count yields
                // an empty item array.
                final int itemCount = bundle.getInt("POI_ITEM_COUNT");
                final Item[] items = new Item[itemCount];
                for (int index = 0; index < itemCount; ++index) {
                    items[index] =
                            (Item) Bundleable.Extractor.fromBundle(
                                    bundle.getBundle("POI_ITEM_" + (index + 1))
                            );
                }

                final int transportationCount = bundle.getInt("STAGE_TRANSPORTATION_COUNT");
                final Transportation[] transportations = new Transportation[transportationCount];
                for (int index = 0; index < transportationCount; ++index) {
                    final int duration = bundle.getInt("STAGE_TRANSPORTATION_" + (index + 1) + "_DURATION", 0);
                    final String url = bundle.getString("STAGE_TRANSPORTATION_" + (index + 1) + "_IMG");
                    final String difficultyName = bundle.getString("STAGE_TRANSPORTATION_" + (index + 1) + "_DIFFICULTY");
                    // valueOf throws IllegalArgumentException on a name that is not a constant;
                    // names written by toBundle always match.
                    final Difficulty difficulty = difficultyName == null ? null : Difficulty.valueOf(difficultyName);
                    transportations[index] = new Transportation() {
                        public Difficulty getDifficulty() {
                            return difficulty;
                        }
                        public int getDuration() {
                            return duration;
                        }
                        public String getImageUrl() {
                            return url;
                        }
                    };
                }

                final POIOverview poiOverview;
                // A null label means the source was not a Stage, so only the plain
                // point-of-interest fields are restored.
                if (label == null) {
                    poiOverview = new POIOverview(
                            source,
                            parentId,
                            new PointOfInterest() {
                                public String getRouteFullId() {
                                    return routeFullId;
                                }
                                public String getId() {
                                    return poiId;
                                }
                                public String getName() {
                                    return poiName;
                                }
                                public float getLatitude() {
                                    return lat;
                                }
                                public float getLongitude() {
                                    return lng;
                                }
                                public Item[] getItems() {
                                    return items;
                                }
                                public int getTriggerDistance() {
                                    // The trigger distance is not stored in the bundle, so every
                                    // restored poi reports 30 whatever the original value was.
                                    return 30;
                                }
                            },
                            isSection
                    );
                } else {
                    poiOverview = new POIOverview(
                            source,
                            parentId,
                            new Stage() {
                                public String getRouteFullId() {
                                    return routeFullId;
                                }
                                public String getId() {
                                    return poiId;
                                }
                                public String getName() {
                                    return poiName;
                                }
                                public float getLatitude() {
                                    return lat;
                                }
                                public float getLongitude() {
                                    return lng;
                                }
                                public Item[] getItems() {
                                    return items;
                                }
                                @Override
                                public int getCoordinateIndex() {
                                    return coordIndex;
                                }
                                @Override
                                public int getLength() {
                                    return length;
                                }
                                @Override
                                public Transportation[] getTransportations() {
                                    return transportations;
                                }
                                @Override
                                public int getAscent() {
                                    return ascent;
                                }
                                @Override
                                public int getDescent() {
                                    return descent;
                                }
                                @Override
                                public String getLabel() {
                                    return label;
                                }
                                @Override
                                public boolean isSpecial() {
                                    return special;
                                }
                                @Override
                                public int getTriggerDistance() {
                                    return 30;
                                }
                            },
                            isSection
                    );
                }
                return poiOverview;
            }

            public Comment[] getComments() {
                return new Comment[0];
            }

            /**
             * The result depends on which route or section is selected when this is called, not on
             * when the overview was created.
             */
            public Route.Detailed getRoute() {
                return mIsSection ? Selection.MANAGER.getRouteSection() : Selection.MANAGER.getRoute();
            }

            public PointOfInterest getPointOfInterest() {
                return poi;
            }

        }

    }

    interface ObservationPoint {
        String getId();

        float getLatitude();

        float getLongitude();

        PointOfInterest[] getPointsOfInterest();
    }

    /**
     * A point of interest that also marks a stage of the route, with length, climb, label and its
     * own transportations; these are written under the STAGE_ keys.
     */
    interface Stage extends PointOfInterest {

        int getCoordinateIndex();

        int getLength();

        Transportation[] getTransportations();

        int getAscent();

        int getDescent();

        String getLabel();

        boolean isSpecial();

    }

    interface Track {
        Locations.Coordinates[] getCoordinates();

        ObservationPoint[] getObservationPoints();

        PointOfInterest[] getPointsOfInterest();

        int getColor();

        Section section(
                String url,
                Detailed parentRoute,
                String name,
                String introduction
        );

    }

    /**
     * simplify narrows the Item.Simplifiable return type to Route.Overview.
     */
    interface Detailed extends Route, Item.Simplifiable {
        String getLongDescription();

        Track[] getTracks();

        int getRating();

        int getRatingCount();

        int getTotalQuizQuestionCount();

        int getTotalQuizQuestionPoints();

        int[] getFairguestRatings();

        LinkedHashMap<String, Integer> getFairguestExpressions();

        Route.Overview simplify();
    }

    /**
     * A section is a detailed route that also acts as a SelectorEndPoint; getParentRoute links it
     * back to the route it was cut from, as Track.section takes that parent.
     */
    interface Section extends Detailed, SelectorEndPoint {

        Route.Detailed getParentRoute();

    }

    /**
     * Ties a point of interest to the route it belongs to, and acts as both overview and detailed
     * item so one object can fill both roles.
     */
    interface PointOfInterestItem extends Item.Overview, Item.Detailed {

        Route.Detailed getRoute();

        PointOfInterest getPointOfInterest();

    }

}
