/*
 * Turns phone-state broadcasts into overlay commands for OverlayService. It reads the live call
 * state from TelephonyManager rather than from the intent. When the phone is idle and an
 * outgoing-number extra is present, it opens the overlay with that number; when idle without one,
 * it closes the overlay. When the phone is ringing, it opens the overlay with the incoming number.
 * Each action is gated by its own preference and posted 200 ms later on a Handler.
 */
package com.obtalin.callcode.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obtalin.callcode.service.OverlayService;

public class PhoneState extends BroadcastReceiver {
    private static String TAG = "PhoneState";

    public PhoneState() {
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.i(TAG, "onReceive");

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);

        Log.i(TAG, "callstate: " + tm.getCallState());
        Log.i(TAG, "incoming call: " + intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        Log.i(TAG, "outgoing call: " + intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));

        // Only idle and ringing have cases, so a call-state-offhook broadcast sends nothing.
        switch (tm.getCallState()) {
            case TelephonyManager.CALL_STATE_IDLE:
                // Outgoing call
                final String outNum = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                // Being idle with an outgoing-number extra marks the start of an outgoing call;
                // being idle without it is taken as the end of a call.
                if (outNum != null) {

                    // The preference defaults to true, so the feature stays on until the user
                    // switches it off.
                    Boolean enabledOutGoing = sharedPreferences.getBoolean("pref_enable_outgoing", true);

                    if (enabledOutGoing) {
                        // new Handler() binds to the looper of the thread running onReceive; the
                        // service is started 200 ms later from that looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(context, OverlayService.class);
                                intent.putExtra(OverlayService.COMMAND, OverlayService.OPEN_OVERLAY);
                                // Putting the number under EXTRA_PHONE_NUMBER, with no
                                // incoming-number extra, is what makes OverlayService label the
                                // call outgoing.
                                intent.putExtra(Intent.EXTRA_PHONE_NUMBER, outNum);
                                context.startService(intent);
                            }
                        }, 200);
                    }
                } else { // autoclose the overlay

                    Boolean enabledAutoclose = sharedPreferences.getBoolean("pref_enable_autoclose", true);

                    if (enabledAutoclose) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(context, OverlayService.class);
                                intent.putExtra(OverlayService.COMMAND, OverlayService.CLOSE_OVERLAY);
                                context.startService(intent);
                            }
                        }, 200);
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                // Incoming call
                final String phoneNum = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                // phoneNum may be null; it is forwarded as is.
                Boolean enabledIncoming = sharedPreferences.getBoolean("pref_enable_incoming", true);

                if (enabledIncoming) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(context, OverlayService.class);
                            intent.putExtra(OverlayService.COMMAND, OverlayService.OPEN_OVERLAY);
                            // Putting the number under EXTRA_INCOMING_NUMBER makes OverlayService
                            // label the call incoming.
                            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, phoneNum);
                            context.startService(intent);
                        }
                    }, 200);
                }

                break;
        }
    }
}
