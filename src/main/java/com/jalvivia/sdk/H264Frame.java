/*
 * Serializable holder for one H.264 frame: the encoded bytes with frame model, rate, number,
 * timestamp, data type and size. XmMovieViewController passes it to the engine for live input or
 * recording. Serializing writes the whole byte array along with the metadata.
 */
package com.jalvivia.sdk;

import java.io.Serializable;

public class H264Frame implements Serializable {

    public int frameModel;
    public int frameRate;
    public int frameNum;
    public long frameTimeStamp;
    public byte[] h264;
    private int dataType;
    /**
     * size is stored separately from h264.length and nothing here ties the two together, so
     * whoever fills the frame sets both.
     */
    private int size;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
    
    public byte[] getH264() {
        return h264;
    }

    public void setH264(byte[] h264) {
        this.h264 = h264;
    }

    public int getFrameModel() {
        return frameModel;
    }
  
    public void setFrameModel(int frameModel) {
        this.frameModel = frameModel;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public long getFrameTimeStamp() {
        return frameTimeStamp;
    }

    public void setFrameTimeStamp(long frameTimeStamp) {
        this.frameTimeStamp = frameTimeStamp;
    }

    public int getFrameNum() {
        return frameNum;
    }

    public void setFrameNum(int frameNum) {
        this.frameNum = frameNum;
    }

	public H264Frame() {
		super();
	}
}
