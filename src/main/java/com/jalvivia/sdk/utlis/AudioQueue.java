/*
 * Buffers audio bytes first in, first out in a ring that grows when a write would not fit. Threads
 * share start and count only through the synchronized methods, so a writer thread and a reader
 * thread can use one queue.
 */
package com.jalvivia.sdk.utlis;

/**
 * Thread-safe byte FIFO. The capacity is where the buffer starts; it grows as bytes are written.
 */
public final class AudioQueue {
    private byte[] buffer;
    private int start, count;

    public AudioQueue() {
        this(4096);
    }

    public AudioQueue(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized void write(byte[] data) {
        if (count + data.length > buffer.length) {
            // Growing copies the live bytes to the front so start can reset to 0. For example, an
            // 8-byte buffer holding 6 that is given 5 more grows to max(16, 11) = 16.
            byte[] grown = new byte[Math.max(buffer.length * 2, count + data.length)];
            copyOut(grown, count);
            buffer = grown;
            start = 0;
        }
        int end = (start + count) % buffer.length;
        // A write may wrap. With length 8, start 5 and count 2, end is 7, so 1 byte goes to index
        // 7 and the rest go from index 0 on.
        int first = Math.min(data.length, buffer.length - end);
        System.arraycopy(data, 0, buffer, end, first);
        System.arraycopy(data, first, buffer, 0, data.length - first);
        count += data.length;
    }

    public synchronized int available() {
        return count;
    }

    /**
     * @return the oldest n bytes, or all there are when fewer
     */
    public synchronized byte[] read(int n) {
        byte[] out = new byte[Math.min(n, count)];
        copyOut(out, out.length);
        start = (start + out.length) % buffer.length;
        count -= out.length;
        return out;
    }

    public synchronized void clear() {
        start = 0;
        count = 0;
    }

    private void copyOut(byte[] out, int n) {
        int first = Math.min(n, buffer.length - start);
        System.arraycopy(buffer, start, out, 0, first);
        System.arraycopy(buffer, 0, out, first, n - first);
    }
}
