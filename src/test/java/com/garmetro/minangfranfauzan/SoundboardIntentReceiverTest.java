/*
 * Checks that the package manager resolves SoundboardIntentReceiver from the manifest and reports
 * it enabled.
 */
package com.garmetro.minangfranfauzan;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundboardIntentReceiverTest {

    @Test
    public void isRegistered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Throws NameNotFoundException when the manifest does not declare it
        assertTrue(app.getPackageManager().getReceiverInfo(
                new ComponentName(app, SoundboardIntentReceiver.class), 0).enabled);
    }
}
