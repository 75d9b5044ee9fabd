/*
 * A Robolectric test checks that the application created at start-up has already run its JNI
 * onCreate step, and that MelnovoEngineBridge's snapshot reports both onCreate and library loading
 * as done.
 */
package com.melnovo;

import static org.junit.Assert.assertTrue;

import com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MelnovoApplicationTest {

    @Test
    public void appStartRunsJniOnCreate() {
        // The cast fails unless the application Robolectric created is a MelnovoApplication.
        MelnovoApplication app = (MelnovoApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.isJniOnCreateInvoked());
        assertTrue(MelnovoEngineBridge.snapshot().jniOnCreateDone);
        assertTrue(MelnovoEngineBridge.snapshot().librariesLoaded);
    }
}
