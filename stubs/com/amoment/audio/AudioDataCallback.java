/*
 * Part of the stand-in for the third-party capture library (see AudioRecorderHolder).
 */
package com.amoment.audio;

public interface AudioDataCallback {

    void onAudioData(short[] buffer, int length);
}
