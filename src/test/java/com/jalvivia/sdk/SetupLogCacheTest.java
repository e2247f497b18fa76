/*
 * Robolectric tests for the SDK's setup, its logging, the recorder's cache cleanup and the video
 * frame cache. Logging settings and the frame cache are static and outlive a test, so tearDown
 * puts back DEBUG off, log level 4 and an empty cache after each one.
 */
package com.jalvivia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import com.jalvivia.sdk.cache.FrameCache;
import com.jalvivia.sdk.log.LogCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SetupLogCacheTest {

    @After
    public void tearDown() {
        LogCodec.DEBUG = false;
        LogCodec.setLogLevel(4);
        FrameCache.getInstance().clear();
    }

    @Test
    public void initGivesACacheUnderTheAppsFilesAndTheVersion() {
        Application app = RuntimeEnvironment.getApplication();
        XmMovieViewController.init(app);
        // init must already have created the folder that getCacheDir names.
        File cache = new File(CacheFiles.getCacheDir(app));
        assertTrue(cache.isDirectory());
        // Robolectric's external storage is not mounted, so the internal files folder is used.
        assertEquals(new File(app.getFilesDir(), "cache"), cache);
        assertEquals("v1.2.1-20201202", new XmMovieViewController().getVersion());
    }

    @Test
    public void logsAtTheChosenPriorityOnlyWhenDebugIsOn() {
        // This is logged while DEBUG is still false, so it must not be among the matched items.
        LogCodec.log("hidden");
        LogCodec.DEBUG = true;
        LogCodec.setLogLevel(3);
        LogCodec.log("shown");
        LogCodec.log(LogCodec.LOGCAT_FIRST_VIDEO, "first video");

        // The tag names the caller two frames up, which on the JVM is not this test.
        List<ShadowLog.LogItem> items = ShadowLog.getLogs().stream()
                .filter(item -> item.msg.matches("(?s)(hidden|shown|first video).*"))
                .collect(Collectors.toList());
        // Exactly two items are expected: "hidden" is dropped, and at level 3 "shown" goes out as
        // WARN while the LOGCAT_FIRST_VIDEO message goes out as INFO.
        assertEquals(2, items.size());
        assertEquals(Log.WARN, items.get(0).type);
        assertTrue(items.get(0).msg.startsWith("shown"));
        assertEquals(Log.INFO, items.get(1).type);
    }

    @Test
    public void clearsRecorderTempFilesAtMostOnceAMinute() throws Exception {
        // Zeroing lastCleanTime by reflection makes the first cleanup due no matter when another
        // test last ran one.
        Field last = CacheFiles.class.getDeclaredField("lastCleanTime");
        last.setAccessible(true);
        last.setLong(null, 0);
        String folder = CacheFiles.getCacheDir(RuntimeEnvironment.getApplication());
        File audio = new File(folder, "1cache.xma");
        File video = new File(folder, "1cache.xmv");
        File kept = new File(folder, "movie.mp4");
        assertTrue(audio.createNewFile() && video.createNewFile() && kept.createNewFile());

        // The first call removes the cache.xma and cache.xmv files and leaves the mp4 in place.
        CacheFiles.clearOldCache(folder);
        assertFalse(audio.exists() || video.exists());
        assertTrue(kept.exists());

        File again = new File(folder, "2cache.mp4");
        assertTrue(again.createNewFile());
        // The second call follows at once, so under the once-a-minute limit this test checks, the
        // new file stays.
        CacheFiles.clearOldCache(folder);
        assertTrue(again.exists());
    }

    @Test
    public void queuesVideoFramesInTheFrameCache() {
        CacheFiles first = new CacheFiles();
        CacheFiles second = new CacheFiles();
        XmMovieViewController controller = new XmMovieViewController();
        // The test queues two CacheFiles instances and checks by identity that they come back in
        // arrival order.
        controller.inputVideoFrame(first);
        controller.inputVideoFrame(second);

        FrameCache cache = FrameCache.getInstance();
        assertEquals(2, cache.size());
        assertSame(first, cache.peek());
        cache.discardFirst();
        assertSame(second, cache.peek());
        cache.discardFirst();
        // A discard on the already empty cache must not throw, and peek then gives null.
        cache.discardFirst();
        assertNull(cache.peek());
    }
}
