/*
 * Stand-in for the WSQ encoder of the "WSQ for Android" library (com.gemalto.wsq.WSQEncoder), which is not served
 * and no served library encodes WSQ: it writes the same WSQ-framed, uncompressed grey form as the
 * com.garvilia.ftrWsqAndroidHelper stand-in (start marker FFA0; a comment "STAND-IN WSQ <width> <height>
 * <bitrate>"; the 8-bit grey pixels, row by row, deflate-compressed, in comment segments FFA8; end marker FFA1).
 */
package com.gemalto.wsq;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WSQEncoder {

    private final Bitmap bitmap;
    private float bitrate = 0.75f;

    public WSQEncoder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public WSQEncoder setBitrate(float bitrate) {
        this.bitrate = bitrate;
        return this;
    }

    public byte[] encode() {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] grey = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            grey[i] = (byte) ((299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xA0);
        segment(out, ("STAND-IN WSQ " + width + " " + height + " " + bitrate + " deflate").getBytes(), 0, -1);
        byte[] packed = deflate(grey, grey.length);
        for (int at = 0; at < packed.length; at += 65000) segment(out, packed, at, Math.min(65000, packed.length - at));
        out.write(0xFF);
        out.write(0xA1);
        return out.toByteArray();
    }

    private static void segment(ByteArrayOutputStream out, byte[] data, int from, int length) {
        if (length < 0) length = data.length;
        out.write(0xFF);
        out.write(0xA8);
        out.write((length + 2) >> 8);
        out.write((length + 2) & 0xFF);
        out.write(data, from, length);
    }

    private static byte[] deflate(byte[] data, int length) {
        java.util.zip.Deflater deflater = new java.util.zip.Deflater(java.util.zip.Deflater.BEST_COMPRESSION);
        deflater.setInput(data, 0, length);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return out.toByteArray();
    }
}
