/*
 * Drains the shared static play queue into the manager's AudioTrack on its own thread. Each pass
 * writes the head byte array whole, and the thread checks again every 10 ms while the queue is
 * empty.
 */
package com.jalvivia.sdk.utlis;

/**
 * Writes the play queue to the AudioTrack, oldest first, while audio playing is enabled.
 */
final class AudioWriteThread extends Thread {
    private MediaStreamManager manager;

    AudioWriteThread(MediaStreamManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        while (manager.audioPlayEnabled) {
            if (MediaStreamManager.audioPlayQueue.size() > 0) {
                byte[] buff = (byte[]) MediaStreamManager.audioPlayQueue.peek(0);
                MediaStreamManager.audioPlayQueue.removeFirst(0);
                manager.audioTrack.write(buff, 0, buff.length);
            } else {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread even while audioPlayEnabled is still true.
                    return;
                }
            }
        }
    }
}
