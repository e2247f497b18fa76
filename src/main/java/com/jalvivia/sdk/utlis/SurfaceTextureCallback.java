/*
 * Rebinds the manager's render surface to a TextureView. When a texture becomes available, it
 * stores the new size, releases any earlier Surface and asks the manager to wrap the texture and
 * bind it for the chosen stream. On destruction it releases the wrapping Surface.
 */
package com.jalvivia.sdk.utlis;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.jalvivia.sdk.log.LogCodec;

final class SurfaceTextureCallback implements TextureView.SurfaceTextureListener {
    private MediaStreamManager manager;
    private String stream;

    SurfaceTextureCallback(MediaStreamManager manager, String stream) {
        this.manager = manager;
        this.stream = stream;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        LogCodec.log("TextureView H265 ---------> onSurfaceTextureAvailable");
        // The size is stored first, because attachSurface passes surfaceWidth and surfaceHeight on
        // to the filter holder.
        manager.surfaceWidth = width;
        manager.surfaceHeight = height;
        // The old Surface is released before attachSurface replaces the field with a new one.
        if (manager.surface != null) {
            manager.surface.release();
        }
        manager.attachSurface(surfaceTexture, stream);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        LogCodec.log("TextureView H265 ---------> onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        LogCodec.log("TextureView H265 ---------> onSurfaceTextureDestroyed");
        if (manager.surface != null) {
            manager.surface.release();
        }
        // Returning false means the view does not release the SurfaceTexture; only the wrapping
        // Surface was released above.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }
}
