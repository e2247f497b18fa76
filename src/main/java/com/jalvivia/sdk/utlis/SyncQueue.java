/*
 * Appends objects at the tail and reads or removes them only at index 0, so it behaves as a
 * first-in-first-out queue. Each single call takes the synchronized list's lock, but a sequence of
 * calls does not.
 */
package com.jalvivia.sdk.utlis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 线程的同步数据队列
 *
 */
public class SyncQueue {

    private List list;

    public SyncQueue(){
        list = Collections.synchronizedList(new ArrayList());
    }

    public final void add(Object object) {
        list.add(object);
    }

    public final void removeFirst(int i) {
        list.remove(0);
    }

    public final int size() {
        return list.size();
    }

    public final void clear() {
        list.clear();
    }

    /**
     * Reads the head; on an empty list get(0) throws IndexOutOfBoundsException, which FrameCache
     * catches.
     */
    public final Object peek(int index) {
        return list.get(0);
    }
}
