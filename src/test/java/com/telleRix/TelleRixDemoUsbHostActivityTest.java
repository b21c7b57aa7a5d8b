/*
 * Drives the Futronic scanner screen over a reader whose image comes from a file named by a system
 * property. Before each test a reseller logs in and their stored-print URL is kept, the device ID
 * is set and saved as the approved IMEI, storage writes are allowed, Futronic is chosen and the
 * thumb placed. open builds the screen and waits for stored prints, scan taps Scan then Stop,
 * verify chains the two, save runs the format chooser, and serverAnswer waits out the progress
 * dialog. Tests cover each check's outcome per scanning type, captures returned to the caller,
 * refugee checks with BMP/WSQ saving, and an unapproved reader's request.
 */
package com.telleRix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvilia.UsbDeviceDataExchangeImpl;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norvabex.AppTestBase;
import com.norvabex.R;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.UserRegistration;
import com.norvabex.tangerine.activities.ChangePrimaryNumber;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.tangerine.activities.RecoveryPasswordActivity;
import com.norvabex.tangerine.activities.ReuploadOnlyMissingUserDocsActivity;
import com.norvabex.util.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import backend.ScannerCalls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Futronic screen, with the stand-in reader "scanning" the synthetic prints under stubs/backend/prints. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TelleRixDemoUsbHostActivityTest extends AppTestBase {

    /**
     * Used both as the secure ANDROID_ID and as the saved approved IMEI, so the screen sees this
     * reader as approved.
     */
    private static final String DEVICE_ID = "5f2b9c41d7e0a386";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The profile's fingerPrint value from the login response, passed to the screen as
     * fingerPrintUrl for comparisons.
     */
    private String storedPrints;

    @Before
    public void approvedReader() {
        storedPrints = loggedInAs("reseller1").getAsJsonObject("profile").get("fingerPrint").getAsString();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserSession.setFpDevice(app, "Futronic");
        // the state an approval of this reader leaves
        UserSession.setSetIMEI(app, DEVICE_ID);
        onReader("thumb-scan.png");
    }

    @After
    public void noReader() {
        // The image setting is a JVM-wide property, so it is cleared so a later test does not find
        // a finger on its reader.
        System.clearProperty(UsbDeviceDataExchangeImpl.IMAGE_SETTING);
    }

    private static void onReader(String print) {
        System.setProperty(UsbDeviceDataExchangeImpl.IMAGE_SETTING, new File("stubs/backend/prints", print).getAbsolutePath());
    }

    private TelleRixDemoUsbHostActivity open(Intent intent) {
        TelleRixDemoUsbHostActivity screen = Robolectric.buildActivity(TelleRixDemoUsbHostActivity.class, intent).setup().get();
        if (intent.hasExtra("fingerPrintUrl")) {
            // Stored prints fill both imageView1 and imageView2; the screen is handed back only
            // once both hold bitmaps.
            waitFor(() -> drawable(screen, R.id.imageView1) instanceof BitmapDrawable
                    && drawable(screen, R.id.imageView2) instanceof BitmapDrawable, 10000);
        }
        return screen;
    }

    private Intent intent(String scanningType) {
        return new Intent(app, TelleRixDemoUsbHostActivity.class).putExtra("ScanningType", scanningType);
    }

    private static Drawable drawable(TelleRixDemoUsbHostActivity screen, int id) {
        return ((ImageView) screen.findViewById(id)).getDrawable();
    }

    /** Scan, wait for the print on screen, Stop: as a user does. */
    private static void scan(TelleRixDemoUsbHostActivity screen) {
        // Scan must be visible; an unapproved reader keeps it hidden, as the last test checks.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnScan).getVisibility());
        screen.findViewById(R.id.btnScan).performClick();
        // The capture is done once imageFinger holds a drawable; only then is Stop tapped.
        waitFor(() -> drawable(screen, R.id.imageFinger) != null, 10000);
        screen.findViewById(R.id.btnStop).performClick();
        waitFor(() -> true, 0);
    }

    private TelleRixDemoUsbHostActivity verify(Intent intent) {
        // Checks against the reseller's stored prints always pass the fingerPrintUrl extra, so
        // open waits for them.
        TelleRixDemoUsbHostActivity screen = open(intent.putExtra("fingerPrintUrl", storedPrints));
        scan(screen);
        return screen;
    }

    @Test
    public void aPrintOfTheStoredFingerPassesEachCheckAndAnotherFingerFails() {
        UserSession.setResellerLatitude(app, "0.3476");
        UserSession.setResellerLongititude(app, "32.5825");
        // Each check type is run once with the matching thumb and once with another finger.
        for (String print : new String[] {"thumb-scan.png", "other-finger-scan.png"}) {
            onReader(print);
            boolean same = print.startsWith("thumb");
            String failed = "Failed: Fingerprint not matched.";

            RegistrationData.setCmsnReVerificationDone(false);
            // The commission check sets the re-verification flag only on a match and finishes the
            // screen either way.
            TelleRixDemoUsbHostActivity screen = verify(intent("rechargeValidation").putExtra("verifyType", "cmsnstransfer"));
            assertEquals(same, RegistrationData.getCmsnReVerificationDone());
            assertTrue(screen.isFinishing());
            // The failure toast is checked only for the other finger.
            if (!same) assertEquals(failed, ShadowToast.getTextOfLatestToast());

            // A match on password reset opens RecoveryPasswordActivity with isPasswordEnabled
            // true; a failure opens nothing and shows the toast.
            screen = verify(intent("resetPasswordVerify"));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (same) {
                assertEquals(RecoveryPasswordActivity.class.getName(), next.getComponent().getClassName());
                assertTrue(next.getBooleanExtra("isPasswordEnabled", false));
            } else {
                assertNull(next);
                assertEquals(failed, ShadowToast.getTextOfLatestToast());
            }

            screen = verify(intent("changePrimaryNumberfingerVerify"));
            next = shadowOf(screen).getNextStartedActivity();
            if (same) assertEquals(ChangePrimaryNumber.class.getName(), next.getComponent().getClassName());
            else assertNull(next);

            // Keep-login is cleared first, so finding it true afterwards shows the matched login
            // set it.
            UserSession.setKeepLoginUser(app, false);
            screen = verify(intent("loginVerification"));
            next = shadowOf(screen).getNextStartedActivity();
            if (same) assertEquals(NavigationMainActivity.class.getName(), next.getComponent().getClassName());
            else assertNull(next);
            assertEquals(same, UserSession.getKeepLoginUser(app));
        }
    }

    @Test
    public void thumbAndIndexCapturesGoBackAsScanned() throws Exception {
        for (String finger : new String[] {"Thumb", "Index"}) {
            TelleRixDemoUsbHostActivity screen = open(intent(finger));
            scan(screen);
            assertTrue(screen.isFinishing());
            assertEquals(TelleRixDemoUsbHostActivity.RESULT_OK, shadowOf(screen).getResultCode());
            // Thumb captures are stored as the thumb drawable and Index captures as the index
            // drawable.
            Drawable captured = finger.equals("Thumb") ? RegistrationData.getSubscriberThumbImageDrawable()
                    : RegistrationData.getSubscriberIndexImageDrawable();
            // what goes back is the print the reader gave, grey for grey (the bitmap keeps 5-6 bits a colour)
            Bitmap bitmap = ((BitmapDrawable) captured).getBitmap();
            // The screen's static mImageFP holds the last frame, one grey byte per pixel in rows
            // of the bitmap's width.
            byte[] frame = TelleRixDemoUsbHostActivity.mImageFP;
            long difference = 0;
            // Sums the absolute difference between each pixel's low byte and the frame's byte at y
            // * width + x.
            for (int y = 0; y < bitmap.getHeight(); y++)
                for (int x = 0; x < bitmap.getWidth(); x++)
                    difference += Math.abs((bitmap.getPixel(x, y) & 0xFF) - (frame[y * bitmap.getWidth() + x] & 0xFF));
            // The mean is integer division, so a true mean of 4.9 passes as 4.
            assertTrue("mean grey difference " + difference / frame.length, difference / frame.length <= 4);
        }
    }

    /** Save as a user does: Save, choose the format and a name, OK. */
    private static File save(TelleRixDemoUsbHostActivity screen, boolean wsq, String name) {
        // Save starts the format chooser for a result; the chooser is built from that intent so
        // its extras arrive.
        screen.findViewById(R.id.btnSave).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        SelectFileFormatActivity select = Robolectric.buildActivity(SelectFileFormatActivity.class, chooser).setup().get();
        ((RadioButton) select.findViewById(wsq ? R.id.rbWsq : R.id.rbBmp)).setChecked(true);
        ((EditText) select.findViewById(R.id.etFileName)).setText(name);
        select.findViewById(R.id.btnOk).performClick();
        // Passing the chooser's result back is what makes the screen write the file.
        shadowOf(screen).receiveResult(chooser, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        // Expected at name plus .wsq or .bmp in the chooser's external files directory.
        return new File(select.getExternalFilesDir(null), name + (wsq ? ".wsq" : ".bmp"));
    }

    /** The dialog that shows the server's answer, once the progress dialog has made way for it. */
    private static AlertDialog serverAnswer() {
        // ProgressDialog is an AlertDialog, so the latest dialog is the progress one until the
        // answer replaces it; the wait skips it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aRefugeeWhosePrintDoesNotMatchIsToldSoAndTheScanCanBeSavedAsBmpAndWsq() throws Exception {
        // Another finger, so the server reports no match for the refugee.
        onReader("other-finger-scan.png");
        UserRegistration refugee = new UserRegistration();
        refugee.userId = "U1001";
        TelleRixDemoUsbHostActivity screen = open(intent("refugeeUser").putExtra("refugeeData", refugee));
        scan(screen);
        AlertDialog answer = serverAnswer();
        assertEquals("Message!", shadowOf(answer).getTitle().toString());
        assertEquals("Status: No match", ((TextView) answer.findViewById(R.id.desc)).getText().toString());
        // The neutral button closes the answer, and the screen stays open for saving.
        answer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        // Copied so the comparisons use the frame that was on screen when saving began.
        byte[] frame = TelleRixDemoUsbHostActivity.mImageFP.clone();
        File bmp = save(screen, false, "refugee");
        assertEquals("Image is saved as " + bmp, ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
        byte[] bmpBytes = Files.readAllBytes(bmp.toPath());
        Bitmap read = BitmapFactory.decodeByteArray(bmpBytes, 0, bmpBytes.length);
        // The BMP keeps the 320 by 480 frame; the centre pixel (160, 240) is frame index 240 * 320
        // + 160 = 76960.
        assertEquals(320, read.getWidth());
        assertEquals(480, read.getHeight());
        assertEquals(frame[240 * 320 + 160] & 0xFF, read.getPixel(160, 240) & 0xFF);

        File wsq = save(screen, true, "refugee");
        assertEquals("Image is saved as " + wsq, ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
        // Decoded by ScannerCalls.standInWsq; every one of the 320 * 480 = 153600 grey bytes must
        // equal the frame, so this save keeps the image exactly.
        BufferedImage decoded = ScannerCalls.standInWsq(Files.readAllBytes(wsq.toPath()));
        byte[] pixels = new byte[320 * 480];
        decoded.getRaster().getDataElements(0, 0, 320, 480, pixels);
        assertArrayEquals(frame, pixels);
    }

    /** As Android does, the caller gets the result the screen holds when it finishes (Robolectric keeps later ones). */
    @Implements(Activity.class)
    public static class ResultAtFinish extends ShadowActivity {
        /**
         * Static and null until a finish records it; the test resets it before each tap.
         */
        static Integer resultCode;

        @Implementation
        @Override
        protected void finish() {
            // Only the first finish records its code, matching what Android would deliver; later
            // results are ignored.
            if (resultCode == null) resultCode = getResultCode();
            super.finish();
        }
    }

    @Test
    @Config(shadows = ResultAtFinish.class)
    public void aRefugeeWhosePrintMatchesGoesOnToTheMissingDocumentsOrBackToTheCaller() {
        // Both refugee types must first get the same success message from the server.
        for (String scanningType : new String[] {"refugeeUserVerification", "refugeeUser"}) {
            UserRegistration refugee = new UserRegistration();
            refugee.userId = "U1001";
            TelleRixDemoUsbHostActivity screen = open(intent(scanningType).putExtra("refugeeData", refugee));
            scan(screen);
            AlertDialog answer = serverAnswer();
            assertEquals("Refugee identity verified successfully!", shadowOf(answer).getMessage().toString());
            ResultAtFinish.resultCode = null;
            answer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // refugeeUser returns RESULT_OK to its caller; refugeeUserVerification instead goes on
            // to ReuploadOnlyMissingUserDocsActivity.
            if (scanningType.equals("refugeeUser")) {
                assertEquals(Integer.valueOf(TelleRixDemoUsbHostActivity.RESULT_OK), ResultAtFinish.resultCode);
            } else {
                assertEquals(ReuploadOnlyMissingUserDocsActivity.class.getName(),
                        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void anUnapprovedReaderSendsItsRequestAndKeepsScanHidden() {
        // With no approved IMEI the screen sends an approval request and shows "Success!".
        UserSession.setSetIMEI(app, null);
        TelleRixDemoUsbHostActivity screen = open(intent("Thumb"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Success!", shadowOf(answer).getTitle().toString());
        answer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the dialog, Scan stays hidden and the IMEI stays unset, so the request alone does
        // not approve the reader.
        assertEquals(View.GONE, screen.findViewById(R.id.btnScan).getVisibility());
        assertNull(UserSession.getSetIMEI(app));

        // The backend must hold exactly one request naming reseller R501, the Futronic device and
        // DEVICE_ID as its serial number.
        JsonObject request = new JsonObject();
        request.addProperty("resellerId", "R501");
        request.addProperty("deviceName", "Futronic");
        request.addProperty("deviceSerialNumber", DEVICE_ID);
        JsonArray requests = backend.store.data.getAsJsonArray("readerApprovalRequests");
        assertEquals(1, requests.size());
        assertEquals(request, requests.get(0));
    }
}
