/*
 * Replacement for com.treebo.internetavailabilitychecker (not served here). It reports Android's
 * own connectivity state on every connectivity change and pings no host.
 */
package com.treebo.internetavailabilitychecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared instance, made once by init and returned by getInstance, registers a connectivity
 * receiver on the application context. On each broadcast it tells a copy of the listener list
 * whether the active network is connected.
 */
public class InternetAvailabilityChecker {
    private static InternetAvailabilityChecker sInstance;
    private final Context mContext;
    private final List<InternetConnectivityListener> mListeners = new ArrayList<>();

    private InternetAvailabilityChecker(Context context) {
        mContext = context.getApplicationContext();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean connected = isConnected();
                for (InternetConnectivityListener listener : new ArrayList<>(mListeners)) {
                    listener.onInternetConnectivityChanged(connected);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new InternetAvailabilityChecker(context);
        }
    }

    public static InternetAvailabilityChecker getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("call init(Context) in your application class before calling getInstance()");
        }
        return sInstance;
    }

    private boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void addInternetConnectivityListener(InternetConnectivityListener listener) {
        mListeners.add(listener);
    }

    public void removeInternetConnectivityChangeListener(InternetConnectivityListener listener) {
        mListeners.remove(listener);
    }
}
