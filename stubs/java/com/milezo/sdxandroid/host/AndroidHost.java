package com.milezo.sdxandroid.host;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.milezo.sdxandroid.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for Android itself (not part of the app): plays the host's part under Robolectric.
 * It creates the manifest's Application (com.melnovo.MelnovoApplication), starts the launcher
 * Activity, drives it to resumed and prints what the screen shows. Each line of standard input
 * then names a button or a list choice on the screen, which is tapped as a user would; the
 * screen is printed again once the app has settled. The README's start command runs it.
 */
public final class AndroidHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * A device that the app supports, as an installed app on a 64-bit tablet: its ABI, and the
     * app's native library folder holding the built libraries (the first java.library.path entry).
     */
    public static void playSupportedDevice(Context context) {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        String libraries = System.getProperty("java.library.path", "").split(File.pathSeparator)[0];
        context.getApplicationInfo().nativeLibraryDir = new File(libraries).getAbsolutePath();
    }

    /** Robolectric runs the app inside a JUnit runner; this is the one "test" it runs. */
    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void start() throws Exception {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            playSupportedDevice(activity);
            ShadowLooper.idleMainLooper();
            System.out.println("=== " + activity.getTitle() + " (resumed) ===");
            System.out.println(activity.screenText());
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String label; (label = input.readLine()) != null; ) {
                if (label.trim().isEmpty()) continue;
                if (!tap(activity.getContentLayout(), label.trim())) {
                    System.out.println("(nothing named \"" + label.trim() + "\" on the screen)");
                    continue;
                }
                for (int i = 0; i < 3; i++) {
                    activity.getIoExecutor().submit(() -> { }).get();
                    ShadowLooper.idleMainLooper();
                }
                System.out.println("=== after " + label.trim() + " ===");
                System.out.println(activity.screenText());
            }
        }

        private static boolean tap(View view, String label) {
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
                return view.performClick();
            }
            if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
                AdapterView<?> list = (AdapterView<?>) view;
                for (int i = 0; i < list.getAdapter().getCount(); i++) {
                    if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                        list.setSelection(i);
                        return true;
                    }
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (tap(group.getChildAt(i), label)) return true;
                }
            }
            return false;
        }
    }
}
