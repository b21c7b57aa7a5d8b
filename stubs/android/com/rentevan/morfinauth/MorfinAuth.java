/*
 * Stand-in for the MorfinAuth SDK that drives the Mantra MFS500 reader, which can't be had here; only the calls
 * MFS500 makes. The reader is attached when the setting mantra.mfs500.image (a system property) names a readable
 * grey-scale print image; it opens only as DeviceModel.MFS500, and every capture gives that print.
 */
package com.rentevan.morfinauth;

import android.content.Context;
import android.graphics.Bitmap;

import standin.StandInPrint;

import com.rentevan.morfinauth.enums.DeviceModel;

public class MorfinAuth {

    /** The system property naming the print image the stand-in reader "scans". */
    public static final String IMAGE_SETTING = "mantra.mfs500.image";

    public static final int SUCCESS = 0;
    public static final int NO_DEVICE = -1;
    public static final int UNSUPPORTED_DEVICE = -2;

    private boolean open;

    public MorfinAuth(Context context) {
    }

    /** Opens the attached reader as the given model: SUCCESS, NO_DEVICE, or UNSUPPORTED_DEVICE for another model. */
    public int Init(DeviceModel model) {
        if (print() == null) return NO_DEVICE;
        if (model != DeviceModel.MFS500) return UNSUPPORTED_DEVICE;
        open = true;
        return SUCCESS;
    }

    /** The print on the reader, or null when the reader is not open or gives no image. */
    public Bitmap AutoCapture(int timeoutMillis) {
        return open ? print() : null;
    }

    public int Uninit() {
        open = false;
        return SUCCESS;
    }

    private static Bitmap print() {
        return StandInPrint.read(IMAGE_SETTING);
    }
}
