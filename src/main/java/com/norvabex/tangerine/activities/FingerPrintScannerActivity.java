package com.norvabex.tangerine.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.norvabex.R;
import com.norvabex.util.UserSession;
import com.pritetec.access_computech_fm220_sdk.FM220_Scanner_Interface;
import com.pritetec.access_computech_fm220_sdk.acpl_FM220_SDK;
import com.pritetec.access_computech_fm220_sdk.fm220_Capture_Result;
import com.pritetec.access_computech_fm220_sdk.fm220_Init_Result;

import java.util.Iterator;

/**
 * The Startek FM220 scanner screen, through acpl_FM220_SDK. Scan opens the USB reader (its device key must be one
 * the app keeps as approved) and captures a print, which then serves the caller's "ScanningType" as
 * ScanningOutcomes says.
 */
public class FingerPrintScannerActivity extends ScannerScreen implements FM220_Scanner_Interface {

    /** The worst NFIQ (1 best, 5 worst) a frame may have to be taken at once. */
    static final int MAX_NFIQ = 3;

    acpl_FM220_SDK fm220;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.string.fingerprint_scanner_startek);
        fm220 = new acpl_FM220_SDK(activity, this);
    }

    @Override
    void scan() {
        if (!fm220.FM220Initialized() && !openReader()) {
            return;
        }
        scanButton.setEnabled(false);
        fm220.CaptureFM220(MAX_NFIQ, true, true);
    }

    /**
     * Opens the attached reader, passing the device keys the app keeps as approved; shows the SDK's error when it
     * refuses, and asks for the USB permission when that is what is missing.
     */
    private boolean openReader() {
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        Iterator<UsbDevice> devices = manager.getDeviceList().values().iterator();
        if (!devices.hasNext()) {
            message.setText(R.string.scanner_not_connected);
            return false;
        }
        UsbDevice device = devices.next();
        String approvedKeys = UserSession.getSetIMEI(activity);
        fm220_Init_Result init = fm220.InitScannerFM220(manager, device, approvedKeys == null ? "" : approvedKeys);
        if (!init.getResult()) {
            message.setText(init.getError());
            if (init.getError().startsWith("102")) {
                manager.requestPermission(device, PendingIntent.getBroadcast(activity, 0,
                        new Intent("com.norvabex.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE));
            }
        }
        return init.getResult();
    }

    @Override
    public void ScannerProgressFM220(final boolean DisplayImage, final Bitmap ScanImage, final boolean DisplayText,
                                     final String statusMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DisplayText) message.setText(statusMessage);
                if (DisplayImage && ScanImage != null) fingerImage.setImageBitmap(ScanImage);
            }
        });
    }

    @Override
    public void ScanCompleteFM220(final fm220_Capture_Result result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!result.getResult()) {
                    scanButton.setEnabled(true);
                    message.setText(result.getError());
                    return;
                }
                captured(result.getScanImage());
            }
        });
    }

    /** This screen starts no live match: the stored prints are images, matched in ScanningOutcomes. */
    @Override
    public void ScanMatchFM220(fm220_Capture_Result result) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fm220.FM220Initialized()) fm220.unInitFM220();
    }
}
