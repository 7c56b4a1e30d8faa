/*
 * Starts the app on a freshly prepared device and checks that the launcher lands on the log-in
 * screen, with the log-in button shown and "+357" in its text.
 */
package com.example.kostas.iqtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.Device;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void drain() {
        Device.drain();
    }

    @Test
    public void launcherOpensLoginScreen() {
        Device.prepare();
        // launch returns whichever activity the launcher opened, so the class check fails if the
        // app skips or replaces the log-in screen.
        Activity screen = Device.launch();
        assertEquals(LogInActivity.class, screen.getClass());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.log_in_button).getVisibility());
        assertTrue(Device.screenText(screen).contains("+357"));
    }
}
