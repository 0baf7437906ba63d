/*
 * Callbacks through which a player reports that it is loading, playing, in error or stopped, and
 * reports metadata updates or metadata failures.
 */
package com.veltaria.services.radioplayer;

import com.veltaria.services.radioplayer.metadata.ICurrentMetadata;

public interface IRadioPlayerListener {
    void onPlayerLoading();
    void onPlayerPlaying();
    void onPlayerError();
    void onPlayerStopped();
    void onMetadataChange(ICurrentMetadata updatedMetadata);
    void onMetadataError();
}
