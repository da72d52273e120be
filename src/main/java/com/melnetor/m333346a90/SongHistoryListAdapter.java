/*
 * Supplies list rows from a list of Song objects: each row reuses a recycled view or inflates
 * song_item, then fills the title, artist and time text and passes the image URL to ImageLoader
 * with an avatar placeholder. The adapter keeps the caller's list reference, so later changes to
 * that list show on the next redraw.
 */
package com.melnetor.m333346a90;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Song> objects;
    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        objects = songs;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader();
        imageLoader.clearCache();
    }
    @Override
    public int getCount() {
        return objects.size();
    }
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when songs are inserted or removed.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflating with attachToRoot false lets the list attach the row itself.
        if (view == null)
            view = lInflater.inflate(R.layout.song_item, parent,false);
        // For a position at or past the end, the row is returned unfilled, so a recycled row keeps
        // its old content.
        if (position < getCount()) {
            Song song = getSong(position);
            if (song != null) {
                ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(song.time);
                imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
            }
        }
        return view;
    }
    /**
     * The position must be from 0 to size minus one, or the list lookup throws.
     */
    Song getSong(int position) {
        return (Song) getItem(position);
    }
}
