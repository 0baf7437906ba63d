// Replacement for ExoPlayer 2.9, which no registry here serves; playback goes through android.media.MediaPlayer.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultRenderersFactory renderersFactory,
                                                    TrackSelector trackSelector, LoadControl loadControl) {
        // Ignores all but context, unlike ExoPlayer.
        return new SimpleExoPlayer(context);
    }
}
