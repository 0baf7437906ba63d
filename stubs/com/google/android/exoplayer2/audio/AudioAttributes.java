// Replacement for ExoPlayer 2.9, which no registry here serves; playback goes through android.media.MediaPlayer.
package com.google.android.exoplayer2.audio;

public final class AudioAttributes {
    public final android.media.AudioAttributes platform;

    private AudioAttributes(android.media.AudioAttributes platform) {
        this.platform = platform;
    }

    public static final class Builder {
        /**
         * Unset usage stays unknown here; ExoPlayer's builder defaults it to media.
         */
        private final android.media.AudioAttributes.Builder builder = new android.media.AudioAttributes.Builder();

        public Builder setContentType(int contentType) {
            builder.setContentType(contentType);
            return this;
        }

        public Builder setUsage(int usage) {
            builder.setUsage(usage);
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(builder.build());
        }
    }
}
