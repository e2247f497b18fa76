/*
 * Stand-in for the third-party YUV display helper, which can't be had here: pixel conversions
 * from RGBA bytes (4 a pixel, top row first).
 */
package com.yuv.display;

public class MyBitmapFactory {

    /**
     * @return one opaque ARGB int a pixel, or null for null or empty input
     */
    public static int[] convertByteToColor(byte[] rgba) {
        if (rgba == null || rgba.length == 0) {
            return null;
        }
        int[] colors = new int[rgba.length / 4];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xFF000000 | (rgba[4 * i] & 0xFF) << 16 | (rgba[4 * i + 1] & 0xFF) << 8
                    | (rgba[4 * i + 2] & 0xFF);
        }
        return colors;
    }

    /**
     * @return packed RGB, 3 bytes a pixel, top row first
     */
    public static byte[] createRGB(byte[] rgba, int width, int height) {
        byte[] rgb = new byte[width * height * 3];
        for (int i = 0; i < width * height; i++) {
            System.arraycopy(rgba, 4 * i, rgb, 3 * i, 3);
        }
        return rgb;
    }
}
