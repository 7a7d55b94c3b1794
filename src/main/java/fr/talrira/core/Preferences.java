/*
 * Keys for values kept in the default SharedPreferences; each key equals its constant's name, and
 * the GCM keys hold GMS registration state.
 */
package fr.talrira.core;

public enum Preferences {

    LOCALE("LOCALE")
    , GCM_REGISTRATION_INCREMENTAL("GCM_REGISTRATION_INCREMENTAL")
    , GCM_REGISTRATION_VERSION("GCM_REGISTRATION_VERSION")
    , GCM_REGISTRATION_TIME("GCM_REGISTRATION_TIME")
    , GCM_REGISTRATION_ID("GCM_REGISTRATION_ID")
    , TESTING("TESTING")

    ;

    public final String key;

    Preferences(String key) {
        this.key = key;
    }

}
