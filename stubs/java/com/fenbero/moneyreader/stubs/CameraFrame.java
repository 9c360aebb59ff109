// Camera stand-in: under Robolectric CameraX finds no camera, so the start and the tests hand the
// app frames of this ImageProxy where CameraX would: YUV_420_888 frames made from an RGB picture for
// the reader's analyzer, JPEG frames for ContributionCamera.saveImage.
package com.fenbero.moneyreader.stubs;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;
import java.nio.ByteBuffer;

public final class CameraFrame implements ImageProxy, ImageInfo {
    private final int format;
    private final int width;
    private final int height;
    private final int rotation;
    private final PlaneProxy[] planes;
    private Rect crop;
    public boolean closed;

    private CameraFrame(int format, int width, int height, int rotation, PlaneProxy... planes) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.planes = planes;
        crop = new Rect(0, 0, width, height);
    }

    /** A YUV_420_888 frame (BT.601 limited range) of a row-major picture of 0xRRGGBB pixels. */
    public static CameraFrame yuv(int width, int height, int[] rgb, int rotation) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] y = new byte[width * height];
        byte[] u = new byte[chromaWidth * chromaHeight];
        byte[] v = new byte[chromaWidth * chromaHeight];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pixel = rgb[row * width + column];
                int r = (pixel >> 16) & 0xFF, g = (pixel >> 8) & 0xFF, b = pixel & 0xFF;
                y[row * width + column] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if (row % 2 == 0 && column % 2 == 0) {
                    int index = row / 2 * chromaWidth + column / 2;
                    u[index] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    v[index] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return new CameraFrame(ImageFormat.YUV_420_888, width, height, rotation,
                plane(y, width), plane(u, chromaWidth), plane(v, chromaWidth));
    }

    /** A one-colour YUV_420_888 frame. */
    public static CameraFrame yuv(int width, int height, int rgb) {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, rgb);
        return yuv(width, height, pixels, 0);
    }

    /** A JPEG frame, as ImageCapture hands it to OnImageCapturedCallback. */
    public static CameraFrame jpeg(byte[] jpeg, int width, int height) {
        return new CameraFrame(ImageFormat.JPEG, width, height, 0, plane(jpeg, width));
    }

    private static PlaneProxy plane(byte[] bytes, int rowStride) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new PlaneProxy() {
            @Override public int getRowStride() { return rowStride; }
            // Planes here are tightly packed, with a pixel stride of 1 and a row stride equal to
            // the plane width; CameraX frames may pad rows or use a chroma pixel stride of 2.
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /**
     * Closing only sets the flag and the planes stay readable, unlike a CameraX frame, whose
     * buffers are released on close.
     */
    @Override public void close() { closed = true; }
    @Override public Rect getCropRect() { return crop; }
    @Override public void setCropRect(Rect rect) { crop = rect == null ? new Rect(0, 0, width, height) : rect; }
    @Override public int getFormat() { return format; }
    @Override public int getHeight() { return height; }
    @Override public int getWidth() { return width; }
    @Override public PlaneProxy[] getPlanes() { return planes; }
    @Override public ImageInfo getImageInfo() { return this; }
    /**
     * No android.media.Image stands behind this frame, so this gives null where CameraX returns
     * the wrapped Image.
     */
    @Override public Image getImage() { return null; }
    @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
    @Override public long getTimestamp() { return 0; }
    @Override public int getRotationDegrees() { return rotation; }
    @Override public void populateExifData(ExifData.Builder builder) { }
}
