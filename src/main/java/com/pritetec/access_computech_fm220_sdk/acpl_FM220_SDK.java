/*
 * Drives a USB fingerprint reader through the FP native library and reports scan results to an
 * FM220_Scanner_Interface callback. A constructor or getInstance stores the callback and sets the
 * library path; InitScannerFM220 then opens and claims the USB interface, connects, and reads the
 * serial (telecom mode also checks the device key). CaptureFM220, EnrollFM220 and MatchFM220 each
 * start a new thread that polls FP.Capture, sends progress text or preview bitmaps, and ends with
 * one final callback. The threads share initSuccess, stopCapture, CaptureProgress, NFIQ and the
 * bMapArray image buffer: startCapture admits one scan at a time, and stopCaptureFM220 or
 * unInitFM220 raise stopCapture so a running loop exits. Scans started before a successful
 * InitScannerFM220 report error 501, and the synchronous MatchFM220 overloads compare two stored
 * templates without touching the reader.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Base64;

import com.startek.fingerprint.library.FP;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class acpl_FM220_SDK {

    /**
     * Single shared instance returned by getInstance; the constructors are public as well, so
     * other instances can still be made directly.
     */
    private static acpl_FM220_SDK mInstance = null;
    /**
     * Capture deadline in milliseconds, default 10000 (10 s), set through Settimeout; static, so
     * every instance shares it, and only CaptureFM220 reads it (EnrollFM220 uses a fixed 30 s and
     * MatchFM220 counts loop passes).
     */
    private static int TimeOut_value = 10000;
    private FM220_Scanner_Interface FM220_Interface;
    private boolean initSuccess = false;
    /**
     * Raised by stopCaptureFM220 and unInitFM220 and polled by the scan loops; each scan thread
     * clears it again just after startCapture succeeds.
     */
    private boolean stopCapture = false;
    private UsbDeviceConnection usbConn;
    private UsbInterface usbIf;
    private UsbDevice USBDEV;
    /**
     * Serial found by the last successful InitScannerFM220; each scan result carries it while
     * initSuccess is still true, otherwise an empty serial.
     */
    private String DeviceSerailNo = "";
    /**
     * Set only through startCapture and cleared by the running scan thread before its final
     * callback, or in its catch; unInitFM220 waits on it.
     */
    private boolean CaptureProgress = false;
    /**
     * Buffer filled by FP.GetImageBuffer and decoded with BitmapFactory for previews and final
     * images; one buffer serves every scan thread, and the same array object is passed to
     * setFPArray on success.
     */
    private byte[] bMapArray = new byte[308278];
    /**
     * Quality value last read with FP.GetNFIQ by CaptureFM220 or MatchFM220; results report it,
     * including enrollment results, which never update it.
     */
    private int NFIQ;
    /**
     * FP.ISOminutiaEnroll return values that EnrollFM220 treats as a finished enrollment; any
     * other value means another press is needed.
     */
    final int U_CLASS_A = 0x41;
    final int U_CLASS_B = 0x42;
    /**
     * Boxed flag chosen by the constructors; if null is passed to the three-argument constructor,
     * InitScannerFM220 fails with an "Exception:-" result when it unboxes it, and FM220isTelecom
     * throws.
     */
    private Boolean TelecomDevice;

    /**
     * Never throws to its caller: a null callback or a failing FP call is caught below, and only a
     * stack trace is printed. A null callback skips the FP setup entirely and leaves
     * FM220_Interface null.
     */
    public acpl_FM220_SDK(Context m_Context, FM220_Scanner_Interface fm220CallBack) {
        try {
            if (fm220CallBack == null) {
                throw new Exception("FM220 SDK init failed: Can not find handler!");
            }
            // Telecom device, default true;
            TelecomDevice = true;
            FM220_Interface = fm220CallBack;
            // Library path is the parent of the app's files directory with "/lib/" appended;
            // FP.InitialSDK runs only after this path is set.
            FP.SetFPLibraryPath(m_Context.getFilesDir().getParentFile().getPath() + "/lib/");
            FP.InitialSDK();
        } catch (Exception e) {
            try {
                // The new exception is caught at once, so the caller only sees a printed stack
                // trace and the original exception e is not reported.
                throw new Exception("Error initializing Native Libs. PL check SO files.");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    //FM220 Telecom device or not.
    public acpl_FM220_SDK(Context m_Context, FM220_Scanner_Interface fm220CallBack ,Boolean Telecom) {
        // Same steps as the two-argument constructor, except the telecom flag comes from the
        // caller instead of defaulting to true.
        try {
            if (fm220CallBack == null) {
                throw new Exception("FM220 SDK init failed: Can not find handler!");
            }
            TelecomDevice = Telecom;
            FM220_Interface = fm220CallBack;
            FP.SetFPLibraryPath(m_Context.getFilesDir().getParentFile().getPath() + "/lib/");
            FP.InitialSDK();
        } catch (Exception e) {
            try {
                throw new Exception("Error initializing Native Libs. PL check SO files.");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their context,
     * callback and Telecom arguments.
     */
    public static synchronized acpl_FM220_SDK getInstance(Context m_Context, FM220_Scanner_Interface callback ,Boolean Telecom)
            throws Exception {
        if (mInstance == null) {
            mInstance = new acpl_FM220_SDK(m_Context, callback ,Telecom);
        }
        return mInstance;
    }

    /**
     * Returns a result object instead of throwing: each check fails with its numbered error, and
     * any exception becomes "Exception:-" plus its message. The serial and initSuccess are reset
     * first, so any failure leaves the reader uninitialised and scans report 501.
     */
    public fm220_Init_Result InitScannerFM220(UsbManager manager, UsbDevice usb_Dev, String DeviceKey) {
        fm220_Init_Result res = new fm220_Init_Result();
        // Receives the device key from FP.GetPreAllocatedKey; it is reassigned to a 16-byte serial
        // buffer when a generated serial must be written.
        byte[] pak = new byte[8];
        USBDEV = usb_Dev;
        try {
            res.setSerialNo("");
            DeviceSerailNo = "";
            initSuccess = false;

            if (usb_Dev == null) {
                res.setResult(false);
                res.setError("100 :- Usb Device connection not completed.");
                return res;
            }
            if (manager == null) {
                res.setResult(false);
                res.setError("101 :- Usb Manager not configured.");
                return res;
            }
            if (!manager.hasPermission(usb_Dev)) {
                res.setResult(false);
                res.setError("102 :- Usb permission not granted.");
                return res;
            }
            if (usb_Dev.getInterfaceCount() <= 0) {
                res.setResult(false);
                res.setError("201 :- USB Interface failed.");
                return res;
            }
            // Checked after the USB checks, so device, manager, permission and interface errors
            // take precedence over a scan that is still running.
            if (CaptureProgress) {
                res.setResult(false);
                res.setError("103 :- Capturing in progress. This should not be called.");
                return res;
            }
            // Any earlier connection is disconnected before a new one is opened; on the first call
            // usbConn and usbIf are still null and are passed as they are.
            FP.DisconnectCaptureDriver(usbConn, usbIf);
            usbConn = null;
            usbIf = usb_Dev.getInterface(0);
            // UsbManager.openDevice returns null when the device cannot be opened; the
            // getFileDescriptor call then throws and the catch reports it as an "Exception:-"
            // result.
            usbConn = manager.openDevice(usb_Dev);
            if (usbConn.getFileDescriptor() == -1) {
                res.setResult(false);
                res.setError("202 :- USB Connection Failed.");
                return res;
            }
            usbConn.releaseInterface(usbIf);
            // Passing true to claimInterface lets Android detach a kernel driver bound to
            // interface 0 so the app can own it.
            usbConn.claimInterface(usbIf, true);
            String SrNoStr;
            // Telecom mode verifies the device key and serial and may rewrite the serial; the else
            // branch only connects and reads the serial.
            if (TelecomDevice) {

                int FM220_Connect_Status = FP.ConnectCaptureDriver(usbConn, USBDEV ,TelecomDevice);
                if (FM220_Connect_Status < 0) {
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    res.setResult(false);
                    res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                    return res;
                }
                // KEY Verify
                FP.GetPreAllocatedKey(pak);
                // The key is decoded from all 8 bytes; if it fails the character pattern it is
                // read once more after 100 ms, and a second failure sets validKey false instead of
                // returning an error.
                String KeyStr = (new String(pak, "UTF-8"));
                boolean validKey = true;
                boolean validSr=true;
                if (!KeyStr.matches("^*[a-zA-Z0-9\\x20\\$\\!-_|{}`~]+$*")) {
                    Thread.sleep(100);
                    FP.GetPreAllocatedKey(pak);
                    KeyStr = (new String(pak, "UTF-8"));
                }
                if (KeyStr.matches("^*[a-zA-Z0-9\\x20\\$\\!-_|{}`~]+$*")) {
                    // DeviceKey is a comma-separated list with spaces around commas ignored; for
                    // example "KEY1, KEY2" accepts a device key equal to "KEY2". Each entry must
                    // equal the whole decoded 8-byte text, and a null DeviceKey ends in an
                    // "Exception:-" result.
                    List<String> keys = Arrays.asList(DeviceKey.split("\\s*,\\s*"));
                    boolean keyMatch = false;
                    for (String DevKey : keys) {
                        if (DevKey.trim().equals(KeyStr)) {
                            keyMatch = true;
                            break;
                        }
                    }
                    if (!keyMatch) {
                        res.setResult(false);
                        res.setError("104 :- DeviceKey does not match!!");
                        return res;
                    }
                } else {
                    validKey = false;
                }

                // Serial Number verification only For Telecom.
                SrNoStr = GetDeviceSerialNumber();
                if (SrNoStr.equals("")) {
                    SrNoStr = GetDeviceSerialNumber();
                }
                // Serials of three characters or fewer, including "", skip the pattern test and
                // count as valid.
                if (SrNoStr.length()>3) {
                    if (!SrNoStr.matches("^*[a-zA-Z0-9]*")) {
                        validSr=false;
                    }
                }
                // With both checks passed, the method returns here without reconnecting.
                if (validKey && validSr) {
                    initSuccess = true;
                    CaptureProgress = false;
                    stopCapture = false;
                    DeviceSerailNo = SrNoStr;
                    res.setSerialNo(SrNoStr);
                    res.setResult(true);
                    res.setError("");
                    return res;
                } else {
                    // An invalid serial is replaced with "BK" plus month, day and hour in local
                    // time; for example a call at 14:20 on 5 March writes "BK030514". Its 8 bytes
                    // are copied and bytes 8 to 15 stay zero.
                    if (!validSr) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHH", Locale.UK);
                        Date date = new Date();
                        SrNoStr = "BK" + dateFormat.format(date);
                        byte[] srno = SrNoStr.getBytes("UTF-8");
                        pak = new byte[16];
                        int i, j;
                        for (i = 0; i < srno.length && i < 8; i++) {
                            pak[i] = srno[i];
                        }
                        for (j = i; j < 16; j++) {
                            pak[j] = 0;
                        }
                        FP.SetSerialNumber(pak);
                    }
                    // After a bad key or bad serial the connection is fully reopened: disconnect,
                    // close, a 100 ms pause, reopen, reclaim and reconnect. If all of this
                    // succeeds, control falls through to the shared success block, so init still
                    // reports success.
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    usbConn.close();
                    Thread.sleep(100);
                    usbConn = null;
                    usbIf = usb_Dev.getInterface(0);
                    usbConn = manager.openDevice(usb_Dev);
                    if (usbConn.getFileDescriptor() == -1) {
                        res.setResult(false);
                        res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                        return res;
                    }
                    usbConn.releaseInterface(usbIf);
                    usbConn.claimInterface(usbIf, true);
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    FM220_Connect_Status = FP.ConnectCaptureDriver(usbConn, USBDEV ,TelecomDevice);
                    if (FM220_Connect_Status < 0) {
                        FP.DisconnectCaptureDriver(usbConn, usbIf);
                        res.setResult(false);
                        res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                        return res;
                    }
                }

            }else {
                // Non-telecom devices skip the key and serial checks; the serial read here is
                // reported whatever its content.
                int FM220_Connect_Status = FP.ConnectCaptureDriver(usbConn, USBDEV,TelecomDevice);
                if (FM220_Connect_Status < 0) {
                    FP.DisconnectCaptureDriver(usbConn, usbIf);
                    res.setResult(false);
                    res.setError("203 :- Device connect failed. \nTry again and connect properly!!");
                    return res;
                }
                SrNoStr = GetDeviceSerialNumber();
                if (SrNoStr.equals("")) {
                    SrNoStr = GetDeviceSerialNumber();
                }

            }
            // Shared success block for the non-telecom path and the telecom reconnect path; in the
            // reconnect case SrNoStr holds the generated "BK" serial or the serial as read.
            initSuccess = true;
            CaptureProgress = false;
            stopCapture = false;
            DeviceSerailNo = SrNoStr;
            res.setSerialNo(SrNoStr);
            res.setResult(true);
            res.setError("");
            return res;
        } catch (Exception ex) {
            res.setResult(false);
            res.setError("Exception:-" + ex.getMessage());
            return res;
        }
    }

    public int SetRegistration(int RD_status) {
        // Passes the value to FP and returns its result unchanged; no field of this class is read
        // or changed.
        return (FP.SetRegistration(RD_status));
    }

    public boolean GetRegistration(int RD_status) {
        // Passes the value to FP and returns its result unchanged; no field of this class is read
        // or changed.
        return (FP.GetRegistration(RD_status));
    }

    public int ResetRegistration(int RD_status) {
        // Passes the value to FP and returns its result unchanged; no field of this class is read
        // or changed.
        return FP.ResetRegistration(RD_status);
    }

    /**
     * Reads the 16-byte serial up to three times with 20 ms pauses and accepts it only if the last
     * two reads agree byte for byte. Otherwise it returns "". It throws only if UTF-8 were
     * unsupported.
     */
    private String GetDeviceSerialNumber() throws UnsupportedEncodingException {
        byte[] srno = new byte[16];
        int i, j;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        FP.GetSerialNumber(srno);
        // If the first seven bytes are all zero, the result is empty and no further reads are
        // made.
        if (srno[0] == 0 && srno[1] == 0 && srno[2] == 0 && srno[3] == 0 && srno[4] == 0 && srno[5] == 0
                && srno[6] == 0) {
            return "";
        }
        // If a zero appears among the first four bytes, the serial is read once more; the loop
        // ends after that single retry.
        for (i = 0; i < 4; i++) {
            if (srno[i] != 0)
                continue;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            FP.GetSerialNumber(srno);
            break;
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        byte[] dsrno = new byte[16];
        FP.GetSerialNumber(dsrno);
        // Both arrays have 16 bytes, so the test comes down to the two reads being equal.
        if (Arrays.equals(srno, dsrno) && srno.length == dsrno.length) {
            // Cleans the serial from the end: zero or negative bytes are zeroed, any positive byte
            // past index 8 is zeroed, and a byte at index 8 survives only if it is an ASCII digit.
            // The scan stops at the first byte kept. For example "ABCDEFGH9" keeps the 9, but
            // "ABCDEFGHX" becomes "ABCDEFGH".
            for (j = 15; j >= 0; j--) {
                if (srno[j] <= 0) {
                    srno[j] = 0;
                    continue;
                }
                if (j > 8) {
                    srno[j] = 0;
                    continue;
                } else if (j == 8) {
                    if (srno[j] >= 0x30 && srno[j] <= 0x39)
                        break;
                    srno[j] = 0;
                    continue;
                }
                break;
            }
            // String.trim strips the leading and trailing NUL bytes left by the cleanup, because
            // it removes all characters at or below a space.
            String str = (new String(srno, "UTF-8")).trim();
            if (str.length() == 0) {
                return "";
            } else if (str.length() >= 7) {
                if (str.matches("^*[A-Z0-9]*")) {
                    if (!str.substring(0, 2).equals("BK")) {
                        return str;
                    } else {
                        return str;
                    }
                } else {
                    return str;
                }
            }
            return str;
        } else {
            return "";
        }
    }

    public void stopCaptureFM220() {
        // Only raises the flag and does not wait; a running loop notices it at its next check and
        // then sends its final callback.
        stopCapture = true;
    }

    public boolean FM220Initialized() {
        // True only after InitScannerFM220 succeeds; unInitFM220 clears it, and so does any scan
        // loop that gets -2 from FP.Capture.
        return initSuccess;
    }

    public boolean FM220isTelecom() {
        // Unboxes TelecomDevice, so this throws NullPointerException when the instance was built
        // with a null Telecom.
        return TelecomDevice;
    }

    /**
     * Sets CaptureProgress unless a scan already holds it; the test and the set are one step, so of
     * two scans started together only one drives the reader.
     */
    private synchronized boolean startCapture() {
        if (CaptureProgress) {
            return false;
        }
        CaptureProgress = true;
        return true;
    }

    /**
     * Blocks the caller: it sets the flags, waits 150 ms, polls every 50 ms until the scan thread
     * clears CaptureProgress (with no upper bound), waits 150 ms more, then disconnects and
     * closes. Exceptions are swallowed, including the one from closing a connection that was never
     * opened.
     */
    public void unInitFM220() {
        try {
            stopCapture = true;
            DeviceSerailNo = "";
            initSuccess = false;
            Thread.sleep(150);
            while (CaptureProgress) {
                Thread.sleep(50);
            }
            Thread.sleep(150);
            FP.DisconnectCaptureDriver(usbConn, usbIf);
        } catch (Exception ex) {
            ex.getMessage();
        }
        try {
            usbConn.close();
        } catch (Exception ex2) {
            ex2.getMessage();
        }

    }

    public void CaptureFM220(int setNFIQ) {
        // Runs a capture with no progress callbacks; only ScanCompleteFM220 is called.
        CaptureFM220(setNFIQ ,false ,false);
    }

    /**
     * Returns at once; a background thread takes frames until quality suffices, TimeOut_value
     * passes, the device is lost or a stop is requested. Every path ends with exactly one
     * ScanCompleteFM220 call, and the result holds the template cut from 512 bytes on success.
     */
    public void CaptureFM220(int setNFIQ, final boolean textMessage, final boolean preview) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                fm220_Capture_Result res = new fm220_Capture_Result();
                res.setResult(false);
                res.setSerialNo("");
                try {
                    if (!initSuccess) {
                        res.setError("501 :- FM220 not initialised!");
                        FM220_Interface.ScanCompleteFM220(res);
                        return;
                    }
                    // CaptureProgress is set only after the checks above. Every later path clears it
                    // again before the final callback, so a new scan may be started from inside
                    // ScanCompleteFM220.
                    if (!startCapture()) {
                        res.setError("502 :- Capturing Finger. This call is ignored!");
                        FM220_Interface.ScanCompleteFM220(res);
                        return;
                    }
                    String CaptureResult = "Place Finger.";

                    if (preview || textMessage) {
                        FM220_Interface.ScannerProgressFM220(preview, null, textMessage, CaptureResult);
                    }

                    // Clearing the flag here means only a stopCaptureFM220 issued after this point
                    // ends this scan.
                    stopCapture = false;
                    Bitmap scanImage = null;
                    int rtn = -1;
                    int CaptureOk = 0;
                    System.gc();
                    Thread.sleep(50);


                    // Deadline fixed at the start from the static timeout, for example now plus
                    // 10000 ms with the default.
                    long timeout = System.currentTimeMillis() + TimeOut_value;

                    while (initSuccess && !stopCapture) {
                        rtn = FP.Capture();
                        long ctime = System.currentTimeMillis();

                        if (initSuccess && !stopCapture && (rtn == 0)) {
                            NFIQ = FP.GetNFIQ();
                            CaptureOk++;
                            // A frame ends the loop when its NFIQ is non-zero and at most setNFIQ,
                            // or when it is the fourth frame that returned 0. For example with
                            // setNFIQ 3, values 5, 4, 2 stop at the third frame, and 5, 5, 5, 5
                            // stop at the fourth.
                            if ((NFIQ != 0 && NFIQ <= setNFIQ) || CaptureOk >= 4) {
                                break; // OK to extract template
                            } else {

                                CaptureResult = "Improving quality..";
                            }
                        }
                        // re init device
                        if (rtn == -2 || !initSuccess) {
                            initSuccess = false;
                            break;
                        }

                        // capture timed out
                        if (ctime > timeout) {
                            break;
                        }
                        if (rtn != 0) {
                            // Only non-zero results are turned into hint text; after a 0 frame of
                            // low quality the text stays "Improving quality..".
                            CaptureResult = decodeCaptureResult(rtn);
                        }

                        if (initSuccess && !stopCapture && preview) {
                            FP.GetImageBuffer(bMapArray);
                            scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);

                            if (scanImage == null) {
                                CaptureResult = CaptureResult + "Bitmap not create";
                            } else {
                                CaptureResult = "" + CaptureResult;
                            }
                        } else {
                            // This branch also runs when preview is false, so with textMessage
                            // alone each progress text ends with this suffix.
                            Thread.sleep(10);
                            scanImage = null;
                            CaptureResult = CaptureResult + "Bitmap can't create";
                        }

                        if (preview || textMessage) {
                            FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);
                        }
                        Thread.sleep(20);
                        // A stop or lost device during the pauses forces rtn to -2, so the code
                        // after the loop takes the failure path even if the last frame was good.
                        if (!initSuccess || stopCapture) {
                            rtn = -2;
                            break;
                        }
                    }

                    // The final image is decoded unless the scan was stopped or the device lost,
                    // so even a failed or timed-out result can carry a bitmap.
                    if (initSuccess && !stopCapture) {
                        FP.GetImageBuffer(bMapArray);
                        scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                    } else {
                        scanImage = null;
                    }


                    byte[] ISO_code;
                    if (initSuccess && !stopCapture && (rtn == 0)) {
                        CaptureResult = "Success";

                        if (preview || textMessage) {
                            FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);
                        }

                        // Extract ISO(Binary-encoded) Template - START
                        byte[] minu_code = new byte[512];

                        FP.GetTemplate(minu_code);

                        // Template length is taken from bytes 10 and 11 as a big-endian value; for
                        // example bytes 0x01 and 0x2C give 300, and 0x00 with 0xC8 (signed -56,
                        // raised by 256) gives 200. A length above 512 makes arraycopy throw,
                        // which the catch reports.
                        int First = minu_code[10];
                        int Second = minu_code[11];

                        if (Second < 0) {
                            Second += 256;
                        }
                        if (First < 0) {
                            Second += 256;
                        }
                        Second += (First * 256);

                        ISO_code = new byte[Second];
                        System.arraycopy(minu_code, 0, ISO_code, 0, Second);
                    } else {
                        // The tests run in this order, so a stop while still initialised reports
                        // "Capture fail or Timeout."; "Aborted.." appears only when initSuccess
                        // was cleared as well, as unInitFM220 does.
                        if (initSuccess) {
                            CaptureResult = "Capture fail or Timeout.";
                        } else if (stopCapture) {
                            CaptureResult = "Aborted..";
                        } else {
                            CaptureResult = "Pl check device";
                        }
                        ISO_code = null;
                    }
                    if (preview || textMessage) {
                        FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    CaptureProgress = false;
                    if (initSuccess) {
                        res.setSerialNo(DeviceSerailNo);
                    } else {
                        res.setSerialNo("");
                    }

                    // Failures are reported with a "500 :- " prefix in front of the final progress
                    // text.
                    if (ISO_code == null) {
                        res.setNFIQ(0);
                        res.setScanImage(scanImage);
                        res.setISO_Template(null);
                        res.setResult(false);
                        res.setError("500 :- " + CaptureResult);
                        FM220_Interface.ScanCompleteFM220(res);
                    } else {
                        // return success
                        // NFIQ is the quality of the last frame that returned 0.
                        res.setNFIQ(NFIQ);
                        res.setScanImage(scanImage);
                        res.setISO_Template(ISO_code);
                        res.setResult(true);
                        res.setFPArray(bMapArray);
                        res.setError("");
                        FM220_Interface.ScanCompleteFM220(res);
                    }
                } catch (Exception ex) {

                    CaptureProgress = false;
                    res.setSerialNo("");
                    res.setNFIQ(0);
                    res.setScanImage(null);
                    res.setISO_Template(null);
                    res.setResult(false);
                    res.setError("Exception :- " + ex.getMessage());
                    FM220_Interface.ScanCompleteFM220(res);
                } finally {
                    System.gc();
                }
            }
        };
        thread.start();
    }

    /**
     * Returns at once; the thread runs up to six presses inside one FP enroll handle. Each press
     * is retried until FP.Capture returns 0, its template is passed to FP.ISOminutiaEnroll, and
     * the thread waits for the finger to lift between presses. It ends with one ScanCompleteFM220
     * call, with setEnroll showing the outcome.
     */
    public void EnrollFM220(final boolean textMessage, final boolean preview) {

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                byte[] minu_code1 = new byte[512];
                byte[] minu_code2 = new byte[512];
                byte[] ISO_code = null;
                Bitmap scanImage = null;

                fm220_Capture_Result res = new fm220_Capture_Result();
                res.setResult(false);
                res.setSerialNo("");
                try {
                    if (!initSuccess) {
                        res.setError("501 :- FM220 not initialised!");
                        FM220_Interface.ScanCompleteFM220(res);
                        return;
                    }
                    if (!startCapture()) {
                        res.setError("502 :- Capturing Finger. This call is ignored!");
                        FM220_Interface.ScanCompleteFM220(res);
                        return;
                    }

                    String CaptureResult = "Place finger for Enrollment";
                    if (preview || textMessage) {
                        FM220_Interface.ScannerProgressFM220(preview, null, textMessage, CaptureResult);
                    }

                    stopCapture = false;



                    int rtn;
                    boolean breakallloops;

                    System.gc();
                    Thread.sleep(50);


                    // Enrollment uses its own fixed 30-second deadline; TimeOut_value is not read
                    // here.
                    long timeout = System.currentTimeMillis() + 30000; // 30 seconds

                    FP.CreateEnrollHandle();

                    // At most six presses, k = 0 to 5; the k == 5 check below ends the loop with a
                    // failure if the sixth press also fails to finish enrollment.
                    for (int k = 0; k < 6; k++) {

                        breakallloops = false;
                        // The body runs only while FP.Capture returns non-zero, so a press
                        // captured on the first call skips the retry prompts and the deadline
                        // check.
                        while ((rtn = FP.Capture()) != 0) {
                            long ctime = System.currentTimeMillis();

                            CaptureResult = "Please press finger again";

                            if (preview || textMessage) {
                                FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);
                            }
                            // Each retry waits 500 ms here plus the shorter sleeps below, so the
                            // 30-second deadline allows only a limited number of retries.
                            SystemClock.sleep(500);


                            if (rtn != 0) {
                                CaptureResult = decodeCaptureResult(rtn);
                            }

                            if (initSuccess && !stopCapture && preview) {
                                FP.GetImageBuffer(bMapArray);
                                scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);

                                if (scanImage == null) {
                                    CaptureResult = CaptureResult + "Bitmap not create";
                                } else {
                                    CaptureResult = "" + CaptureResult;
                                }
                            } else {
                                Thread.sleep(10);
                                scanImage = null;
                                CaptureResult = CaptureResult + "Bitmap can't create";
                            }

                            if (preview || textMessage) {
                                FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);
                            }
                            Thread.sleep(20);
                            // A stop also sets breakallloops, so the outer loop ends after this
                            // round; a lost initialisation only leaves the retry loop.
                            if (!initSuccess || stopCapture) {

                                if (stopCapture) {
                                    CaptureResult = "Aborted..";
                                } else {
                                    CaptureResult = "Capture fail or Timeout.";
                                }

                                if (stopCapture) {
                                    breakallloops = true;
                                }
                                if (preview || textMessage) {
                                    FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);
                                }
                                break;

                            }

                            // re int device; the enroll handle is destroyed once, after the loop
                            if (rtn == -2 || !initSuccess) {
                                initSuccess = false;
                                break;
                            }

                            // capture timed out
                            if (ctime > timeout) {
                                breakallloops = true;
                                CaptureResult = "Capture Timeout";
                                break;
                            }

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException ex) {
                            }
                        }

                        FP.GetTemplate(minu_code1);
                        // Only a press that ended in a captured frame (rtn 0) is fed to enroll; a stop,
                        // timeout or lost device leaves the last template unused.
                        int returnval = rtn == 0 ? FP.ISOminutiaEnroll(minu_code1, minu_code2) : -1;

                        // On success ISO_code refers to the whole 512-byte minu_code2 array;
                        // unlike CaptureFM220, it is not cut to a length read from the header.
                        if (returnval == U_CLASS_A || returnval == U_CLASS_B) {
                            CaptureResult = "Enroll Success";
                            ISO_code = minu_code2;

                            if (preview || textMessage) {
                                FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);
                            }

                            break;
                        }

                        // The message tests run in the same order as in CaptureFM220, so
                        // "Aborted.." is chosen only when initSuccess is false and stopCapture is
                        // true.
                        if (k == 5) {
                            if (initSuccess) {
                                CaptureResult = "Capture fail or Timeout.";
                            } else if (stopCapture) {
                                CaptureResult = "Aborted..";
                            } else {
                                CaptureResult = "Pl check device connection";
                            }
                            ISO_code = null;

                            if (preview || textMessage) {
                                FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);
                            }
                            Thread.sleep(20);
                            break;
                        }

                        if (breakallloops) {
                            ISO_code = null;
                            break;
                        }

                        // Waits for the finger to lift before the next press: FP.CheckBlank is
                        // polled while it returns -1, and any other value, a stop or a lost device
                        // ends the wait.
                        do {
                            rtn = FP.CheckBlank();
                            CaptureResult = "Please remove your finger";

                            if (initSuccess && !stopCapture && preview) {
                                FP.GetImageBuffer(bMapArray);
                                scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);

                                if (scanImage == null) {
                                    CaptureResult = CaptureResult + "Bitmap not create";
                                } else {
                                    CaptureResult = "" + CaptureResult;
                                }
                            } else {
                                Thread.sleep(10);
                                scanImage = null;
                                CaptureResult = CaptureResult + "Bitmap can't create";
                            }

                            if (preview || textMessage) {
                                FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);
                            }
                            Thread.sleep(20);

                        } while (initSuccess && !stopCapture && rtn == -1);
                    }
                    // Reached after every round ends, whether by success, failure, stop or
                    // timeout; the catch path below does not reach it.
                    FP.DestroyEnrollHandle();
                    System.gc();


                    if (initSuccess && !stopCapture) {
                        FP.GetImageBuffer(bMapArray);
                        scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                    } else {
                        scanImage = null;
                    }


                    if (preview || textMessage) {
                        FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    CaptureProgress = false;


                    if (initSuccess) {
                        res.setSerialNo(DeviceSerailNo);
                    } else {
                        res.setSerialNo("");
                    }

                    // Any round that did not finish enrollment leaves ISO_code null, so stops,
                    // timeouts and device loss all report failure here with setEnroll(false).
                    if (ISO_code == null) {
                        res.setNFIQ(0);
                        res.setScanImage(scanImage);
                        res.setISO_Template(null);
                        res.setResult(false);
                        res.setError("500 :- " + CaptureResult);
                        res.setEnroll(false);
                        FM220_Interface.ScanCompleteFM220(res);
                    } else {
                        // return success
                        // NFIQ is never set during enrollment and holds whatever the last
                        // CaptureFM220 or MatchFM220 stored.
                        res.setNFIQ(NFIQ);
                        res.setScanImage(scanImage);
                        res.setISO_Template(ISO_code);
                        res.setResult(true);
                        res.setFPArray(bMapArray);
                        res.setError("");
                        res.setEnroll(true);
                        FM220_Interface.ScanCompleteFM220(res);
                    }
                } catch (Exception ex) {

                    CaptureProgress = false;
                    res.setSerialNo("");
                    res.setNFIQ(0);
                    res.setScanImage(null);
                    res.setISO_Template(null);
                    res.setResult(false);
                    res.setError("Exception :- " + ex.getMessage());
                    FM220_Interface.ScanCompleteFM220(res);
                } finally {
                    System.gc();
                }
            }
        };
        thread.start();
    }

    /**
     * Returns at once; a background thread captures a finger, builds its template as CaptureFM220
     * does, and compares it with temp using FP.ISOminutiaMatch360Ex. The early 501 and 502 errors
     * go to ScanCompleteFM220, and every later result goes to ScanMatchFM220 with no template set.
     */
    public void MatchFM220(int setNFIQ, final boolean textMessage, final boolean preview, final byte[] temp) {

        try {

        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                fm220_Capture_Result res = new fm220_Capture_Result();
                res.setResult(false);
                res.setSerialNo("");
                try {
                    if (!initSuccess) {
                        res.setError("501 :- FM220 not initialised!");
                        FM220_Interface.ScanCompleteFM220(res);
                        return;
                    }
                    if (!startCapture()) {
                        res.setError("502 :- Capturing Finger. This call is ignored!");
                        FM220_Interface.ScanCompleteFM220(res);
                        return;
                    }

                    String CaptureResult = "Place Finger.";

                    if (preview || textMessage) {
                        FM220_Interface.ScannerProgressFM220(preview, null, textMessage, CaptureResult);
                    }

                    stopCapture = false;


                    Bitmap scanImage;
                    int rtn = -1;
                    int CaptureOk = 0;
                    // This loop is limited by a pass count instead of a clock, so its length
                    // depends on how long each FP.Capture call and the 20 ms pause take.
                    int TimeOut_Counter = 0;

                    System.gc();
                    Thread.sleep(50);


                    while (initSuccess && !stopCapture) {
                        rtn = FP.Capture();
                        // A 0 frame ends the loop only after two earlier frames passed the NFIQ
                        // test, and that frame's own quality is not read. For example with setNFIQ
                        // 3, frames of quality 2 and 1 raise CaptureOk to 2, the next 0 frame
                        // stops the loop, and NFIQ keeps the value 1.
                        if (rtn == 0 && CaptureOk >= 2) break;

                        if (rtn == -2 || !initSuccess) {
                            initSuccess = false;
                            break;
                        }

                        // The counter is tested before it grows, so 41 full passes run and the
                        // loop stops on the 42nd, after its FP.Capture call; if that call returned
                        // 0, the frame is still used below.
                        if (TimeOut_Counter > 40) {
                            break;
                        }

                        TimeOut_Counter++;

                        if (initSuccess && !stopCapture && preview) {
                            FP.GetImageBuffer(bMapArray);
                            scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                        } else {
                            Thread.sleep(10);
                            scanImage = null;
                        }

                        // Hint text is decoded even for a 0 result, which gives "Pl Wait.." unless
                        // the quality test below replaces it.
                        CaptureResult = decodeCaptureResult(rtn);

                        if (initSuccess && !stopCapture && (rtn == 0)) {
                            NFIQ = FP.GetNFIQ();
                            if (NFIQ != 0 && NFIQ <= setNFIQ) {
                                CaptureOk++;
                            } else {
                                CaptureResult = "Improving quality..";
                            }
                        }

                        if (preview || textMessage) {
                            FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);

                        }
                        Thread.sleep(20);

                        if (!initSuccess || stopCapture) {
                            rtn = -2;
                            break;
                        }
                    }

                    if (initSuccess && !stopCapture) {
                        FP.GetImageBuffer(bMapArray);
                        scanImage = BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
                    } else {
                        scanImage = null;
                    }

                    byte[] minu_code = new byte[512];
                    byte[] ISO_code;

                    if (initSuccess && !stopCapture && (rtn == 0)) {
                        CaptureResult = "Success";
                        if (preview || textMessage) {
                            FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);

                        }
                        // The template length comes from bytes 10 and 11, as in CaptureFM220.
                        FP.GetTemplate(minu_code);
                        int First = minu_code[10];
                        int Second = minu_code[11];
                        if (Second < 0) {
                            Second += 256;
                        }
                        if (First < 0) {
                            Second += 256;
                        }
                        Second += (First * 256);
                        ISO_code = new byte[Second];
                        System.arraycopy(minu_code, 0, ISO_code, 0, Second);

                    } else {
                        if (initSuccess) {
                            CaptureResult = "Capture fail or Timeout.";
                        } else if (stopCapture) {
                            CaptureResult = "Aborted..";
                        } else {
                            CaptureResult = "Pl check device";
                        }
                        ISO_code = null;
                    }

                    if (preview || textMessage) {
                        FM220_Interface.ScannerProgressFM220(preview, scanImage, textMessage, CaptureResult);
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    CaptureProgress = false;

                    if (initSuccess) {
                        res.setSerialNo(DeviceSerailNo);
                    } else {
                        res.setSerialNo("");
                    }

                    if (ISO_code != null) {
                        // A return value of 0 or more counts as a match; a negative value reports
                        // "Please put right finger" with NFIQ 0.
                        int returnval = FP.ISOminutiaMatch360Ex(temp, ISO_code);

                        if (returnval >= 0) {
                            res.setNFIQ(NFIQ);
                            res.setScanImage(scanImage);
                            res.setResult(true);
                            res.setError("");
                            FM220_Interface.ScanMatchFM220(res);
                        } else {
                            CaptureResult = "Please put right finger";
                            res.setNFIQ(0);
                            res.setScanImage(scanImage);
                            res.setResult(false);
                            res.setError(CaptureResult);
                            FM220_Interface.ScanMatchFM220(res);
                        }
                    } else {
                        res.setNFIQ(0);
                        res.setScanImage(scanImage);
                        res.setISO_Template(null);
                        res.setResult(false);
                        // Failures without a template use the "502 :- " prefix here, the same code
                        // the early busy error uses.
                        res.setError("502 :- " + CaptureResult);
                        FM220_Interface.ScanMatchFM220(res);
                    }
                } catch (Exception ex) {
                    CaptureProgress = false;
                    res.setSerialNo("");
                    res.setNFIQ(0);
                    res.setScanImage(null);
                    res.setISO_Template(null);
                    res.setResult(false);
                    res.setError("Exception :- " + ex.getMessage());
                    FM220_Interface.ScanMatchFM220(res);
                } finally {
                    System.gc();
                }
            }
        };
        thread.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares two templates synchronously on the caller's thread; a null argument or any
     * exception gives false, and a value of 0 or more from FP.ISOminutiaMatch360Ex gives true.
     */
    public boolean MatchFM220(byte[] FirstFP,  byte[] SecondFP) {
        int rtn;
        try {
            if (FirstFP != null && SecondFP != null) {
                rtn = FP.ISOminutiaMatch360Ex(FirstFP, SecondFP);

                if (rtn >= 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            System.gc();
        }
    }

    /**
     * Runs the match only for its effect and returns FP.Score() whatever the match result was; a
     * null argument or any exception gives 0.
     */
    public int MatchFM220Score(byte[] FirstFP,  byte[] SecondFP) {

        try {
            if (FirstFP != null && SecondFP != null) {
                FP.ISOminutiaMatch360Ex(FirstFP, SecondFP);
                return FP.Score();


            }
            return 0;
        } catch (Exception e) {
            return 0;
        } finally {
            System.gc();
        }
    }

    /**
     * Decodes both Base64 strings and matches them as MatchFM220 does; any exception, such as
     * IllegalArgumentException from malformed Base64, gives false.
     */
    public boolean MatchFM220String(String Ftemp,  String Stemp) {
        byte[] firstTemplate;
        byte[] secondTemplate;
        try {
            firstTemplate = Base64.decode(Ftemp, Base64.DEFAULT);
            secondTemplate = Base64.decode(Stemp, Base64.DEFAULT);

            if (firstTemplate != null && secondTemplate != null) {
                int rtn = FP.ISOminutiaMatch360Ex(firstTemplate, secondTemplate);
                return (rtn >= 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes seconds and stores milliseconds in the shared static field, for example 15 becomes
     * 15000; values above 2147483 overflow int without an exception.
     */
    public void Settimeout(int val) {
        try {
            TimeOut_value = val * 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns milliseconds, not the seconds given to Settimeout; after Settimeout(15) this returns
     * 15000.
     */
    public int Gettimeout() {
        return TimeOut_value;
    }

    /**
     * Builds a hint from two bit fields of a capture result: bits 0x2F00 choose a position
     * message, and bits 0x00E0 append a pressure message. For example 0x0420 gives "Move finger to
     * Left" followed by "Press Lightly or wipe finger", and 0 or -1 match neither field and give
     * "Pl Wait..".
     */
    private String decodeCaptureResult(int result) {
        String HelpMessage = "";

        switch (result & 0x2F00) {
            case 0x0006:
                HelpMessage = "Enroll : Please press finger.";
                break;
            case 0x0008:
                HelpMessage = "Please remove finger";
                break;
            case 0x0100:
                HelpMessage = "Move UP..  Too down";
                break;
            case 0x0200:
                HelpMessage = "Move down..  Too Up";
                break;
            case 0x0400:
                HelpMessage = "Move finger to Left";
                break;
            case 0x0500:
                HelpMessage = "Move finger to Top-Left";
                break;
            case 0x0600:
                HelpMessage = "Move finger to Bottom-Left";
                break;
            case 0x0800:
                HelpMessage = "Move Finger to Right";
                break;
            case 0x0900:
                HelpMessage = "Move Finger to Top-Right";
                break;
            case 0x0A00:
                HelpMessage = "Move Finger to Bottom-Right";
                break;
            case 0x2000:
                HelpMessage = "Pl place Finger";
                break;
        }
        switch (result & 0x00E0) {
            case 0x0020:
                HelpMessage = (HelpMessage + " \n Press Lightly or wipe finger");
                break;
            case 0x0040:
                HelpMessage = (HelpMessage + " \n Press Hard or Moist finger");
                break;
            case 0x0060:
                HelpMessage = (HelpMessage + " \n Press Hard ");
                break;
            case 0x0080:
                HelpMessage = (HelpMessage + " \n Clean Finger ");
                break;
        }
        // Also covers a pressure match with no position match: 0x0060 alone gives a text that
        // starts with the separator, which is not empty, so "Pl Wait.." is not used.
        if (HelpMessage.length() == 0) {
            HelpMessage = "Pl Wait..";
        }
        return HelpMessage;
    }
}
