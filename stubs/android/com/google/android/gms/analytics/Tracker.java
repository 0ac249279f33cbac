/*
 * Stand-in for the analytics service's tracker, which cannot be had here: each screen view is
 * written to the log under the tag "Tracker" instead of being sent.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class Tracker {

    private String screenName;

    public Tracker(Context context) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void sendScreenView() {
        Log.i("Tracker", "screen view: " + screenName);
    }
}
