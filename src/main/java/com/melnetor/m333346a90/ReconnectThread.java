/*
 * Retries a dropped stream on its own looper. Every 5 seconds it calls reconnectMedia while the
 * player is not playing. It ends once playback resumes, or after five tries, when it stops and
 * force-stops the media.
 */
package com.melnetor.m333346a90;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {

    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {
        Looper.prepare();
        final int[] timesTried = {0};
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                }

                // timesTried counts reconnect calls. Ticks at 5 s through 25 s reconnect and raise
                // it to 5. The tick at 30 s finds 5 > 4 and gives up.
                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                }
                if (!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    h.postDelayed(this, 5000);
                } else {
                    // Reconnected, or out of tries: the loop ends, and the thread with it.
                    Looper.myLooper().quit();
                }
            }
        }, 5000);

        Looper.loop();
    }
}
