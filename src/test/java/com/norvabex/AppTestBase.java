package com.norvabex;

import android.Manifest;
import android.os.Looper;

import android.util.JsonReader;

import com.google.gson.JsonObject;
import com.norvabex.data.JsonModel;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.UserRegistration;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.util.Constants;
import com.norvabex.util.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on Robolectric against the backend replacement, started afresh from its seed data for each
 * test on a free port of 127.0.0.1, with the app's server setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Backend backend;

    /** The permissions the app asks for, as a user who granted them earlier leaves them. */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Before
    public void startBackend() throws IOException {
        backend = new Backend(Paths.get("stubs/backend"));
        System.setProperty(Constants.SERVER_ADDRESS_SETTING, "127.0.0.1:" + backend.start(0));
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty(Constants.SERVER_ADDRESS_SETTING);
    }

    /** Lets the main looper run (server answers arrive on it) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in " + timeoutMillis + " ms");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The state a login through the login screen leaves for the given seed user: a session the backend knows and
     * the user's values in UserSession.
     */
    protected JsonObject loggedInAs(String userName) {
        JsonObject user = backend.store.user(userName);
        JsonObject profile = user.getAsJsonObject("profile");
        String key = backend.store.newSession(user);
        android.content.Context context = RuntimeEnvironment.getApplication();
        UserSession.setSessionKey(context, key);
        UserSession.setAppVersion(context, "2.9.4");
        UserSession.setKeepLoginUser(context, true);
        UserSession.setUserId(context, profile.get("userId").getAsString());
        UserSession.setResellerName(context, profile.get("userName").getAsString());
        UserSession.setServedMSISDN(context, profile.get("userName").getAsString());
        if (profile.has("resellerId")) UserSession.setResellerId(context, profile.get("resellerId").getAsString());
        if (profile.has("fingerPrint")) UserSession.setResellerFingerprintUrl(context, profile.get("fingerPrint").getAsString());
        NavigationMainActivity.SESSIONID = key;
        try {
            RegistrationData.setEditUserProfile(JsonModel.readObject(new JsonReader(new StringReader(profile.toString())),
                    UserRegistration.class));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return user;
    }
}
