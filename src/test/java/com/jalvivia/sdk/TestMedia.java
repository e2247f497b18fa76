package com.jalvivia.sdk;

import com.jalvivia.media.sdk.NativeMediaCodec;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Inputs for the tests: H.264 made by JCodec's encoder, and a tone as PCM or G.711 A-law.
 */
public final class TestMedia {
    /** Studio-range luma that decodes to RGB 255 and 0. */
    public static final int WHITE = 235, BLACK = 16;

    /**
     * Annex-B access units of width x height pictures, the left half white and the right half
     * black; the first is a key frame with SPS and PPS.
     */
    public static List<H264Frame> h264(int width, int height, int count, int frameRate) {
        H264Encoder encoder = H264Encoder.createH264Encoder();
        List<H264Frame> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Picture picture = Picture.create(width, height, ColorSpace.YUV420J);
            byte[] luma = picture.getPlaneData(0);
            for (int p = 0; p < luma.length; p++) {
                luma[p] = (byte) ((p % width < width / 2 ? WHITE : BLACK) - 128);
            }
            ByteBuffer data = encoder.encodeFrame(picture,
                    ByteBuffer.allocate(encoder.estimateBufferSize(picture))).getData();
            H264Frame frame = new H264Frame();
            frame.h264 = new byte[data.remaining()];
            data.get(frame.h264);
            frame.frameModel = i % encoder.getKeyInterval() == 0 ? 1 : 0;
            frame.frameRate = frameRate;
            frame.frameNum = i;
            frames.add(frame);
        }
        return frames;
    }

    /** 16-bit little-endian PCM of a 400 Hz tone at 8 kHz, starting at sample {@code from}. */
    public static byte[] tone(int from, int samples, int amplitude) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = toneSample(from + i, amplitude);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    public static short toneSample(int index, int amplitude) {
        return (short) (amplitude * Math.sin(2 * Math.PI * 400 * index / 8000.0));
    }

    public static byte[] aLawTone(int samples) {
        return new NativeMediaCodec(null).encodePCM(tone(0, samples, 8000), samples * 2);
    }

    /** One ADTS frame (AAC LC, 8 kHz, mono) around a payload of the given size. */
    public static byte[] adts(int payload) {
        int length = payload + 7;
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xF1;
        frame[2] = (byte) (1 << 6 | 11 << 2);
        frame[3] = (byte) (1 << 6 | length >> 11);
        frame[4] = (byte) ((length & 0x7FF) >> 3);
        frame[5] = (byte) ((length & 7) << 5 | 0x1F);
        frame[6] = (byte) 0xFC;
        for (int i = 7; i < length; i++) {
            frame[i] = (byte) i;
        }
        return frame;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
