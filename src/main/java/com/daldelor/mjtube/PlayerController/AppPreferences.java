package com.daldelor.mjtube.PlayerController;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Float values kept in one preferences file.
 */
public class AppPreferences {
    /** What getFloat answers for a key that was never saved. */
    public static final float UNSET = -100.0F;
    private final SharedPreferences mPreferences;

    public AppPreferences(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public float getFloat(String key) {
        return mPreferences.getFloat(key, UNSET);
    }

    public void saveFloatData(String key, float value) {
        mPreferences.edit().putFloat(key, value).apply();
    }
}
