/*
 * Stand-in for the StartApp ad SDK (not served here; ads are not rebuilt). It shows and serves
 * no ad and answers every listener as an ad that was not received.
 */
package com.startapp.sdk.adsbase;

import android.content.Context;

public class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAds) {
    }

    public static void init(Context context, String accountId, String appId, boolean returnAds) {
    }
}
