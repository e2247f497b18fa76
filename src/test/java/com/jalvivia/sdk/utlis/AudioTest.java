/*
 * Robolectric tests of the controller's audio paths. Playback of G.711 and AAC is captured from
 * every AudioTrack write into played through a ShadowAudioTrack listener. Talkback takes a
 * scripted ShadowAudioRecord tone as microphone input and reports to recorded through
 * onAudioRecordData. Tone checks compare decoded samples with the generating sine, so reordering
 * or gaps fail. Echo and noise support are checked against the APM flag, and voice-effect settings
 * against the capture library's holder.
 */
package com.jalvivia.sdk.utlis;

import static com.jalvivia.sdk.TestMedia.adts;
import static com.jalvivia.sdk.TestMedia.aLawTone;
import static com.jalvivia.sdk.TestMedia.await;
import static com.jalvivia.sdk.TestMedia.toneSample;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.amoment.audio.AudioRecorderHolder;
import com.jalvivia.media.sdk.NativeAudioCodec;
import com.jalvivia.sdk.AudioFrame;
import com.jalvivia.sdk.H264Frame;
import com.jalvivia.sdk.XmMovieViewController;
import com.jalvivia.sdk.frame.FrameAV;
import com.jalvivia.sdk.interfaces.AVFilterListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final XmMovieViewController controller = new XmMovieViewController();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * The list is synchronized so adds from the callback and reads from the test thread do not
     * race.
     */
    private final List<AudioFrame> recorded = Collections.synchronizedList(new ArrayList<>());
    private final ShadowAudioTrack.OnAudioDataWrittenListener trackListener =
            (track, data, format) -> played.write(data, 0, data.length);

    @Before
    public void setUp() {
        XmMovieViewController.init(RuntimeEnvironment.getApplication());
        // The listener is registered statically on ShadowAudioTrack, so tearDown must remove it,
        // or it would keep writing into this instance's played during later tests.
        ShadowAudioTrack.addAudioDataListener(trackListener);
        controller.setFilterListener(new AVFilterListener() {
            public void onVideoFrameUsed(H264Frame videoFrame) {
            }

            public void onAudioFrameUsed(AudioFrame audioFrame) {
            }

            public void onLastFrameRgbData(int[] pixels, int width, int height, boolean lastFrame) {
            }

            public void onAudioRecordData(AudioFrame audioFrame) {
                recorded.add(audioFrame);
            }

            public void onCodecNotify(int arg, Object obj) {
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        // Talkback, playback and the video thread are all stopped before releaseAudio. The shadow
        // source and listener are then reset so nothing carries into the next test.
        controller.talkback(false);
        controller.stop();
        await(() -> controller.getJalvivia().videoThread == null);
        controller.releaseAudio();
        ShadowAudioTrack.removeAudioDataListener(trackListener);
        ShadowAudioRecord.clearSource();
    }

    private static void assertTone(byte[] pcm, int firstSample) {
        for (int i = 0; i < pcm.length / 2; i++) {
            int expected = toneSample(firstSample + i, 8000);
            int actual = (short) ((pcm[2 * i] & 0xFF) | pcm[2 * i + 1] << 8);
            // A-law is lossy, so each sample may differ by 16 plus a sixteenth of its size: 516
            // when 8000 is expected, and 16 near zero.
            assertEquals("sample " + (firstSample + i), expected, actual, 16 + Math.abs(expected) / 16);
        }
    }

    /**
     * The microphone gives a continuous tone, 10 ms a read, as a device does. The answer counts
     * the samples read.
     */
    private static AtomicInteger speak(int amplitude) {
        AtomicInteger next = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = toneSample(next.getAndIncrement(), amplitude);
                }
                return size;
            }
        });
        return next;
    }

    private void playAt8k(int frameType) {
        AudioFrame params = new AudioFrame();
        params.setSampRate(8000);
        params.setFrameType(frameType);
        // The format is set before play, and audio is enabled after it.
        controller.setAudioFrame(params);
        controller.play();
        controller.enableAudio(true);
    }

    @Test
    public void playsG711AsItsPcmInOrder() throws Exception {
        playAt8k(1);
        assertTrue(controller.isEnableAudio());
        // 3200 A-law bytes go in as ten 320-byte chunks. Each byte decodes to one 16-bit sample,
        // so exactly 6400 PCM bytes must come out, no more.
        byte[] alaw = aLawTone(3200);
        for (int i = 0; i < alaw.length; i += 320) {
            byte[] chunk = new byte[320];
            System.arraycopy(alaw, i, chunk, 0, 320);
            controller.InputMediaG711(chunk);
        }
        await(() -> played.size() >= 6400);
        assertEquals(6400, played.size());
        assertTone(played.toByteArray(), 0);

        controller.enableAudio(false);
        assertFalse(controller.isEnableAudio());
    }

    @Test
    public void playsAacFrames() throws Exception {
        playAt8k(3);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            FrameAV frame = new FrameAV();
            frame.setFrameType(1);
            // adts(100 + i) gives frames of 107, 108 and 109 bytes, and played must equal them
            // joined in send order.
            frame.setFrameData(adts(100 + i));
            sent.write(frame.getFrameData(), 0, frame.getFrameData().length);
            controller.InputMediaAudio(frame);
        }
        await(() -> played.size() >= sent.size());
        // Robolectric's codec hands its input on as it is.
        assertArrayEquals(sent.toByteArray(), played.toByteArray());
    }

    @Test
    public void aacDecoderReadsFromTheGivenOffset() throws Exception {
        playAt8k(3);
        byte[] frame = adts(100);
        byte[] buffer = new byte[frame.length + 10];
        // The frame sits 10 bytes into a larger buffer. Getting exactly two copies of it back
        // shows the decoder starts reading at the offset, not at 0.
        System.arraycopy(frame, 0, buffer, 10, frame.length);
        // The codec's first answer is its format; the frame comes out with the next one.
        AacDecoder.getInstance().decode(buffer, 10, frame.length);
        AacDecoder.getInstance().decode(buffer, 10, frame.length);
        await(() -> played.size() >= 2 * frame.length);
        byte[] twice = new byte[2 * frame.length];
        System.arraycopy(frame, 0, twice, 0, frame.length);
        System.arraycopy(frame, 0, twice, frame.length, frame.length);
        assertArrayEquals(twice, played.toByteArray());
    }

    @Test
    public void playbackThreadRestsWhileG711WaitsBehindAnAacStream() throws Exception {
        playAt8k(1);
        MediaStreamManager engine = controller.getJalvivia();
        await(() -> engine.audioPlaybackThread != null);
        // 320 A-law bytes are queued and the format is then switched to AAC (type 3), so the G.711
        // data waits while the test watches the playback thread.
        controller.InputMediaG711(aLawTone(320));
        AudioFrame aac = new AudioFrame();
        aac.setSampRate(8000);
        aac.setFrameType(3);
        controller.setAudioFrame(aac);

        ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
        long thread = engine.audioPlaybackThread.getId();
        long before = cpu.getThreadCpuTime(thread);
        Thread.sleep(400);
        // A thread that spins would use close to the whole 400 ms.
        assertTrue(cpu.getThreadCpuTime(thread) - before < 100_000_000L);
    }

    @Test
    public void talkbackSendsTheMicrophoneAsG711WithItsLevel() throws Exception {
        speak(8000);
        // Codec 0 at 8000 Hz makes the recorder send G.711, reported as frameType 1.
        controller.initAudioRecordAndTrack(0, 8000);
        controller.enableMicDB(true);
        controller.talkback(true);
        assertTrue(controller.isTalkback());
        await(() -> recorded.size() >= 3);
        controller.talkback(false);
        assertFalse(controller.isTalkback());

        for (int k = 0; k < 3; k++) {
            AudioFrame frame = recorded.get(k);
            assertEquals(1, frame.frameType);
            // 10 * log10(mean power per byte): 8000^2 / 2 / 2 for this tone.
            assertEquals(72, frame.AudioDB);
            // With the APM on, each frame holds 320 A-law bytes, which is 320 samples or four
            // 80-sample reads, and frame k must resume the tone at sample 320 k.
            assertEquals(320, frame.AudioBuff.length);
            assertTone(NativeAudioCodec.getInstance().decodeG711a(frame.AudioBuff, 320), 320 * k);
        }
    }

    @Test
    public void talkbackWithoutApmSendsEachChunk() throws Exception {
        speak(8000);
        // Turning the APM off by field before initAudioRecordAndTrack makes each 80-sample read a
        // frame of its own, 80 A-law bytes long.
        controller.getJalvivia().apmEnabled = false;
        controller.initAudioRecordAndTrack(0, 8000);
        controller.talkback(true);
        await(() -> recorded.size() >= 2);
        controller.talkback(false);

        for (int k = 0; k < 2; k++) {
            byte[] alaw = recorded.get(k).AudioBuff;
            assertEquals(80, alaw.length);
            assertTone(NativeAudioCodec.getInstance().decodeG711a(alaw, 80), 80 * k);
        }
    }

    @Test
    public void talkbackAsAacGivesAnAdtsFrameForEveryChunk() throws Exception {
        // Amplitude 0 gives silence, so the level reported must be 0.
        AtomicInteger samples = speak(0);
        controller.initAudioRecordAndTrack(1, 8000);
        controller.enableMicDB(true);
        controller.talkback(true);
        await(() -> recorded.size() >= 2);
        controller.talkback(false);

        AudioFrame frame = recorded.get(0);
        assertEquals(3, frame.frameType);
        assertEquals(0, frame.AudioDB);
        // Each 10 ms chunk (80 samples, 160 bytes) gives an ADTS frame of 167 bytes; the codec's
        // first answer is its format, so the first frame comes with the second.
        int offset = 0;
        // One buffer may hold several ADTS frames. Stepping by 167 checks the sync bytes at every
        // frame start and totals the bytes.
        for (AudioFrame sent : recorded) {
            for (int i = 0; i < sent.AudioBuff.length; i += 167) {
                assertEquals(0xFF, sent.AudioBuff[i] & 0xFF);
                assertEquals(0xF1, sent.AudioBuff[i + 1] & 0xFF);
                offset += 167;
            }
        }
        // The bytes must equal whole 80-sample reads times 167, so no chunk is lost or doubled;
        // for example, 960 samples read give 12 chunks and 2004 bytes.
        assertEquals(samples.get() / 80 * 167, offset);
    }

    @Test
    public void echoAndNoiseSupportFollowTheApm() {
        assertTrue(controller.isAECAailable());
        assertTrue(controller.isNSAvailable());
        controller.getJalvivia().apmEnabled = false;
        // With the APM off, the answers come from the platform's AcousticEchoCanceler and
        // NoiseSuppressor.
        assertEquals(AcousticEchoCanceler.isAvailable(), controller.isAECAailable());
        assertEquals(NoiseSuppressor.isAvailable(), controller.isNSAvailable());
    }

    @Test
    public void voiceEffectSettingsReachTheCaptureLibrary() throws Exception {
        controller.setSoundTouch(true);
        controller.setTempoChange(1.5f);
        controller.setPitchSemiTones(-3);
        AudioRecorderHolder holder = AudioRecorderHolder.getInstance();
        // The settings are checked on private fields of the AudioRecorderHolder singleton, read by
        // reflection.
        assertEquals(true, field(holder, "soundTouch"));
        assertEquals(1.5f, field(holder, "tempoChange"));
        assertEquals(-3, field(holder, "pitchSemiTones"));
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
