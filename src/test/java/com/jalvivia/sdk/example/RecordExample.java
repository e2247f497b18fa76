/*
 * Example driver that reads an Annex-B H.264 file, cuts it into access units and feeds them to a
 * controller that plays and records to MP4 at once. It counts shown frames through the filter
 * listener and waits until every unit has been shown. It then stops recording and takes the
 * packaged result from a one-slot queue that the packaging callback fills.
 */
package com.jalvivia.sdk.example;

import com.jalvivia.sdk.AudioFrame;
import com.jalvivia.sdk.H264Frame;
import com.jalvivia.sdk.MP4Info;
import com.jalvivia.sdk.XmMovieViewController;
import com.jalvivia.sdk.interfaces.AVFilterListener;
import com.jalvivia.sdk.interfaces.VideoPackagedListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's part: plays an Annex-B H.264 file and records it to MP4, under Robolectric as the
 * Android host.
 *
 * <pre>mvn -q test -Dtest=RecordExample [-Dh264=input.h264] [-Dmp4=output.mp4]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class RecordExample {
    private static final int FRAME_RATE = 10;

    @Test
    public void run() throws Exception {
        File input = new File(System.getProperty("h264", "src/test/resources/sample.h264"));
        String output = new File(System.getProperty("mp4", "target/example.mp4")).getAbsolutePath();
        List<H264Frame> frames = accessUnits(Files.readAllBytes(input.toPath()));

        XmMovieViewController.init(RuntimeEnvironment.getApplication());
        XmMovieViewController controller = new XmMovieViewController();
        AtomicInteger shown = new AtomicInteger();
        // One recording is stopped, so one result is expected.
        BlockingQueue<MP4Info> packaged = new ArrayBlockingQueue<>(1);
        controller.setFilterListener(new AVFilterListener() {
            public void onVideoFrameUsed(H264Frame videoFrame) {
                shown.incrementAndGet();
            }

            public void onAudioFrameUsed(AudioFrame audioFrame) {
            }

            public void onLastFrameRgbData(int[] pixels, int width, int height, boolean lastFrame) {
            }

            public void onAudioRecordData(AudioFrame audioFrame) {
            }

            public void onCodecNotify(int arg, Object obj) {
            }
        });
        controller.setVideoPackagedListener(new VideoPackagedListener() {
            public void onStartedPackaged() {
            }

            public void onStopPackaged(MP4Info info) {
                packaged.add(info);
            }
        });

        controller.play();
        // The engine takes the picture size from the stream.
        controller.startRecordToMP4(output, 0, 0, 0, FRAME_RATE);
        for (H264Frame frame : frames) {
            controller.InputMediaH264(frame);
        }
        // Polls every 20 ms until onVideoFrameUsed has counted every unit; there is no time limit.
        while (shown.get() < frames.size()) {
            Thread.sleep(20);
        }
        controller.stopRecordToMP4();
        // poll gives null if no packaged result arrives within 60 s, and null is then printed.
        MP4Info info = packaged.poll(60, TimeUnit.SECONDS);
        int[] size = controller.getVideoResolution();
        controller.stop();

        System.out.println(frames.size() + " frames, video " + size[0] + "x" + size[1]);
        System.out.println(info);
    }

    /** Splits an Annex-B stream into access units; those holding an IDR slice are key frames. */
    private static List<H264Frame> accessUnits(byte[] s) {
        List<H264Frame> frames = new ArrayList<>();
        int start = 0;
        boolean slice = false, key = false;
        // The bound i + 4 < length keeps the NAL header and s[i + 4] in range. For example, in 00
        // 00 00 01 67 .. 00 00 00 01 68 .. 00 00 01 65 88 .. 00 00 01 41 9A, the SPS and PPS
        // cannot cut because no slice is open yet. 65 opens a slice and sets key. 41 has the top
        // bit of 9A set, so the unit closes before its start code.
        for (int i = 0; i + 4 < s.length; i++) {
            if (s[i] != 0 || s[i + 1] != 0 || s[i + 2] != 1) {
                continue;
            }
            int type = s[i + 3] & 0x1F;
            boolean isSlice = type == 1 || type == 5;
            // A slice whose first_mb_in_slice is 0, or SEI, SPS, PPS or a delimiter, opens a unit.
            if (slice && (isSlice && (s[i + 4] & 0x80) != 0 || type >= 6 && type <= 9)) {
                // With a four-byte start code, the extra leading zero belongs to the next unit, so
                // the cut moves back one byte.
                int end = s[i - 1] == 0 ? i - 1 : i;
                frames.add(frame(Arrays.copyOfRange(s, start, end), key, frames.size()));
                start = end;
                slice = key = false;
            }
            slice |= isSlice;
            key |= type == 5;
            // Skips the rest of the start code; the loop's own increment then lands on the NAL
            // header byte.
            i += 2;
        }
        // The tail after the last cut is always added, so a stream with no start code gives one
        // unit holding all its bytes.
        frames.add(frame(Arrays.copyOfRange(s, start, s.length), key, frames.size()));
        return frames;
    }

    private static H264Frame frame(byte[] unit, boolean key, int number) {
        H264Frame frame = new H264Frame();
        frame.h264 = unit;
        frame.setSize(unit.length);
        frame.frameModel = key ? 1 : 0;
        frame.frameRate = FRAME_RATE;
        frame.frameNum = number;
        // Frame n is stamped n * 1000 / 10 ms; for example, frame 3 is stamped at 300 ms.
        frame.frameTimeStamp = number * 1000L / FRAME_RATE;
        return frame;
    }
}
