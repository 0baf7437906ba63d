/*
 * Receives each service event type with its parameter bundle, which may be null.
 */
package com.veltaria.services.podcastplayer;

import android.os.Bundle;

public interface IPodcastPlayerServiceListener {
    public void onPodcastPlayerServiceEvent(PodcastPlayerService.EventType eventType, Bundle params);
}
