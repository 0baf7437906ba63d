package com.veltaria;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.veltaria.services.podcastplayer.PodcastPlayerPackage;
import com.veltaria.services.radioplayer.RadioPlayerPackage;
import com.veltaria.services.radioplayerv2.RadioPlayerV2Package;

import java.util.Arrays;
import java.util.List;

/**
 * Keeps the instance that the services and modules reach through getInstance, and hands React
 * Native the packages of the three players.
 */
public class MainApplication extends Application {

    /**
     * Null until onCreate runs; Android calls Application.onCreate once per process.
     */
    private static MainApplication instance;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Builds new package instances on every call, so each caller gets its own modules.
     */
    public List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(
                new PodcastPlayerPackage(),
                new RadioPlayerV2Package(),
                new RadioPlayerPackage());
    }
}
