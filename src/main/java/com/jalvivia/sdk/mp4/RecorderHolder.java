package com.jalvivia.sdk.mp4;

/**
 * Holds the single Mp4Recorder, built through the package-private byte constructor because the
 * no-argument one is private.
 */
final class RecorderHolder {
    static Mp4Recorder instance = new Mp4Recorder((byte) 0);
}
