package com.jalvivia.sdk.utlis;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.jalvivia.sdk.log.LogCodec;

/**
 * Rebinds the video surface whenever the TextureView's texture becomes available.
 */
final class SurfaceTextureCallback implements TextureView.SurfaceTextureListener {
    private MediaStreamManager manager;
    private String url;

    SurfaceTextureCallback(MediaStreamManager manager, String url) {
        this.manager = manager;
        this.url = url;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        LogCodec.log("TextureView H265 ---------> onSurfaceTextureAvailable");
        // The size is stored before attachSurface, which passes it to the filter holder.
        manager.surfaceWidth = i;
        manager.surfaceHeight = i1;
        // The previous Surface is released before a new one wraps this texture.
        if (manager.surface != null) {
            manager.surface.release();
        }
        manager.attachSurface(surfaceTexture, url);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
        LogCodec.log("TextureView H265 ---------> onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        LogCodec.log("TextureView H265 ---------> onSurfaceTextureDestroyed");
        if (manager.surface != null) {
            manager.surface.release();
        }
        // Returning false tells Android not to release the SurfaceTexture after this call.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
