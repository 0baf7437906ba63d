// Replacement for ExoPlayer 2.9, which no registry here serves; playback goes through android.media.MediaPlayer.
// MediaPlayer renders the audio itself.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
