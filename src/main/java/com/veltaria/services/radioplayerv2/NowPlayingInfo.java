/*
 * Plain holder for the title, subtitle and artwork URL that the playback notification displays.
 */
package com.veltaria.services.radioplayerv2;

public class NowPlayingInfo {
  public String title;
  public String subtitle;
  public String artworkUrl;

  public NowPlayingInfo(String title, String subtitle, String artworkUrl) {
    this.title = title;
    this.subtitle = subtitle;
    this.artworkUrl = artworkUrl;
  }
}
