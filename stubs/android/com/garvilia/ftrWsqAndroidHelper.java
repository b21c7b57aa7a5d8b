/*
 * Stand-in for the Futronic SDK's WSQ helper (com.garvilia.ftrWsqAndroidHelper), which can't be had here, and no
 * served library encodes WSQ: it writes a WSQ-framed file (start marker FFA0, comment segments FFA8, end marker
 * FFA1) whose first comment says "STAND-IN WSQ <width> <height> <bitrate>" and whose next comments hold the 8-bit
 * grey pixels, row by row, deflate-compressed (java.util.zip). Real WSQ readers can't decode it; com.gemalto.wsq.WSQEncoder's stand-in
 * writes the same form.
 */
package com.garvilia;

import java.io.ByteArrayOutputStream;

public class ftrWsqAndroidHelper {

    /** How many bytes of the output array ConvertRawToWsq filled. */
    public int mWSQ_size = 0;

    public ftrWsqAndroidHelper() {
    }

    /** Encodes raw (width*height grey) into outWsq; false when the device is not opened or outWsq is too small. */
    public boolean ConvertRawToWsq(long hDevice, int width, int height, float bitrate, byte[] raw, byte[] outWsq) {
        mWSQ_size = 0;
        if (hDevice == 0 || raw == null || raw.length < width * height) return false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xA0);
        segment(out, ("STAND-IN WSQ " + width + " " + height + " " + bitrate + " deflate").getBytes(), 0, -1);
        byte[] packed = deflate(raw, width * height);
        for (int at = 0; at < packed.length; at += 65000) segment(out, packed, at, Math.min(65000, packed.length - at));
        out.write(0xFF);
        out.write(0xA1);
        byte[] wsq = out.toByteArray();
        if (wsq.length > outWsq.length) return false;
        System.arraycopy(wsq, 0, outWsq, 0, wsq.length);
        mWSQ_size = wsq.length;
        return true;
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
