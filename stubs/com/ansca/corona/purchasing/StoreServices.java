// Stand-in for the Corona runtime's StoreServices: the app store that the app targets, given by the system
// property "targetedAppStore" ("google" when none is given).
package com.ansca.corona.purchasing;

public final class StoreServices {
    private StoreServices() {
    }

    public static String getTargetedAppStoreName() {
        return System.getProperty("targetedAppStore", "google");
    }
}
