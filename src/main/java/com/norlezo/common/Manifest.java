/*
 * Groups a custom permission string constant under a nested permission class for lookup elsewhere.
 */
package com.norlezo.common;

// Helper class to aggregate all custom apk manifest items used by this app version
public final class Manifest {
    public static final class permission {
        public final static String C2D_MESSAGE = "com.norlezo.kwch.permission.C2D_MESSAGE";
    }
}
