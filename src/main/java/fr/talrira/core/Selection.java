/*
 * Keeps the user's selected route section and selected route in a process-wide singleton backed by
 * a private preferences file, so the choice survives restarts. Each object is flattened into a
 * Bundle, written into a Parcel, marshalled to bytes and stored as URL-safe Base64. start reverses
 * that path and must run before the getters return anything stored earlier. Setting a section also
 * records its parent id and the ids of its first and last points of interest, and setting or
 * removing a section posts SelectedSectionChangeEvent on Events.DATA. getNextStage is a stateless
 * helper that places a location between two stages of a track.
 */
package fr.talrira.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;

import fr.talrira.core.types.Route;

@SuppressWarnings ("unused")
public enum Selection {

    MANAGER;

    private Route.Section mSection = null;
    private Route.Detailed mRoute = null;
    // Kept as plain ids beside the serialised section, so they can stay set after the section
    // itself is removed (see removeRouteSection).
    private String mSectionRouteId = null;
    private String mSectionStartId = null;
    private String mSectionFinishId = null;
    // Opened when the enum constant is first initialised, so App.get() must already return the
    // application at that moment.
    private SharedPreferences mPrefs = App.get().getSharedPreferences("selection", Context.MODE_PRIVATE);

    private void clear() {
        mPrefs.edit().clear().apply();
        mRoute = null;
        mSection = null;
    }

    // Restores the five stored values, and absent keys leave the fields null. For each object the
    // bytes are unmarshalled into a fresh Parcel, and the Parcel is recycled once the Bundle has
    // been read.
    public void start() {
        mSectionRouteId = mPrefs.getString("ROUTE_SECTION_ROUTE_ID", null);
        mSectionStartId = mPrefs.getString("ROUTE_SECTION_START_ID", null);
        mSectionFinishId = mPrefs.getString("ROUTE_SECTION_FINISH_ID", null);

        String sectionB64 = mPrefs.getString("ROUTE_SECTION", null);
        if (sectionB64 != null) {
            byte[] sectionBytes = B64.URL_SAFE.decodeToBytes(sectionB64);

            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(sectionBytes, 0, sectionBytes.length);
            // Rewinds to the start so readBundle reads from the first byte of the unmarshalled
            // data.
            parcel.setDataPosition(0);

            Bundle sectionBundle = parcel.readBundle();
            parcel.recycle();

            if (sectionBundle != null) {
                // The bundle under this key is written by setRouteSection, so the cast expects a
                // Route.Section back.
                mSection = (Route.Section) Bundleable.Extractor.fromBundle(sectionBundle);
            }
        }

        String routeB64 = mPrefs.getString("ROUTE", null);
        if (routeB64 != null) {
            byte[] routeBytes = B64.URL_SAFE.decodeToBytes(routeB64);

            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(routeBytes, 0, routeBytes.length);
            parcel.setDataPosition(0);

            Bundle routeBundle = parcel.readBundle();
            parcel.recycle();

            if (routeBundle != null) {
                mRoute = (Route.Detailed) Bundleable.Extractor.fromBundle(routeBundle);
            }
        }
    }

    public Route.Section getRouteSection() {
        return mSection;
    }

    public Route.Detailed getRoute() {
        return mRoute;
    }

    public String getRouteSectionRouteId() {
        return mSectionRouteId;
    }

    public String getRouteSectionStartId() {
        return mSectionStartId;
    }

    public String getRouteSectionFinishId() {
        return mSectionFinishId;
    }

    // Persists the section and derives its endpoints. firstPOI is the first point of the first
    // track that has any points, and lastPOI is the last point of the last such track. Example:
    // tracks with points [], [A, B] and [C] give start A and finish C; if no track has points,
    // both ids are stored as null.
    public void setRouteSection(Route.Section section) {
        Bundle sectionBundle = section.toBundle();

        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(sectionBundle);
        byte[] sectionBytes = parcel.marshall();
        parcel.recycle();

        String sectionB64 = B64.URL_SAFE.encode(sectionBytes);

        Route.PointOfInterest firstPOI = null;
        Route.PointOfInterest lastPOI = null;

        for (Route.Track track : section.getTracks()) {
            Route.PointOfInterest[] pois = track.getPointsOfInterest();
            if (pois.length == 0) {
                continue;
            }

            if (firstPOI == null) {
                firstPOI = pois[0];
            }
            lastPOI = pois[pois.length - 1];
        }

        // The assignments inside the put calls update the cached ids in the same statement that
        // persists them; the route id comes from the section's parent id.
        mPrefs.edit().putString("ROUTE_SECTION", sectionB64).putString("ROUTE_SECTION_ROUTE_ID", mSectionRouteId = section.getParentId()).putString("ROUTE_SECTION_START_ID", mSectionStartId = firstPOI == null ? null : firstPOI.getId()).putString("ROUTE_SECTION_FINISH_ID", mSectionFinishId = lastPOI == null ? null : lastPOI.getId()).apply();

        mSection = section;

        // Posted only after both the preferences and mSection are updated, so listeners calling
        // the getters see the new section.
        Events.DATA.post(SelectedSectionChangeEvent.INSTANCE);
    }

