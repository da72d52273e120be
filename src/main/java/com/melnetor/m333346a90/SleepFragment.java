/*
 * Shows a sleep timer: two pickers choose hours and minutes, and Start hands the total to
 * ConfigSingleton. A local CountDownTimer only updates the on-screen hh:mm:ss readout. The button
 * label doubles as state, "Start" or "Stop"; showPickers and hidePickers set it and the click
 * handler reads it. A new view asks the singleton whether a timer is running and, if so, resumes
 * the readout from getCountDownRemains.
 */
package com.melnetor.m333346a90;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SleepFragment extends Fragment {

    NumberPicker hours, minutes;
    CountDownTimer countDownTimer;
    TextView hourText, minuteText, sleepTimer;
    Button timerBtn;
    ConfigSingleton config;
    View v;

    public SleepFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.sleep, container, false);

        hours = v.findViewById(R.id.hourPicker);
        minutes = v.findViewById(R.id.minutePicker);
        hourText = v.findViewById(R.id.hourText);
        minuteText = v.findViewById(R.id.minuteText);
        // Hours run from 0 to 23 and minutes from 0 to 59, without wrapping, so the longest timer
        // is 23 h 59 min.
        hours.setMinValue(0);
        hours.setMaxValue(23);
        hours.setWrapSelectorWheel(false);
        minutes.setMinValue(0);
        minutes.setMaxValue(59);
        minutes.setWrapSelectorWheel(false);
        sleepTimer = v.findViewById(R.id.sleepTimerView);
        timerBtn = v.findViewById(R.id.sleepTimerBtn);

        config = ConfigSingleton.getInstance();

        // A running timer lives in the singleton, not here, so a rebuilt view continues the
        // countdown from the time still left.
        if (config.getCountDownTimer() != null) {
            hidePickers();
            startTimer(config.getCountDownRemains());
        } else {
            showPickers();
        }

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stop cancels both the singleton's timer and the display timer. Otherwise the
                // picked time is converted and passed to both; for example, 1 h 30 min gives
                // 3,600,000 + 1,800,000 = 5,400,000 ms.
                if (timerBtn.getText().toString().equals("Stop")) {
                    showPickers();
                    config.cancelCountDownTimer();
                    countDownTimer.cancel();
                } else {
                    hidePickers();
                    showMsg();
                    config.setCountDownTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()), getContext());
                    startTimer(TimeUnit.HOURS.toMillis(hours.getValue()) + TimeUnit.MINUTES.toMillis(minutes.getValue()));
                }
            }
        });

        return v;
    }

    private void startTimer(long time) {
        countDownTimer = new CountDownTimer(time, 1000) { // adjust the milli seconds here

            public void onTick(long millisUntilFinished) {
                // Splits the remaining milliseconds into hours, leftover minutes and leftover
                // seconds. For example, 3,723,000 ms gives 1 h, 62 − 60 = 2 min and 3723 − 3720 =
                // 3 s, shown as "01:02:03".
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                sleepTimer.setText(hms);
            }

            // Only the display resets here; the timer held by the singleton is not touched.
            public void onFinish() {
                countDownTimer = null;
                showPickers();
            }
        }.start();
    }

    private void hidePickers() {
        timerBtn.setText("Stop");
        hours.setVisibility(View.INVISIBLE);
        minutes.setVisibility(View.INVISIBLE);
        sleepTimer.setVisibility(View.VISIBLE);
        hourText.setVisibility(View.INVISIBLE);
        minuteText.setVisibility(View.INVISIBLE);
    }

    private void showPickers() {
        timerBtn.setText("Start");
        hours.setVisibility(View.VISIBLE);
        minutes.setVisibility(View.VISIBLE);
        sleepTimer.setVisibility(View.INVISIBLE);
        hourText.setVisibility(View.VISIBLE);
        minuteText.setVisibility(View.VISIBLE);
    }

    /**
     * The display timer goes with the view; a new view starts its own from the time left.
     */
    @Override
    public void onDestroyView() {
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

        super.onConfigurationChanged(configuration);
    }

    /**
     * Only informs the user; the OK button has no action of its own and the dialog closes on
     * click.
     */
    public void showMsg(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle("Sleep Timer Set");
        alertDialogBuilder.setMessage("Your sleep timer has been set.");

        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
