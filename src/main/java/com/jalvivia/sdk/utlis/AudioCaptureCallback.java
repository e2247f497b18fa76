/*
 * Takes microphone samples from the audio recorder, optionally runs them through the manager's
 * APM, packs them as little-endian 16-bit bytes and passes them to the manager's
 * onAudioRecordData. With APM on, G711-mode audio is regrouped into 640-byte chunks. AAC mode, and
 * the APM-off path, forward each callback's frame whole.
 */
package com.jalvivia.sdk.utlis;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.amoment.audio.AudioDataCallback;

final class AudioCaptureCallback implements AudioDataCallback {
    private MediaStreamManager manager;

    AudioCaptureCallback(MediaStreamManager manager) {
        this.manager = manager;
    }

    /**
     * Amoment 采集
     */
    @Override
    public void onAudioData(short[] audioBuffer, int audioLen) {

        /*Amoment采集*/
        byte[] frame = new byte[audioLen << 1];


        if (manager.apmEnabled) {
            // With apmCallsPerFrame at 1 this runs once, at offset 0. At 0 the body never runs, so
            // the division is never reached.
            for (int j = 0; j < manager.apmCallsPerFrame; j++) {
                int offset = j * audioBuffer.length / manager.apmCallsPerFrame;
                if (manager.apm != null && manager.apm.getInit()) {
                    // The stream delay is set again before every capture call, not once at APM
                    // setup.
                    manager.apm.SetStreamDelay(60);
                    manager.apm.ProcessCaptureStream(audioBuffer, offset);
                }
            }

            // Packing runs only after the APM loop has been given audioBuffer. frame was sized
            // audioLen << 1, so 80 samples give 160 bytes.
            ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioBuffer);
            /*AAC模式直接回调*/
            if (manager.audioType == 1) {
                // In AAC mode each callback's frame goes straight to the encoder with no
                // regrouping.
                manager.onAudioRecordData(frame);
            } else {
                manager.audioOutputBuffer.write(frame);
                // 640 bytes are 320 samples, 40 ms at 8 kHz. At most one chunk leaves per
                // callback, and any surplus waits in audioOutputBuffer for later callbacks.
                if (manager.audioOutputBuffer.available() >= 640) {
                    byte[] newBuff = manager.audioOutputBuffer.read(640);

                    manager.onAudioRecordData(newBuff);
                }
            }
        } else {
            // Without APM there is no buffering, whatever audioType is.
            ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioBuffer);
            manager.onAudioRecordData(frame);
        }
    }
}
