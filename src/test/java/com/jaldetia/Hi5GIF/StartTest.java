/*
 * Launches the app once and checks the first activity: it is MainActivity, runs under the
 * MyApplication instance and has an analytics tracker for the APP target. It also checks that the
 * hi5gif storage directory exists and that the window shows the text "Daily".
 */
package com.jaldetia.Hi5GIF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.gifdemo.MainActivity;
import com.obdero.utils.AnalyticsTrackers;
import com.obdero.utils.StorageDirs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentOpensHomeWithStorageAndAnalytics() {
        Activity activity = AppHost.launch();
        assertTrue(activity instanceof MainActivity);
        assertEquals(MyApplication.getInstance(), activity.getApplication());
        assertNotNull(AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.Target.APP));
        assertTrue(StorageDirs.hi5gifDir.isDirectory());
        assertTrue(AppHost.texts(activity.getWindow().getDecorView()).contains("Daily"));
    }
}
