package com.jalvivia.sdk.utlis;

/**
 * 音频数据
 */
public class AudioSink {
    final MediaStreamManager owner;

    public void deliverAudio(byte[] audioData) {



        // Both branches drop null data or audio while playback is off, and otherwise enqueue to
        // the static audioQueue.
        if (owner.apmEnabled) {
            if (audioData == null || !owner.audioPlayEnabled) {
                return;
            }



            MediaStreamManager.audioQueue.enqueue (audioData);

        } else {
            if (audioData == null || !owner.audioPlayEnabled) {
                return;
            }
            MediaStreamManager.audioQueue.enqueue(audioData);
        }

    }

     AudioSink(MediaStreamManager owner){
        this.owner = owner;

    }
}
