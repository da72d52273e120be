/*
 * Keeps one shared instance that owns a single MediaPlayer on the stream URL from resources, a
 * sleep timer, and one slot for each kind of player listener. startMedia marks playback as wanted
 * and prepares a new player, which starts and fires the play listener once prepared. The end of
 * the stream goes to the audio-cut listener, and reconnectMedia builds a fresh player only while
 * isPlaying is still true. stopMedia and forceStop both clear isPlaying and release the player,
 * and differ only in which listener they call. setParentContext must come before playback or any
 * settings read, because the stream URL and the settings are read through that context.
 */
package com.melnetor.m333346a90;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

/**
 * One instance shared by the service, the screens and the receivers: owns the MediaPlayer on the
 * station's stream, the sleep timer and the station settings, and tells its listeners what the
 * player does.
 */
public class ConfigSingleton {

    public interface OnPlayMediaListener {
        void onPlay();
    }

    /**
     * Fired only by stopMedia, after the player has been released.
     */
    public interface OnStopMediaListener {
        void onStop();
    }

    /**
     * Fired by forceStop, which runs on a player error and when setDataSource fails.
     */
    public interface OnConnectionErrorListener {
        void onError();
    }

    /**
     * Fired when the player reports completion; isPlaying stays true, so a handler can still call
     * reconnectMedia.
     */
    public interface OnAudioCutListener {
        void onCompletion();
    }

    /**
     * Built lazily by getInstance. resetInstance drops it, so the next call returns a fresh
     * instance with no context, no listeners and no timer.
     */
    private static ConfigSingleton instance;

    /**
     * True while the user wants playback, from startMedia until stopMedia or forceStop.
     */
    public volatile boolean isPlaying = false;

    /**
     * Null until setParentContext is called, and every resource read here and in APIManager goes
     * through it.
     */
    Context parentContext;

    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left on the sleep timer, refreshed once a second by onTick;
     * cancelCountDownTimer leaves it at its last value, and only onFinish sets it to 0.
     */
    private long countDownRemains;

    /**
     * Each slot holds one callback; a later setter call replaces the earlier one, and a null slot
     * is skipped when firing.
     */
    private OnPlayMediaListener onPlayMediaListener;
    private OnStopMediaListener onStopMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    /**
     * Synchronized on the class, so two threads calling at once cannot build two instances.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null)
            instance = new ConfigSingleton();
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        parentContext = context;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * The player's own state, as opposed to isPlaying.
     */
    public synchronized boolean getMediaPlayerPlaying() {
        // Shares the instance lock with preparePlayer and releasePlayer, so it sees the player
        // either before or after a swap, never mid-swap.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void startMedia() {
        // Set first, because reconnectMedia rebuilds the player only while this flag is true.
        isPlaying = true;
        preparePlayer();
    }

    /**
     * A fresh player on the same stream, as long as playback is still wanted.
     */
    public void reconnectMedia() {
        if (isPlaying)
            preparePlayer();
    }

    public void stopMedia() {
        // Cleared before the release, so a later reconnectMedia does nothing.
        isPlaying = false;
        releasePlayer();
        if (onStopMediaListener != null)
            onStopMediaListener.onStop();
    }

    public void forceStop() {
        isPlaying = false;
        releasePlayer();
        if (onConnectionErrorListener != null)
            onConnectionErrorListener.onError();
    }

    /**
     * Prepares asynchronously; the player starts once prepared, and its end of stream and errors
     * go to the listeners.
     */
    private synchronized void preparePlayer() {
        // Releasing first keeps at most one player alive, since each call replaces the previous
        // one.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Preparation is asynchronous, so the start has to happen here and not right after
                // prepareAsync.
                mp.start();
                if (onPlayMediaListener != null)
                    onPlayMediaListener.onPlay();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onAudioCutListener != null)
                    onAudioCutListener.onCompletion();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                forceStop();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(parentContext.getString(R.string.stream_url));
            // Returns at once; onPrepared or onError follows later.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            // A bad stream URL ends playback the same way a player error does.
            forceStop();
        }
    }

    private synchronized void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulling the field after release keeps getMediaPlayerPlaying from calling into a
            // released player.
            mediaPlayer = null;
        }
    }

    /**
     * Replaces any running sleep timer; when it runs out, playback stops and the timer is gone.
     */
    public void setCountDownTimer(long millis, Context context) {
        // Cancelled first, so two timers can never both run on to stopMedia.
        cancelCountDownTimer();
        // Seeded with the full span so getCountDownRemains is right before the first tick; for
        // example, 1 h 30 min gives 5400000.
        countDownRemains = millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Cleared before stopMedia, so anything reacting to the stop already sees no
                // timer.
                countDownTimer = null;
                countDownRemains = 0;
                stopMedia();
            }
        };
        countDownTimer.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public boolean getLive() {
        // Read from a boolean resource, so parentContext must already be set.
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return parentContext.getString(R.string.artwork);
    }

    public String getLogoImage() {
        return parentContext.getString(R.string.logo_url);
    }
}