    // With resetAutomaticEndpoints false, the start and finish ids survive the removal; the route
    // id is kept in both cases.
    public void removeRouteSection(boolean resetAutomaticEndpoints) {
        SharedPreferences.Editor editor = mPrefs.edit().remove("ROUTE_SECTION");
        if (resetAutomaticEndpoints) {
            editor = editor.remove("ROUTE_SECTION_START_ID").remove("ROUTE_SECTION_FINISH_ID");
            mSectionFinishId = null;
            mSectionStartId = null;
        }
        editor.apply();

        mSection = null;

        Events.DATA.post(SelectedSectionChangeEvent.INSTANCE);
    }

    // Follows the same Bundle, Parcel and Base64 path as setRouteSection under the ROUTE key, but
    // posts no change event.
    public void setRoute(Route.Detailed route) {
        Bundle routeBundle = route.toBundle();
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(routeBundle);
        byte[] sectionBytes = parcel.marshall();
        parcel.recycle();

        mPrefs.edit().putString("ROUTE", B64.URL_SAFE.encode(sectionBytes)).apply();
        mRoute = route;
    }

    public void removeRoute() {
        mPrefs.edit().remove("ROUTE").apply();
        mRoute = null;
    }

    public static class NextStageChangeEvent implements Events.Event {

        public final Route.Stage prevStage;
        public final Route.Stage nextStage;
        public final Route.Stage closestStage;
        public final Location location;
        /**
         * True when the closest stage is more than 50000 metres away; prevStage and nextStage are
         * then simply the track's first two stages.
         */
        public final boolean far;

        public NextStageChangeEvent(Route.Stage pPreviousStage, Route.Stage pNextStage, Route.Stage pClosestStage, Location pLocation, boolean pFar) {
            prevStage = pPreviousStage;
            nextStage = pNextStage;
            closestStage = pClosestStage;
            location = pLocation;
            far = pFar;
        }

    }

    public enum SelectedSectionChangeEvent implements Events.Event {

        INSTANCE

    }

