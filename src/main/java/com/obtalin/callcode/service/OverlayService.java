/*
 * Runs as a started service that shows a floating system-alert window (OverlayView) with details
 * of the current call. Commands arrive as an int COMMAND extra in onStartCommand. OPEN_OVERLAY
 * parses the number with libphonenumber, using "US" as the default region, and saves it as the
 * last number. It then calls apiDetails, whose asynchronous answer fills in the location, starts a
 * weather lookup and adds the view at its saved position. CLOSE_OVERLAY removes the view and nulls
 * it, so the next open rebuilds it through init. callDetails is replaced on every command, and
 * each callback compares the model it captured against the current one so that stale answers are
 * ignored.
 */
package com.obtalin.callcode.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.obtalin.callcode.CallCodeApplication;
import com.obtalin.callcode.R;
import com.obtalin.callcode.helper.CallCodeAPI;
import com.obtalin.callcode.helper.WeatherAPI;
import com.obtalin.callcode.model.CallCodeData;
import com.obtalin.callcode.model.CallDetailsModel;
import com.obtalin.callcode.model.WeatherData;
import com.obtalin.callcode.provider.AreaCodeSQLiteHelper;
import com.obtalin.callcode.view.OverlayView;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OverlayService extends Service {

    /**
     * These command codes are read from the COMMAND extra; a missing extra gives 0, which matches
     * none of them.
     */
    public static final int START_SERVICE = 1;
    public static final int STOP_SERVICE = 2;
    public static final int OPEN_OVERLAY = 3;
    public static final int CLOSE_OVERLAY = 4;
    public static final String COMMAND = "Command";
    private static final String TAG = "OverlayService";
    private WindowManager mWindowManager;
    /**
     * A single params object is shared by the drag listener, apiDetails and
     * onConfigurationChanged; each of them changes it and hands it back to the WindowManager.
     */
    private WindowManager.LayoutParams param;
    /**
     * This is null after CLOSE_OVERLAY, and apiDetails and sqlDetails rebuild it through init
     * before use.
     */
    private OverlayView view;
    /**
     * This is replaced on every onStartCommand; the async callbacks check its identity to detect
     * stale replies.
     */
    private CallDetailsModel callDetails;
    /**
     * It is set in onStartCommand and read later inside the apiDetails success callback.
     */
    SharedPreferences sharedPref;
    /**
     * It is assigned only in openDB; sqlDetails and closeDB both dereference it.
     */
    private AreaCodeSQLiteHelper myDbHelper;

    public OverlayService() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; callers drive the service with startService and a COMMAND extra.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before init, because the drag listener created there calls
        // updateViewLayout on it.
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        init();
    }

    /**
     * Builds a fresh overlay view, its layout params and a drag listener; earlier view and param
     * objects are dropped.
     */
    private void init() {
        view = new OverlayView(this);

        // A newly built view normally has no parent; if it has one, it is detached so that addView
        // can attach it later.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }

        param = new WindowManager.LayoutParams();

        // A system-alert window draws above other apps. Not-focusable plus not-touch-modal means
        // the overlay never takes key focus, and touches outside it reach the app underneath.
        param.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        param.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        param.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        param.format = PixelFormat.TRANSLUCENT;
        param.gravity = Gravity.TOP;

        // Width is left at the LayoutParams default of match-parent until onConfigurationChanged
        // sets it.
        param.height = WindowManager.LayoutParams.WRAP_CONTENT;

        try {
            view.setOnTouchListener(new View.OnTouchListener() {
                // This aliases param, so dragging changes the same object that apiDetails later
                // positions.
                private WindowManager.LayoutParams paramsF = param;
                private int initialX, initialY;
                private float initialTouchX, initialTouchY;

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            // Records the window position and the raw screen touch point at the
                            // start of a drag.
                            initialX = paramsF.x;
                            initialY = paramsF.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();

                            break;

                        case MotionEvent.ACTION_UP:

                            // The final position is saved synchronously with commit, and
                            // apiDetails reads it back the next time the overlay opens.
                            int[] pos = {paramsF.x, paramsF.y};
                            editor.putInt(getString(R.string.pref_overlay_x), pos[0]);
                            editor.putInt(getString(R.string.pref_overlay_y), pos[1]);
                            editor.commit();

                            Log.i(TAG, "set pos: " + pos[0] + "," + pos[1]);

                            break;

                        case MotionEvent.ACTION_MOVE:

                            // The finger's movement in raw screen pixels is added to the starting
                            // position; for example, start x 0, touch at 100, finger now at 160
                            // gives x 60.
                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

                            //Update the layout with new X & Y coordinate
                            try {

                                // This throws if the view is not attached to the window manager,
                                // for instance before addView; the exception is caught so that the
                                // drag just has no effect.
                                mWindowManager.updateViewLayout(view, paramsF);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }

                    // Returning false lets the view's own onTouchEvent handle each event too.
                    return false;
                }
            });
        } catch (Exception e) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Preferences are loaded here because the apiDetails callback reads the saved overlay
        // position from them.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A new model per command turns any callback still pending from an earlier command into a
        // no-op.
        callDetails = new CallDetailsModel();


        int command = 0;
        // A null intent, as when the system restarts the service, leaves the command at 0, and
        // nothing is done.
        if (intent != null) {
            command = intent.getIntExtra(COMMAND, 0);
        }
        switch (command) {
            case START_SERVICE:
                Toast.makeText(getApplicationContext(), "OverlayService start", Toast.LENGTH_SHORT).show();
                break;
            case STOP_SERVICE:
                Toast.makeText(getApplicationContext(), "OverlayService stop", Toast.LENGTH_SHORT).show();
                stopSelf();
                break;
            case OPEN_OVERLAY:
                // The call type is decided by which extra PhoneState filled: a ringing number
                // comes under EXTRA_INCOMING_NUMBER.
                if (intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) == null) { // outgoing
                    callDetails.callNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                    callDetails.callType = "Outgoing Call";
                    CallCodeApplication.appTrack(getString(R.string.screen_overlay_outgoing));
                }
                else {
                    callDetails.callNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    callDetails.callType = "Incoming Call";
                    CallCodeApplication.appTrack(getString(R.string.screen_overlay_incoming));
                }

                Log.i(TAG, String.valueOf(callDetails.callNumber));

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                // The last number is saved before parsing, so it is stored even when parsing
                // fails.
                editor.putString(getString(R.string.pref_last_num), callDetails.callNumber);
                editor.commit();


                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

                try {
                    // With the "US" default region, a number without a leading + is read as a US
                    // national number; for example, "5125550100" gives country code 1 and national
                    // number 5125550100.
                    callDetails.phoneNumber = phoneUtil.parse(callDetails.callNumber, "US");

                } catch (NumberParseException e) {
                    System.err.println("NumberParseException was thrown: " + e.toString());
                    // This break leaves the switch, so no lookup runs and no overlay is shown.
                    break;
                }

                Log.i(TAG, "numProto: " + callDetails.phoneNumber.getCountryCode() + " " + callDetails.phoneNumber.getNationalNumber());

                // The country code is kept as a string because it is passed as an argument to
                // CallCodeAPI.
                callDetails.countryCode = String.valueOf(callDetails.phoneNumber.getCountryCode());

                apiDetails();

                break;
            case CLOSE_OVERLAY:
                try {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                        // If removeView throws, as when the view was never added, view stays
                        // non-null and the next open reuses it instead of calling init.
                        mWindowManager.removeView(view);
                        view = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        // The default return value lets the system restart the service with a null intent, which
        // is handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Looks up location details for the call number and shows the overlay
     */
    private void apiDetails() {
        CallCodeAPI callcode = new CallCodeAPI();
        // Captures the model at request time so that the callback can tell whether a newer command
        // has replaced it.
        final CallDetailsModel details = callDetails;
        callcode.getDetails("query", callDetails.countryCode, String.valueOf(callDetails.phoneNumber.getNationalNumber()), new Callback<CallCodeData>() {
            @Override
            public void success(CallCodeData data, Response response) {
                // Every command renews callDetails, so an answer that comes after a close or a
                // newer open is dropped.
                if (details != callDetails) {
                    return;
                }

                // Only the first result is used. The location joins city, state and country,
                // skipping empty parts; for example, city "", state "TX" and country "US" give
                // "TX, US".
                if (data.data != null && !data.data.isEmpty()) {
                    Log.i(TAG, "callcodeapi: " + data.data);


                    callDetails.city = data.data.get(0).city;
                    callDetails.state = data.data.get(0).state;
                    callDetails.country = data.data.get(0).country;

                    callDetails.location = callDetails.city;
                    if (callDetails.state.length() > 0) {
                        callDetails.location += callDetails.location.length() > 0 ? ", " : "";
                        callDetails.location += callDetails.state;
                    }
                    callDetails.location += callDetails.location.length() > 0 ? ", " : "";
                    callDetails.location += callDetails.country;

                    callDetails.zoneId = data.data.get(0).zone_id;

                    // Weather is requested only when lookup data arrived, and it runs with the
                    // city and state just filled in.
                    getWeather();
                }


                // The view is null after a close, so it is rebuilt here.
                if (view == null) {
                    init();
                }

                view.setData(callDetails);

                // This restores the position saved by the last drag; it defaults to 0,0 when none
                // has been saved.
                int[] pos = {sharedPref.getInt(getString(R.string.pref_overlay_x), 0), sharedPref.getInt(getString(R.string.pref_overlay_y), 0)};

                Log.i(TAG, "set pos: " + pos[0] + "," + pos[1]);

                param.x = pos[0];
                param.y = pos[1];

                try {
                    // If the view is already on screen, addView throws and the exception is
                    // caught; the visible view still gets the data from setData above.
                    mWindowManager.addView(view, param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure, no overlay is shown for this call.
                Log.i(TAG, "failed.");
                error.printStackTrace();
            }
        });
    }


    /**
     * Search area code and country prefix (only searches area code by prefix)
     */
    private void sqlDetails() {
        // The cursor is read without moving it first, so getCountry must return it already on a
        // row; column 4 is read as the country name.
        Cursor country = myDbHelper.getCountry(callDetails.countryCode);
        callDetails.country = country.getString(4);

        callDetails.location = callDetails.country;

        Cursor areaCodeCountry;

        switch (callDetails.phoneNumber.getCountryCode()) {
            case 1: // USA, Canada, non-geographic numbers, Caribbean area
                // For country code 1, the first three digits of the national number are the area
                // code; for example, 5125550100 gives "512".
                callDetails.areaCode = String.valueOf(callDetails.phoneNumber.getNationalNumber()).substring(0, 3);
                Log.i(TAG, "area code: " + callDetails.areaCode);

                areaCodeCountry = myDbHelper.getAreaCodeDetails(callDetails.countryCode, callDetails.areaCode);


                if (areaCodeCountry.getCount() > 0) {
                    Log.i(TAG, "result: " + areaCodeCountry.getString(0) + " " + areaCodeCountry.getString(1) + " " + areaCodeCountry.getString(3) + " " + areaCodeCountry.getString(4) + " " + areaCodeCountry.getString(5));
                    // The area-code row supplies the city from column 1, the state from column 3
                    // and the zone id from column 6.
                    callDetails.city = areaCodeCountry.getString(1);
                    callDetails.state = areaCodeCountry.getString(3);

                    callDetails.location = callDetails.city + ", " + callDetails.state;

                    callDetails.zoneId = areaCodeCountry.getString(6);
                } else {
                    // When no row matches, both the location and the local time show "Unknown".
                    callDetails.location = "Unknown";
                    callDetails.localTime = "Unknown";
                }
                break;
            case 44: // United Kingdom, Guernsey, Jersey, Isle of Man
                // walks the rows of the country cursor, matching their area code as a number prefix
                int length = country.getCount();

                // Each row's column 0 is compared with a prefix of the national number of the same
                // length. Rows with an empty area code are skipped, and a later match overwrites
                // an earlier one; for example, row "20" matches 2071234567.
                for (int i=0; i<length; i++) {
                    String rowAreaCode = country.getString(0);
                    String numberPrefix = String.valueOf(callDetails.phoneNumber.getNationalNumber()).substring(0, rowAreaCode.length());

                    Log.i(TAG, rowAreaCode + " ? " + numberPrefix + " " + rowAreaCode.equals(numberPrefix));

                    if (rowAreaCode.length() > 0  && rowAreaCode.equals(numberPrefix)) {
                        callDetails.city = country.getString(1);
                        callDetails.location = callDetails.city + ", " + callDetails.country;

                        callDetails.zoneId = country.getString(6);
                    }
                    country.moveToNext();
                }
                break;
            case 52: // Mexico
                callDetails.city = "Mexico City";
                callDetails.location = callDetails.city + ", " + callDetails.country;
                break;
            case 886: // Taiwan
                callDetails.zoneId = "Asia/Taipei";

                // The first digit of the national number selects the region; for example, 2 gives
                // Taipei.
                int firstDigit = Integer.parseInt(String.valueOf(callDetails.phoneNumber.getNationalNumber()).substring(0, 1));

                callDetails.areaCode = String.valueOf(firstDigit);

                switch (firstDigit) {
                    case 2:
                        callDetails.city = "Taipei";
                        break;
                    case 3:
                        callDetails.city = "Taoyuan, Hsinchu, Yilan, Hualien";
                        break;
                    case 4:
                        callDetails.city = "Taichung, Changhua";
                        break;
                    case 5:
                        callDetails.city = "Chiayi, Yunlin";
                        break;
                    case 6:
                        callDetails.city = "Tainan, Penghu";
                        break;
                    case 7:
                        callDetails.city = "Kaohsiung";
                        break;

                    case 8:
                        callDetails.city = "Pingtung";
                        break;

                    case 9:
                        callDetails.city = "(Mobile Phone)";
                        break;

                    default:
                        break;
                }

                callDetails.location = callDetails.city + ", " + callDetails.country;
                break;
            default:
                break;
        }

        // The database is closed before the weather request, since nothing after this point reads
        // it.
        closeDB();

        getWeather();


        if (view == null) {
            init();
        }

        view.setData(callDetails);
    }

    /**
     * Formats the current time in US/Central as "h:mm aa", followed by the zone's display name,
     * for example "3:05 PM | Central Standard Time".
     */
    private String getTime(String zone) {
        DateTimeFormatter dateFormat = DateTimeFormat.forPattern("h:mm aa");

        DateTimeZone centralZone = DateTimeZone.forID("US/Central");
        centralZone.isStandardOffset(new DateTime().getMillis());

        DateTime dt = new DateTime().withZone(centralZone);

        return dateFormat.print(dt) + " | "+ centralZone.toTimeZone().getDisplayName();
    }


    /**
     * Gets current weather data for the caller's city
     */
    private void getWeather() {
        // As in apiDetails, this captures the model so that a reply for a replaced call can be
        // recognised.
        final CallDetailsModel details = callDetails;

        try {
            Callback<WeatherData> cb = new Callback<WeatherData>() {
                @Override
                public void success(WeatherData data, Response response) {
                    // As in apiDetails, an answer for a closed or replaced call is dropped.
                    if (details != callDetails) {
                        return;
                    }

                    // success!

                    if (data.cod == 404) {
                        view.setWeather("", "", "");
                    } else {
                        Log.i(TAG, data.name + " (" + data.id + ") "  + data.coord.lat + "," + data.coord.lon);
                        callDetails.weatherData = data;

                        // Sunrise and sunset are multiplied by 1000L to turn seconds into
                        // milliseconds; the long literal keeps the product from overflowing int.
                        String icon = WeatherAPI.getWeatherIcon(getApplicationContext(), data.weather.get(0).id, data.sys.sunrise * 1000L, data.sys.sunset * 1000L);
                        // The rounded temperature gets a degree sign; its unit follows the units
                        // string chosen below.
                        String temp = Math.round(callDetails.weatherData.main.temp) + "\u00B0";
                        String weather = callDetails.weatherData.weather.get(0).main;

                        view.setWeather(icon, temp, weather);



                        view.setLatLong(callDetails.weatherData.coord.lat, callDetails.weatherData.coord.lon);
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // something went wrong
                    Log.i(TAG, "retrofitError: ");
                    retrofitError.printStackTrace();
                }
            };

            WeatherAPI weatherApis = new WeatherAPI();
            String units;

            Log.i(TAG, "locale: " + Locale.getDefault());

            // Only the exact locale en_US gets imperial units; every other locale gets metric.
            if (Locale.getDefault().toString().equals("en_US")) {
                units = "imperial";
            } else {
                units = "metric";
            }

            // When the city holds several names separated by commas, only the first is queried;
            // for example, "Taichung, Changhua" becomes "Taichung, " followed by the state. A
            // comma at index 0 falls to the else branch.
            if (callDetails.city.indexOf(",") > 0) {
                Log.i(TAG, callDetails.city.substring(0, callDetails.city.indexOf(",")));
                weatherApis.weather(callDetails.city.substring(0, callDetails.city.indexOf(",")) + ", " + callDetails.state, units, cb);
            } else {
                weatherApis.weather(callDetails.city + ", " + callDetails.state, units, cb);
            }
        } catch (Error e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;
        float scale = getResources().getDisplayMetrics().density;

        // 360dp wide in landscape, full width otherwise
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape width is 360 dp converted to pixels; for example, a density of 2.0 gives
            // 720 px.
            param.width = (int) (360 * scale);
        } else {
            param.width = WindowManager.LayoutParams.MATCH_PARENT;
        }

        try {
            // This throws when the view is not attached or is null after a close; the exception is
            // caught, and the new width applies at the next addView.
            mWindowManager.updateViewLayout(view, param);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openDB() {
        Log.i(TAG, "DB open");

        myDbHelper = new AreaCodeSQLiteHelper(this);
    }

    private void closeDB() {
        Log.i(TAG, "DB close");
        myDbHelper.close();
    }

    /**
     * Sends CLOSE_OVERLAY to this same service, so closing goes through onStartCommand like every
     * other command.
     */
    public void closeOverlay(View v){
        Intent intent = new Intent(this, OverlayService.class);
        intent.putExtra(OverlayService.COMMAND, OverlayService.CLOSE_OVERLAY);
        startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Removes the overlay window when the service ends so that it does not remain on
            // screen.
            if (view != null) mWindowManager.removeView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
