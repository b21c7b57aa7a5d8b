/*
 * Stand-in for the Futronic reader SDK's USB host context (com.garvilia.UsbDeviceDataExchangeImpl), which can't be
 * had here: a reader is "attached" when the setting garvilia.scanner.image (a system property) names a readable
 * grey-scale print image; the setting garvilia.scanner.permission says how the USB permission goes: "granted"
 * (default), "ask" (asked, then granted: Handler message 255) or "denied" (asked, then denied: message 256).
 */
package com.garvilia;

import android.content.Context;
import android.os.Handler;

import java.io.File;

public class UsbDeviceDataExchangeImpl {

    /** The system property naming the print image the stand-in reader "scans". */
    public static final String IMAGE_SETTING = "garvilia.scanner.image";
    /** The system property saying how the USB permission request goes. */
    public static final String PERMISSION_SETTING = "garvilia.scanner.permission";

    private static final int MESSAGE_PERMISSION_GRANTED = 255;
    private static final int MESSAGE_PERMISSION_DENIED = 256;

    private final Handler handler;
    private boolean opened;
    private boolean pendingOpen;
    private boolean permissionGranted;

    public UsbDeviceDataExchangeImpl(Context context, Handler handler) {
        this.handler = handler;
    }

    /** Opens the attached reader; false with IsPendingOpen() when the user is being asked for permission. */
    public boolean OpenDevice(int instance, boolean askPermission) {
        if (opened) return true;
        if (attachedImage() == null) return false;
        String permission = System.getProperty(PERMISSION_SETTING, "granted");
        if (permission.equals("granted") || permissionGranted) {
            opened = true;
            return true;
        }
        if (!askPermission) return false;
        pendingOpen = true;
        final boolean granted = permission.equals("ask");
        handler.post(new Runnable() {
            @Override
            public void run() {
                pendingOpen = false;
                if (granted) {
                    permissionGranted = true;
                    opened = true;
                }
                handler.sendEmptyMessage(granted ? MESSAGE_PERMISSION_GRANTED : MESSAGE_PERMISSION_DENIED);
            }
        });
        return false;
    }

    public boolean IsPendingOpen() {
        return pendingOpen;
    }

    /** True while the context holds an opened reader. */
    public boolean ValidateContext() {
        return opened && attachedImage() != null;
    }

    public void CloseDevice() {
        opened = false;
    }

    public void Destroy() {
        opened = false;
        pendingOpen = false;
    }

    public String GetDeviceInfoco() {
        DeviceInfo info = GetFutronicDeviceDetail();
        return info.Make() + " " + info.Model() + " " + info.SerialNo();
    }

    /** The opened reader's details; empty when nothing is opened. */
    public DeviceInfo GetFutronicDeviceDetail() {
        DeviceInfo info = new DeviceInfo();
        if (ValidateContext()) {
            info._Make = "Futronic";
            info._Model = "stand-in reader";
            info._SerialNo = "SI-" + Integer.toHexString(attachedImage().getAbsolutePath().hashCode());
            info._Width = Scanner.IMAGE_WIDTH;
            info._Height = Scanner.IMAGE_HEIGHT;
        }
        return info;
    }

    static File attachedImage() {
        String path = System.getProperty(IMAGE_SETTING);
        if (path == null) return null;
        File file = new File(path);
        return file.canRead() ? file : null;
    }
}
