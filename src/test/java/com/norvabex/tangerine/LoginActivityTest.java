/*
 * Exercises the login screen against the test backend through every path a login can take. The
 * paths are the launcher entry and scanner model list, a right password leading to the fingerprint
 * screen, and a session that ends mid-login. They also cover wrong passwords up to the recovery
 * screen, a forced login over an existing session, a kept session, the location prompt and the
 * forced APK download. Both location providers are switched on before each test, and single tests
 * turn them off again. Helpers type the credentials and click login, then wait for either the next
 * started activity or an alert with a given message.
 */
package com.norvabex.tangerine;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.norvabex.AppTestBase;
import com.norvabex.R;
import com.norvabex.tangerine.activities.LoginActivity;
import com.norvabex.tangerine.activities.MFS100Test;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.tangerine.activities.RecoveryPasswordActivity;
import com.norvabex.util.UserSession;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test builds its own LoginActivity and reads the outcome from toasts, dialogs, started
 * intents, UserSession values and the backend store.
 */
public class LoginActivityTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void locationOn() {
        // Both providers are enabled before each test, so the location alert does not appear
        // unless a test turns them off.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private LoginActivity typeAndLogin(String user, String password, boolean terms) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Writes straight into the activity's uname and pwd fields rather than looking the views
        // up by id.
        login.uname.setText(user);
        login.pwd.setText(password);
        ((CheckBox) login.findViewById(R.id.check_box)).setChecked(terms);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    private static Intent nextStarted(LoginActivity login, long timeoutMillis) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        // The array slot lets the lambda hand the intent back.
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, timeoutMillis);
        return next[0];
    }

    private static AlertDialog alertSaying(String text) {
        // String.valueOf turns a null message into text, so the contains check does not throw
        // while no message is set.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text), 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startShowsTheLoginScreenWithTheScannerModels() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertNotNull(login.findViewById(R.id.msisdin_number));
        assertNotNull(login.findViewById(R.id.signInPassword));
        assertNotNull(login.findViewById(R.id.check_box));
        Spinner models = login.findViewById(R.id.filter_spinner);
        // The model spinner has four entries, and choosing the one at index 2 stores "Futronic" as
        // the session's device. The wait allows for the store happening after selection.
        assertEquals(4, models.getCount());
        models.setSelection(2);
        waitFor(() -> "Futronic".equals(UserSession.getFpDevice(context)), 2000);
    }

    @Test
    public void rightPasswordLoadsTheProfileAndAsksForTheStoredFinger() {
        LoginActivity login = typeAndLogin("reseller1", "Reseller@123", true);
        // A successful login loads the profile before starting the fingerprint screen, so up to
        // 30000 ms are allowed.
        Intent scan = nextStarted(login, 30000);
        assertEquals(MFS100Test.class.getName(), scan.getComponent().getClassName());
        assertEquals("loginVerification", scan.getStringExtra("ScanningType"));
        // Both stored finger image paths reach the fingerprint screen in one extra, separated by a
        // semicolon.
        assertEquals("docs/U1001/thumb.bmp;docs/U1001/index.bmp", scan.getStringExtra("fingerPrintUrl"));
        assertEquals("R501", UserSession.getResellerId(context));
        assertFalse(UserSession.getKeepLoginUser(context));
        // The session key kept in UserSession and the static NavigationMainActivity.SESSIONID hold
        // the same value after login.
        assertEquals(UserSession.getSessionKey(context), NavigationMainActivity.SESSIONID);
    }

    @Test
    public void aSessionEndedWhileLoggingInTakesTheProgressDialogAway() {
        LoginActivity login = typeAndLogin("reseller1", "Reseller@123", true);
        // Waits until the backend has created the login session, then ends it, so the expiry lands
        // while the login is still in progress.
        waitFor(() -> backend.store.hasSession(backend.store.user("reseller1")), 10000);
        backend.store.endSessions(backend.store.user("reseller1"));
        assertEquals(LoginActivity.class.getName(), nextStarted(login, 30000).getComponent().getClassName());
        assertEquals("Your session has expired, please login again.", ShadowToast.getTextOfLatestToast());
        // The latest dialog is the login's progress dialog, and it must be closed once the session
        // expiry sends the user back to login.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrongPasswordUntickedTermsAndABlockedUserAreAnswered() {
        LoginActivity login = typeAndLogin("reseller1", "wrong", false);
        // The terms check happens before any request, so a wrong password with the box unticked
        // only gives the terms toast.
        assertEquals("please select the Terms and Conditions", ShadowToast.getTextOfLatestToast());

        ((CheckBox) login.findViewById(R.id.check_box)).setChecked(true);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> "User login, Invalid username or password".equals(ShadowToast.getTextOfLatestToast()), 10000);

        login.findViewById(R.id.loginButton).performClick();
        // The first wrong password gives the invalid-password toast and the second leaves
        // failedLoginAttempts at 2. The third click then opens the recovery screen.
        waitFor(() -> backend.store.user("reseller1").get("failedLoginAttempts").getAsInt() == 2, 10000);
        login.findViewById(R.id.loginButton).performClick();
        Intent recovery = nextStarted(login, 10000);
        assertEquals(RecoveryPasswordActivity.class.getName(), recovery.getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("reseller1", UserSession.getResellerName(context));
        assertFalse(UserSession.getKeepLoginUser(context));
    }

    @Test
    public void aPreviousSessionAsksThenForcesTheLogin() {
        // Creates a session before logging in, so the backend reports the user as logged in on
        // another device.
        String previous = backend.store.newSession(backend.store.user("reseller1"));
        LoginActivity login = typeAndLogin("reseller1", "Reseller@123", true);
        alertSaying("already logged in on another device").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(MFS100Test.class.getName(), nextStarted(login, 20000).getComponent().getClassName());
        // Confirming the forced login removes the earlier session from the backend.
        assertNull(backend.store.sessionUser(previous));
    }

    @Test
    public void aKeptSessionGoesStraightHome() {
        loggedInAs("reseller1");
        // Only create() is run, which shows that a kept session already starts the home screen
        // during onCreate.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertEquals(NavigationMainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gpsAloneIsLocationEnoughButNoProviderAsksToTurnItOn() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS on and the network provider off, no alert appears. Only once both providers are
        // off does the screen ask for location.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals("Please turn on device location", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void anUnsupportedVersionDownloadsTheLatestApk() throws Exception {
        // Raises the backend's minimum version to 2.9.5, so the login answers that the app version
        // is not supported.
        backend.store.data.addProperty("minimumAppVersion", "2.9.5");
        LoginActivity login = typeAndLogin("reseller1", "Reseller@123", true);
        alertSaying("Application version not supported").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = nextStarted(login, 10000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(context.getExternalFilesDir(null), "Download/APK/Telcorp_Latest_App.apk");
        // The downloaded file must match the stub APK byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backend/apk/Tangerine_2.9.5.apk")), Files.readAllBytes(apk.toPath()));
    }
}
