package com.obtalin.callcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.obtalin.callcode.ui.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class HomeActivityTest extends AppTest {

    @Test
    public void homeScreenListsSamplesShowsAdAndIsTracked() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        ListView list = home.findViewById(R.id.phone_list);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Austin, TX", list.getAdapter().getItem(0));
        View ad = home.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.VISIBLE, ((View) ad.getParent()).getVisibility());
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.equals("screen view: Home")));
    }
}
