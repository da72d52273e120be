/*
 * Runs a foreground service that keeps one media notification and a media session in step with
 * playback done by ConfigSingleton. onStartCommand turns INTENT_START, INTENT_PLAY, INTENT_PAUSE
 * and INTENT_QUIT into calls on the singleton. The listeners set in bindAudioEvents react to its
 * play, stop, error and audio-cut events: they swap the notification's middle button, update the
 * session state and send local broadcasts. A background updater thread polls the "NowPlaying" data
 * every 5 seconds and writes title, artist and artwork into the same notification. Everything
 * shares one NotificationCompat.Builder created in onCreate, so the builder methods are
 * synchronized against the updater thread.
 */
package com.melnetor.m333346a90;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    /**
     * Used by startForeground and by every notify call here, so each state or track change
     * replaces the one notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1337;

    /**
     * INTENT_PLAY, INTENT_PAUSE, INTENT_QUIT and INTENT_START are handled in onStartCommand.
     * INTENT_ALARM, INTENT_HISTORY and ACTION_MAIN are set on intents for MainActivity. The
     * BROADCAST_ values go out through LocalBroadcastManager.
     */
    public static final String INTENT_PLAY = "com.melnetor.m333346a90.player.intent.play";
    public static final String INTENT_PAUSE = "com.melnetor.m333346a90.player.intent.pause";
    public static final String INTENT_QUIT = "com.melnetor.m333346a90.player.intent.quit";
    public static final String INTENT_ALARM = "com.melnetor.m333346a90.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.melnetor.m333346a90.player.intent.history";
    public static final String INTENT_START = "com.melnetor.m333346a90.player.intent.start";
    public static final String ACTION_MAIN = "com.melnetor.m333346a90.player.action.main";
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.m333346a90.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.m333346a90.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.m333346a90.player.broadcast.audio.buffering";
    public static final String BROADCAST_UPDATE = "com.melnetor.m333346a90.player.broadcast.update";

    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    private NotificationManager notificationManager;
    /**
     * One builder for the whole service life. The state methods replace its actions and content
     * info, and the updater sets title, artist and large icon, so each shown notification combines
     * the latest of both.
     */
    private NotificationCompat.Builder builder;

    private ConfigSingleton configSingleton;

    /**
     * Bitmaps keyed by URL and filled by getBitmapFromURL, so a URL found here is not downloaded
     * again.
     */
    private MemoryCache cache = new MemoryCache();

    private MediaSessionCompat mSession;

    /**
     * Built once in onCreate and reused by all three state builders for the first and last action
     * buttons.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs when the task is swiped away. Playback stops, the notification is cleared and the
     * updater is interrupted before the receivers are unregistered. The process is then killed, so
     * nothing after killProcess runs.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        //Stops the thread
        if (thread != null)
            thread.interrupt();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch keeps that from ending teardown, but a throw from the first call
        // skips the second.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        //KILL THE APP
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    @Override
    public void onCreate() {


        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        // Registered here and unregistered in onTaskRemoved or onDestroy.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        // Tapping the notification body opens MainActivity in a new, cleared task.
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction(ACTION_MAIN);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent action = PendingIntent.getActivity(this, 0, mainIntent, 0);

        // Target of the MediaStyle cancel button; it comes back to onStartCommand as INTENT_QUIT.
        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        PendingIntent quitAction = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // alarmIn and historyIn both use request code 0 but differ in action, so
        // Intent.filterEquals keeps them as two separate PendingIntents.
        Intent alarmIn = new Intent(this, MainActivity.class);
        alarmIn.setAction(INTENT_ALARM);
        alarmIn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0, alarmIn, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent historyIn = new Intent(this, MainActivity.class);
        historyIn.setAction(INTENT_HISTORY);
        historyIn.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, historyIn, PendingIntent.FLAG_UPDATE_CURRENT);

        // Android API requirement
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The id must match the one passed to the builder below. IMPORTANCE_LOW shows the
            // notification without sound, and VISIBILITY_PUBLIC lets its content appear on the
            // lock screen.
            NotificationChannel serviceChannel = new NotificationChannel("media_playback_channel",
                    "Playback Notification",
                    NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setShowBadge(false);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // The session token is handed to MediaStyle below, and the state listeners push
        // PlaybackState updates into it.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                            MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // Starts with an empty title, an empty text and "Stopped", and has no actions until a
        // state method runs. Compact view indices 0, 1 and 2 map to the three actions each state
        // method adds in order: alarm, play or pause, and history.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
            .setContentTitle("")
            .setContentText("")
            .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
            .setContentIntent(action)
            .setOngoing(true)
            .setAutoCancel(false)
            .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setCancelButtonIntent(quitAction)
                .setShowCancelButton(true)
                .setShowActionsInCompactView(0, 1, 2)//this is what you can use for expanded items, others can be seen only by expanding(scrolling down) the notification screen
                    .setMediaSession(mSession.getSessionToken()))
            .setContentInfo("Stopped")
            .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Quit stops the service, and the system then calls this: the updater is interrupted, the
     * receivers are unregistered and the media session is released.
     */
    @Override
    public void onDestroy() {
        if (thread != null)
            thread.interrupt();
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSession.release();
        super.onDestroy();
    }

    /**
     * Builds the stopped state. mActions is cleared first because addAction appends, and without
     * the clear each call would grow the list. The middle button sends INTENT_PLAY.
     */
    private synchronized NotificationCompat.Builder getPlayNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        // Request code 0 with no flags reuses a matching PendingIntent if one exists. The play and
        // pause intents differ by action, so they do not collide.
        PendingIntent playAction = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();

        return builder
            .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playAction)
            .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
            .setContentInfo("Stopped");
    }

    /**
     * Same buttons as the stopped state, so a second tap sends INTENT_PLAY again; only the content
     * info changes, to a bold "Buffering..." built by Html.fromHtml.
     */
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent playAction = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();

        return builder
            .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
            .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", playAction)
            .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
            .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * Builds the playing state. The middle action becomes Pause, which onStartCommand turns into
     * stopMedia; the stop listener then brings back the Play layout.
     */
    private synchronized NotificationCompat.Builder getPauseNotification() {

        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);
        PendingIntent pauseAction = PendingIntent.getService(this, 0, pauseIntent, 0);

        builder.mActions.clear();

        return builder
            .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
            .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pauseAction)
            .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
            .setContentInfo("Now Playing");
    }

    /**
     * Not synchronized itself; its one caller, updateNowPlaying, holds the lock. A null albumArt,
     * which getBitmapFromURL returns on failure, leaves the notification with no large icon.
     */
    private NotificationCompat.Builder getUpdatedNotification(String songTitle, String songArtist, Bitmap albumArt) {
        return builder.setContentTitle(songTitle).setContentText(songArtist).setLargeIcon(albumArt);
    }

    /**
     * Called from the updater thread as well; synchronized with the state methods above, so the
     * actions are not cleared while this builds.
     */
    private synchronized void updateNowPlaying(String songTitle, String songArtist, Bitmap albumArt) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(songTitle,  songArtist, albumArt).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Because onStartCommand returns START_STICKY, the system may restart the service with a
        // null intent. A null intent, or one with no action, does nothing here.
        if (intent != null && intent.getAction() != null) {

            // Set on every command, before any of the branches below calls into the singleton.
            configSingleton.setParentContext(getBaseContext());

            if (intent.getAction().equals(INTENT_START)) {

                // Each INTENT_START rebinds the listeners; the updater thread is started only once.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());
                if (thread == null)
                    startUpdaterThread();
                bindAudioEvents();
            }

            // Play reports buffering at once to the UI, the session and the notification. The
            // switch to the Pause layout comes later, from the onPlay listener bound in
            // bindAudioEvents.
            if (intent.getAction().equals(INTENT_PLAY)) {
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                // Position 0 and speed 0; only the state itself is reported.
                stateBuilder.setState(PlaybackState.STATE_BUFFERING,
                                0,
                                0);
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));

                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }

            // Only stops the media; the notification and the session change through the onStop
            // listener.
            if (intent.getAction().equals(INTENT_PAUSE)) {
                configSingleton.stopMedia();
            }


            // stopForeground(true) removes the notification. stopSelf leads the system to
            // onDestroy, which interrupts the updater and releases the session.
            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                stopForeground(true);
                stopSelf();
            }

        }

        return START_STICKY;
    }

    /**
     * Sets four listeners on the singleton and runs on each INTENT_START, so no playback events
     * reach this service before the first start. The stop and play listeners share one
     * stateBuilder; each sets a full state before build, so neither depends on the other's last
     * value.
     */
    private void bindAudioEvents() {

        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {

                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // After notify shows the Play layout, stopForeground(false) drops foreground
                // status but leaves the notification up.
                stopForeground(false);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));

                stateBuilder.setState(PlaybackState.STATE_STOPPED,
                                0,
                                0);

                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {

                // Swaps in the Pause layout, then tells the UI and the session that audio is
                // playing.
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                stateBuilder.setState(PlaybackState.STATE_PLAYING,
                                0,
                                0);
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // A connection error only resets the notification and the foreground state. Unlike
                // onStop, it sends no broadcast and leaves the session state unchanged.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                // Each cut tells the UI it is buffering and starts a new ReconnectThread, which
                // retries on its own looper.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    /**
     * Updater thread; it is interrupted in onTaskRemoved and onDestroy.
     */
    private Thread thread = null;

    /**
     * The thread gets its own Looper so that a Handler can rerun one Runnable every 5000 ms, with
     * the first run 5 s after start. Looper.loop blocks until the Runnable quits the looper. This
     * keeps the network polls and bitmap downloads off the main thread.
     */
    private void startUpdaterThread() {
        thread = new Thread() {

            @Override
            public void run() {
                Looper.prepare();
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once the thread is interrupted, nothing more is polled or shown, and the
                        // loop ends.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        if(configSingleton.isPlaying) {
                            // get album art url and set it

                            JSONObject songInfo = APIManager.getDataFromServer("NowPlaying");

                            // A null reply skips this tick's update; the next poll is still
                            // scheduled below.
                            if (songInfo != null) {
                                try {
                                    JSONObject curTrack = songInfo.getJSONObject("current_track");
                                    String songTitle;
                                    String songArtist;

                                    // Splits "Artist - Song" into artist and title; with no " - "
                                    // the whole title is kept and the artist is left empty. For
                                    // example, "A - B - C" gives artist "A" and title "B",
                                    // dropping the rest. "A - " gives title "", because limit -1
                                    // keeps the trailing empty part.
                                    if(!curTrack.getString("title").contains(" - ")) {

                                        songArtist = "";
                                        songTitle = curTrack.getString("title");
                                    } else {

                                        String fullTitle = curTrack.getString("title");
                                        String[] titleSplit = fullTitle.split(" - ", -1);
                                        songArtist = titleSplit[0];
                                        songTitle = titleSplit[1];
                                    }

                                    // Track artwork is used only when getLive is true and
                                    // getArtwork is neither null nor "none"; every other case
                                    // shows the logo image.
                                    if (configSingleton.getLive() &&
                                            configSingleton.getArtwork() != null &&
                                            !configSingleton.getArtwork().equals("none")) {

                                        updateNowPlaying(songTitle, songArtist, getBitmapFromURL(curTrack.getString("artwork_url_large")));

                                    } else {
                                        updateNowPlaying(songTitle, songArtist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }
                                    // Sent after the notification is updated; a JSONException
                                    // skips both.
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else {
                            // While nothing plays, each tick blanks the title and artist and shows
                            // the logo.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }
                        // The Runnable reschedules itself only while the thread is not
                        // interrupted. Otherwise, quitting the looper lets run return and the
                        // thread end.
                        if (!thread.isInterrupted()) {
                            h.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                }, 5000);

                Looper.loop();
            }

        };

        thread.start();
    }

    /**
     * Returns the cached bitmap when there is one. Otherwise it opens an HTTP connection, decodes
     * the stream and caches the result before returning it. Any IOException, including a malformed
     * URL, is printed and yields null. Its callers are all in the updater Runnable, so the
     * blocking I/O runs off the main thread.
     */
    private Bitmap getBitmapFromURL(String url) {
        try {
            Bitmap cacheBitmap = cache.get(url);

            // always checks the cache first
            if (cacheBitmap != null) {
                return cacheBitmap;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            cache.put(url, bitmap);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
