/*
 * Carries one stopped session's path, id, rotation and frame rate into packageToMp4, off the
 * recorder lock.
 */
package com.jalvivia.sdk.mp4;

import com.jalvivia.sdk.MP4Info;
import com.jalvivia.sdk.utlis.CodecConstant;

/**
 * Background job for stopRecording(). It packages the session, then sends the same MP4Info to both
 * listeners with NOTIFY_END_RCD.
 */
final class PackageTask implements Runnable {

	private String path;
    private String sessionId;
    private Mp4Recorder recorder;
    private int rotation, frameRate;

    PackageTask(Mp4Recorder recorder, String path, String sessionId, int rotation, int frameRate) {
    	this.recorder = recorder;
        this.path = path;
        this.sessionId = sessionId;
        this.rotation = rotation;
        this.frameRate = frameRate;
    }

    @Override
    public final void run() {
        final MP4Info info = recorder.packageToMp4(path, sessionId, rotation, frameRate);
        // Listeners are read from the recorder when packaging ends, not when the task was queued,
        // and the packaged listener is called first.
        if (recorder.packagedListener != null) {
        	recorder.packagedListener.onStopPackaged(info);
        }
        if (recorder.filterListener != null) {
        	recorder.filterListener.onCodecNotify(CodecConstant.NOTIFY_END_RCD, info);
        }
    }
}
