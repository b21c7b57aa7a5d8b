/*
 * Drives the Startek FM220 and Mantra MFS100/MFS500 scanner screens through the screens that open
 * them: commission transfer and fingerprint re-upload. Prints come from image files under
 * stubs/backend/prints. Before each test a reseller is logged in, an FM220 is attached with its
 * key saved as approved, and the thumb print is placed on every reader; after each test that
 * global state is undone. A test picks a device through UserSession, drives the caller, then hands
 * the intent the caller started to scan, which runs the scanner screen to its end.
 */
package com.norvabex.tangerine;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.AppTestBase;
import com.norvabex.R;
import com.norvabex.data.RegistrationData;
import com.norvabex.tangerine.activities.CommissionTransferActivity;
import com.norvabex.tangerine.activities.FingerPrintScannerActivity;
import com.norvabex.tangerine.activities.MFS100Test;
import com.norvabex.tangerine.activities.MFS500;
import com.norvabex.tangerine.activities.ReUploadUserFingerprintUsingShard;
import com.norvabex.util.UserSession;
import com.pritetec.access_computech_fm220_sdk.Fm220Reader;
import com.rentevan.mfs100.MFS100;
import com.rentevan.morfinauth.MorfinAuth;
import com.rentevan.morfinauth.enums.DeviceModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Startek and Mantra scanner screens, opened by their callers, over the stand-in readers. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Fm220Reader.Connection.class)
public class ScannerScreensTest extends AppTestBase {

    /**
     * The Robolectric application, used as the context for every UserSession read and write.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void readersAttached() {
        loggedInAs("reseller1");
        // Attaching gives the reader a fresh random key, so the approved key has to be read back
        // from it on the next line rather than fixed in advance.
        Fm220Reader.attach();
        // the state an approval of the FM220 reader leaves: its key kept as approved
        UserSession.setSetIMEI(app, Fm220Reader.keyOnReader());
        // Thumb is the default print; tests that need another finger call finger again before
        // driving a screen.
        finger("thumb-scan.png");
    }

    @After
    public void readersDetached() {
        // These are JVM-wide system properties and a static flag, so leaving them set would carry
        // one test's reader, print or re-verification outcome into the next test.
        Fm220Reader.detach();
        System.clearProperty(MFS100.IMAGE_SETTING);
        System.clearProperty(MorfinAuth.IMAGE_SETTING);
        RegistrationData.setCmsnReVerificationDone(false);
    }

    /**
     * Points the FM220, MFS100 and MorfinAuth image settings at the same file, so whichever device
     * the session names reads the same finger.
     */
    private static void finger(String print) {
        Fm220Reader.finger(print);
        // The relative path is resolved against the working directory, so the reader libraries get
        // a path that works wherever they open it.
        String path = new File("stubs/backend/prints", print).getAbsolutePath();
        System.setProperty(MFS100.IMAGE_SETTING, path);
        System.setProperty(MorfinAuth.IMAGE_SETTING, path);
    }

    /** Opens the scanner the caller started, waits for the stored prints, taps Scan and waits for the outcome. */
    private static Activity scan(Intent started) throws Exception {
        // The screen class is taken from the intent's component, so one helper serves whichever
        // scanner the caller picked.
        Class<?> screenClass = Class.forName(started.getComponent().getClassName());
        Activity scanner = (Activity) Robolectric.buildActivity(screenClass.asSubclass(Activity.class), started).setup().get();
        // Only a caller that passes fingerPrintUrl makes the screen load stored prints; the wait
        // ends once imageView2 holds a bitmap, so Scan is not tapped before they arrive.
        if (started.hasExtra("fingerPrintUrl")) {
            waitFor(() -> ((ImageView) scanner.findViewById(R.id.imageView2)).getDrawable() instanceof BitmapDrawable, 10000);
        }
        scanner.findViewById(R.id.btnScan).performClick();
        // The screen finishes once it has an outcome, so finishing is the signal that the match
        // result and toast are in place.
        waitFor(scanner::isFinishing, 20000);
        return scanner;
    }

