/*
 * Mutable holder for one audio frame: raw bytes in AudioBuff plus sample rate, frame rate,
 * timestamp, type and a decibel value. Apart from sampRate the fields are public and also wrapped
 * by accessors, so direct writes and setters change the same state. setAudioBuff keeps the
 * caller's array, not a copy.
 */
package com.jalvivia.sdk;

public class AudioFrame {
    public int AudioDB;
    private int sampRate;
    public int frameRate;
    public long frameTimeStamp;
    public int frameType;
    public byte[] AudioBuff;


    public int getSampRate() {
        return sampRate;
    }

    public void setSampRate(int sampRate) {
        this.sampRate = sampRate;
    }

    public byte[] getAudioBuff() {
        return AudioBuff;
    }

    public void setAudioBuff(byte[] audioBuff) {
        AudioBuff = audioBuff;
    }

    public int getFrameType() {
        return frameType;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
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

    public int getAudioDB() {
        return AudioDB;
    }

    public void setAudioDB(int audioDB) {
        AudioDB = audioDB;
    }

	public AudioFrame() {
	}
}
