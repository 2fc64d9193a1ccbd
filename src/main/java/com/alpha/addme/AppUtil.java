/*
 * Static helpers for the activities: a pass-through for configured text and the network check that
 * guards each server request before it is queued.
 */
package com.alpha.addme;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppUtil {

    /**
     * The server addresses stay hidden: no decoder ships with the app, so the text comes back as
     * it is given. A run points ServerConfig's URL fields at its server after initialize.
     */
    public static String decrypt(String text, Context context) {
        return text;
    }

    /**
     * True when the ConnectivityManager reports a connected network.
     */
    public static boolean checkNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this returns null, so the null test must come before isConnected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
