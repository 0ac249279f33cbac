/*
 * Opens the call overlay with a fixed sample number by asking OverlayService to show it, then
 * finishes in onCreate, so the activity itself does not stay on screen.
 */
package com.obtalin.callcode.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Window;

import com.obtalin.callcode.R;
import com.obtalin.callcode.service.OverlayService;

public class OverlayActivity extends Activity {

    private static String TAG = "OverlayActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.overlay_activity);

        openOverlay();

        // finish runs right after the start request, so only the overlay started by the service
        // remains.
        this.finish();

    }

    public void openOverlay() {
        Intent intent = new Intent(this, OverlayService.class);
        intent.putExtra(OverlayService.COMMAND, OverlayService.OPEN_OVERLAY);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "16610000000");
        startService(intent);
    }
}
