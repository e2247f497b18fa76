/*
 * Robolectric tests of MP4 recording through the controller. They cover live H.264 with G.711
 * audio turned into AAC, supplied H.264 with AAC, rotation, joining a stream part way, and
 * stopping without packaging. Listener callbacks are handed to the test through blocking queues.
 * Each finished file is opened with IsoFile to count samples per track and read its size and
 * rotation matrix. Every recording must end with one onStopPackaged call and one NOTIFY_END_RCD
 * notice carrying the same MP4Info.
 */
package com.jalvivia.sdk.utlis;

import static com.jalvivia.sdk.TestMedia.adts;
import static com.jalvivia.sdk.TestMedia.aLawTone;
import static com.jalvivia.sdk.TestMedia.await;
import static com.jalvivia.sdk.TestMedia.h264;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.googlecode.mp4parser.util.Matrix;
import com.jalvivia.sdk.AudioFrame;
import com.jalvivia.sdk.CacheFiles;
import com.jalvivia.sdk.H264Frame;
import com.jalvivia.sdk.MP4Info;
import com.jalvivia.sdk.XmMovieViewController;
import com.jalvivia.sdk.frame.FrameAV;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private XmMovieViewController controller;
    /**
     * Each queue is sized for the few callbacks one test makes; add throws once a queue is full.
     */
    private final BlockingQueue<String> events = new ArrayBlockingQueue<>(16);
    private final BlockingQueue<MP4Info> stopped = new ArrayBlockingQueue<>(4);
    private final BlockingQueue<Object> notified = new ArrayBlockingQueue<>(4);

    /** One track of an MP4: sample count, size and matrix. */
    private static final class Track {
        long samples;
        double width, height;
        Matrix matrix;
    }

    @Before
    public void setUp() {
        // AdtsEncoder is sent 2048 bytes at a time; the codec hands its input on.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        XmMovieViewController.init(RuntimeEnvironment.getApplication());
        controller = new XmMovieViewController();
        controller.setVideoPackagedListener(new VideoPackagedListener() {
            public void onStartedPackaged() {
                events.add("started");
            }

            public void onStopPackaged(MP4Info info) {
                events.add("stopped");
                stopped.add(info);
            }
        });
        controller.setFilterListener(new AVFilterListener() {
            public void onVideoFrameUsed(H264Frame videoFrame) {
            }

            public void onAudioFrameUsed(AudioFrame audioFrame) {
            }

            public void onLastFrameRgbData(int[] pixels, int width, int height, boolean lastFrame) {
            }

            public void onAudioRecordData(AudioFrame audioFrame) {
            }

            public void onCodecNotify(int arg, Object obj) {
                // Only end-of-recording notices are kept; other codec notices are ignored.
                if (arg == CodecConstant.NOTIFY_END_RCD) {
                    notified.add(obj);
                }
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        controller.stop();
        await(() -> controller.getJalvivia().videoThread == null);
        controller.releaseAudio();
        // Removes the AAC encoder that setUp registered, so each test registers its own.
        ShadowMediaCodec.clearCodecs();
    }

    private MP4Info awaitStop() throws InterruptedException {
        // Waits up to 20 s for packaging, then up to 5 s more for the codec notice, which must
        // carry the very same MP4Info object.
        MP4Info info = stopped.poll(20, TimeUnit.SECONDS);
        assertSame(info, notified.poll(5, TimeUnit.SECONDS));
        return info;
    }

    private static Map<String, Track> tracks(String path) throws Exception {
        Map<String, Track> tracks = new HashMap<>();
        try (IsoFile iso = new IsoFile(path)) {
            for (TrackBox box : iso.getMovieBox().getBoxes(TrackBox.class)) {
                Track track = new Track();
                // The sample count comes from the sample size box: one entry per H.264 access unit
                // or AAC frame.
                track.samples = box.getSampleTableBox().getSampleSizeBox().getSampleCount();
                track.width = box.getTrackHeaderBox().getWidth();
                track.height = box.getTrackHeaderBox().getHeight();
                track.matrix = box.getTrackHeaderBox().getMatrix();
                // Tracks are keyed by handler type, "vide" or "soun"; a second track of the same
                // type would replace the first.
                tracks.put(box.getMediaBox().getHandlerBox().getHandlerType(), track);
            }
        }
        return tracks;
    }

    private MP4Info recordLive(String path, List<H264Frame> frames, int rotation) throws Exception {
        controller.startRecordToMP4(path, 64, 48, rotation, 10);
        assertTrue(controller.isRecord());
        for (H264Frame frame : frames) {
            controller.InputMediaH264(frame);
        }
        controller.stopRecordToMP4();
        assertFalse(controller.isRecord());
        return awaitStop();
    }

    @Test
    public void recordsLiveVideoWithItsG711AudioAndRecordsAgain() throws Exception {
        AudioFrame params = new AudioFrame();
        params.setSampRate(8000);
        params.setFrameType(1);
        controller.setAudioFrame(params);
        controller.play();

        String path = folder.getRoot() + "/live.mp4";
        List<H264Frame> frames = h264(64, 48, 10, 10);
        controller.startRecordToMP4(path, 64, 48, 90, 10);
        assertTrue(controller.isRecord());
        controller.InputMediaH264(frames.get(0));
        // 16 G.711 chunks of 320 bytes decode to 5 AAC frames of 1024 samples. The codec's
        // first answer is its format, so the first frame comes out with the second: 4 writes.
        controller.InputMediaG711(aLawTone(5120));
        MediaStreamManager engine = controller.getJalvivia();
        // Waiting until four encoder writes are counted and the decode buffer is empty means the
        // audio has been taken in before the rest of the video and the stop arrive.
        await(() -> engine.recordAudioCount == 4 && engine.audioDecodeBuffer.available() == 0);
        for (H264Frame frame : frames.subList(1, frames.size())) {
            controller.InputMediaH264(frame);
        }
        controller.stopRecordToMP4();
        assertFalse(controller.isRecord());
        MP4Info info = awaitStop();

        // The start event must come before the stop event, and each once.
        assertEquals("started", events.poll());
        assertEquals("stopped", events.poll());
        assertTrue(info.isResult());
        assertEquals(path, info.getFilePath());
        Map<String, Track> tracks = tracks(path);
        assertEquals(10, tracks.get("vide").samples);
        assertEquals(64, tracks.get("vide").width, 0);
        assertEquals(48, tracks.get("vide").height, 0);
        assertEquals(Matrix.ROTATE_90, tracks.get("vide").matrix);
        // All 5 AAC frames from the 16 G.711 chunks must be in the sound track.
        assertEquals(5, tracks.get("soun").samples);

        String second = folder.getRoot() + "/second.mp4";
        // A second recording on the same controller must start fresh: 5 frames and rotation 0,
        // with nothing kept from the first recording's 90.
        assertTrue(recordLive(second, h264(64, 48, 5, 10), 0).isResult());
        assertEquals(5, tracks(second).get("vide").samples);
        assertEquals(Matrix.ROTATE_0, tracks(second).get("vide").matrix);
    }

    @Test
    public void aRecordingKeepsItsRotationWhenTheNextStartsBeforeItIsPackaged() throws Exception {
        // The cache cleanup after packaging is due, as on a recorder's first packaging.
        Field lastClean = CacheFiles.class.getDeclaredField("lastCleanTime");
        lastClean.setAccessible(true);
        // Zeroing lastCleanTime makes a cache cleanup due after this packaging.
        lastClean.setLong(null, 0);
        CountDownLatch hold = new CountDownLatch(1);
        // TaskRunner runs one task at a time, so this task, blocked on hold, keeps every later
        // task waiting until countDown. Both recordings start and stop in that time.
        TaskRunner.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        String first = folder.getRoot() + "/first.mp4";
        controller.startRecordToMP4(first, 64, 48, 90, 10);
        for (H264Frame frame : h264(64, 48, 5, 10)) {
            controller.InputMediaH264(frame);
        }
        controller.stopRecordToMP4();
        // A session's cache files are named by its start time in ms.
        Thread.sleep(2);
        // The second session uses rotation 0 and 25 fps, and these must not reach the first
        // recording's held-back work.
        controller.startRecordToMP4(folder.getRoot() + "/next.mp4", 64, 48, 0, 25);
        controller.InputMediaH264(h264(64, 48, 1, 25).get(0));
        controller.stopRecordToMP4();
        hold.countDown();

        // Both results arrive after hold is released; their order is not checked, and each must
        // succeed.
        assertTrue(awaitStop().isResult());
        assertTrue(awaitStop().isResult());
        assertEquals(Matrix.ROTATE_90, tracks(first).get("vide").matrix);
    }

    @Test
    public void recordingBeginsAtTheFirstKeyFrame() throws Exception {
        String path = folder.getRoot() + "/late.mp4";
        List<H264Frame> frames = h264(64, 48, 30, 10);
        // Joins the stream after its first key frame; the next one comes at frame 25.
        assertTrue(recordLive(path, frames.subList(1, 30), 0).isResult());
        // Frames 25 through 29 give the 5 samples; the frames before that key frame are dropped.
        assertEquals(5, tracks(path).get("vide").samples);
    }

    @Test
    public void recordingRotatedByTheFourArgumentStart() throws Exception {
        String path = folder.getRoot() + "/turned.mp4";
        // The four-argument start takes no frame rate, and its 64x16 differs from the 64x48
        // stream; only the sample count and rotation are checked.
        controller.startRecordToMP4(path, 64, 16, 270);
        for (H264Frame frame : h264(64, 48, 5, 10)) {
            controller.InputMediaH264(frame);
        }
        controller.stopRecordToMP4();

        assertTrue(awaitStop().isResult());
        assertEquals(5, tracks(path).get("vide").samples);
        assertEquals(Matrix.ROTATE_270, tracks(path).get("vide").matrix);
    }

    @Test
    public void stopWithoutPackagingLeavesNoFile() throws Exception {
        String path = folder.getRoot() + "/dropped.mp4";
        controller.startRecordToMP4(path, 64, 48, 0, 10);
        for (H264Frame frame : h264(64, 48, 3, 10)) {
            controller.InputMediaH264(frame);
        }
        // stopRecordToMP4(false) still fires onStopPackaged, but with result false, a null path
        // and no file at the path.
        controller.stopRecordToMP4(false);

        MP4Info info = awaitStop();
        assertFalse(info.isResult());
        assertNull(info.getFilePath());
        assertFalse(new File(path).exists());
    }

    @Test
    public void recordsSuppliedVideoAndAac() throws Exception {
        String path = folder.getRoot() + "/supplied.mp4";
        controller.startRecordMP4File(path, 10, 180);
        for (H264Frame frame : h264(64, 48, 6, 10)) {
            controller.InputMP4H264(frame);
            // Recording must report as on after each supplied video frame.
            assertTrue(controller.isRecord());
            FrameAV aac = new FrameAV();
            aac.setFrameType(1);
            // Each AAC frame is 57 bytes, a 50-byte payload behind the 7-byte ADTS header, and one
            // goes in per video frame.
            aac.setFrameData(adts(50));
            controller.InputMP4AAC(aac);
        }
        controller.stopRecordToMP4();

        assertTrue(awaitStop().isResult());
        Map<String, Track> tracks = tracks(path);
        assertEquals(6, tracks.get("vide").samples);
        assertEquals(Matrix.ROTATE_180, tracks.get("vide").matrix);
        // Six frames of each kind give six samples in each track.
        assertEquals(6, tracks.get("soun").samples);
    }
}
