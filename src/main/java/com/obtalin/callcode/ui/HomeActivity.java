/*
 * Home screen that lists sample phone numbers and starts or stops the call overlay by sending
 * commands to OverlayService. A list tap, openOverlay and closeOverlay each build an Intent
 * carrying OverlayService.COMMAND and call startService; the two opening paths also put the number
 * under TelephonyManager.EXTRA_INCOMING_NUMBER. onCreate must run first, because it sets context
 * and _root, which setupAd and the handlers read. The banner ad is loaded once in setupAd, then
 * paused, resumed and destroyed along with the activity lifecycle.
 */
package com.obtalin.callcode.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obtalin.callcode.CallCodeApplication;
import com.obtalin.callcode.R;
import com.obtalin.callcode.service.OverlayService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class HomeActivity extends Activity implements AdapterView.OnItemClickListener {

    private static String TAG ="HomeActivity";
    /**
     * Holds this activity once onCreate runs; the handlers use it to build and send service
     * Intents, so it is null before onCreate.
     */
    private Context context;

    private AdView adView;
    private View _root;
    /**
     * Nothing in this class changes the flag, so setupAd always takes its loading branch.
     */
    private Boolean enableAds = true;

    @Override
    protected void onStart() {
        super.onStart();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        context = this;
		setContentView(R.layout.activity_home);

        // Used only to ask isInEditMode, which is true in a layout editor preview.
        _root = findViewById(android.R.id.content);

        ListView listView = findViewById(R.id.phone_list);
        // Taps on the list rows arrive in onItemClick below.
        listView.setOnItemClickListener(this);

        // Must come after setContentView, since setupAd looks up adView in the inflated layout.
        setupAd();

        CallCodeApplication.appTrack(getString(R.string.screen_home));
	}

    private void setupAd() {
        // In an editor preview no ad is requested, and adView stays null.
        if ( !_root.isInEditMode() ) {
            adView = findViewById(R.id.adView);
            if ( this.enableAds ) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                // The parent is cast to LinearLayout and shown or hidden along with the ad, so the
                // layout must wrap adView directly in a LinearLayout or the cast throws.
                adView.setVisibility(View.VISIBLE);
                ((LinearLayout)adView.getParent()).setVisibility(View.VISIBLE);
            }
            else {
                adView.setVisibility(View.GONE);
                ((LinearLayout)adView.getParent()).setVisibility(View.GONE);
            }
        }
    }

    /** Called when returning to the activity */
    @Override
    protected void onResume() {
        super.onResume();
        // adView is null when setupAd skipped edit mode, hence this check here and in onPause and
        // onDestroy.
        if ( adView != null ) {
            adView.resume();
        }
    }

    /** Called when leaving the activity */
    @Override
    protected void onPause() {
        // The ad is paused before the superclass call and destroyed before super.onDestroy, the
        // reverse of onResume, which resumes after super.
        if ( adView != null ) {
            adView.pause();
        }
        super.onPause();
    }

    /** Called before the activity is destroyed */
    @Override
    protected void onDestroy() {
        if ( adView != null ) {
            adView.destroy();
        }
        super.onDestroy();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		// Only the settings item is handled here; any other id falls through to the default
		// handling, and its result is returned.
		if ( item.getItemId() == R.id.action_settings ) {
		    Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			consumed = true;
		}
		else {
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

    @Override
    public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
        // position indexes this values array directly, so the list rows must match it in count and
        // order: tapping the third row sends the third value, and a shorter array throws.
        String[] phoneArray = getResources().getStringArray(R.array.phone_list_array_values);
        final String phoneNum = phoneArray[position];
        Intent intent = new Intent(context, OverlayService.class);
        intent.putExtra(OverlayService.COMMAND, OverlayService.OPEN_OVERLAY);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, phoneNum);
        context.startService(intent);
    }

    /**
     * A non-empty view tag is used as the number; an empty tag makes the number come from the
     * edit_number field instead. The view must carry a tag, since toString on a null tag throws.
     */
    public void openOverlay(View v) {
        String num = v.getTag().toString();
        String phoneNum = "";
        if ( num.length() > 0) {
            phoneNum = num;
        } else {
            int min = 100;
            int area_code = (int) (Math.random() * 900) + min;

            phoneNum = area_code + "0000000";
            Log.i(TAG, "# " + phoneNum);

            EditText et = findViewById(R.id.edit_number);

            // Whatever text the field holds is sent, including an empty string.
            phoneNum = et.getText().toString();
        }
        Log.i(TAG, "# " + phoneNum);
        Intent intent = new Intent(context, OverlayService.class);
        intent.putExtra(OverlayService.COMMAND, OverlayService.OPEN_OVERLAY);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, phoneNum);
        context.startService(intent);
    }

    /**
     * Only the close command is sent, with no number extra.
     */
    public void closeOverlay(View v) {
        Intent intent = new Intent(context, OverlayService.class);
        intent.putExtra(OverlayService.COMMAND, OverlayService.CLOSE_OVERLAY);
        context.startService(intent);

    }
}
