/*
 * Launches the manifest's launcher activity under Robolectric, drawing real graphics on a 360 by
 * 640 dp screen. It renders the activity to a PNG and prints its visible texts, any open dialog
 * and the last toast. If app.user is set, it fills in the login form, ticks the checkbox and taps
 * login. It then pumps the main looper for up to 30 s waiting for a started activity. That
 * activity is built, given 3 s of looper time and shown the same way; if none starts, the login
 * screen is shown again under the second file name. show and printTexts do the rendering and the
 * text dump for both screens.
 */
package com.norvabex;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would (README: "Start the app"): opens the manifest's launcher activity against the
 * server the norvabex.server setting names, saves a picture of the screen to target/app-start.png and prints the
 * texts it shows. With -Dapp.user and -Dapp.password it then types them, ticks the terms, taps Login and shows the
 * next screen the same way (target/app-next.png). Not part of the test suite: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // a device with location on, whose user granted the app's permissions earlier
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled so that the app finds location switched on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Granting these permissions up front keeps runtime permission prompts from appearing over
        // the login screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The launcher intent is read from the package manager, and its component's class name is
        // loaded by reflection, so the activity class is never named in the code.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume, up to a visible window.
        Activity login = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        show(login, "target/app-start.png");

        String user = System.getProperty("app.user");
        // Without app.user, only the start screen is produced.
        if (user == null) return;
        ((EditText) login.findViewById(R.id.msisdin_number)).setText(user);
        ((EditText) login.findViewById(R.id.signInPassword)).setText(System.getProperty("app.password", ""));
        ((CheckBox) login.findViewById(R.id.check_box)).setChecked(true);
        login.findViewById(R.id.loginButton).performClick();
        Intent next = null;
        // Each pass runs the tasks posted to the main looper and checks for a started activity.
        // The 50 ms sleep gives other threads time to post their results.
        for (long end = System.currentTimeMillis() + 30000; next == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(login).getNextStartedActivity();
            Thread.sleep(50);
        }
        // No activity started within 30 s, so the login screen as it now stands, with any message,
        // is saved instead.
        if (next == null) {
            show(login, "target/app-next.png");
            return;
        }
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // Three seconds of idling lets the new screen handle what it posts after start before it
        // is drawn.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(screen, "target/app-next.png");
    }

    private static void show(Activity activity, String png) throws IOException {
        // Idling first runs pending layout and posted work, so the drawing reflects the current
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the screen qualifier on
        // the class.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + "), title: " + activity.getTitle());
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is dumped; one already dismissed is skipped.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The shown text is used, or else the hint in brackets; an empty result prints
            // nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
