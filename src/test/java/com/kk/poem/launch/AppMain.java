/*
 * Runs AppLaunch through JUnitCore from a plain main, prints each failure's trace and a timing
 * summary, and exits with 0 on success, 1 otherwise.
 */
package com.kk.poem.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Plain main() that starts the app under Robolectric by running {@link AppLaunch} with JUnitCore.
 * Needs the test class path; the README gives the command.
 */
public final class AppMain {
    private AppMain() {
    }

    public static void main(String[] args) {
        // A value given on the command line is kept; the default must be set before JUnitCore
        // starts the Robolectric runner.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(AppLaunch.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println("[AppMain] " + (result.wasSuccessful() ? "ok" : "FAILED") + " in " + result.getRunTime() + " ms");
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
