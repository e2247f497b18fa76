/*
 * Callbacks that receive H264 and audio frames, RGB pixels with their size and a last-frame flag,
 * and integer-coded notices.
 */
package com.jalvivia.sdk.interfaces;

import com.jalvivia.sdk.AudioFrame;
import com.jalvivia.sdk.H264Frame;

public interface AVFilterListener {

    void onVideoFrameUsed(H264Frame videoFrame);

    void onAudioFrameUsed(AudioFrame audioFrame);
    
    void onLastFrameRgbData(int[] pixels, int width, int height, boolean lastFrame);
    
    void onAudioRecordData(AudioFrame audioFrame);

    void onCodecNotify(int arg, Object obj);
}
