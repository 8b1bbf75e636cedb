package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Fabric's Crashlytics, which no registry serves: only the member the app calls.
 * A log line goes to android.util.Log.
 */
public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
