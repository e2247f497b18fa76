/*
 * Keeps the manager's surface size and Surface in step with a SurfaceView's holder. Only
 * surfaceChanged acts; creation and destruction leave the manager untouched.
 */
package com.jalvivia.sdk.utlis;

import android.view.SurfaceHolder;

import com.jalvivia.sdk.log.LogCodec;

final class SurfaceHolderCallback implements SurfaceHolder.Callback {
    private MediaStreamManager manager;

    SurfaceHolderCallback(MediaStreamManager manager) {
        this.manager = manager;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        LogCodec.log("H265 ---------> surfaceChanged");
        manager.surfaceWidth = width;
        manager.surfaceHeight = height;
        LogCodec.log("H265 ---------> holderWidth :" + manager.surfaceWidth);
        LogCodec.log("H265 ---------> holderHeight :" + manager.surfaceHeight);
        // The Surface is taken from the manager's surfaceHolder, set by setSurfaceView, rather
        // than from the callback's argument.
        manager.surface = manager.surfaceHolder.getSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }
}
