// Stand-in for the Corona runtime's CoronaEnvironment: the running CoronaActivity and its runtime listeners.
package com.ansca.corona;

import android.content.Context;

public final class CoronaEnvironment {
    static CoronaActivity activity;

    private CoronaEnvironment() {
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        activity.listeners.add(listener);
    }

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    public static Context getApplicationContext() {
        return activity.getApplicationContext();
    }
}
