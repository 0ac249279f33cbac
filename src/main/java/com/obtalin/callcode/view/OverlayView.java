/*
 * Card view that shows details of a call: number, call direction, location, local time, an
 * area-code or map image, optional weather, and an ad on alternate openings. The constructor
 * inflates one of three layouts chosen by the pref_theme preference, hides the weather views and
 * runs setupAd, which bumps an open counter in shared preferences. Callers fill the card through
 * setData, which in turn calls setLocation and setTime; setLatLong and setWeather can be called
 * separately. setLatLong stores lat and lon, which the image's click handler sends to
 * MapsActivity.
 */
package com.obtalin.callcode.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtalin.callcode.R;
import com.obtalin.callcode.helper.WeatherAPI;
import com.obtalin.callcode.model.CallDetailsModel;
import com.obtalin.callcode.ui.MapsActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.squareup.picasso.Picasso;

public class OverlayView extends RelativeLayout {

    private static String TAG = "OverlayView";
    private AdView adView;
    private View _root;
    private Boolean enableAds = true;

    /**
     * Default shared preferences, read for the theme, the open counter and the screen setting.
     */
    SharedPreferences sharedPref;

    /**
     * Both stay 0 until setLatLong runs; the image click handler reads them at tap time.
     */
    private float lat;
    private float lon;

    private Context context;

    public OverlayView(Context context) {
        super(context);
        this.context = context;
        Log.i(TAG, "Create");

        LayoutInflater inflater =
                (LayoutInflater) context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The theme is stored as a string: "0" picks the small card, "1" the tiny layout, and any
        // other number the dark tiny layout. A non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        int selectedTheme = Integer.valueOf(sharedPref.getString("pref_theme", "0"));
        switch (selectedTheme) {
            case 0:
                _root = inflater.inflate(R.layout.now_card_view_small, this, true);
                break;

            case 1:
                _root = inflater.inflate(R.layout.overlay_view_tiny, this, true);
                break;

            case 2:
            default:
                _root = inflater.inflate(R.layout.overlay_view_tiny_dark, this, true);
                break;
        }
        // Weather stays hidden until setWeather receives a non-empty icon. Every theme layout must
        // define these ids, or findViewById returns null and the call throws.
        findViewById(R.id.weather_icon).setVisibility(View.GONE);
        findViewById(R.id.weather_temperature).setVisibility(View.GONE);
        findViewById(R.id.weather_condition).setVisibility(View.GONE);

        setupAd();
    }

