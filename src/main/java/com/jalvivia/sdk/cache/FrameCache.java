/*
 * Holds a first-in-first-out queue of CacheFiles frames in a SyncQueue: producers push at the
 * tail, and a consumer peeks at the head, then discards it. getInstance returns one shared
 * instance, but the public constructor can still make separate ones.
 */
package com.jalvivia.sdk.cache;

import com.jalvivia.sdk.CacheFiles;
import com.jalvivia.sdk.utlis.SyncQueue;

/**
 * A cache for frames.
 *
 * @see CacheFiles
 */
public final class FrameCache {

    private SyncQueue queue;

    public static FrameCache getInstance() {
        return FrameCacheHolder.instance;
    }

    public FrameCache() {
        queue = new SyncQueue();
    }

    public final void push(CacheFiles frame) {
        queue.add(frame);
    }

    public final void clear() {
        queue.clear();
    }

    /**
     * Returns null on an empty queue, because the failed get(0) is caught. peek and discardFirst
     * are two separate calls, so with several consumers another thread may discard between them.
     */
    public final CacheFiles peek() {
        try {
            return (CacheFiles) queue.peek(0);
        } catch (Exception e) {
            return null;
        }
    }

    public final void discardFirst() {
        try {
            queue.removeFirst(0);
        } catch (Exception e) {
            return;
        }
    }

    public final int size() {
        return queue.size();
    }
}
