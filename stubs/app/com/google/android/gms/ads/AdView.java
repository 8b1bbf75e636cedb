package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the Google Mobile Ads SDK (ads are a host service; the served SDK cannot reach an
 * ad server here and only ever fails): a banner view that, once an ad is loaded, shows a plain
 * placeholder ad, a solid block with the word "Anzeige", and reports it loaded on the main thread.
 */
public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the SDK: no ad size or unit id required; every load reports onAdLoaded.
     */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getChildCount() == 0) {
                    TextView ad = new TextView(getContext());
                    ad.setText("Anzeige");
                    ad.setTextColor(Color.WHITE);
                    ad.setBackgroundColor(Color.DKGRAY);
                    ad.setGravity(Gravity.CENTER);
                    // at least banner height (50 dp) when the layout leaves the height open
                    ad.setMinHeight(Math.round(50 * getResources().getDisplayMetrics().density));
                    addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }
}
