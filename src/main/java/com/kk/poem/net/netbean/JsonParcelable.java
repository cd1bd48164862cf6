/*
 * Parceling is one string: writeToParcel serializes the object with Gson, and the creator's
 * createFromParcel parses that string back into the class passed to creator.
 */
package com.kk.poem.net.netbean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * A bean that travels in a Parcel as its own JSON, so every field, the ones only the app sets too,
 * comes back. Each subclass names its CREATOR with {@link #creator}.
 */
public abstract class JsonParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Gson skips transient fields, so a subclass's transient values are not carried across a
        // parcel.
        dest.writeString(new Gson().toJson(this));
    }

    public static <T> Creator<T> creator(final Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                return new Gson().fromJson(in.readString(), type);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // Array.newInstance makes a real array of the given class, so the unchecked cast
                // holds at runtime.
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
