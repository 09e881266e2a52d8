package com.jaldetia.Hi5GIF;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * A phone creates the Application once per process; Robolectric creates one per test in a single
 * JVM. Before each test's Application is made, this clears the once-per-process singletons: the
 * analytics one, whose second initialize() would throw, and Glide's, whose engine would keep a
 * load whose result was queued on the last test's main looper, so that later loads of the same
 * file wait on it for ever.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // Each pair is a class name and the name of its static singleton field.
        String[][] singletons = {{"com.obdero.utils.AnalyticsTrackers", "instance"}, {"com.bumptech.glide.Glide", "glide"}};
        try {
            for (String[] singleton : singletons) {
                // Loading through the context class loader clears the copy the app under test
                // uses; true runs its static initialiser first.
                Field instance = Class.forName(singleton[0], true,
                        Thread.currentThread().getContextClassLoader()).getDeclaredField(singleton[1]);
                instance.setAccessible(true);
                // A null target sets the static field.
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A missing class or field fails setup instead of letting tests share a singleton.
            throw new IllegalStateException(e);
        }
    }
}