    // Returns the stages the user is between on this track, or null when the track has fewer than
    // two stages.
    // The first and second stage are recorded as prevIndex and nextIndex. The closest stage is
    // recorded with its neighbouring stages: prevClosestIndex is -1 when the closest is the first
    // stage, and nextClosestIndex is -1 when it is the last.
    public static NextStageChangeEvent getNextStage(Route.Track track, Location currentLocation) {
        Route.PointOfInterest[] pois = track.getPointsOfInterest();

        // These indices point into pois, which mixes stages with other points of interest; only
        // Route.Stage entries update them.
        int lastClosestIndex = -1, nextClosestIndex = -1, prevClosestIndex = -1;
        Route.Stage closestStage = null;
        float closestStageDistance = Float.POSITIVE_INFINITY;
        int index = -1;
        int nextIndex = -1;
        int prevIndex = -1;
        int lastStageIndex = -1;
        // Reused output buffer for Location.distanceBetween, which writes the distance in metres
        // to element zero.
        float results[] = new float[1];

        // Tracks the first two stages, the closest stage and the stages just before and after it
        for (Route.PointOfInterest poi : pois) {
            ++index;

            if (poi instanceof Route.Stage) {
                if (nextIndex == -1 && prevIndex != -1) {
                    nextIndex = index;
                }

                prevIndex = prevIndex == -1 ? index : prevIndex;
                // nextClosestIndex is reset to -1 whenever a new closest stage is found, so this
                // line fills it with the stage right after the current closest. Example with
                // stages at indices 0, 3 and 5, the closest being 3: after the loop
                // lastClosestIndex is 3, prevClosestIndex is 0 and nextClosestIndex is 5.
                nextClosestIndex = nextClosestIndex == -1 ? index : nextClosestIndex;

                Route.Stage stage = (Route.Stage) poi;

                Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), stage.getLatitude(), stage.getLongitude(), results);
                if (results[0] < closestStageDistance) {
                    closestStageDistance = results[0];
                    lastClosestIndex = index;
                    closestStage = stage;
                    nextClosestIndex = -1;
                    // lastStageIndex still holds the previous stage at this point, or -1 when the
                    // closest is the first stage.
                    prevClosestIndex = lastStageIndex;
                }

                lastStageIndex = index;
            }
        }

        Route.Stage prevStage;
        Route.Stage nextStage;

        // nextIndex is set only once a second stage is seen, so with fewer than two stages both
        // results stay null and the method returns null.
        if (lastClosestIndex != -1 && nextIndex != -1) {
            // When every stage is far away, the first two stages are returned.
            if (closestStageDistance > 50000) {
                prevStage = (Route.Stage) pois[prevIndex];
                nextStage = (Route.Stage) pois[nextIndex];
            } else if (lastClosestIndex == prevIndex) {
                prevStage = (Route.Stage) pois[lastClosestIndex];
                nextStage = (Route.Stage) pois[nextClosestIndex];
            } else if (lastClosestIndex == lastStageIndex) {
                prevStage = (Route.Stage) pois[prevClosestIndex];
                nextStage = (Route.Stage) pois[lastClosestIndex];
            } else {
                // The closest stage is interior. The location is projected onto the segment toward
                // the previous stage and onto the segment toward the next, treating raw latitude
                // and longitude as plane coordinates.
                Route.PointOfInterest pointOfInterest = pois[lastClosestIndex];
                Route.PointOfInterest nextPointOfInterest = pois[nextClosestIndex];
                Route.PointOfInterest prevPointOfInterest = pois[prevClosestIndex];

                float[] prevProj = project(pointOfInterest.getLatitude(), pointOfInterest.getLongitude(), prevPointOfInterest.getLatitude(), prevPointOfInterest.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude());

                float index1 = prevProj[0];
                float dist1 = prevProj[1];

                float[] nextProj = project(pointOfInterest.getLatitude(), pointOfInterest.getLongitude(), nextPointOfInterest.getLatitude(), nextPointOfInterest.getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude());

                float index2 = nextProj[0];
                float dist2 = nextProj[1];

                // A factor strictly between 0 and 1 means the location lies alongside that
                // segment. If both segments qualify, the smaller squared distance wins; if one
                // qualifies, it wins. If neither does, the clamped distances decide, and a tie
                // goes to the closest and next pair.
                if (index1 < 1 && index1 > 0) {
                    if (index2 < 1 && index2 > 0) {
                        if (dist1 < dist2) {
                            prevStage = (Route.Stage) pois[prevClosestIndex];
                            nextStage = (Route.Stage) pois[lastClosestIndex];
                        } else {
                            prevStage = (Route.Stage) pois[lastClosestIndex];
                            nextStage = (Route.Stage) pois[nextClosestIndex];
                        }
                    } else {
                        prevStage = (Route.Stage) pois[prevClosestIndex];
                        nextStage = (Route.Stage) pois[lastClosestIndex];
                    }
                } else if (index2 < 1 && index2 > 0) {
                    prevStage = (Route.Stage) pois[lastClosestIndex];
                    nextStage = (Route.Stage) pois[nextClosestIndex];
                } else if (dist1 < dist2) {
                    prevStage = (Route.Stage) pois[prevClosestIndex];
                    nextStage = (Route.Stage) pois[lastClosestIndex];
                } else {
                    prevStage = (Route.Stage) pois[lastClosestIndex];
                    nextStage = (Route.Stage) pois[nextClosestIndex];
                }
            }
        } else {
            prevStage = null;
            nextStage = null;
        }

        if (prevStage != null && nextStage != null) {
            return new NextStageChangeEvent(prevStage, nextStage, closestStage, currentLocation, closestStageDistance > 50000);
        }

        return null;
    }

    // Returns the squared planar distance, with no square root, which is enough for the
    // comparisons in getNextStage.
    private static float distance(double x, double y, double x2, double y2) {
        double a = x2 - x;
        double b = y2 - y;
        return (float) (a * a + b * b);
    }

    // Projects point (x, y) onto the segment from A to B and returns the clamped factor along it
    // and the squared distance to the nearest point. Example: A (0, 0), B (2, 0) and point (1, 1)
    // give factor 0.5 and squared distance 1. A point beyond A gives factor 0 and its distance to
    // A.
    private static float[] project(double xa, double ya, double xb, double yb, double x, double y) {
        double abx = xb - xa;
        double aby = yb - ya;
        double proj = (x - xa) * abx + (y - ya) * aby;
        double magAb2 = abx * abx + aby * aby;
        // A zero-length segment would divide by zero, so A itself is taken as the nearest point.
        if (magAb2 == 0) {
            return new float[]{0, distance(x, y, xa, ya)};
        }

        proj /= magAb2;
        if (proj < 0) {
            return new float[]{0, distance(x, y, xa, ya)};
        }

        if (proj > 1) {
            return new float[]{1, distance(x, y, xb, yb)};
        }

        return new float[]{(float) proj, distance(x, y, xa + abx * proj, ya + aby * proj)};
    }

}