    private void setupAd() {
        Log.i(TAG, "setupAd");
        // The counter persists across constructions: the first view stores 1 and shows no ad, the
        // second stores 2 and shows one. commit writes synchronously, so the new count is saved
        // before the ad decision is made.
        int viewCount = sharedPref.getInt("opens", 0);
        viewCount++;
        sharedPref.edit().putInt("opens", viewCount).commit();

        // Ads are shown on every second opening of the overlay
        if (viewCount % 2 == 0) {
            this.enableAds = true;
        } else {
            this.enableAds = false;
        }
        // In an editor preview adView stays null and no ad is requested.
        if ( !isInEditMode() ) {
            adView = findViewById(R.id.adView);
            if ( this.enableAds ) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                // The parent must be a LinearLayout for this cast, and it is shown or hidden
                // together with the ad.
                adView.setVisibility(View.VISIBLE);
                ((LinearLayout)adView.getParent()).setVisibility(View.VISIBLE);
            }
            else {
                adView.setVisibility(View.GONE);
                ((LinearLayout)adView.getParent()).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a Google Static Maps request centered on the given point at zoom 8 and 200 by 200
     * pixels, then has Picasso load it asynchronously into the same image view that setData may
     * have filled with an area-code drawable.
     */
    public void setImage(float lat, float lon) {
        ImageView iv = findViewById(R.id.image);

        String uri = "http://maps.google.com/maps/api/staticmap?center=" + lat + "," + lon + "&zoom=8&size=200x200&sensor=false&maptype=roadmap";
        // The first style hides every feature; each later style turns one feature class back on,
        // some with a set color.
        String mapStyle = "&style=visibility:off"
                + "&style=feature:landscape|element:geometry|visibility:on|color:0xe0e0e0"
                + "&style=feature:water|element:geometry|visibility:on|color:0x00bcd4"
                + "&style=feature:administrative|visibility:on"
                + "&style=feature:road.highway|element:geometry|visibility:on|color:0xff5722"
                + "&style=feature:road.arterial|element:geometry|visibility:on|color:0xb0bec5"
                + "&style=feature:road.local|element:geometry|visibility:on|color:0xeeeeee"
                + "&style=feature:road|element:labels|visibility:on"
                + "&style=feature:poi|element:geometry|visibility:on"
                + "&style=feature:transit|visibility:on";

        uri = uri + mapStyle;
        Picasso.with(getContext()).load(uri).into(iv);
        iv.setVisibility(View.VISIBLE);
    }

    public void setData(final CallDetailsModel callDetails)  {
        Log.i(TAG, "setData");

        int count = Integer.valueOf(sharedPref.getString("screen", "0"));
        if ((count % 3) == 0) {
            Log.i(TAG, "hide");
        }

        String country_code = String.valueOf(callDetails.phoneNumber.getCountryCode());
        // The logged area code is the first three digits of the national number, or all of a
        // shorter one. The drawable name uses callDetails.areaCode, so country 1 with area code 212
        // looks up area_code_1_212.
        String national_number = String.valueOf(callDetails.phoneNumber.getNationalNumber());
        String area_code = national_number.substring(0, Math.min(3, national_number.length()));
        String drawableName = "area_code_"+ country_code + "_" + callDetails.areaCode;
        // getIdentifier returns 0 when no drawable has that name, which the branch below uses to
        // hide the image.
        int resID = getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        Log.i(TAG, "resID: " + country_code + " " + area_code + " " + resID);
        ImageView iv = findViewById(R.id.image);
        if ( iv != null ) {
            if ( resID != 0 ) {
                iv.setImageResource(resID);
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.GONE);
            }
        }

        // lat and lon are read when the image is tapped, not now, so a later setLatLong still
        // reaches MapsActivity. NEW_TASK lets startActivity work from a context that is not an
        // Activity, and SINGLE_TOP reuses MapsActivity if it is already on top.
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, MapsActivity.class);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("lat", lat);
                intent.putExtra("lon", lon);
                intent.putExtra("location", callDetails.location);
                context.startActivity(intent);
            }
        });

        TextView tv = findViewById(R.id.name);

        // The call type text fills the name field and also picks the direction icon below.
        tv.setText(callDetails.callType);
        tv.setVisibility(View.VISIBLE);

        // The font is loaded from assets on every call, and again in setTime and setLocation.
        Typeface fontAwesome = Typeface.createFromAsset(context.getAssets(),  "fonts/FontAwesome.otf");
        tv = findViewById(R.id.call_icon);
        tv.setTypeface(fontAwesome);
        String icon_char = "&#xf08b;";
        // Any callType containing "coming", such as "Incoming", gets the second glyph; every other
        // type keeps the first.
        if ( callDetails.callType.contains("coming") )
            icon_char = "&#xf090;";
        tv.setText(Html.fromHtml(icon_char));

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        tv = findViewById(R.id.phone_number);
        // Numbers with country code 1 are shown in national format; all others use international
        // format, which starts with + and the country code, for example +44 for country 44.
        if ( callDetails.phoneNumber.getCountryCode() == 1 ) {
            tv.setText(phoneUtil.format(
                    callDetails.phoneNumber,
                    PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
        } else {
            tv.setText(phoneUtil.format(
                    callDetails.phoneNumber,
                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
        }

        // Both helpers read the same callDetails, so its state, city, location and zoneId must be
        // non-null.
        setLocation(callDetails);

        setTime(callDetails);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The ad resumes while the view is attached to a window and pauses when it is detached.
        adView.resume();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        adView.pause();
    }

    public void setTime(CallDetailsModel callDetails) {
        // An empty zoneId hides both time views; otherwise the icon and getLocalTime's text are
        // shown.
        if ( callDetails.zoneId.length() > 0 ) {
            Typeface fontAwesome = Typeface.createFromAsset(context.getAssets(),  "fonts/FontAwesome.otf");
            TextView tv = findViewById(R.id.time_icon);
            tv.setTypeface(fontAwesome);
            tv.setText(Html.fromHtml("&#xf017; "));
            tv.setVisibility(View.VISIBLE);

            tv = findViewById(R.id.time_zone);
            tv.setText(callDetails.getLocalTime());
            tv.setVisibility(View.VISIBLE);
        } else {
            TextView tv = findViewById(R.id.time_icon);
            tv.setVisibility(GONE);
            tv = findViewById(R.id.time_zone);
            tv.setVisibility(GONE);
        }
    }

    public void setLocation(CallDetailsModel callDetails) {
        Typeface stateFont = Typeface.createFromAsset(context.getAssets(),  "fonts/StateFace-Regular.otf");
        Typeface worldFont = Typeface.createFromAsset(context.getAssets(),  "fonts/FontAwesome.otf");

        TextView tv = findViewById(R.id.state_icon);
        // getStateIcon returns null when no state glyph applies, so the world font and a generic
        // glyph are used instead.
        String icon_char = WeatherAPI.getStateIcon(context, callDetails.state);
        if ( icon_char != null ) {
            tv.setTypeface(stateFont);
            // The state glyph is set as plain text, while the fallback below goes through
            // Html.fromHtml to turn its entity into a character.
            tv.setText(icon_char);
        } else {
            tv.setTypeface(worldFont);
            icon_char = "&#xf0ac;";

            // A city equal to "(Mobile Phone)", ignoring case, gets a different glyph in place of
            // the generic one.
            if ( callDetails.city.equalsIgnoreCase("(Mobile Phone)")) {
                icon_char = "&#xf10b;";
            }
            tv.setText(Html.fromHtml(icon_char));
        }

        tv = findViewById(R.id.city_state);
        tv.setText(callDetails.location);
    }

    /**
     * Stores the point for the click handler, then replaces the image with a map of that point.
     */
    public void setLatLong(float lat, float lon) {
        this.lat = lat;
        this.lon = lon;
        setImage(lat, lon);
    }

    public void setWeather(String icon, String temperature, String condition) {
        Log.i("---", icon + " " + temperature + " " + condition);
        TextView weatherIcon = findViewById(R.id.weather_icon);
        TextView temp = findViewById(R.id.weather_temperature);
        TextView cond = findViewById(R.id.weather_condition);
        // An empty icon hides all three weather views, whatever the other arguments hold; icon
        // must be non-null.
        if ( icon.length() > 0 ) {
            Typeface weatherFont = Typeface.createFromAsset(context.getAssets(), "fonts/weather.ttf");
            weatherIcon.setTypeface(weatherFont);
            weatherIcon.setText(icon);
            weatherIcon.setVisibility(View.VISIBLE);
            temp.setText(temperature);
            temp.setVisibility(View.VISIBLE);
            cond.setText(condition);
            cond.setVisibility(View.VISIBLE);
        }
        else {
            weatherIcon.setVisibility(View.GONE);
            temp.setVisibility(GONE);
            cond.setVisibility(GONE);
        }
    }

}
