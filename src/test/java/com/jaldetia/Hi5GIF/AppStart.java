package com.jaldetia.Hi5GIF;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start command: creates MyApplication, launches the launcher activity that the
 * manifest resolves to, saves a screenshot under target/screens/ and prints the texts on screen.
 * Not a test (its name matches no test pattern); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch();
        // Always waits the full 3 s, running the main looper so start-up work and downloads can
        // finish before the screenshot.
        AppHost.waitFor(() -> false, 3000);
        File shot = AppHost.screenshot(activity, "start");
        System.out.println("Started " + activity.getClass().getName() + ", screenshot " + shot);
        // Only shown views with non-empty text are printed.
        for (String text : AppHost.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
