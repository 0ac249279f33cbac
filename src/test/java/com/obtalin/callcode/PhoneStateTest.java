/*
 * Sends phone-state and outgoing-call broadcasts to the app. It then checks which OverlayService
 * intent comes of them and what overlay that intent gives: incoming, outgoing, closed, or nothing
 * at all while the three preferences are off.
 */
package com.obtalin.callcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class PhoneStateTest extends AppTest {

    /**
     * A state change with no number, sent with the state set to idle, ends the call.
     */
    private static final Intent HANG_UP = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

    private static Intent ringing(String number) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    private static Intent dialled(String number) {
        return new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
    }

    private void broadcast(int callState, Intent intent) {
        // The call state is set before the broadcast so that it is already in place when the
        // broadcast is handled.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState);
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to its receivers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void ringingOpensTheIncomingOverlay() {
        broadcast(TelephonyManager.CALL_STATE_RINGING, ringing("5125550100"));
        sendStarted();
        assertEquals("Incoming Call", text(awaitOverlay(), R.id.name));
    }

    @Test
    public void dialledCallOpensTheOutgoingOverlayAndIsTracked() {
        broadcast(TelephonyManager.CALL_STATE_IDLE, dialled("2125550100"));
        sendStarted();
        assertEquals("Outgoing Call", text(awaitOverlay(), R.id.name));
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.equals("screen view: Overlay Outgoing")));
    }

    @Test
    public void hangUpClosesTheOverlay() {
        openOverlay("+12025550100");
        broadcast(TelephonyManager.CALL_STATE_IDLE, HANG_UP);
        sendStarted();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void nothingIsSentWhileItsPreferenceIsOff() {
        prefs().edit().putBoolean("pref_enable_incoming", false).putBoolean("pref_enable_outgoing", false)
                .putBoolean("pref_enable_autoclose", false).commit();
        broadcast(TelephonyManager.CALL_STATE_RINGING, ringing("5125550100"));
        broadcast(TelephonyManager.CALL_STATE_IDLE, dialled("2125550100"));
        broadcast(TelephonyManager.CALL_STATE_IDLE, HANG_UP);
        // Null means that none of the three broadcasts started the service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
