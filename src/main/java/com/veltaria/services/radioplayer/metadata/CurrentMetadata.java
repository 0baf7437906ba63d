package com.veltaria.services.radioplayer.metadata;

import android.os.Parcel;

/**
 * The title that the stream names for what it plays now.
 */
public class CurrentMetadata implements ICurrentMetadata {

    private final String title;

    public CurrentMetadata(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the title is written, so the parcel holds exactly one string.
        dest.writeString(title);
    }
}
