package fr.talrira.core.types;

/**
 * Profiles as an Account.Feature, where a typed overview returns its matching typed detailed
 * profile.
 */
public interface Profile extends Account.Feature {

    interface Overview<T extends Item.Overview> extends Item.Overview, Profile {

        Profile.Detailed<T> getDetails();

    }

    interface Detailed<T extends Item.Overview> extends Item.Detailed, Profile {
        // No constraint
    }

}
