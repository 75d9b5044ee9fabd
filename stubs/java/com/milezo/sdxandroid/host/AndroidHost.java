package com.milezo.sdxandroid.host;

import com.milezo.sdxandroid.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for Android itself (not part of the app): plays the host's part under Robolectric.
 * It creates the manifest's Application (com.melnovo.MelnovoApplication), starts the launcher
 * Activity, drives it to resumed and prints what the screen shows. The README's start command
 * runs it.
 */
public final class AndroidHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs the app inside a JUnit runner; this is the one "test" it runs. */
    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void start() {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            System.out.println("=== " + activity.getTitle() + " (resumed) ===");
            System.out.println(activity.screenText());
        }
    }
}
