package com.jalvivia.sdk.utlis;

/**
 * While recording, encodes the decoded G.711 audio as AAC and hands it to the recorder.
 */
final class RecordAudioThread extends Thread {
    /**
     * 1024 16-bit samples, one AAC frame.
     */
    private static final int CHUNK_BYTES = 2048;
    private MediaStreamManager manager;

    RecordAudioThread(MediaStreamManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        while (manager.recordEnabled) {
            if (manager.audioDecodeBuffer.available() >= CHUNK_BYTES) {
                manager.writeRecordAudio(manager.adtsEncoder.encode(manager.audioDecodeBuffer.read(CHUNK_BYTES)));
            } else {
                try {
                    sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        manager.audioDecodeBuffer.clear();
    }
}
