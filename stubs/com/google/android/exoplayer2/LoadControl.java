// Replacement for ExoPlayer 2.9, which no registry here serves; playback goes through android.media.MediaPlayer.
package com.google.android.exoplayer2;

public interface LoadControl {
}
