/*
 * Mutable holder for one episode sent from JS; initialTime is a start position in seconds.
 */
package com.veltaria.services.podcastplayer;

public class Track {

    public int id;
    public String audioUrl;
    public String title;
    public String artworkUrl;
    public String subtitle;
    public int initialTime;

    /**
     * Arguments take subtitle before artworkUrl, unlike the field order.
     */
    public Track(int id,  String audioUrl, String title, String subtitle, String artworkUrl, int initialTime) {
        this.id = id;
        this.audioUrl = audioUrl;
        this.title = title;
        this.subtitle = subtitle;
        this.artworkUrl = artworkUrl;
        this.initialTime = initialTime;
    }

}
