/*
 * Plain width and height pair, both zero until set; neither value is range-checked.
 */
package com.jalvivia.sdk;

public class VideoBasic {
    private int width;
    private int height;

    public int getWidth() {
        return width;
    }
    
    public void setWidth(int width) {
        this.width = width;
    }
    
    public int getHeight() {
        return height;
    }
  
    public void setHeight(int height) {
        this.height = height;
    }

	public VideoBasic() {
		super();
	}
}
