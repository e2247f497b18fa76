package com.jalvivia.sdk.mp4;

/**
 * Holds the single Mp4Recorder.
 */
final class RecorderHolder {
    static Mp4Recorder instance = new Mp4Recorder();
}
