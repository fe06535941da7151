/*
 * Stand-in for the StartApp ad SDK (not served here; ads are not rebuilt). It shows and serves
 * no ad and answers every listener as an ad that was not received.
 */
package com.startapp.sdk.adsbase;

public class Ad {
}
