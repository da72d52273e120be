/*
 * Main screen of the app. On create it gives the shared ConfigSingleton the application context,
 * sends PlayerService an INTENT_START, and wires the play button to send INTENT_PLAY or
 * INTENT_PAUSE depending on the current isPlaying flag. The button label then follows the
 * service's local play, stop and buffering broadcasts, registered in onCreate and unregistered in
 * onDestroy. The sleep and history buttons, and the action of the launching intent, swap a
 * fragment into the container.
 */
package com.melnetor.m333346a90;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The app's start: starts PlayerService, plays or pauses it, and shows the sleep timer and song
 * history screens, also when the notification asks for one.
 */
public class MainActivity extends AppCompatActivity {

    Button playBtn;
    ConfigSingleton config;

    // The play button's label follows the service's local broadcasts.
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers three actions, so the final branch is reached only by the
            // buffering broadcast.
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction()))
                playBtn.setText("Pause");
            else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction()))
                playBtn.setText("Play");
            else
                playBtn.setText("Buffering...");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        config = ConfigSingleton.getInstance();
        // Passes the application context rather than this activity, because the static singleton
        // outlives the screen and reads settings through it.
        config.setParentContext(getApplicationContext());
        // Starts the service before any button can send play or pause to it.
        startPlayerService(PlayerService.INTENT_START);

        playBtn = findViewById(R.id.playBtn);
        // Taken from the shared flag, since broadcasts sent before this screen existed never reach
        // it.
        playBtn.setText(config.getIsMusicPlaying() ? "Pause" : "Play");
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the flag at click time: while it is true the click pauses, otherwise it
                // plays.
                startPlayerService(config.getIsMusicPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScreen(new SleepFragment());
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScreen(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        // The notification's Alarm and Song History buttons open their screens.
        if (PlayerService.INTENT_ALARM.equals(getIntent().getAction()))
            showScreen(new SleepFragment());
        else if (PlayerService.INTENT_HISTORY.equals(getIntent().getAction()))
            showScreen(new SongHistoryContentFragment());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    private void startPlayerService(String action) {
        startService(new Intent(this, PlayerService.class).setAction(action));
    }

    private void showScreen(Fragment screen) {
        // replace rather than add, so the container holds only one screen at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commit();
    }
}
