package com.mediatek.bluetoothgatt;

    /**
     * This class provides version information about this extension.
     */
    public class Build {

        /**
         * Derived from the class's simple name, so the tag reads "Build" and follows any rename of
         * the class.
         */
        private static final String TAG = Build.class.getSimpleName();

        /** The version of this SDK. */
        public static final String SDK_VERSION = "1.2.0";
    }
