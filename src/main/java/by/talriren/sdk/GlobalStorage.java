/*
 * Reads string values from the app's private shared preferences named by PREFERENCES, the same
 * preferences RequestTest writes stored keys into; a key with no value gives null.
 */
package by.talriren.sdk;

import android.content.Context;

/**
 * Storage shared by the game and the SDK, kept in the app's shared preferences.
 */
public class GlobalStorage {

    /** Name of the shared preferences that hold the storage. */
    public static final String PREFERENCES = "GlobalStorage";

    /**
     * Reads the value stored under a key.
     * @return the value, or null when none is stored
     */
    public static String readKeySync(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }
}
