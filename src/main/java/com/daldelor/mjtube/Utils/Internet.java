/*
 * Static helpers: a check that a network is active and connected, a dialog saying there is none,
 * and hiding the soft keyboard for a view.
 */
package com.daldelor.mjtube.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Connection check, the "no internet" message and hiding the keyboard.
 */
public class Internet {

    public static boolean internetConnectivity(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void InternetAlert(Context context) {
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle("No internet")
                .setMessage("Please check your internet connection and try again.")
                .setPositiveButton("OK", null)
                .show();
    }

    /**
     * A null view, for example a fragment's view before it is created, is ignored.
     */
    public static void hideSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Hides the keyboard for the window the view is attached to; flags 0 add no condition.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
