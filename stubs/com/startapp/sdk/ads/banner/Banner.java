/*
 * Stand-in for the StartApp ad SDK (not served here; ads are not rebuilt). It shows and serves
 * no ad and answers every listener as an ad that was not received.
 */
package com.startapp.sdk.ads.banner;

import android.app.Activity;
import android.view.View;

/** A plain view that shows nothing and takes no room. */
public class Banner extends View {
    private final BannerListener mListener;

    public Banner(Activity activity, BannerListener listener) {
        super(activity);
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    public void loadAd() {
        post(() -> mListener.onFailedToReceiveAd(this));
    }
}
