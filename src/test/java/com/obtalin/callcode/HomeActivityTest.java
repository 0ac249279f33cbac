/*
 * Drives HomeActivity and the screens it leads to through Robolectric. Each test checks the intent
 * the activity hands to OverlayService by running it with sendStarted, then reads the overlay that
 * results. Other tests cover the sample list, the ad, tracking, the settings screen and its
 * defaults, and OverlayActivity.
 */
package com.obtalin.callcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.obtalin.callcode.service.OverlayService;
import com.obtalin.callcode.ui.HomeActivity;
import com.obtalin.callcode.ui.OverlayActivity;
import com.obtalin.callcode.ui.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class HomeActivityTest extends AppTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a freshly set-up activity. The
     * superclass fields, app among them, are set before this one.
     */
    private final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

    /**
     * The theme shows as the background colour of the overlay's first child, which must be a
     * ColorDrawable.
     */
    private int themeColour(View overlay) {
        return ((ColorDrawable) ((ViewGroup) overlay).getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void homeScreenListsSamplesShowsAdAndIsTracked() {
        ListView list = home.findViewById(R.id.phone_list);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Austin, TX", list.getAdapter().getItem(0));
        View ad = home.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.VISIBLE, ((View) ad.getParent()).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.equals("screen view: Home")));
    }

    @Test
    public void tappingASampleOpensTheOverlayForItsNumber() {
        ListView list = home.findViewById(R.id.phone_list);
        // Position 2 is the sample with the London number, given by the expected text below.
        list.performItemClick(null, 2, 2);
        // The click only starts the service intent; sendStarted is what runs it through
        // OverlayService.
        sendStarted();
        assertEquals("+44 20 7946 0000", text(awaitOverlay(), R.id.phone_number));
    }

    @Test
    public void buttonsOpenTheTypedOrTaggedNumberAndAnEmptyFieldShowsNothing() {
        home.findViewById(R.id.button_typed).performClick();
        sendStarted();
        // With the field still empty, the intent sent opens no window.
        assertTrue(windows().isEmpty());

        ((EditText) home.findViewById(R.id.edit_number)).setText("2125550100");
        home.findViewById(R.id.button_typed).performClick();
        sendStarted();
        assertEquals("(212) 555-0100", text(awaitOverlay(), R.id.phone_number));

        // Closing first matters because awaitOverlay returns the first window, which would
        // otherwise still be the typed number's overlay.
        command(OverlayService.CLOSE_OVERLAY);
        home.findViewById(R.id.button_sample).performClick();
        sendStarted();
        assertEquals("(661) 000-0000", text(awaitOverlay(), R.id.phone_number));
    }

    @Test
    public void closeButtonRemovesTheOverlay() {
        openOverlay("+12025550100");
        home.findViewById(R.id.button_close).performClick();
        sendStarted();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void settingsOpenFromTheMenuWithDefaultsAndTheThemePicksTheOverlayLayout() {
        shadowOf(home).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // Each checkbox starts checked, and unchecking it writes false straight into the default
        // preferences.
        for (String key : new String[]{"pref_enable_incoming", "pref_enable_outgoing", "pref_enable_autoclose"}) {
            CheckBoxPreference box = (CheckBoxPreference) screen.findPreference(key);
            assertTrue(key, box.isChecked());
            box.setChecked(false);
            assertEquals(false, prefs().getBoolean(key, true));
        }
        ListPreference theme = (ListPreference) screen.findPreference("pref_theme");
        assertEquals("0", theme.getValue());
        // Theme values "0", "1" and "2" give white, light grey and dark slate backgrounds; each
        // overlay is closed before the theme changes.
        assertEquals(0xFFFFFFFF, themeColour(openOverlay("+12025550100")));

        command(OverlayService.CLOSE_OVERLAY);
        theme.setValue("1");
        assertEquals(0xFFECEFF1, themeColour(openOverlay("+12025550100")));
        command(OverlayService.CLOSE_OVERLAY);
        theme.setValue("2");
        assertEquals(0xFF263238, themeColour(openOverlay("+12025550100")));
    }

    @Test
    public void overlayActivityOpensTheOverlayForItsNumberAndFinishes() {
        OverlayActivity activity = Robolectric.buildActivity(OverlayActivity.class).setup().get();
        // The activity finishes during setup, leaving behind only the service intent that the next
        // line runs.
        assertTrue(activity.isFinishing());
        sendStarted();
        assertEquals("(661) 000-0000", text(awaitOverlay(), R.id.phone_number));
    }
}
