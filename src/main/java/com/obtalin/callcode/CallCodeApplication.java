package com.obtalin.callcode;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application keeps the analytics tracker that every screen reports its views to.
 */
public class CallCodeApplication extends Application {

    private static Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        tracker = new Tracker(this);
    }

    /** Sends a screen view for the named screen. */
    public static void appTrack(String screen) {
        tracker.setScreenName(screen);
        tracker.sendScreenView();
    }
}
