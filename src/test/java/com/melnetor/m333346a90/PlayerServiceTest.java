/*
 * Robolectric tests for PlayerService and the classes it drives. Each test resets ConfigSingleton,
 * registers a shadow stream at BASE that lasts 60 s and prepares in 1 s, records every MediaPlayer
 * created and every local broadcast, and starts the service with INTENT_START. Later intents go
 * through onStartCommand, and the main looper is idled or advanced so that preparation, timers and
 * broadcasts run. Assertions read the notification with id 1337, the service's foreground state
 * and the shared isPlaying flag. Tests that need the station API start a local HTTP server, which
 * stopStation shuts down after each test.
 */
package com.melnetor.m333346a90;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Host and port for the tests' station server; the shadow stream lives at BASE plus
     * stream.wav.
     */
    static final String BASE = "http://127.0.0.1:8765/";

    Application app = RuntimeEnvironment.getApplication();
    PlayerService service;
    /**
     * Actions of the local broadcasts, in the order they arrive.
     */
    List<String> broadcasts = new ArrayList<>();
    /**
     * Always the most recently created player, so after a reconnect it is no longer the first one.
     */
    MediaPlayer lastPlayer;
    HttpServer station;

    @Before
    public void startService() {
        ConfigSingleton.resetInstance();
        stream(60000, 1000);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // create followed by startCommand runs onCreate and then onStartCommand with INTENT_START,
        // so every test begins with the service in the foreground and stopped.
        service = Robolectric.buildService(PlayerService.class, new Intent(PlayerService.INTENT_START))
                .create().startCommand(0, 1).get();
    }

    @After
    public void stopStation() {
        if (station != null)
            station.stop(0);
    }

    /**
     * Tells ShadowMediaPlayer how the stream URL behaves: it plays for durationMs and becomes
     * ready after prepareDelayMs.
     */
    static void stream(int durationMs, int prepareDelayMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "stream.wav"),
                new ShadowMediaPlayer.MediaInfo(durationMs, prepareDelayMs));
    }

    void send(String action) {
        // Calls onStartCommand directly with start id 2, then idles the looper so posted work and
        // broadcasts run.
        service.onStartCommand(new Intent(action), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays, and lets the stream's one-second preparation pass. */
    void playing() {
        send(PlayerService.INTENT_PLAY);
        // One second matches the preparation delay set in startService, so the player reaches
        // prepared and starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    static String info(Notification notification) {
        // String.valueOf turns a missing info text into the string "null", so assertions always
        // compare strings.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
    }

    /** Moves the clock on until the condition holds; the updater and reconnect threads follow it. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 1000 rounds of 100 ms simulated time each, about 100 s in total; the final
        // assert reports a condition that never held.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The short real sleep gives background threads time to run, since they do not follow
            // the simulated clock.
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    void assertStopped() {
        Notification stopped = notification();
        assertEquals("Stopped", info(stopped));
        assertEquals("Play", stopped.actions[1].title);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    @Test
    public void startGoesForegroundStopped() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Stopped", info(notification));
        assertEquals("Alarm", notification.actions[0].title);
        assertEquals("Play", notification.actions[1].title);
        assertEquals("Song History", notification.actions[2].title);
    }

    @Test
    public void playBuffersThenPlays() {
        send(PlayerService.INTENT_PLAY);
        // Before preparation completes, the notification shows Buffering and the first broadcast
        // is the buffering one.
        assertEquals("Buffering...", info(notification()));
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, broadcasts.get(0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Now Playing", info(notification()));
        assertEquals("Pause", notification().actions[1].title);
        assertEquals(PlayerService.BROADCAST_AUDIO_PLAY, broadcasts.get(1));
        assertTrue(lastPlayer.isPlaying());
    }

    @Test
    public void pauseStops() {
        playing();
        send(PlayerService.INTENT_PAUSE);
        assertStopped();
        assertTrue(broadcasts.contains(PlayerService.BROADCAST_AUDIO_STOP));
    }

    @Test
    public void quitRemovesNotificationAndStops() throws Exception {
        send(PlayerService.INTENT_PLAY);
        // Quits while the player is still buffering.
        send(PlayerService.INTENT_QUIT);
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());

        // As the system does once the service has stopped itself.
        service.onDestroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(1000);
        assertNull("the updater still shows the notification", notification());
    }

    @Test
    public void nowPlayingShowsTrackWhilePlayingAndLogoWhileStopped() throws Exception {
        Map<String, byte[]> pages = new HashMap<>();
        // A three-part title; the assertions below expect the first part as the artist and the
        // second as the title.
        pages.put("/NowPlaying", ("{\"current_track\": {\"title\": \"Some Artist - Some Song - Live\","
                + " \"artwork_url_large\": \"" + BASE + "art.png\"}}").getBytes());
        pages.put("/art.png", TestStation.png(7));
        pages.put("/logo.png", TestStation.png(3));
        station = TestStation.start(pages);

        // While stopped, the large icon is the 3-pixel-wide logo and the title is empty.
        waitFor(() -> notification().getLargeIcon() != null);
        assertEquals(3, notification().getLargeIcon().getBitmap().getWidth());
        assertEquals("", notification().extras.getString(Notification.EXTRA_TITLE));

        send(PlayerService.INTENT_PLAY);
        waitFor(() -> "Some Song".equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TITLE))));
        waitFor(() -> broadcasts.contains(PlayerService.BROADCAST_UPDATE));
        assertEquals("Some Artist", String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(7, notification().getLargeIcon().getBitmap().getWidth());

        // An empty second part and an empty artwork URL: the artist updates and the title goes
        // empty.
        pages.put("/NowPlaying", "{\"current_track\": {\"title\": \"Other Artist - \", \"artwork_url_large\": \"\"}}".getBytes());
        waitFor(() -> "Other Artist".equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT))));
        assertEquals("", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void apiGivesNullWhenTheStationFails() throws Exception {
        // No server is running yet, so the connection fails and null comes back.
        assertNull(APIManager.getDataFromServer("NowPlaying"));
        Map<String, byte[]> pages = new HashMap<>();
        // A body that is not JSON also gives null.
        pages.put("/NowPlaying", "Service Unavailable".getBytes());
        station = TestStation.start(pages);
        assertNull(APIManager.getDataFromServer("NowPlaying"));
    }

    @Test
    public void streamEndReconnects() throws Exception {
        playing();
        MediaPlayer first = lastPlayer;
        // Simulates the end of the stream; while the reconnect runs, the last broadcast must be
        // the buffering one.
        shadowOf(first).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerService.BROADCAST_AUDIO_BUFFERING, broadcasts.get(broadcasts.size() - 1));

        waitFor(() -> lastPlayer != first && ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Now Playing", info(notification()));
        // Waits until no ReconnectThread is left, so none outlives the test.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ReconnectThread));
    }

    @Test
    public void reconnectGivesUpAfterFiveTries() throws Exception {
        playing();
        // Re-registers the stream with a negative delay so that new players never finish preparing
        // and the reconnect attempts run out.
        stream(60000, -1);
        shadowOf(lastPlayer).invokeCompletionListener();

        waitFor(() -> "Stopped".equals(info(notification())));
        assertStopped();
    }

    @Test
    public void playerErrorIsAConnectionError() {
        playing();
        // A server-died error goes through the error listener to forceStop.
        shadowOf(lastPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertStopped();
    }

    @Test
    public void losingTheNetworkStopsPlayback() {
        playing();
        // With no active network, the system connectivity broadcast reaches NetworkStateReceiver.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped();
    }

    @Test
    public void callStopsPlayback() {
        send(PlayerService.INTENT_PLAY);
        // The idle state leaves playback alone; ringing, sent next, stops it.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped();
    }

    @Test
    public void removingTheTaskTearsDown() {
        ConfigSingleton config = ConfigSingleton.getInstance();
        send(PlayerService.INTENT_PLAY);
        // Removing the task ends playback, removes the notification and the receivers, replaces
        // the singleton and kills the process.
        service.onTaskRemoved(null);
        assertFalse(config.getIsMusicPlaying());
        assertNull(notification());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertNotSame(config, ConfigSingleton.getInstance());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
