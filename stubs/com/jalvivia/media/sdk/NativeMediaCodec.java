/*
 * Stand-in for the maker's native video codec library, which can't be had here. Decoding is
 * handed on to JCodec's pure-Java H.264 decoder; the picture is kept as RGBA and drawn with a
 * Canvas on the Surface it was given. G.711 A-law encoding is written out.
 */
package com.jalvivia.media.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.Surface;

import com.yuv.display.MyBitmapFactory;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

import java.nio.ByteBuffer;

public class NativeMediaCodec {
    private final H264Decoder decoder = new H264Decoder();
    private byte[][] buffer;
    private Surface surface;
    private int rotate;
    private byte[] frame;
    private int width, height;

    public NativeMediaCodec(Surface surface) {
        this.surface = surface;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void bindSurface(Surface surface) {
        this.surface = surface;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    /**
     * Decodes one Annex-B access unit; SPS and PPS may come in band. A unit that does not decode
     * leaves the last picture as it was.
     */
    public synchronized void h264ToRGB(byte[] data, int len) {
        ByteBuffer unit = ByteBuffer.wrap(data, 0, len);
        Picture picture;
        try {
            for (ByteBuffer nal : H264Utils.splitFrame(unit.duplicate())) {
                if (NALUnit.read(nal).type == NALUnitType.SPS) {
                    SeqParameterSet sps = SeqParameterSet.read(nal);
                    int w = (sps.picWidthInMbsMinus1 + 1) << 4;
                    int h = SeqParameterSet.getPicHeightInMbs(sps) << 4;
                    if (buffer == null || buffer[0].length != w * h) {
                        buffer = Picture.create(w, h, ColorSpace.YUV420).getData();
                    }
                }
            }
            if (buffer == null) {
                return;
            }
            picture = decoder.decodeFrame(unit, buffer);
        } catch (RuntimeException e) {
            return;
        }
        if (picture == null) {
            return;
        }
        picture = picture.cropped();
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        byte[] src = rgb.getPlaneData(0);
        byte[] rgba = new byte[src.length / 3 * 4];
        for (int i = 0, j = 0; i < src.length; i += 3, j += 4) {
            // JCodec keeps samples less 128.
            rgba[j] = (byte) (src[i] + 128);
            rgba[j + 1] = (byte) (src[i + 1] + 128);
            rgba[j + 2] = (byte) (src[i + 2] + 128);
            rgba[j + 3] = (byte) 0xFF;
        }
        frame = rgba;
        width = rgb.getWidth();
        height = rgb.getHeight();
        draw();
    }

    private void draw() {
        Surface target = surface;
        if (target == null || !target.isValid()) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(MyBitmapFactory.convertByteToColor(frame), width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = target.lockCanvas(null);
        try {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotate, width / 2f, height / 2f);
            RectF turned = new RectF(0, 0, width, height);
            matrix.mapRect(turned);
            Matrix fit = new Matrix();
            fit.setRectToRect(turned, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()),
                    Matrix.ScaleToFit.FILL);
            matrix.postConcat(fit);
            canvas.drawBitmap(bitmap, matrix, null);
        } finally {
            target.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * @return the last picture as RGBA, 4 bytes a pixel, top row first; null before the first
     */
    public synchronized byte[] getFrame() {
        return frame;
    }

    public synchronized int[] getResolution() {
        return new int[]{width, height};
    }

    public synchronized void release() {
        surface = null;
        buffer = null;
    }

    /**
     * 16-bit little-endian PCM to G.711 A-law, one byte a sample.
     */
    public byte[] encodePCM(byte[] pcm, int len) {
        byte[] out = new byte[len / 2];
        for (int i = 0; i < out.length; i++) {
            int sample = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)) >> 3;
            int mask = 0xD5;
            if (sample < 0) {
                mask = 0x55;
                sample = -sample - 1;
            }
            int seg = 0;
            while (seg < 8 && sample >= (0x20 << seg)) {
                seg++;
            }
            int aval;
            if (seg >= 8) {
                aval = 0x7F;
            } else {
                aval = (seg << 4) | ((sample >> (seg < 2 ? 1 : seg)) & 0xF);
            }
            out[i] = (byte) (aval ^ mask);
        }
        return out;
    }
}
