/*
 * Runs the decode-and-display loop for MediaStreamManager. Each pass takes the oldest H.264 frame
 * from the shared static queue, decodes it through the manager's codec, reports size changes and
 * the used frame to the filter listener, then sleeps out the rest of the frame interval.
 * videoRunning is read again on every pass, so clearing it stops the thread after the current
 * frame.
 */
package com.jalvivia.sdk.utlis;

import android.view.Surface;

import com.jalvivia.sdk.H264Frame;
import com.jalvivia.sdk.log.LogCodec;

/**
 * Decodes queued frames and shows them until videoRunning goes false.
 */
final class VideoThread extends Thread {
    private MediaStreamManager manager;
    private Surface boundSurface;

    VideoThread(MediaStreamManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void run() {
        while (manager.videoRunning) {
            if (MediaStreamManager.frameQueue.size() == 0) {
                // An empty queue costs a full frame interval before the next check.
                manager.sleepFrame((long) manager.frameIntervalMs);
                continue;
            }
            H264Frame frame = (H264Frame) MediaStreamManager.frameQueue.peek(0);
            MediaStreamManager.frameQueue.removeFirst(0);

            // A TextureView's surface is bound through the filter holder, not through the codec.
            Surface surface = AvFilterHolderSingleton.INSTANCE.surface;
            if (surface != null && surface != boundSurface) {
                boundSurface = surface;
                manager.codec.bindSurface(surface);
            }
            manager.lastDecodeMs = System.currentTimeMillis();
            manager.codec.h264ToRGB(frame.h264, frame.h264.length);

            // The size is read after each decode and compared with the last one seen, so the
            // listener hears once per change, not once per frame.
            int[] resolution = manager.codec.getResolution();
            if (resolution[0] != manager.lastWidth || resolution[1] != manager.lastHeight) {
                manager.lastWidth = resolution[0];
                manager.lastHeight = resolution[1];
                if (manager.avFilterListener != null) {
                    manager.avFilterListener.onCodecNotify(CodecConstant.NOTIFY_RESOLUTION_CHANGE, resolution);
                }
            }
            manager.deliverLastFrame(resolution[0], resolution[1], false);
            if (manager.avFilterListener != null) {
                manager.avFilterListener.onVideoFrameUsed(frame);
            }

            // The interval is counted from the start of decoding. With frameIntervalMs 100 and 30
            // ms spent decoding and delivering, the thread sleeps 70 ms; if the work takes the
            // whole interval or longer, it does not sleep.
            long wait = (long) manager.frameIntervalMs - (System.currentTimeMillis() - manager.lastDecodeMs);
            if (wait > 0) {
                manager.sleepFrame(wait);
            }
        }

        // Clearing the field lets startThreads create a new thread; the queue is emptied so a
        // restart does not show stale frames.
        manager.videoThread = null;
        MediaStreamManager.frameQueue.clear();
        LogCodec.log("VideoThread------>Release");
    }
}
