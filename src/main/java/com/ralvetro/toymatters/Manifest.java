package com.ralvetro.toymatters;

/**
 * Wrapper class for AndroidManifest.xml
 */
public final class Manifest {

    /**
     * Wrapper class for the com.ralvetro.permission permissions.
     */
    public static final class permission {
        /**
         * Permission for cloud to device messaging.
         */
        public static final String C2D_MESSAGE = "com.ralvetro.permission.C2D_MESSAGE";
    }
}
