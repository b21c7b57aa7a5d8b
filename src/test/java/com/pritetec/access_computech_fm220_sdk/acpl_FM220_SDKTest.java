/*
 * Runs the FM220 library directly against the reader Fm220Reader attaches. InitScannerFM220 checks
 * the reader's key against the approved list and must succeed before capture, enroll or match.
 * Those calls report through the callback interface rather than by return value. The callbacks
 * push into blocking queues that the test thread polls. Each test gets a fresh reader and library
 * instance; afterwards the library is uninitialised and the reader detached.
 */
package com.pritetec.access_computech_fm220_sdk;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;

import com.startek.fingerprint.library.FP;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The FM220 library over the stand-in reader and driver. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Fm220Reader.Connection.class)
public class acpl_FM220_SDKTest {

    /**
     * Capture, enroll and live-match results all land in this one queue, in the order the library
     * reports them.
     */
    private final BlockingQueue<fm220_Capture_Result> results = new LinkedBlockingQueue<>();
    /**
     * Status messages from ScannerProgressFM220; enrollWithNoFinger reads these to know when the
     * library is waiting for a finger.
     */
    private final BlockingQueue<String> progress = new LinkedBlockingQueue<>();
    private acpl_FM220_SDK sdk;
    private UsbDevice reader;

    @Before
    public void attachReader() {
        reader = Fm220Reader.attach();
        sdk = newSdk();
    }

    private acpl_FM220_SDK newSdk() {
        // The progress callback keeps only the text; the image and display flags are ignored.
        return new acpl_FM220_SDK(RuntimeEnvironment.getApplication(), new FM220_Scanner_Interface() {
            @Override
            public void ScannerProgressFM220(boolean DisplayImage, Bitmap ScanImage, boolean DisplayText, String statusMessage) {
                progress.add(statusMessage);
            }

            @Override
            public void ScanCompleteFM220(fm220_Capture_Result result) {
                results.add(result);
            }

            @Override
            public void ScanMatchFM220(fm220_Capture_Result result) {
                results.add(result);
            }
        });
    }

    @After
    public void detachReader() {
        sdk.unInitFM220();
        Fm220Reader.detach();
    }

    private fm220_Init_Result init(String approvedKeys) {
        // The approved keys go in as a single string, which may list several keys.
        return sdk.InitScannerFM220(Fm220Reader.manager(), reader, approvedKeys);
    }

    private fm220_Capture_Result next() throws InterruptedException {
        // poll gives null after 20 seconds with no result, and the assertion turns that into a
        // clear failure instead of a later null dereference.
        fm220_Capture_Result result = results.poll(20, TimeUnit.SECONDS);
        assertTrue("no result", result != null);
        return result;
    }

    @Test
    public void initRefusesAReaderWhoseKeyIsNotApproved() {
        String key = Fm220Reader.keyOnReader();
        // An empty list, the key with its first character changed, and only its first seven
        // characters are all refused, so a prefix or near match is not enough.
        for (String approved : new String[]{"", "z" + key.substring(1), key.substring(0, 7)}) {
            fm220_Init_Result refused = init(approved);
            assertFalse(refused.getResult());
            assertEquals("104 :- DeviceKey does not match!!", refused.getError());
            assertFalse(sdk.FM220Initialized());
        }
        // The real key listed second after another entry, with spaces around the comma, is
        // accepted.
        fm220_Init_Result opened = init("Z9Z9Z9Z9 , " + key);
        assertTrue(opened.getError(), opened.getResult());
        assertEquals("FM2200001", opened.getSerialNo());
    }

    @Test
    public void captureEnrollAndMatchTellTheSameFingerFromAnother() throws Exception {
        sdk.CaptureFM220(3);
        // Capturing before init is not an exception: it arrives as a failed result with error 501.
        assertEquals("501 :- FM220 not initialised!", next().getError());
        assertTrue(init(Fm220Reader.keyOnReader()).getResult());

        Fm220Reader.finger("thumb-scan.png");
        sdk.CaptureFM220(3);
        fm220_Capture_Result thumb = next();
        assertTrue(thumb.getError(), thumb.getResult());
        byte[] template = thumb.getISO_Template();
        // Bytes 10 and 11 read big-endian must equal the template's own length; for example, 0x01
        // and 0x2C give 300.
        assertEquals(template.length, (template[10] & 0xFF) << 8 | template[11] & 0xFF);
        assertEquals(260, thumb.getScanImage().getWidth());

        // An enrollment result must be both successful and flagged isEnroll, and its template is
        // then compared with the captured one.
        sdk.EnrollFM220(false, false);
        fm220_Capture_Result enrolled = next();
        assertTrue(enrolled.getError(), enrolled.getResult() && enrolled.isEnroll());

        Fm220Reader.finger("other-finger-scan.png");
        sdk.CaptureFM220(3);
        byte[] other = next().getISO_Template();
        // Two-template matching: the enrolled thumb matches the captured thumb, and the other
        // finger's template does not.
        assertTrue(sdk.MatchFM220(template, enrolled.getISO_Template()));
        assertFalse(sdk.MatchFM220(template, other));

        // Live matching captures from the reader: with the other finger on it the result is
        // "Please put right finger", and with the thumb back it passes.
        sdk.MatchFM220(3, false, false, template);
        fm220_Capture_Result live = next();
        assertEquals("Please put right finger", live.getError());
        Fm220Reader.finger("thumb-scan.png");
        sdk.MatchFM220(3, false, false, template);
        assertTrue(next().getResult());
    }

    /** Starts an enrollment with no finger on the reader and waits until it asks for a press. */
    private void enrollWithNoFinger() throws InterruptedException {
        // Clearing the image setting takes the finger off the reader, so the enrollment cannot
        // complete and keeps waiting.
        System.clearProperty(FP.IMAGE_SETTING);
        // Old messages are cleared so the loop waits for a press request from this enrollment, not
        // an earlier one.
        progress.clear();
        sdk.EnrollFM220(true, false);
        String shown;
        // Reads messages until "Please press finger again"; each read waits up to 20 seconds, and
        // a timeout fails the test.
        do {
            shown = progress.poll(20, TimeUnit.SECONDS);
            assertTrue("no press asked for", shown != null);
        } while (!shown.equals("Please press finger again"));
    }

    @Test
    public void anEnrollmentStoppedOrCutOffFromTheReaderFails() throws Exception {
        // A successful capture first shows the reader works before the enrollment is interrupted.
        assertTrue(init(Fm220Reader.keyOnReader()).getResult());
        Fm220Reader.finger("thumb-scan.png");
        sdk.CaptureFM220(3);
        assertTrue(next().getResult());

        enrollWithNoFinger();
        // Stopping ends the waiting enrollment with error 500, "Aborted..".
        sdk.stopCaptureFM220();
        fm220_Capture_Result stopped = next();
        assertFalse(stopped.getResult());
        assertEquals("500 :- Aborted..", stopped.getError());

        enrollWithNoFinger();
        // another holder of the reader (an earlier screen's library) lets it go: the driver is gone mid-enrollment
        newSdk().unInitFM220();
        fm220_Capture_Result cutOff = next();
        assertFalse(cutOff.getResult());
        assertEquals("500 :- Pl check device connection", cutOff.getError());
    }
}
