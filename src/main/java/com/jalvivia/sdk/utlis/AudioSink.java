package com.jalvivia.sdk.utlis;

/**
 * 音频数据
 */
public class AudioSink {
    final MediaStreamManager owner;

    public void deliverAudio(byte[] audioData) {



        // Both branches drop null data or audio while playback is off, and otherwise enqueue to
        // the static audioPlayQueue.
        if (owner.apmEnabled) {
            if (audioData == null || !owner.audioPlayEnabled) {
                return;
            }



            MediaStreamManager.audioPlayQueue.add(audioData);

        } else {
            if (audioData == null || !owner.audioPlayEnabled) {
                return;
            }
            MediaStreamManager.audioPlayQueue.add(audioData);
        }

    }

     AudioSink(MediaStreamManager owner){
        this.owner = owner;

    }
}
