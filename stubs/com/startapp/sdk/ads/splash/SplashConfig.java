/*
 * Stand-in for the StartApp ad SDK (not served here; ads are not rebuilt). It shows and serves
 * no ad and answers every listener as an ad that was not received.
 */
package com.startapp.sdk.ads.splash;

public class SplashConfig {

    public enum Orientation { PORTRAIT }

    public SplashConfig setCustomScreen(int layout) {
        return this;
    }

    public SplashConfig setOrientation(Orientation orientation) {
        return this;
    }
}