    /** Commission transfer with the device chosen: a print of the stored finger passes, another finger fails. */
    private void commissionReVerification(String device, Class<?> screen) throws Exception {
        // The device name stored here decides which scanner screen the transfer screen starts,
        // checked against screen below.
        UserSession.setFpDevice(app, device);
        // The first print is the finger the reseller's stored prints came from and must pass; the
        // second is another finger and must fail.
        for (String print : new String[]{"thumb-scan.png", "other-finger-scan.png"}) {
            finger(print);
            // Reset each round, so a true left by the matching thumb cannot make the other finger
            // look as if it passed.
            RegistrationData.setCmsnReVerificationDone(false);
            CommissionTransferActivity transfer = Robolectric.buildActivity(CommissionTransferActivity.class).setup().get();
            // The amount is entered only after cmsn_value is filled, meaning the transfer screen
            // has loaded its data.
            waitFor(() -> ((TextView) transfer.findViewById(R.id.cmsn_value)).getText().length() > 0, 5000);
            ((EditText) transfer.findViewById(R.id.e_balance_amount)).setText("100");
            transfer.findViewById(R.id.place_order_device).performClick();
            Intent started = shadowOf(transfer).getNextStartedActivity();
            assertEquals(screen.getName(), started.getComponent().getClassName());

            Activity scanner = scan(started);
            // True for thumb-scan.png, false for other-finger-scan.png; it sets both the expected
            // flag and the expected toast.
            boolean same = print.startsWith("thumb");
            assertEquals(same, RegistrationData.getCmsnReVerificationDone());
            assertEquals(same ? "Success: Fingerprint matched successfully." : "Failed: Fingerprint not matched.",
                    ShadowToast.getTextOfLatestToast());
            Intent back = shadowOf(scanner).getNextStartedActivity();
            // When the scanner was started with FLAG_ACTIVITY_CLEAR_TASK the transfer screen is
            // gone, so the scanner must start it again; otherwise the transfer screen is still
            // below and nothing new is started.
            if ((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                // the transfer screen went with the cleared task: it is opened again
                assertEquals(CommissionTransferActivity.class.getName(), back.getComponent().getClassName());
            } else {
                assertNull(back);
            }
        }
    }

    @Test
    public void startekCommissionReVerificationPassesTheStoredFingerOnly() throws Exception {
        commissionReVerification("StartekFM", FingerPrintScannerActivity.class);
    }

    @Test
    public void mantraCommissionReVerificationPassesTheStoredFingerOnly() throws Exception {
        // DeviceModel.valueFor matches the exact name: "MFS500" gives the constant, while
        // lower-case "mfs500" gives null.
        assertSame(DeviceModel.MFS500, DeviceModel.valueFor("MFS500"));
        assertNull(DeviceModel.valueFor("mfs500"));
        // Both Mantra names go through the same flow, each to its own screen: MantraMFS100 to
        // MFS100Test, MantraMFS500 to MFS500.
        commissionReVerification("MantraMFS100", MFS100Test.class);
        commissionReVerification("MantraMFS500", MFS500.class);
    }

    @Test
    public void thumbAndIndexCapturesComeBackToTheReuploadScreen() throws Exception {
        for (String device : new String[]{"StartekFM", "MantraMFS100", "MantraMFS500"}) {
            UserSession.setFpDevice(app, device);
            // Cleared per device, so a drawable stored by the previous device cannot satisfy the
            // checks for this one.
            RegistrationData.setSubscriberThumbImageDrawable(null);
            RegistrationData.setSubscriberIndexImageDrawable(null);
            ReUploadUserFingerprintUsingShard reupload = Robolectric.buildActivity(ReUploadUserFingerprintUsingShard.class).setup().get();
            // Each pair is the capture button to tap and the image view that must show its result.
            int[][] fingers = {{R.id.capture_thumb_print, R.id.thumb_image}, {R.id.capture_index_finger_print, R.id.index_finger_image}};
            for (int[] finger : fingers) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
                reupload.findViewById(finger[0]).performClick();
                // The re-upload screen starts the scanner for a result, so the intent is read from
                // the for-result queue.
                Intent started = shadowOf(reupload).getNextStartedActivityForResult().intent;
                Activity scanner = scan(started);
                assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
                // Hands the scanner's code and data back to the re-upload screen, as Android would
                // when the scanner finishes.
                shadowOf(reupload).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
                assertTrue(((ImageView) reupload.findViewById(finger[1])).getDrawable() instanceof BitmapDrawable);
            }
            // Whichever device captured it, the stored index drawable is 260 pixels wide, the same
            // width the FM220 library gives a scan.
            assertEquals(260, ((BitmapDrawable) RegistrationData.getSubscriberIndexImageDrawable()).getBitmap().getWidth());
        }
    }

    @Test
    public void anUnapprovedFm220ReaderGetsTheLibrarysErrorAndNoScan() {
        // Removing the approved key leaves the FM220 unapproved, so the library refuses to open
        // it.
        UserSession.setSetIMEI(app, null);
        Intent intent = new Intent(app, FingerPrintScannerActivity.class).putExtra("ScanningType", "Thumb");
        FingerPrintScannerActivity scanner = Robolectric.buildActivity(FingerPrintScannerActivity.class, intent).setup().get();
        scanner.findViewById(R.id.btnScan).performClick();
        // The library's own refusal text reaches tvMessage; Scan stays enabled and the screen
        // stays open, so the user can retry.
        assertEquals("104 :- DeviceKey does not match!!", ((TextView) scanner.findViewById(R.id.tvMessage)).getText().toString());
        assertTrue(scanner.findViewById(R.id.btnScan).isEnabled());
        assertFalse(scanner.isFinishing());
    }
}
