// Stand-in for the TeaLeaf engine's activity: the engine itself is not rebuilt.
// It shows a text view that tells whether the game has started.
package com.tealeaf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class TeaLeaf extends Activity {
    private TextView status;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setText("TeaLeaf: created");
        setContentView(status);
    }

    /** Starts the game; the activity must have been created. */
    public void startGame() {
        if (status == null) {
            throw new IllegalStateException("TeaLeaf: startGame before onCreate");
        }
        status.setText("TeaLeaf: game started");
        logger.log("TeaLeaf: game started");
    }
}
