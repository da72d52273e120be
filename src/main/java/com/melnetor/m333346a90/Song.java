/*
 * Holds one history entry's display strings; the constructor takes title before artist and time
 * last, unlike the field order.
 */
package com.melnetor.m333346a90;

public class Song {

    String artist;
    String title;
    String time;
    String imageUrl;
    String bigImageUrl;


    Song(String title, String artist, String imageUrl, String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
