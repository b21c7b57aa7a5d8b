/*
 * Stand-in for the Futronic reader SDK's scanner (com.garvilia.Scanner), which can't be had here: it "scans" the
 * grey-scale print image that UsbDeviceDataExchangeImpl's setting names, placed on a 320x480 grey frame the size
 * of the reader's window (light background, like a reader with no finger outside the print).
 */
package com.garvilia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Scanner {

    static final int IMAGE_WIDTH = 320;
    static final int IMAGE_HEIGHT = 480;
    private static final int FRAME_MILLIS = 50;

    private boolean opened;
    private String errorMessage = "";
    private byte[] print;

    public Scanner() {
    }

    public boolean OpenDeviceOnInterfaceUsbHost(UsbDeviceDataExchangeImpl context) {
        if (context == null || !context.ValidateContext()) {
            errorMessage = "Device not opened: the USB context holds no opened reader";
            return false;
        }
        return open();
    }

    public boolean OpenDevice() {
        if (UsbDeviceDataExchangeImpl.attachedImage() == null) {
            errorMessage = "Device not connected";
            return false;
        }
        return open();
    }

    private boolean open() {
        opened = true;
        errorMessage = "";
        return true;
    }

    public String GetErrorMessage() {
        return errorMessage;
    }

    /** A handle for the opened reader, 0 when none is open. */
    public long GetDeviceHandle() {
        return opened ? 1L : 0L;
    }

    public int GetImageWidth() {
        return IMAGE_WIDTH;
    }

    public int GetImageHeight() {
        return IMAGE_HEIGHT;
    }

    /** Fills frame (width*height 8-bit grey, row by row) with the print on the reader; false with an error message. */
    public boolean GetFrame(byte[] frame) {
        if (!opened) {
            errorMessage = "Device not opened";
            return false;
        }
        if (print == null && (print = readPrint()) == null) return false;
        try {
            Thread.sleep(FRAME_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.arraycopy(print, 0, frame, 0, print.length);
        return true;
    }

    public boolean CloseDeviceUsbHost() {
        return CloseDevice();
    }

    public boolean CloseDevice() {
        opened = false;
        return true;
    }

    private byte[] readPrint() {
        File file = UsbDeviceDataExchangeImpl.attachedImage();
        Bitmap bitmap = null;
        try {
            byte[] bytes = file == null ? null : java.nio.file.Files.readAllBytes(file.toPath());
            if (bytes != null) bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (java.io.IOException e) {
            bitmap = null;
        }
        if (bitmap == null) {
            errorMessage = "Can't read the print image " + file;
            return null;
        }
        byte[] grey = new byte[IMAGE_WIDTH * IMAGE_HEIGHT];
        java.util.Arrays.fill(grey, (byte) 0xF0);
        int w = Math.min(bitmap.getWidth(), IMAGE_WIDTH), h = Math.min(bitmap.getHeight(), IMAGE_HEIGHT);
        int left = (IMAGE_WIDTH - w) / 2, top = (IMAGE_HEIGHT - h) / 2;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int c = row[x];
                int value = (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
                grey[(top + y) * IMAGE_WIDTH + left + x] = (byte) value;
            }
        }
        return grey;
    }
}
