/*
 * Stand-in for the WSQ encoder of the "WSQ for Android" library (com.gemalto.wsq.WSQEncoder), which is not served
 * and no served library encodes WSQ: it writes the WSQ-framed grey form of standin.StandInWsq, as the
 * com.garvilia.ftrWsqAndroidHelper stand-in does.
 */
package com.gemalto.wsq;

import android.graphics.Bitmap;

import standin.StandInWsq;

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
        return StandInWsq.encode(grey, width, height, bitrate);
    }
}
