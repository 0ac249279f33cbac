/*
 * Stand-in for the Google Mobile Ads banner view, which cannot be had here: no ad is fetched; a
 * loaded banner shows the word "Ad" on a plain amber strip.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(0xFFFFC107);
        setTextColor(Color.BLACK);
        setText("Ad");
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
