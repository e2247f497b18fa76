/*
 * Plays back network audio for the manager: a loop that runs while audioRunning is true and drains
 * audioInputBuffer 320 bytes at a time. It decodes each chunk as G711 and routes the PCM to the
 * static play queue and, while recording, to audioDecodeBuffer. Setting audioRunning to false ends
 * the loop. On exit the thread clears its own reference in the manager and empties its queues,
 * which lets startThreads or startPlayback create a fresh thread.
 */
package com.jalvivia.sdk.utlis;

import com.jalvivia.media.sdk.NativeAudioCodec;
import com.jalvivia.sdk.log.LogCodec;

final class AudioPlaybackThread extends Thread {
    private MediaStreamManager manager;

    AudioPlaybackThread(MediaStreamManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        // Thread is built here without a Runnable, so the superclass run does nothing.
        super.run();
        while (manager.audioRunning) {
            // Waits for 320 bytes. G711 carries one byte per sample, so that is 40 ms at 8 kHz.
            // Until then, and while the stream is not G711, the thread sleeps 40 ms per pass.
            if (manager.audioInputBuffer.available() >= 320) {
                try {
                    byte[] buff;
                    if (manager.audioType == 0) {    //G711
                        byte[] inputBuff = manager.audioInputBuffer.read(320);
                        buff = NativeAudioCodec.getInstance().decodeG711a(inputBuff, inputBuff.length);
                        // With APM on, decoded audio is forwarded only while an initialised apm
                        // exists; otherwise each chunk is read and then dropped.
                        if (manager.apmEnabled) {
                            if (manager.apm != null && manager.apm.getInit()) {
                                if (buff != null) {
                                    if (manager.recordEnabled) {
                                        manager.audioDecodeBuffer.write(buff);
                                    }
                                    if (manager.audioPlayEnabled) {
                                        // audioPlayQueue is static, so every manager instance
                                        // shares it.
                                        MediaStreamManager.audioPlayQueue.add(buff);
                                    }
                                }
                            }
                        } else {
                            if (buff != null) {
                                if (manager.audioPlayEnabled) {
                                    MediaStreamManager.audioPlayQueue.add(buff);
                                }
                                if (manager.recordEnabled) {
                                    manager.audioDecodeBuffer.write(buff);
                                }

                            }
                        }

                    } else if (manager.audioType == 1) {    //AAC
                        // Non-G711 data is not read here, so the buffer stays at or above 320
                        // bytes and the loop keeps sleeping until audioType changes or
                        // audioRunning goes false.
                        sleep(40);
                    } else {
                        sleep(40);
                    }


                } catch (Exception e) {

                }

            } else {
                try {
                    sleep(40);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // startThreads and the startPlayback methods create a new thread only when this field is
        // null and audioRunning is false, so clearing it here makes a restart possible.
        manager.audioPlaybackThread = null;
        MediaStreamManager.pcmQueue.clear();
        // Bytes still queued when playback stops are thrown away, so a restart does not play stale
        // audio.
        manager.audioInputBuffer.clear();
        LogCodec.log("AudioPCMThread------>Release");
    }
}
