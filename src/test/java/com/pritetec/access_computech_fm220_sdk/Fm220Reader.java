package com.pritetec.access_computech_fm220_sdk;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import com.startek.fingerprint.library.FP;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** Puts the stand-in FM220 reader on Robolectric's USB bus, as plugging it in does. */
public final class Fm220Reader {

    private Fm220Reader() {
    }

    /**
     * Robolectric's connection fails when an interface is released before it was claimed, as the library does on
     * opening; a device refuses that release and goes on (tests using the reader name this in @Config(shadows)).
     */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private boolean claimed;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            claimed = true;
            return super.claimInterface(usbInterface, force);
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface usbInterface) {
            if (!claimed) return false;
            claimed = false;
            return super.releaseInterface(usbInterface);
        }
    }

    /** Attaches a reader (USB permission granted) whose device key is made up here, at random. */
    public static UsbDevice attach() {
        System.setProperty(FP.KEY_SETTING, UUID.randomUUID().toString().replace("-", "").substring(0, 8));
        UsbConfiguration configuration = new UsbConfiguration(1, "FM220", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "FM220", 0xFF, 0, 0)});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0BCA, 0x8220, 0, 0, 0, "Startek", "FM220U",
                "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(manager()).addOrUpdateUsbDevice(device, true);
        return device;
    }

    public static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** The key on the reader, as whoever approves a reader reads it off. */
    public static String keyOnReader() {
        byte[] key = new byte[8];
        FP.GetPreAllocatedKey(key);
        return new String(key, StandardCharsets.UTF_8);
    }

    /** Puts a finger on the reader: one of the synthetic prints under stubs/backend/prints. */
    public static void finger(String print) {
        System.setProperty(FP.IMAGE_SETTING, new File("stubs/backend/prints", print).getAbsolutePath());
    }

    public static void detach() {
        System.clearProperty(FP.KEY_SETTING);
        System.clearProperty(FP.IMAGE_SETTING);
    }
}
