/*
 * Launches the game: TeaLeaf setup runs first, then Request gets the application context, then the
 * game starts.
 */
package com.mivovel.hamsterhopbeta2;

import android.os.Bundle;

import by.talriren.sdk.Request;

import com.tealeaf.TeaLeaf;

public class hamsterhopbeta2Activity extends TeaLeaf {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before startGame so Request already has a context once the game runs.
        Request.setContext(getApplicationContext());
        this.startGame();
    }
}
