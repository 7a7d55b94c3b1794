package fr.talrira.apps.testapp;

public final class Manifest {
    /**
     * Permission constants of the application.
     */
    public static final class permission {
        /**
         * Prefixed with the application id, not this class's package.
         */
        public static final String C2D_MESSAGE = "fr.talrira.apps.id30.permission.C2D_MESSAGE";
    }
}
