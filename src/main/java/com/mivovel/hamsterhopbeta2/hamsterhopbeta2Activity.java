package com.mivovel.hamsterhopbeta2;

import android.os.Bundle;

import com.tealeaf.TeaLeaf;

public class hamsterhopbeta2Activity extends TeaLeaf {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so TeaLeaf's own creation step has already completed.
        this.startGame();
    }
}
