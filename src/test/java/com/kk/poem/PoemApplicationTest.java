/*
 * Checks what PoemApplication sets up at start: the StoragePaths values and the shared request
 * queue.
 */
package com.kk.poem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.kk.poem.image.RequestQueues;
import com.kk.poem.util.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PoemApplicationTest {

    @Test
    public void startSetsPathsVersionAndQueue() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PoemApplication);
        assertEquals(app, StoragePaths.appContext);
        // The root path is the external files directory with a trailing slash, so paths under it
        // are built by plain concatenation.
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath() + "/", StoragePaths.rootPath);
        assertEquals("1.0", StoragePaths.versionName);
        // The user agent begins with the app name and the version name 1.0 checked above.
        assertTrue(StoragePaths.USER_AGENT.startsWith("poem/1.0 (Linux; Android "));
        assertNotNull(RequestQueues.getExistingQueue());
    }
}
