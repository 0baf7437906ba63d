// Stand-in for React Native's ResourceDrawableIdHelper: finds an app drawable by its name.
package com.facebook.react.views.imagehelper;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ResourceDrawableIdHelper {
    private static final ResourceDrawableIdHelper INSTANCE = new ResourceDrawableIdHelper();

    public static ResourceDrawableIdHelper getInstance() {
        return INSTANCE;
    }

    public Drawable getResourceDrawable(Context context, String name) {
        // The name is taken as is; React Native lowercases it and turns dashes into underscores
        // first.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : context.getResources().getDrawable(id, null);
    }
}
