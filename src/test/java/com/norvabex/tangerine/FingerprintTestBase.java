/*
 * Drives the fingerprint screen through a full scan so that screens needing a fingerprint
 * re-verification can get past that step. The one helper first sets up device state: the secure
 * Android ID, the storage permission and the session IMEI. It then points the USB exchange at a
 * print image through a system property and starts the screen from the caller's intent. Next it
 * waits for both reference images, clicks Scan, waits for the captured finger, and clicks Stop.
 * The property is cleared in a finally block so that no later code sees it.
 */
package com.norvabex.tangerine;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.widget.ImageView;

import com.garvilia.UsbDeviceDataExchangeImpl;
import com.norvabex.AppTestBase;
import com.norvabex.R;
import com.norvabex.util.UserSession;
import com.telleRix.TelleRixDemoUsbHostActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Screens that ask for a fingerprint re-verification, which the Futronic screen gives. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class FingerprintTestBase extends AppTestBase {

    /**
     * The same value is written both as the secure Android ID and as the IMEI kept in the user
     * session.
     */
    private static final String DEVICE_ID = "5f2b9c41d7e0a386";

    /**
     * Runs the Futronic screen the caller started, on an approved reader (the state its approval leaves) that
     * gives a print of the stored thumb, as a user does: Scan, then Stop once the print shows.
     */
    protected static TelleRixDemoUsbHostActivity scanTheStoredFinger(Intent scan) {
        // Fails at once if the intent targets any screen other than the fingerprint screen.
        assertEquals(TelleRixDemoUsbHostActivity.class.getName(), scan.getComponent().getClassName());
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UserSession.setSetIMEI(app, DEVICE_ID);
        // The path is made absolute from the working directory, so the image file must sit under
        // stubs/backend relative to where the JVM runs.
        System.setProperty(UsbDeviceDataExchangeImpl.IMAGE_SETTING, new File("stubs/backend/prints/thumb-scan.png").getAbsolutePath());
        try {
            TelleRixDemoUsbHostActivity screen = Robolectric.buildActivity(TelleRixDemoUsbHostActivity.class, scan).setup().get();
            // Scan is clicked only once both reference images hold bitmaps, so that the screen has
            // finished its setup first; each wait allows up to 10000 ms.
            waitFor(() -> image(screen, R.id.imageView1) instanceof BitmapDrawable
                    && image(screen, R.id.imageView2) instanceof BitmapDrawable, 10000);
            screen.findViewById(R.id.btnScan).performClick();
            // A non-null finger image means a print was captured, and only then is Stop clicked.
            waitFor(() -> image(screen, R.id.imageFinger) != null, 10000);
            screen.findViewById(R.id.btnStop).performClick();
            waitFor(() -> true, 0);
            return screen;
        } finally {
            // The finally block runs even when a wait or assertion throws, so the image setting
            // never outlives this call.
            System.clearProperty(UsbDeviceDataExchangeImpl.IMAGE_SETTING);
        }
    }

    /**
     * Returns the view's drawable, which stays null until the screen sets an image; this is what
     * the waits above check.
     */
    private static Object image(TelleRixDemoUsbHostActivity screen, int id) {
        return ((ImageView) screen.findViewById(id)).getDrawable();
    }
}
