/*
 * Checks that launching the app as Android would ends with the game started, by reading the text
 * of the first view in the launched activity's content.
 */
package com.mivovel.hamsterhopbeta2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Launches the manifest's launcher activity, as Android does, and sees the game started. */
    @Test
    public void launcherActivityStartsTheGame() throws Exception {
        // The activity is looked up from the manifest's launcher entry, so the test follows
        // whatever class the manifest names.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mivovel.hamsterhopbeta2");
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through creation up to resumed and visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("TeaLeaf: game started", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
