package com.jalvivia.sdk;

/**
 * Result of one packaging: the MP4 file's path and whether it was written. The result stays false
 * until Mp4Recorder sets it.
 */
public class MP4Info {
    public String filePath;
    public boolean result;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "MP4Info{filePath=" + filePath + ", result=" + result + "}";
    }

	public MP4Info() {
	}
}
