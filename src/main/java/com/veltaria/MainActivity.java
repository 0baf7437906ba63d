package com.veltaria;

import com.facebook.react.ReactActivity;

/**
 * Hosts the JS app; the players' notifications open it.
 */
public class MainActivity extends ReactActivity {

    /**
     * Must match the name the JS app registers its root component under.
     */
    @Override
    protected String getMainComponentName() {
        return "veltaria";
    }
}
