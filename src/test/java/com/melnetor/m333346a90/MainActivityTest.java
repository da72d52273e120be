/*
 * Robolectric tests for MainActivity and the screens it hosts. Each test starts from a fresh
 * ConfigSingleton and launches the activity with either the launcher action or a notification
 * action. The tests check which service intents it sends, which fragment lands in the container,
 * and how the play button and the sleep timer follow the shared state. The history test serves
 * JSON and a PNG from a local HTTP server and advances the main looper while the background
 * fetches finish.
 */
package com.melnetor.m333346a90;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetConfig() {
        // Reset before each test so that playback state, listeners and timers from an earlier test
        // do not leak through the static instance.
        ConfigSingleton.resetInstance();
    }

    /** The activity as the launcher (ACTION_MAIN) or a notification button starts it. */
    MainActivity open(String action) {
        // setup runs create, start and resume, so by the time this returns onCreate has already
        // sent INTENT_START and shown any screen the action asks for.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction(action))
                .setup().get();
    }

    Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startStartsThePlayerService() {
        open(Intent.ACTION_MAIN);
        // Pops the oldest recorded service start, which here is the INTENT_START sent from
        // onCreate.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.INTENT_START, started.getAction());
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
    }

    Fragment screenOpenedBy(PendingIntent fromNotification) {
        // The saved intent is what that notification button would deliver, so its action decides
        // which screen opens.
        Intent intent = shadowOf(fromNotification).getSavedIntent();
        return screen(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    @Test
    public void notificationOpensTheScreenAskedFor() {
        // startCommand makes the service post its foreground notification; actions 0 and 2 are its
        // Alarm and Song History buttons.
        PlayerService service = Robolectric.buildService(PlayerService.class, new Intent(PlayerService.INTENT_START))
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertTrue(screenOpenedBy(notification.actions[0].actionIntent) instanceof SleepFragment);
        assertTrue(screenOpenedBy(notification.actions[2].actionIntent) instanceof SongHistoryContentFragment);
        // Opening from the notification body leaves the container empty.
        assertNull(screenOpenedBy(notification.contentIntent));
    }

    void broadcast(String action) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
        // Local broadcasts are delivered through the main looper, so idling it runs the receiver
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playButtonPlaysPausesAndFollowsTheService() {
        MainActivity activity = open(Intent.ACTION_MAIN);
        // Drops the INTENT_START so that the next pop returns the intent sent by the button.
        shadowOf(app).getNextStartedService();
        Button play = activity.findViewById(R.id.playBtn);

        play.performClick();
        // isPlaying is still false at this point, so the click sends INTENT_PLAY.
        assertEquals(PlayerService.INTENT_PLAY, shadowOf(app).getNextStartedService().getAction());
        broadcast(PlayerService.BROADCAST_AUDIO_BUFFERING);
        assertEquals("Buffering...", play.getText().toString());
        broadcast(PlayerService.BROADCAST_AUDIO_PLAY);
        assertEquals("Pause", play.getText().toString());

        // Set by hand because nothing is really playing in this test; the next click then sends
        // INTENT_PAUSE.
        ConfigSingleton.getInstance().isPlaying = true;
        play.performClick();
        assertEquals(PlayerService.INTENT_PAUSE, shadowOf(app).getNextStartedService().getAction());
        broadcast(PlayerService.BROADCAST_AUDIO_STOP);
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void sleepTimerCountsDownAndStopsPlayback() {
        // Registers the stream with a 600000 ms duration and no preparation delay, so startMedia
        // can prepare it at once.
        PlayerServiceTest.stream(600000, 0);
        ConfigSingleton config = ConfigSingleton.getInstance();
        MainActivity activity = open(PlayerService.INTENT_ALARM);
        // Starts playback directly on the singleton so that the timer has something to stop.
        config.startMedia();
        ((NumberPicker) activity.findViewById(R.id.hourPicker)).setValue(1);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(30);
        Button button = activity.findViewById(R.id.sleepTimerBtn);
        button.performClick();
        // Idling runs the click's posted work; with the pickers at 1 hour 30 minutes, starting the
        // timer shows an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Accepts 01:30:00 or 01:29:5x, whichever tick the display has reached.
        assertTrue(((TextView) activity.findViewById(R.id.sleepTimerView)).getText().toString().matches("01:(30:00|29:5.)"));
        // Sixty simulated minutes leave 30 minutes on the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));

        // Reopened, the screen shows the time left.
        MainActivity reopened = open(PlayerService.INTENT_ALARM);
        // A fresh activity opened on the same screen reads the still-running timer from the
        // singleton.
        assertEquals("Stop", ((Button) reopened.findViewById(R.id.sleepTimerBtn)).getText().toString());
        assertTrue(((TextView) reopened.findViewById(R.id.sleepTimerView)).getText().toString().matches("00:(30:00|29:5.)"));

        // Thirty-one more minutes pass the 90-minute mark, so onFinish clears the timer and stops
        // playback, and the button goes back to Start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        assertFalse(config.getIsMusicPlaying());
        assertNull(config.getCountDownTimer());
        assertEquals("Start", ((Button) reopened.findViewById(R.id.sleepTimerBtn)).getText().toString());
    }

    @Test
    public void stopCancelsTheSleepTimer() {
        MainActivity activity = open(PlayerService.INTENT_ALARM);
        Button button = activity.findViewById(R.id.sleepTimerBtn);
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(1);
        button.performClick();
        // The second click on the same button stops the timer, and the pickers show again.
        button.performClick();
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hourPicker).getVisibility());
    }

    @Test
    public void historyListsTracksWithArtworkOrPlaceholder() throws Exception {
        Map<String, byte[]> pages = new HashMap<>();
        // Two tracks: one titled as artist and title joined by " - ", with artwork on the local
        // server, and one plain title with an empty artwork URL.
        pages.put("/History", ("{\"tracks\": [{\"title\": \"Band - New Song\", \"artwork_url\": \""
                + PlayerServiceTest.BASE + "art.png\"}, {\"title\": \"Jingle\", \"artwork_url\": \"\"}]}").getBytes());
        // A PNG 5 pixels wide, so the loaded bitmap can be told apart from the placeholder by its
        // width.
        pages.put("/art.png", TestStation.png(5));
        HttpServer station = TestStation.start(pages);
        try {
            ActivityController<MainActivity> history = Robolectric.buildActivity(MainActivity.class,
                    new Intent(app, MainActivity.class).setAction(PlayerService.INTENT_HISTORY)).setup();
            ListView list = history.get().findViewById(R.id.lvMain);
            // The history fetch runs off the main thread, and waitFor advances the looper until
            // the adapter holds both tracks.
            PlayerServiceTest.waitFor(() -> list.getAdapter().getCount() == 2);
            View first = list.getAdapter().getView(0, null, list);
            View second = list.getAdapter().getView(1, null, list);
            assertEquals("New Song", ((TextView) first.findViewById(R.id.songTitle)).getText().toString());
            // "Band - New Song" splits at the separator into artist Band and title New Song, while
            // "Jingle", with no separator, becomes the whole title.
            assertEquals("Band", ((TextView) first.findViewById(R.id.songArtist)).getText().toString());
            assertEquals("Jingle", ((TextView) second.findViewById(R.id.songTitle)).getText().toString());

            ImageView artwork = first.findViewById(R.id.songImage);
            PlayerServiceTest.waitFor(() -> artwork.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) artwork.getDrawable()).getBitmap().getWidth() == 5);
            // The empty artwork URL leaves the placeholder that was set from its resource.
            assertEquals(R.drawable.avatar,
                    shadowOf(((ImageView) second.findViewById(R.id.songImage)).getDrawable()).getCreatedFromResId());

            // Resumed, the screen fetches again; the adapter's list changes on the main thread only.
            pages.put("/History", "{\"tracks\": [{\"title\": \"Band - \", \"artwork_url\": \"\"}]}".getBytes());
            history.pause().resume();
            // A real second lets the background fetch finish; the count stays at 2 because the
            // list changes only once the main looper runs.
            Thread.sleep(1000);
            assertEquals(2, list.getAdapter().getCount());
            PlayerServiceTest.waitFor(() -> list.getAdapter().getCount() == 1);
            assertEquals("Band", ((Song) list.getAdapter().getItem(0)).artist);
            assertEquals("", ((Song) list.getAdapter().getItem(0)).title);
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            station.stop(0);
        }
    }
}
