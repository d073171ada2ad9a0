/*
 * Pools fixed-size byte arrays for camera frames: startCount arrays are allocated up front and the
 * pool may grow to maxCount. requestBuffer hands out an array and marks it unavailable, and
 * returnBuffer marks the same array available again. Every method except the constructor locks on
 * the list.
 */
package com.dalromex.fonup.util.camera;

import java.util.LinkedList;

public class FrameBufferQueue {

    private LinkedList<FrameBuffer> mBuffers;
    private int mBufferSize;
    private int mMaxBufferCount;
    private int mStartBufferCount;

    private class FrameBuffer {
        byte[] buffer;
        boolean isAvailable;

        FrameBuffer(byte[] buff) {
            buffer = buff;
            isAvailable = true;
        }

        @Override
        public boolean equals(Object o) {
            FrameBuffer other = (FrameBuffer) o;
            // Arrays compare by identity, so returnBuffer only finds the very array that
            // requestBuffer handed out; any other array leaves the pool unchanged.
            return buffer.equals(other.buffer);
        }
    }

    public FrameBufferQueue(int startCount, int maxCount, int buffSize) {
        mMaxBufferCount = maxCount;
        mStartBufferCount = startCount;
        mBufferSize = buffSize;
        mBuffers = new LinkedList<FrameBufferQueue.FrameBuffer>();
        for (int i = 0; i < mStartBufferCount; i++) {
            mBuffers.add(new FrameBuffer(new byte[mBufferSize]));
        }
    }

    public void clear() {
        synchronized (mBuffers) {
            mBuffers.clear();
        }
    }

    public void returnBuffer(byte[] buffer) {
        synchronized (mBuffers) {
            int idx = mBuffers.indexOf(new FrameBuffer(buffer));
            if (idx != -1) {
                mBuffers.get(idx).isAvailable = true;
            }
        }
    }

    public byte[] requestBuffer() {
        byte[] ret = null;
        synchronized (mBuffers) {
            // Only the head is checked. An available head moves to the tail and is handed out.
            // Otherwise a new array is added, unless the pool already holds maxCount, in which
            // case null is returned. After clear the list is empty and null is returned too.
            if (!mBuffers.isEmpty()) {
                FrameBuffer fb = mBuffers.getFirst();
                if (fb.isAvailable) {
                    fb.isAvailable = false;
                    mBuffers.removeFirst();
                    mBuffers.addLast(fb);
                } else {
                    if (mBuffers.size() >= mMaxBufferCount) {
                        return ret;
                    } else {
                        fb = new FrameBuffer(new byte[mBufferSize]);
                        fb.isAvailable = false;
                        mBuffers.addLast(fb);
                    }
                }
                ret = fb.buffer;
            }
        }
        return ret;
    }
}
