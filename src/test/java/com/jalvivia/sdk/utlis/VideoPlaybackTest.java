/*
 * Robolectric tests drive an XmMovieViewController with generated H.264 frames and check its
 * output through the AVFilterListener installed in setUp. That listener records each frame
 * reported as used, each resolution-change notice and the latest RGB snapshot into fields the
 * tests then assert on. feed relies on the used-frame reports to know when decoding has caught up.
 * tearDown stops playback, waits for the video thread to finish and force-closes, so each test
 * starts on empty shared queues.
 */
package com.jalvivia.sdk.utlis;

import static com.jalvivia.sdk.TestMedia.await;
import static com.jalvivia.sdk.TestMedia.h264;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.SurfaceView;
import android.view.TextureView;

import com.jalvivia.sdk.AudioFrame;
import com.jalvivia.sdk.H264Frame;
import com.jalvivia.sdk.XmMovieViewController;
import com.jalvivia.sdk.interfaces.AVFilterListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlaybackTest {
    private final XmMovieViewController controller = new XmMovieViewController();
    /**
     * The listener appends to these lists while the test thread polls them through await, so both
     * sides touch them and the lists are synchronized.
     */
    private final List<H264Frame> used = Collections.synchronizedList(new ArrayList<>());
    private final List<int[]> sizes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile so that values written in the listener callback are seen by the test thread once
     * feed returns.
     */
    private volatile int[] snapshot;
    private volatile int snapWidth, snapHeight;

    @Before
    public void setUp() {
        XmMovieViewController.init(RuntimeEnvironment.getApplication());
        controller.setFilterListener(new AVFilterListener() {
            public void onVideoFrameUsed(H264Frame videoFrame) {
                used.add(videoFrame);
            }

            public void onAudioFrameUsed(AudioFrame audioFrame) {
            }

            public void onLastFrameRgbData(int[] pixels, int width, int height, boolean lastFrame) {
                snapWidth = width;
                snapHeight = height;
                snapshot = pixels;
            }

            public void onAudioRecordData(AudioFrame audioFrame) {
            }

            public void onCodecNotify(int arg, Object obj) {
                // Only resolution-change notices are kept; obj is taken as an int[] of {width,
                // height}, which is how the assertions below read it.
                if (arg == CodecConstant.NOTIFY_RESOLUTION_CHANGE) {
                    sizes.add((int[]) obj);
                }
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        controller.stop();
        // The leaving thread empties the shared frame queue; the next test must not lose frames.
        await(() -> controller.getJalvivia().videoThread == null);
        controller.forceClose();
    }

    private void feed(List<H264Frame> frames) throws InterruptedException {
        // The count is taken before feeding so the wait targets this batch only; with 3 frames
        // already used and 3 fed, it blocks until 6 are reported.
        int before = used.size();
        for (H264Frame frame : frames) {
            controller.InputMediaH264(frame);
        }
        await(() -> used.size() == before + frames.size());
    }

    @Test
    public void showsFramesInOrderAndReportsEachSize() throws Exception {
        controller.setSurfaceView(new SurfaceView(RuntimeEnvironment.getApplication()));
        controller.play();
        assertTrue(controller.isPlay());
        List<H264Frame> small = h264(64, 48, 3, 25);
        List<H264Frame> large = h264(96, 64, 3, 25);
        feed(small);
        feed(large);

        List<H264Frame> expected = new ArrayList<>(small);
        expected.addAll(large);
        // Frames must come back in the order they were fed, small batch before large.
        assertEquals(expected, used);
        // There are only two notices because a notice comes only on a size change: the first 64x48
        // frame gives one, and the switch to 96x64 gives the other.
        assertEquals(2, sizes.size());
        assertArrayEquals(new int[]{64, 48}, sizes.get(0));
        assertArrayEquals(new int[]{96, 64}, sizes.get(1));
        assertArrayEquals(new int[]{96, 64}, controller.getVideoResolution());

        controller.stop();
        assertFalse(controller.isPlay());
        // Play must not restart until the old video thread has ended; the 64x48 frames that follow
        // must then replace the 96x64 resolution left from before.
        await(() -> controller.getJalvivia().videoThread == null);
        controller.play();
        feed(h264(64, 48, 2, 25));
        assertArrayEquals(new int[]{64, 48}, controller.getVideoResolution());
    }

    @Test
    public void snapshotGivesTheShownPicture() throws Exception {
        controller.play();
        List<H264Frame> frames = h264(64, 48, 2, 25);
        feed(frames.subList(0, 1));
        // No snapshot exists until one is requested, even though a frame has already been shown.
        assertNull(snapshot);
        controller.snapImageRgb();
        // The requested snapshot is filled from the frame fed after the request.
        feed(frames.subList(1, 2));

        assertEquals(64, snapWidth);
        assertEquals(48, snapHeight);
        assertEquals(64 * 48, snapshot.length);
        for (int i = 0; i < snapshot.length; i++) {
            // The expected pattern is a 64-pixel row whose left half (columns 0 to 31) has 255 in
            // the low byte and whose right half has 0. For example, pixel 100 is column 36, so 0
            // is expected. A delta of 24 allows for lossy coding.
            int expected = i % 64 < 32 ? 255 : 0;
            assertEquals(0xFF, snapshot[i] >>> 24);
            assertEquals("pixel " + i, expected, snapshot[i] & 0xFF, 24);
        }
    }

    @Test
    public void drawsOnATextureViewSurfaceTurnedByTheRotation() throws Exception {
        TextureView view = new TextureView(RuntimeEnvironment.getApplication());
        controller.setTextureView(view, "main");
        // As Android does once the view's texture exists.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        controller.setRotate(90);
        controller.play();
        feed(h264(64, 48, 2, 25));

        // The canvas description shows every draw made on the controller's surface, one line per
        // draw.
        Canvas canvas = controller.getJalvivia().surface.lockCanvas(null);
        String[] drawn = ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDescription().split("\n");
        // Two frames were fed, so there are two draws, each of the 64x48 bitmap turned by 90
        // degrees.
        assertEquals(2, drawn.length);
        for (String line : drawn) {
            assertTrue(line, line.startsWith("Bitmap (64 x 48)") && line.contains("rotate=90.0"));
        }
    }

    @Test
    public void forceCloseLeavesNothingStaleInTheSharedQueues() {
        // The static queues are filled directly, without playback, to show that forceClose drains
        // all three on its own.
        MediaStreamManager.frameQueue.add(new H264Frame());
        MediaStreamManager.audioPlayQueue.add(new byte[2]);
        MediaStreamManager.pcmQueue.add(new byte[2]);
        controller.forceClose();
        assertEquals(0, MediaStreamManager.frameQueue.size());
        assertEquals(0, MediaStreamManager.audioPlayQueue.size());
        assertEquals(0, MediaStreamManager.pcmQueue.size());
    }

    @Test
    public void convertsAKeyFrameToRgb() {
        byte[] rgb = XmMovieViewController.h264ToRGB(h264(64, 48, 1, 25).get(0).h264);
        // Packed RGB uses 3 bytes per pixel: 64 * 48 * 3 = 9216.
        assertEquals(64 * 48 * 3, rgb.length);
        assertEquals(255, rgb[0] & 0xFF, 24);
        // (64 * 47 + 63) * 3 + 2 = 9215, the last byte, which is the third channel of the
        // bottom-right pixel.
        assertEquals(0, rgb[(64 * 47 + 63) * 3 + 2] & 0xFF, 24);
        // Input that yields no picture returns null rather than an empty array.
        assertNull(XmMovieViewController.h264ToRGB(new byte[]{0, 0, 0, 1, 9, 1, 2, 3}));
    }
}
