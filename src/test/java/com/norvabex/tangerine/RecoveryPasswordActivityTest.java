/*
 * Robolectric tests of password recovery by email, by one-time code and by fingerprint, driven
 * through the real screens against the test backend. The helpers follow one pattern: act on a
 * view, then poll until the dialog, toast, popup or started intent the screen answers with shows
 * up. The mail and SMS the backend would send are read back from the last line of its log, which
 * yields the new password or the code. `loginStatus` calls the login service directly, bypassing
 * the screens, to prove which password the server now accepts and which it refuses.
 */
package com.norvabex.tangerine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.goodiebag.pinview.Pinview;
import com.norvabex.AppTestBase;
import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.UserLogin;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.tangerine.activities.LoginActivity;
import com.norvabex.tangerine.activities.MFS100Test;
import com.norvabex.tangerine.activities.RecoveryPasswordActivity;
import com.norvabex.util.UserSession;
import com.telleRix.TelleRixDemoUsbHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecoveryPasswordActivityTest extends AppTestBase {

    /**
     * The application context; the session helpers and the location service are both reached
     * through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void locationOn() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both location providers are switched on in the shadow location manager before every
        // test.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Waits until the screen's last server call has answered (its progress dialog is gone). */
    private static void answered() {
        // The condition also holds at once when no dialog has been shown at all, because a null
        // latest dialog is not an instance of ProgressDialog.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing(), 10000);
    }

    /** The next screen started that is the given one (the login screen also asks for permissions). */
    private static Intent started(Activity from, Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each poll drains every queued started intent and keeps the last one whose class
            // matches; any other start, such as the login screen's permission requests, is
            // consumed and dropped.
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    private static AlertDialog alertSaying(String message) {
        // The message is trimmed before comparing, and String.valueOf turns a missing message into
        // the text "null" instead of throwing, so the poll simply keeps waiting.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).trim()), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog alert) {
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private RecoveryPasswordActivity recovery(String userName, boolean passwordEnabled) {
        // The user name goes into the session before the screen is built, then the screen is
        // started with the isPasswordEnabled extra and the helper waits for its first server call
        // to finish.
        UserSession.setResellerName(context, userName);
        Intent intent = new Intent(context, RecoveryPasswordActivity.class).putExtra("isPasswordEnabled", passwordEnabled);
        RecoveryPasswordActivity screen = Robolectric.buildActivity(RecoveryPasswordActivity.class, intent).setup().get();
        answered();
        return screen;
    }

    private static void choose(RecoveryPasswordActivity screen, int radio) {
        screen.findViewById(radio).performClick();
        answered();
    }

    private PopupWindow otpPopup(RecoveryPasswordActivity screen) {
        ((EditText) screen.findViewById(R.id.enter_mdn)).setText("256700100200");
        screen.findViewById(R.id.generate_otp_btn).performClick();
        ok(alertSaying("Are you sure you want to send OTP"));
        waitFor(() -> shadowOf(screen.getApplication()).getLatestPopupWindow() != null
                && shadowOf(screen.getApplication()).getLatestPopupWindow().isShowing(), 10000);
        return shadowOf(screen.getApplication()).getLatestPopupWindow();
    }

    private String lastOtp() {
        // Only the last log entry is searched, so the SMS has to be the most recent thing the
        // backend logged; the group captures exactly six digits.
        Matcher otp = Pattern.compile("SMS to 256700100200: Your OTP is (\\d{6})").matcher(backend.log.get(backend.log.size() - 1));
        assertTrue(otp.find());
        return otp.group(1);
    }

    private static void type(Pinview pinview, String code) {
        // Every box is cleared first, so a code shorter than the box count leaves the remaining
        // boxes empty; typing "12345", for example, leaves every box after the fifth blank.
        for (int i = 0; i < pinview.getChildCount(); i++) ((EditText) pinview.getChildAt(i)).setText("");
        for (int i = 0; i < code.length(); i++) ((EditText) pinview.getChildAt(i)).setText(code.substring(i, i + 1));
    }

    /** The status the server gives the app's login request for this password. */
    private static String loginStatus(String user, String password) throws IOException {
        UserLogin request = new UserLogin();
        request.servedMSISDN = user;
        // The password is sent as the SHA-256 hex produced by Store.sha256Hex, not as plain text.
        request.password = Store.sha256Hex(password);
        String[] status = new String[1];
        new RestServiceHandler().userLogin(request, new RestServiceHandler.Callback() {
            @Override
            public void success(DataModel.DataType type, List<DataModel> data) {
                status[0] = ((UserLogin) data.get(0)).status;
            }

            @Override
            public void failure(RestServiceHandler.ErrorCode errorCode, String message) {
                // On failure the error message is stored in place of a status, so callers get
                // either the server's status or its error text, and they test it with
                // startsWith("Invalid").
                status[0] = message;
            }
        });
        waitFor(() -> status[0] != null, 10000);
        return status[0];
    }

    private static Dialog submitPassword(String password, String confirmation) {
        // The latest dialog has to be the password dialog; this helper does not wait for it to
        // appear.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((EditText) dialog.findViewById(R.id.confirm_password)).setText(confirmation);
        dialog.findViewById(R.id.change_pwd_submit).performClick();
        return dialog;
    }

    @Test
    public void aResetByEmailMailsANewPasswordThatLogsIn() throws IOException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.uname.setText("reseller1");
        // The reset link is reached from the login screen, and the intent it starts is used to
        // build the recovery screen, so any extras the login screen adds are carried across.
        login.findViewById(R.id.login_reset_password).performClick();
        RecoveryPasswordActivity screen = Robolectric.buildActivity(RecoveryPasswordActivity.class,
                started(login, RecoveryPasswordActivity.class)).setup().get();
        answered();

        choose(screen, R.id.by_email_radio_btn);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.email_confirm_Layout).getVisibility());
        // The registered address is shown masked, with only its first and last letters before the
        // @.
        assertEquals("To get started confirm that axxxxxxxxxxo@mail.example is your email address by entering below.",
                ((TextView) screen.findViewById(R.id.confirm_email_text)).getText().toString());
        ((EditText) screen.findViewById(R.id.enter_email)).setText("Amina.Nakato@mail.example ");
        screen.findViewById(R.id.confirm_button).performClick();
        ok(alertSaying("Are you sure you want to reset your old password."));
        ok(alertSaying("Password Recovery email has been sent to your registered email."));

        // The new password is taken as the run of non-space characters that follows the fixed mail
        // wording.
        Matcher mail = Pattern.compile("mail to amina.nakato@mail.example: .* your new password is (\\S+)")
                .matcher(backend.log.get(backend.log.size() - 1));
        assertTrue(mail.find());
        Intent back = started(screen, LoginActivity.class);
        // After the mail is sent, the screen returns to login and finishes, and the server already
        // refuses the old password.
        assertTrue(screen.isFinishing());
        assertTrue(loginStatus("reseller1", "Reseller@123").startsWith("Invalid"));

        login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        login.uname.setText("reseller1");
        login.pwd.setText(mail.group(1));
        ((CheckBox) login.findViewById(R.id.check_box)).setChecked(true);
        login.findViewById(R.id.loginButton).performClick();
        // The login with the mailed password counts as a success once the next screen after login
        // has been started.
        started(login, MFS100Test.class);
    }

    @Test
    public void aResetByOtpUnblocksTheUserWithAPasswordThatKeepsTheRule() throws IOException {
        // Recording three failed logins before the reset means the successful login at the end
        // also shows the user can log in again.
        backend.store.user("reseller1").addProperty("failedLoginAttempts", 3);
        RecoveryPasswordActivity screen = recovery("reseller1", false);
        choose(screen, R.id.by_otp_radio_btn);
        assertEquals("To get started once you've confirmed that 25670*****00 is your VPN phonenumber.",
                ((TextView) screen.findViewById(R.id.confirm_mdn_text)).getText().toString());

        PopupWindow window = otpPopup(screen);
        View popup = window.getContentView();
        assertEquals("PHONE NUMBER:256700100200", ShadowToast.getTextOfLatestToast());
        // The countdown reads as a three-digit number starting with 1, that is, between 100 and
        // 199 seconds left.
        assertTrue(((TextView) popup.findViewById(R.id.tvTimer)).getText().toString().matches("1\\d\\d seconds left "));
        type(popup.findViewById(R.id.pinView), lastOtp());
        popup.findViewById(R.id.llVerify).performClick();
        // The password dialog is recognised by its submit button; the code popup has to close once
        // the code is verified.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.change_pwd_submit) != null, 10000);
        assertFalse(window.isShowing());

        // The checks are passed one at a time: empty input, then the password rule (no special
        // character), then a mismatched confirmation, and only the fourth submission is accepted.
        submitPassword("", "");
        assertEquals("Please Enter the Password", ShadowToast.getTextOfLatestToast());
        submitPassword("Tangerine2024", "Tangerine2024");
        assertEquals("Password must be at least 8 characters long, contain at least 1 special character, and at least 1 number",
                ShadowToast.getTextOfLatestToast());
        submitPassword("Tangerine#2024", "Tangerine#2025");
        assertEquals("Password not matched.", ShadowToast.getTextOfLatestToast());
        submitPassword("Tangerine#2024", "Tangerine#2024");
        ok(alertSaying("Your Password has been Successfully Updated."));

        assertEquals("success", loginStatus("reseller1", "Tangerine#2024"));
        assertTrue(loginStatus("reseller1", "Reseller@123").startsWith("Invalid"));
    }

    @Test
    public void wrongExpiredAndTooFrequentOtpsAreRefused() {
        RecoveryPasswordActivity screen = recovery("reseller1", false);
        choose(screen, R.id.by_otp_radio_btn);
        PopupWindow window = otpPopup(screen);
        View popup = window.getContentView();
        Pinview pinview = popup.findViewById(R.id.pinView);
        String otp = lastOtp();

        // Five digits are refused on the screen with a toast, before any verify request is sent.
        type(pinview, "12345");
        popup.findViewById(R.id.llVerify).performClick();
        assertEquals("please enter the otp.", ShadowToast.getTextOfLatestToast());
        // Adds one to the first digit modulo 10 and keeps the rest, which is always a wrong
        // six-digit code: "483920" becomes "583920", and a leading 9 wraps round to 0.
        type(pinview, (char) ('0' + (otp.charAt(0) - '0' + 1) % 10) + otp.substring(1));
        popup.findViewById(R.id.llVerify).performClick();
        ok(alertSaying("Invalid OTP"));

        // Setting the stored code's expiry to 0 in the backend's data makes the correct code count
        // as expired.
        backend.store.data.getAsJsonObject("otps").getAsJsonObject("256700100200").addProperty("expiresAt", 0);
        type(pinview, otp);
        popup.findViewById(R.id.llVerify).performClick();
        ok(alertSaying("OTP expired, please generate a new one"));
        // After the expiry alert the popup stays open.
        assertTrue(window.isShowing());

        // A second code asked for straight after the first is refused by the three-minute limit.
        window.dismiss();
        screen.findViewById(R.id.generate_otp_btn).performClick();
        ok(alertSaying("Are you sure you want to send OTP"));
        ok(alertSaying("Multiple OTP\u2019s Generation not allowed in 3 minutes"));
    }

    @Test
    public void theFingerprintPathOpensTheScannerAndAMatchSetsThePassword() throws IOException {
        // user1 has no fingerprint data, so the button only shows an alert.
        RecoveryPasswordActivity screen = recovery("user1", false);
        screen.findViewById(R.id.fingerprint_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                .startsWith("Sorry, there was no data to validate your fingerprint information."));

        screen = recovery("reseller1", false);
        ((Spinner) screen.findViewById(R.id.filter_spinner)).setSelection(2);
        waitFor(() -> "Futronic".equals(UserSession.getFpDevice(context)), 2000);
        screen.findViewById(R.id.fingerprint_button).performClick();
        Intent scanner = started(screen, TelleRixDemoUsbHostActivity.class);
        assertEquals("resetPasswordVerify", scanner.getStringExtra("ScanningType"));
        // The stored thumb and index images are passed together as one string, separated by a
        // semicolon.
        assertEquals("docs/U1001/thumb.bmp;docs/U1001/index.bmp", scanner.getStringExtra("fingerPrintUrl"));

        // With the extra set to true the screen opens the password dialog directly, as it would
        // after a successful scan, and the new password is then checked against the server.
        recovery("reseller1", true);
        submitPassword("Finger@2024", "Finger@2024");
        ok(alertSaying("Your Password has been Successfully Updated."));
        assertEquals("success", loginStatus("reseller1", "Finger@2024"));
    }
}
