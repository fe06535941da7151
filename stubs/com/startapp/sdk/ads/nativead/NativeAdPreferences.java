/*
 * Stand-in for the StartApp ad SDK (not served here; ads are not rebuilt). It shows and serves
 * no ad and answers every listener as an ad that was not received.
 */
package com.startapp.sdk.ads.nativead;

public class NativeAdPreferences {

    public NativeAdPreferences setAdsNumber(int number) {
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean download) {
        return this;
    }

    public NativeAdPreferences setPrimaryImageSize(int size) {
        return this;
    }
}
