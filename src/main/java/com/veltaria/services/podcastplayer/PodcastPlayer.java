/*
 * Holds one package-visible SimpleExoPlayer field and has no methods.
 */
package com.veltaria.services.podcastplayer;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class PodcastPlayer {
    SimpleExoPlayer player;
}
