/*
 * Lists recently played songs. Every onResume starts a background fetch of the "History" data,
 * parses each track into a Song and posts the finished list to the UI thread. There it replaces
 * the contents of the list the adapter was built on and notifies the adapter, so the ListView
 * redraws. The host Activity is captured in onAttach and cleared in onDetach, and only a non-null
 * host gets the result.
 */
package com.melnetor.m333346a90;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {

    Activity activity;
    View v;
    /**
     * The same list instance is handed to the adapter in initListView. It is changed only on the
     * UI thread, so the adapter sees each update.
     */
    ArrayList<Song> songs = new ArrayList<>();
    SongHistoryListAdapter songHistoryListAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity)
            activity=(Activity) context;
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return v;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        getHistory();
        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);
        ((ListView) v.findViewById(R.id.lvMain)).setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {

        // The fetch and parse run off the main thread; the parsed list is posted back to the UI,
        // which puts it in the adapter's list and calls notifyDataSetChanged.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // do the blocking task here
                JSONObject json = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                // With no reply, the shown list stays as it was.
                if (json == null)
                    return;

                try {

                    JSONArray tracks = json.getJSONArray("tracks");
                    final ArrayList<Song> fetched = new ArrayList<>();

                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject track = tracks.getJSONObject(i);
                        String songTitle;
                        String songArtist;

                        // Same split as the notification: "Artist - Song" gives artist and title,
                        // and anything without " - " becomes the title with an empty artist.
                        if(!track.getString("title").contains(" - ")) {

                            songArtist = "";
                            songTitle = track.getString("title");
                        } else {

                            String fullTitle = track.getString("title");
                            String[] titleSplit = fullTitle.split(" - ", -1);
                            songArtist = titleSplit[0];
                            songTitle = titleSplit[1];
                        }

                        // Small artwork is kept only for live data; bigImageUrl and time are
                        // always empty here.
                        if (config.getLive()) {
                            fetched.add(new Song(songTitle, songArtist, track.getString("artwork_url"), "", ""));
                        } else {
                            fetched.add(new Song(songTitle, songArtist, "", "", ""));
                        }
                    }
                    // activity is set in onAttach only when the context is an Activity, and cleared
                    // in onDetach.
                    Activity host = activity;
                    if (host != null) host.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing before addAll makes each resume replace the list rather
                            // than append a second copy.
                            songs.clear();
                            songs.addAll(fetched);
                            songHistoryListAdapter.notifyDataSetChanged();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
    }
}
