package com.jalvivia.sdk.utlis;

import android.view.Surface;

import com.jalvivia.sdk.interfaces.AVFilterListener;

/**
 * 滤镜容器：保存回调与TextureView的Surface
 */
enum AvFilterHolderSingleton {
    INSTANCE;

    AVFilterListener listener;
    /**
     * The TextureView's surface; VideoThread hands it to the codec.
     */
    volatile Surface surface;

    void bindSurface(Surface surface, int width, int height, String stream) {
        this.surface = surface;
    }

    void clearSurface() {
        surface = null;
    }
}
