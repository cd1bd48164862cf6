/*
 * Turns drawable names into resource ids with Resources.getIdentifier, using the package name
 * taken at construction.
 */
package com.kk.poem.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Finds the app's drawables by name (backgrounds, topic covers, poster art).
 */
public class AssetHelper {
    private final Resources resources;
    private final String packageName;

    public AssetHelper(Resources resources, Context context) {
        this.resources = resources;
        this.packageName = context.getPackageName();
    }

    /** The drawable's resource id, or 0 when there is none of that name. */
    public int getDrawableId(String name) {
        // A null name returns 0 straight away, the same result as an unknown name.
        return name == null ? 0 : resources.getIdentifier(name, "drawable", packageName);
    }
}
