/*
 * Stand-in for the maker's native audio codec library, which can't be had here: G.711 A-law
 * decoding written out.
 */
package com.jalvivia.media.sdk;

public class NativeAudioCodec {
    private static final NativeAudioCodec instance = new NativeAudioCodec();

    public static NativeAudioCodec getInstance() {
        return instance;
    }

    /**
     * G.711 A-law to 16-bit little-endian PCM.
     */
    public byte[] decodeG711a(byte[] data, int len) {
        byte[] pcm = new byte[len * 2];
        for (int i = 0; i < len; i++) {
            int a = (data[i] ^ 0x55) & 0xFF;
            int t = (a & 0xF) << 4;
            int seg = (a & 0x70) >> 4;
            if (seg == 0) {
                t += 8;
            } else {
                t = (t + 0x108) << (seg - 1);
            }
            short sample = (short) ((a & 0x80) != 0 ? t : -t);
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
