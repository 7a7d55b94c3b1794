/*
 * A Planning is both a Listing and an Account.Feature; its Overview adds six counts, and its
 * Detailed form adds nothing.
 */
package fr.talrira.core.types;

/**
 * One trip plan of the signed-in user.
 */
public interface Planning extends Listing, Account.Feature {

    interface Overview extends Planning, Listing.Overview {

        int getNumberOfTravelers();

        int getActivitiesCount();

        int getEventCount();

        int getDiningCount();

        int getRouteCount();

        int getLodgingCount();

    }

    interface Detailed extends Planning, Listing.Detailed {
    }

}
