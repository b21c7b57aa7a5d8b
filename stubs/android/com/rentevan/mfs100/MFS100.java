/*
 * Stand-in for the Mantra MFS100 reader and its SDK, which can't be had here; only the calls MFS100Test makes. The
 * reader is attached when the setting mantra.mfs100.image (a system property) names a readable grey-scale print
 * image, and every capture gives that print.
 */
package com.rentevan.mfs100;

import android.content.Context;
import android.graphics.Bitmap;

import standin.StandInPrint;

public class MFS100 {

    /** The system property naming the print image the stand-in reader "scans". */
    public static final String IMAGE_SETTING = "mantra.mfs100.image";

    public static final int SUCCESS = 0;
    public static final int NO_DEVICE = -1;

    private boolean open;

    public MFS100(Context context) {
    }

    /** Opens the reader: SUCCESS, or NO_DEVICE when none is attached. */
    public int Init() {
        open = print() != null;
        return open ? SUCCESS : NO_DEVICE;
    }

    /** The print on the reader, or null when the reader is not open or gives no image. */
    public Bitmap AutoCapture(int timeoutMillis) {
        return open ? print() : null;
    }

    public int UnInit() {
        open = false;
        return SUCCESS;
    }

    private static Bitmap print() {
        return StandInPrint.read(IMAGE_SETTING);
    }
}
