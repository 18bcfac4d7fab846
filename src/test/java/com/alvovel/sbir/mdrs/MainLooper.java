/*
 * Test helper that alternates running the main looper's queued work with checking a condition, so
 * results posted from background threads reach the test.
 */
package com.alvovel.sbir.mdrs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waits for the app's background work, which posts its results to the main looper. */
public final class MainLooper {
    private MainLooper() {
    }

    /** Runs the main looper until the condition holds, failing after 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Deadline is 10000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        // Idling first lets work that is already posted count before the first check.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The 20 ms pause gives background threads time to post more work before the next
            // idle.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
