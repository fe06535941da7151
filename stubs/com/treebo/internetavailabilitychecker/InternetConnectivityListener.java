/*
 * Replacement for com.treebo.internetavailabilitychecker (not served here): the listener that is
 * told when the connection comes or goes.
 */
package com.treebo.internetavailabilitychecker;

public interface InternetConnectivityListener {
    void onInternetConnectivityChanged(boolean isConnected);
}
