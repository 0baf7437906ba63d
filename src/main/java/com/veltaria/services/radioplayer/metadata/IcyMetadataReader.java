package com.veltaria.services.radioplayer.metadata;

import com.veltaria.services.radioplayer.IRadioPlayerListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the titles that an internet radio stream carries in its own data: asked with
 * "Icy-MetaData: 1", the stream puts after every icy-metaint bytes of audio one length byte L and
 * 16·L bytes of metadata, "StreamTitle='…';" among them. Each new title goes to
 * onMetadataChange; a stream without icy-metaint, or that cannot be read, to onMetadataError.
 */
public class IcyMetadataReader extends Thread {

    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    private final String url;
    private final IRadioPlayerListener listener;
    private volatile boolean reading = true;
    /**
     * Volatile: opened on the reading thread and disconnected from the caller's thread by
     * stopReading.
     */
    private volatile HttpURLConnection connection;

    public IcyMetadataReader(String url, IRadioPlayerListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Must come before getHeaderField, which sends the request; set any later, the header
            // would not go out.
            connection.setRequestProperty("Icy-MetaData", "1");
            String metaint = connection.getHeaderField("icy-metaint");
            if (metaint == null) {
                throw new IOException("No icy-metaint in " + url);
            }
            // icy-metaint is the number of audio bytes between metadata blocks. A value that is
            // not a number throws and counts as a read error.
            byte[] audio = new byte[Integer.parseInt(metaint.trim())];
            DataInputStream in = new DataInputStream(connection.getInputStream());
            String lastTitle = null;
            while (reading) {
                in.readFully(audio);
                // The length byte times 16: a byte of 3 means 48 bytes, and 0 means no metadata
                // this time.
                byte[] metadata = new byte[in.readUnsignedByte() * 16];
                in.readFully(metadata);
                Matcher title = STREAM_TITLE.matcher(new String(metadata, StandardCharsets.UTF_8));
                // Only a changed title is reported; repeats of the same StreamTitle are dropped.
                if (title.find() && !title.group(1).equals(lastTitle)) {
                    lastTitle = title.group(1);
                    listener.onMetadataChange(new CurrentMetadata(lastTitle));
                }
            }
        } catch (IOException | RuntimeException e) {
            // After stopReading, the failure comes from the closed connection and is not reported.
            if (reading) {
                listener.onMetadataError();
            }
        } finally {
            // Disconnects on every exit, the error paths included.
            stopReading();
        }
    }

    /**
     * Ends the reading; closing the connection wakes a blocked read.
     */
    public void stopReading() {
        reading = false;
        if (connection != null) {
            connection.disconnect();
        }
    }
}
