/*
 * Current stream metadata. It is Parcelable so it can travel in broadcast intents as an event
 * parameter.
 */
package com.veltaria.services.radioplayer.metadata;

import android.os.Parcelable;

public interface ICurrentMetadata extends Parcelable {
    String getTitle();
}
