/*
 * Exercises OverlayService end to end with the stub lookup and weather answers. It checks what the
 * overlay shows for US, foreign, unknown and short numbers and the weather row's units and glyphs.
 * It also covers the map image and MapsActivity, dropping answers that arrive after a close,
 * dragging, orientation width, the alternating ad, and the start and stop commands. Most tests
 * open an overlay, read its text views, then send CLOSE_OVERLAY before opening the next one.
 */
package com.obtalin.callcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.obtalin.callcode.helper.WeatherAPI;
import com.obtalin.callcode.service.OverlayService;
import com.obtalin.callcode.ui.MapsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class OverlayServiceTest extends AppTest {

    /**
     * Formats a zone's current time in the 12-hour "4:05 PM" form with a US locale.
     */
    private static String timeIn(String zone) {
        return LocalTime.now(ZoneId.of(zone)).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US));
    }

    private static WindowManager.LayoutParams params(View overlay) {
        return (WindowManager.LayoutParams) overlay.getLayoutParams();
    }

    private static void touch(View overlay, int action, float x, float y) {
        // The arguments are down time, event time, action, x, y and meta state.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void overlayShowsWhereAUsNumberIsFromAndItsLocalTime() {
        // The time is read before and after the open, so a minute that turns over meanwhile still
        // matches one of them.
        String before = timeIn("America/Chicago");
        View overlay = openOverlay("5125550100");

        assertEquals("Incoming Call", text(overlay, R.id.name));
        assertEquals("\uf090", text(overlay, R.id.call_icon));
        assertEquals("(512) 555-0100", text(overlay, R.id.phone_number));
        assertEquals("Austin, TX, US", text(overlay, R.id.city_state));
        assertEquals("q", text(overlay, R.id.state_icon));
        String time = text(overlay, R.id.time_zone);
        assertTrue(time, time.equals(before) || time.equals(timeIn("America/Chicago")));
        // The dialled number is kept in preferences under pref_last_num.
        assertEquals("5125550100", prefs().getString("pref_last_num", null));
    }

    @Test
    public void otherCountriesShowTheInternationalNumberWithGlobeOrMobileGlyph() {
        View overlay = openOverlay("+442079460000");
        assertEquals("+44 20 7946 0000", text(overlay, R.id.phone_number));
        assertEquals("London, UK", text(overlay, R.id.city_state));
        assertEquals("\uf0ac", text(overlay, R.id.state_icon));

        command(OverlayService.CLOSE_OVERLAY);
        overlay = openOverlay("+886912345678");
        assertEquals("(Mobile Phone), Taiwan", text(overlay, R.id.city_state));
        assertEquals("\uf10b", text(overlay, R.id.state_icon));
    }

    @Test
    public void unknownNumberStillShowsItsOverlay() {
        View overlay = openOverlay("+12025550100");
        assertEquals("(202) 555-0100", text(overlay, R.id.phone_number));
        assertEquals("", text(overlay, R.id.city_state));
        assertEquals(View.GONE, overlay.findViewById(R.id.time_zone).getVisibility());

        // A national number of fewer than three digits.
        command(OverlayService.CLOSE_OVERLAY);
        // A two-digit number still opens an overlay and is shown as typed.
        assertEquals("55", text(openOverlay("55"), R.id.phone_number));
    }

    @Test
    public void weatherRowIsImperialForEnUsOnlyAndRequestsTheCityMap() {
        View overlay = openOverlay("2125550100");
        assertEquals("\uf019", text(overlay, R.id.weather_icon));
        assertEquals("38\u00B0", text(overlay, R.id.weather_temperature));
        assertEquals("Rain", text(overlay, R.id.weather_condition));
        idleUntil(() -> !images.isEmpty());
        // The map image is centred on the city's coordinates, rounded to two places in the
        // address.
        assertTrue(images.get(0).toString(), images.get(0).toString().contains("center=40.71,-74.01&"));

        // A multi-city name asks for its first city, here in metric units.
        command(OverlayService.CLOSE_OVERLAY);
        // The default locale changes from en-US, so the next weather request uses metric units,
        // giving 18 degrees instead of a Fahrenheit figure.
        Locale.setDefault(Locale.UK);
        View taoyuan = openOverlay("+88633123456");
        assertEquals("\uf01e", text(taoyuan, R.id.weather_icon));
        assertEquals("18\u00B0", text(taoyuan, R.id.weather_temperature));
    }

    @Test
    public void unknownCityHidesTheWeatherRow() {
        View overlay = openOverlay("+886371234567");
        assertEquals(View.GONE, overlay.findViewById(R.id.weather_icon).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.weather_temperature).getVisibility());
        // With no known city, no map image is requested at all.
        assertTrue(images.isEmpty());
    }

    @Test
    public void weatherGlyphFollowsTheConditionGroupAndDaylight() {
        long now = System.currentTimeMillis();
        // Condition 800 with now inside sunrise to sunset gives the day glyph. The next line's
        // window ended a second ago, so it gives the night glyph.
        assertEquals("\uf00d", WeatherAPI.getWeatherIcon(app, 800, now - 1000, now + 1000));
        assertEquals("\uf02e", WeatherAPI.getWeatherIcon(app, 800, now - 2000, now - 1000));
        // 801 / 100 = 8 selects the cloud group, and 601 / 100 = 6 the snow group; daylight
        // matters only for 800.
        assertEquals("\uf013", WeatherAPI.getWeatherIcon(app, 801, now - 1000, now + 1000));
        assertEquals("\uf01b", WeatherAPI.getWeatherIcon(app, 601, now - 1000, now + 1000));
    }

    @Test
    public void tappingTheImageOpensTheMapAtTheCity() {
        View overlay = openOverlay("2125550100");
        idleUntil(() -> !images.isEmpty());
        overlay.findViewById(R.id.image).performClick();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        // In this test setup the map view is a TextView that writes out its camera and marker.
        TextView map = (TextView) ((ViewGroup) maps.findViewById(android.R.id.content)).getChildAt(0);
        // The extras are floats, so the expected text widens them to double just as the map's
        // LatLng does; the literal 40.71 would print differently.
        String at = (double) 40.71f + ", " + (double) -74.01f;
        assertEquals("Centre: " + at + " zoom 8.0\nMarker: New York, NY, US at " + at, map.getText().toString());
    }

    @Test
    public void closeRemovesTheOverlayFromEitherCloseAndTheNextOpenBuildsItAgain() {
        View first = openOverlay("5125550100");
        command(OverlayService.CLOSE_OVERLAY);
        assertTrue(windows().isEmpty());

        View second = openOverlay("5125550100");
        // A fresh view is built for each open and not reused after a close.
        assertNotSame(first, second);
        second.findViewById(R.id.close).performClick();
        // The close button only starts a service intent, which has to be run for the window to go.
        sendStarted();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void answersThatArriveAfterTheCloseAreDropped() {
        open("5125550100");
        // Tasks run one at a time, so the close comes between the lookup's answer and the weather's.
        long end = System.currentTimeMillis() + 10000;
        while (windows().isEmpty() && System.currentTimeMillis() < end) {
            // Runs one main-looper task at a time and stops as soon as the window appears, before
            // the weather answer is handled.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(windows().isEmpty());
        command(OverlayService.CLOSE_OVERLAY);
        // Here the lookup's answer comes after the close.
        open("2125550100");
        command(OverlayService.CLOSE_OVERLAY);

        long wait = System.currentTimeMillis() + 2000;
        // Idles for two seconds so that any late answers arrive; none of them may bring a window
        // back.
        idleUntil(() -> System.currentTimeMillis() > wait);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void dragMovesTheWindowAndTheNextOpenUsesItsPlace() {
        View overlay = openOverlay("5125550100");
        touch(overlay, MotionEvent.ACTION_DOWN, 50, 300);
        touch(overlay, MotionEvent.ACTION_MOVE, 80, 260);
        touch(overlay, MotionEvent.ACTION_UP, 80, 260);
        // Down at (50, 300) and move to (80, 260) give dx = 30 and dy = -40, which become the
        // window's x and y.
        assertEquals(30, params(overlay).x);
        assertEquals(-40, params(overlay).y);

        command(OverlayService.CLOSE_OVERLAY);
        overlay = openOverlay("5125550100");
        // The dragged place carries over to the next overlay.
        assertEquals(30, params(overlay).x);
        assertEquals(-40, params(overlay).y);
    }

    @Test
    public void landscapeSetsTheWidthTo360dpAndPortraitToFullWidth() {
        View overlay = openOverlay("5125550100");
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.onConfigurationChanged(config);
        // 360dp in pixels is 360 times the density, cast to int.
        assertEquals((int) (360 * app.getResources().getDisplayMetrics().density), params(overlay).width);

        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.onConfigurationChanged(config);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params(overlay).width);
    }

    @Test
    public void adShowsOnEverySecondOpening() {
        // The first opening in a test hides the ad and the second shows it.
        assertEquals(View.GONE, openOverlay("5125550100").findViewById(R.id.adView).getVisibility());
        command(OverlayService.CLOSE_OVERLAY);
        assertEquals(View.VISIBLE, openOverlay("5125550100").findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void startAndStopCommandsShowToastsAndStopStopsTheService() {
        command(OverlayService.START_SERVICE);
        assertEquals("OverlayService start", ShadowToast.getTextOfLatestToast());
        command(OverlayService.STOP_SERVICE);
        assertEquals("OverlayService stop", ShadowToast.getTextOfLatestToast());
        // STOP_SERVICE also makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
