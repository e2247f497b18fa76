/*
 * Background job queued by stopRecording(boolean). It packages the stopped session when asked to,
 * and otherwise only reports the empty MP4Info built at stop time. In both cases it notifies the
 * packaged listener, then the filter listener with NOTIFY_END_RCD.
 */
package com.jalvivia.sdk.mp4;

import com.jalvivia.sdk.MP4Info;
import com.jalvivia.sdk.utlis.CodecConstant;

final class StopTask implements Runnable {

	private boolean packageFile;
    private MP4Info info;
    private String path;
    private String sessionId;
    private Mp4Recorder recorder;
    private int rotation, frameRate;

    StopTask(Mp4Recorder recorder, boolean packageFile, MP4Info info, String path, String sessionId,
             int rotation, int frameRate) {
    	this.recorder = recorder;
        this.packageFile = packageFile;
        this.info = info;
        this.path = path;
        this.sessionId = sessionId;
        this.rotation = rotation;
        this.frameRate = frameRate;
    }

    @Override
    public final void run() {
        // Without packaging, no output file is written and the session's scratch files stay until
        // a later clearOldCache pass.
        if (!packageFile) {
            if (recorder.packagedListener != null) {
            	recorder.packagedListener.onStopPackaged(info);
            }
            if (recorder.filterListener != null) {
            	recorder.filterListener.onCodecNotify(CodecConstant.NOTIFY_END_RCD, info);
            }
        } else {
            // This result replaces the stored info, which is used only on the branch above.
            final MP4Info info = recorder.packageToMp4(path, sessionId, rotation, frameRate);
            if (recorder.packagedListener != null) {
            	recorder.packagedListener.onStopPackaged(info);
            }
            if (recorder.filterListener != null) {
            	recorder.filterListener.onCodecNotify(CodecConstant.NOTIFY_END_RCD, info);
            }
        }
    }
}
