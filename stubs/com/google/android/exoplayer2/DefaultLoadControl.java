// Replacement for ExoPlayer 2.9, which no registry here serves; playback goes through android.media.MediaPlayer.
// MediaPlayer does its own buffering.
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
}
