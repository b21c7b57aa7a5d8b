/*
 * Stand-in for the Startek FM220 reader's native driver (com.startek.fingerprint.library.FP), which can't be had
 * here; only the calls acpl_FM220_SDK makes. The reader "holds" a finger when the setting startek.scanner.image (a
 * system property) names a readable print image; its pre-allocated device key is the text the setting
 * startek.scanner.key holds (none set: a reader without a key, all zero bytes). Templates are ISO 19794-2:2005
 * records of the print's minutiae, found and matched by SourceAFIS.
 */
package com.startek.fingerprint.library;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class FP {

    /** The system property naming the print image the stand-in reader "scans". */
    public static final String IMAGE_SETTING = "startek.scanner.image";
    /** The system property holding the reader's pre-allocated device key. */
    public static final String KEY_SETTING = "startek.scanner.key";

    private static final int FINGER_ABSENT = 0x2000;
    private static final int DEVICE_LOST = -2;
    private static final int ENROLLED = 0x41;
    private static final int MATCH_THRESHOLD = 40;
    private static final int MAX_MINUTIAE = 80;

    private static volatile boolean connected;
    private static byte[] serial = "FM2200001".getBytes(StandardCharsets.US_ASCII);
    private static byte[] image;
    private static int imageWidth, imageHeight;
    private static double score;
    private static int registration;
    private static boolean enrollHandle;

    public static void SetFPLibraryPath(String path) {
    }

    public static void InitialSDK() {
    }

    public static int ConnectCaptureDriver(UsbDeviceConnection connection, UsbDevice device, boolean telecom) {
        connected = connection != null && device != null;
        return connected ? 0 : -1;
    }

    public static void DisconnectCaptureDriver(UsbDeviceConnection connection, UsbInterface usbInterface) {
        connected = false;
    }

    public static void GetPreAllocatedKey(byte[] key) {
        byte[] text = System.getProperty(KEY_SETTING, "").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < key.length; i++) key[i] = i < text.length ? text[i] : 0;
    }

    public static synchronized void GetSerialNumber(byte[] out) {
        for (int i = 0; i < out.length; i++) out[i] = i < serial.length ? serial[i] : 0;
    }

    public static synchronized void SetSerialNumber(byte[] in) {
        serial = in.clone();
    }

    /** 0 with a frame of the finger taken; status bits while no finger is on the reader; -2 once disconnected. */
    public static synchronized int Capture() {
        if (!connected) return DEVICE_LOST;
        String path = System.getProperty(IMAGE_SETTING);
        try {
            BufferedImage read = path == null ? null : ImageIO.read(new File(path));
            if (read == null) return FINGER_ABSENT;
            imageWidth = read.getWidth();
            imageHeight = read.getHeight();
            image = new byte[imageWidth * imageHeight];
            for (int y = 0; y < imageHeight; y++)
                for (int x = 0; x < imageWidth; x++) {
                    int rgb = read.getRGB(x, y);
                    image[y * imageWidth + x] = (byte) (((rgb >> 16 & 0xFF) + (rgb >> 8 & 0xFF) + (rgb & 0xFF)) / 3);
                }
            return 0;
        } catch (Exception e) {
            return FINGER_ABSENT;
        }
    }

    /** The quality of the last frame, 1 (best) to 5; the stand-in's prints are clean. */
    public static int GetNFIQ() {
        return image == null ? 0 : 1;
    }

    /** The last frame as an 8-bit grey BMP file, written from the start of the buffer. */
    public static synchronized void GetImageBuffer(byte[] buffer) {
        if (image != null) {
            byte[] bmp = bmp();
            System.arraycopy(bmp, 0, buffer, 0, Math.min(bmp.length, buffer.length));
        }
    }

    /** The last frame's minutiae as an ISO 19794-2:2005 record; bytes 10..11 hold its length. */
    public static synchronized void GetTemplate(byte[] out) {
        if (image == null) return;
        byte[] ansi = FingerprintCompatibility.toAnsiIncits378v2004(new FingerprintTemplate().create(bmp()));
        byte[] iso = isoFromAnsi(ansi);
        System.arraycopy(iso, 0, out, 0, Math.min(iso.length, out.length));
    }

    /** The score when the two templates are of one finger, else -1. */
    public static int ISOminutiaMatch360Ex(byte[] first, byte[] second) {
        try {
            score = new FingerprintMatcher().index(FingerprintCompatibility.convert(first))
                    .match(FingerprintCompatibility.convert(second));
        } catch (RuntimeException e) {
            score = 0;
        }
        return score >= MATCH_THRESHOLD ? (int) score : -1;
    }

    public static int Score() {
        return (int) score;
    }

    public static void CreateEnrollHandle() {
        enrollHandle = true;
    }

    /** The native call frees the handle: without one (a second destroy) it fails, as a double free does. */
    public static void DestroyEnrollHandle() {
        if (!enrollHandle) throw new IllegalStateException("no enroll handle");
        enrollHandle = false;
    }

    /** One clean press completes the stand-in's enrollment: its template is the enrolled one. */
    public static int ISOminutiaEnroll(byte[] press, byte[] enrolled) {
        if (!enrollHandle) throw new IllegalStateException("no enroll handle");
        System.arraycopy(press, 0, enrolled, 0, Math.min(press.length, enrolled.length));
        return ENROLLED;
    }

    /** 0 once the finger is lifted; the stand-in's finger lifts at once. */
    public static int CheckBlank() {
        return 0;
    }

    public static synchronized int SetRegistration(int status) {
        registration |= status;
        return 0;
    }

    public static synchronized boolean GetRegistration(int status) {
        return (registration & status) == status;
    }

    public static synchronized int ResetRegistration(int status) {
        registration &= ~status;
        return 0;
    }

    private static byte[] bmp() {
        int stride = (imageWidth + 3) & ~3, offset = 14 + 40 + 1024, size = offset + stride * imageHeight;
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        out.write('B');
        out.write('M');
        int[] header = {size, 0, offset, 40, imageWidth, imageHeight};
        for (int value : header) le(out, value, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        int[] info = {0, stride * imageHeight, 19685, 19685, 256, 256};
        for (int value : info) le(out, value, 4);
        for (int i = 0; i < 256; i++) le(out, i * 0x010101, 4);
        for (int y = imageHeight - 1; y >= 0; y--) {
            out.write(image, y * imageWidth, imageWidth);
            for (int p = imageWidth; p < stride; p++) out.write(0);
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }

    /**
     * ANSI INCITS 378-2004 (2-byte length and a CBEFF product id after the version) to ISO 19794-2:2005 (4-byte
     * length), one view, at most MAX_MINUTIAE minutiae, angles from 2-degree units to 256ths of a turn.
     */
    private static byte[] isoFromAnsi(byte[] ansi) {
        int count = Math.min(ansi[29] & 0xFF, MAX_MINUTIAE), length = 24 + 4 + 6 * count + 2;
        byte[] iso = new byte[length];
        System.arraycopy(ansi, 0, iso, 0, 8);
        iso[10] = (byte) (length >> 8);
        iso[11] = (byte) length;
        System.arraycopy(ansi, 14, iso, 12, 10);
        iso[22] = 1;
        System.arraycopy(ansi, 26, iso, 24, 3);
        iso[27] = (byte) count;
        for (int i = 0; i < count; i++) {
            System.arraycopy(ansi, 30 + 6 * i, iso, 28 + 6 * i, 6);
            iso[28 + 6 * i + 4] = (byte) Math.round((ansi[30 + 6 * i + 4] & 0xFF) * 2 * 256 / 360.0);
        }
        return iso;
    }
}
