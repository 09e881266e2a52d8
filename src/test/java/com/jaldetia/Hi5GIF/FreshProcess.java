package com.jaldetia.Hi5GIF;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * A phone creates the Application once per process; Robolectric creates one per test in a single
 * JVM. Before each test's Application is made, this clears the once-per-process analytics
 * singleton, whose second initialize() would throw.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Field instance = Class.forName("com.obdero.utils.AnalyticsTrackers", true,
                    Thread.currentThread().getContextClassLoader()).getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
