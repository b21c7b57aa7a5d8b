/*
 * Exercises the OTP screen as the home menu opens it. openedFromHome finds the menu button by its
 * text and builds the screen from the intent home started. resend waits out the timer, asks for a
 * new code and reads it from the backend's last log line. verify types a code into the pin boxes
 * and taps Verify. Both tests use them in that order, then check the toast or the error dialog.
 */
package com.norvabex.tangerine;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.goodiebag.pinview.Pinview;
import com.norvabex.AppTestBase;
import com.norvabex.R;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.tangerine.activities.VerifyOtpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VerifyOtpActivityTest extends AppTestBase {

    /**
     * Matches menu children by visible text against the verify_otp string, so the entry is found
     * wherever it sits in menu_entries.
     */
    private VerifyOtpActivity openedFromHome() {
        loggedInAs("reseller1");
        NavigationMainActivity home = Robolectric.buildActivity(NavigationMainActivity.class).setup().get();
        ViewGroup entries = home.findViewById(R.id.menu_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (home.getString(R.string.verify_otp).equals(((Button) entries.getChildAt(i)).getText().toString())) {
                entries.getChildAt(i).performClick();
            }
        }
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(VerifyOtpActivity.class.getName(), opened.getComponent().getClassName());
        // Built from the intent home started, so any extras home adds reach the OTP screen.
        return Robolectric.buildActivity(VerifyOtpActivity.class, opened).setup().get();
    }

    /** Waits out the three-minute timer, taps Resend and OK, and reads the code the server texted. */
    private String resend(VerifyOtpActivity screen) {
        // Idling 181 seconds, one past three minutes, lets the countdown end, and that is when
        // Resend becomes visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvResend).getVisibility());
        screen.findViewById(R.id.tvResend).performClick();
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("OTP has been sent to your phone number.", shadowOf(sent).getMessage().toString());
        // Only after OK does the timer come back and Resend hide, as the next two checks require.
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen.findViewById(R.id.tvTimer).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.GONE, screen.findViewById(R.id.tvResend).getVisibility());
        // The newest backend log entry is the text sent to 256700100200; the group captures the
        // six digits after "Your OTP is".
        Matcher otp = Pattern.compile("SMS to 256700100200: Your OTP is (\\d{6})").matcher(backend.log.get(backend.log.size() - 1));
        assertTrue(otp.find());
        return otp.group(1);
    }

    private static void verify(VerifyOtpActivity screen, String code) {
        Pinview pinview = screen.findViewById(R.id.pinView);
        // Every box is emptied first, so a shorter code leaves the trailing boxes blank instead of
        // keeping digits from an earlier entry.
        for (int i = 0; i < pinview.getChildCount(); i++) ((EditText) pinview.getChildAt(i)).setText("");
        // One character per box, in order from the first box.
        for (int i = 0; i < code.length(); i++) ((EditText) pinview.getChildAt(i)).setText(code.substring(i, i + 1));
        screen.findViewById(R.id.llVerify).performClick();
    }

    @Test
    public void homeOpensItAndACodeResentToTheUsersNumberVerifies() {
        VerifyOtpActivity screen = openedFromHome();
        String otp = resend(screen);
        verify(screen, otp);
        waitFor(() -> "OTP verified successfully.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The countdown text is still shown after success, ending in " seconds left ".
        assertTrue(((TextView) screen.findViewById(R.id.tvTimer)).getText().toString().endsWith(" seconds left "));
    }

    @Test
    public void aShortAWrongAndAUsedCodeAreRefused() {
        VerifyOtpActivity screen = openedFromHome();
        String otp = resend(screen);
        // Five digits fill five of the boxes, and the screen refuses them locally with a toast.
        verify(screen, otp.substring(1));
        assertEquals("please enter the otp.", ShadowToast.getTextOfLatestToast());

        // Raises the first digit by one, wrapping 9 to 0: "409123" becomes "509123" and "909123"
        // becomes "009123", so it differs from the real code in exactly one place.
        verify(screen, (char) ('0' + (otp.charAt(0) - '0' + 1) % 10) + otp.substring(1));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Invalid OTP".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The real code is accepted once; the identical code sent again gets "Invalid OTP", so a
        // code cannot be used twice.
        verify(screen, otp);
        waitFor(() -> "OTP verified successfully.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        verify(screen, otp);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Invalid OTP".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000);
    }
}
