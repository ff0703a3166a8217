/*
 * Reports whether the device has a network. It first checks for an active network from
 * ConnectivityManager, connected or connecting. Failing that, it returns true only when Wi-Fi is
 * enabled and associated with a network id other than -1. Wi-Fi states in transition or unknown
 * are read again, up to ten times in all, and the method returns false in every other case.
 */
package com.aldazo.quemquersermilionario.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.aldazo.quemquersermilionario.lib.classes.App;

/**
 * provides static helper methods to check for internet connection
 *
 */
public class TestConnection {

    public static boolean test() {
        if (connectionFound()) {
            return true;
        } else {
            boolean brokenOff = false;
            int nbrTries = 0;

            WifiManager wifiMg = (WifiManager) App.Companion.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // DISABLING, UNKNOWN and unlisted states count a try and read the state again.
            // DISABLED, ENABLING, and ENABLED without a network end the loop.
            while (!brokenOff && nbrTries < 10) {

                switch (wifiMg.getWifiState()) {
                    case WifiManager.WIFI_STATE_DISABLING:
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        nbrTries++;
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        brokenOff = true;
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        nbrTries++;
                        brokenOff = true;
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        final WifiInfo connectionInfo = wifiMg.getConnectionInfo();
                        if (connectionInfo.getNetworkId() != -1) {
                            return true;
                        }
                        nbrTries++;
                        brokenOff = true;
                        break;

                    default:
                        nbrTries++;
                        break;
                }
            }

            return (nbrTries >= 10 && !brokenOff) && false;
        }
    }

    public static boolean connectionFound() {
        ConnectivityManager cm = (ConnectivityManager) App.Companion.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Connecting also counts, so a link still being set up already returns true.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

}
