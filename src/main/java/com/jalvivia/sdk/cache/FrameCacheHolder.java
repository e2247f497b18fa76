/*
 * Holds the shared FrameCache that getInstance returns, built on first access.
 */
package com.jalvivia.sdk.cache;

final class FrameCacheHolder {
    static FrameCache instance = new FrameCache();
}
