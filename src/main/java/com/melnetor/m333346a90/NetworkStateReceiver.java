/*
 * Reacts to connectivity broadcasts. If playback is wanted and there is no active network, or that
 * network is not connected, playback is stopped and also reported as a connection error.
 */
package com.melnetor.m333346a90;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Losing the connection while music is playing stops it as a connection error.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();

        if (config.getIsMusicPlaying() && (network == null || !network.isConnected())) {
            // stopMedia fires the stop listener, then forceStop fires the connection-error
            // listener.
            config.stopMedia();
            config.forceStop();
        }
    }
}
