/*
 * Turns a bundled JSON asset into a list of couplet entries. DeviceUtils.readAssetText supplies
 * the text, and Gson maps each array element onto CoupletEntry by field name. Every failure path
 * ends in an empty list, never null.
 */
package com.kk.poem.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads sample couplets from an asset: a JSON array of {"title", "upperLine", "lowerLine"}.
 */
public class CoupletLoader {

    /** One couplet: its banner title and its two lines. */
    public static class CoupletEntry {
        public String title;
        public String upperLine;
        public String lowerLine;
    }

    /** The asset's couplets; empty when it is missing or not such a list. */
    public static List<CoupletEntry> load(Context context, String assetName) {
        String json = DeviceUtils.readAssetText(context, assetName);
        if (json != null) {
            try {
                CoupletEntry[] entries = new Gson().fromJson(json, CoupletEntry[].class);
                if (entries != null) {
                    // Arrays.asList is fixed-size, so the copy into an ArrayList lets callers add
                    // or remove entries.
                    return new ArrayList<CoupletEntry>(Arrays.asList(entries));
                }
            } catch (JsonParseException e) {
                // not a couplet list
            }
        }
        return new ArrayList<CoupletEntry>();
    }
}
