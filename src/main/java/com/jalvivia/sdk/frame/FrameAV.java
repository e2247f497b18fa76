package com.jalvivia.sdk.frame;

/**
 * Holder for one audio frame: frameType 1 is AAC with ADTS headers, any other type G.711 A-law.
 */
public class FrameAV {
    public int frameType;
    public byte[] frameData;

    public int getFrameType() {
        return frameType;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    public byte[] getFrameData() {
        return frameData;
    }

    /**
     * Stores the caller's array itself, not a copy.
     */
    public void setFrameData(byte[] frameData) {
        this.frameData = frameData;
    }

	public FrameAV() {
	}
}
