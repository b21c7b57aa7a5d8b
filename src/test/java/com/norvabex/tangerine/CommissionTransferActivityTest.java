/*
 * Drives the commission transfer screen. It loads the commission balance; the typed amount and
 * Transfer start the fingerprint scanner. After a match, the screen asks for confirmation and
 * posts the transfer to the test backend, whose wallets the tests then read. A match comes back in
 * one of two ways: the scanner finishes back into the same screen, or, for a scanner that clears
 * the task, RegistrationData's re-verification flag is set on a fresh screen. The flag is static,
 * so it is reset after every test.
 */
package com.norvabex.tangerine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.data.RegistrationData;
import com.norvabex.tangerine.activities.CommissionTransferActivity;
import com.norvabex.tangerine.activities.FingerPrintScannerActivity;
import com.norvabex.util.UserSession;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Commission wallet to e-balance, after a fingerprint match. */
public class CommissionTransferActivityTest extends FingerprintTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void noVerificationLeft() {
        RegistrationData.setCmsnReVerificationDone(false);
    }

    /**
     * Opens the screen with the given scanner, types the amount and taps Transfer; the fingerprint matches, and
     * back on this screen (or a new one, where the scanner cleared the task) the transfer is confirmed. Gives the
     * screen that posted it.
     */
    private CommissionTransferActivity transferAfterMatch(String device, String amount) {
        UserSession.setFpDevice(context, device);
        ActivityController<CommissionTransferActivity> controller = Robolectric.buildActivity(CommissionTransferActivity.class).setup();
        CommissionTransferActivity screen = controller.get();
        TextView balance = screen.findViewById(R.id.cmsn_value);
        // The balance arrives asynchronously; an empty text means it has not loaded yet.
        waitFor(() -> balance.getText().length() > 0, 5000);
        assertEquals("2500.0 UGX", balance.getText().toString());
        ((EditText) screen.findViewById(R.id.e_balance_amount)).setText(amount);
        screen.findViewById(R.id.place_order_device).performClick();

        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertEquals("rechargeValidation", scan.getStringExtra("ScanningType"));
        assertEquals("cmsnstransfer", scan.getStringExtra("verifyType"));
        assertEquals(UserSession.getResellerFingerprintUrl(context), scan.getStringExtra("fingerPrintUrl"));
        // A scanner started with FLAG_ACTIVITY_CLEAR_TASK replaces this task. So the old screen is
        // torn down, and a new one is built with the flag the scanner would set.
        if ((scan.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            // the Startek screen, not driven here, does the same on a match and opens this screen anew
            assertEquals(FingerPrintScannerActivity.class.getName(), scan.getComponent().getClassName());
            controller.pause().stop().destroy();
            RegistrationData.setCmsnReVerificationDone(true);
            screen = Robolectric.buildActivity(CommissionTransferActivity.class).setup().get();
        } else {
            // Otherwise the screen is only covered: it is stopped, the matching scanner must
            // finish itself, and bringing the screen back to resumed is what shows the
            // confirmation.
            controller.pause().stop();
            assertTrue(scanTheStoredFinger(scan).isFinishing());
            controller.restart().start().resume();
        }

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Amount Transfer?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits past the confirm dialog and any progress dialog to the server's answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000);
        // The flag is cleared once the transfer is posted, so a later transfer needs another
        // match.
        assertFalse(RegistrationData.getCmsnReVerificationDone());
        return screen;
    }

    @Test
    public void aMatchedTransferMovesTheAmountToTheEbalance() {
        loggedInAs("reseller1");
        CommissionTransferActivity screen = transferAfterMatch("Futronic", "1000");
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.amount_credit), shadowOf(done).getMessage().toString());
        // 1000 moves out of the 2500 commission and onto the 10000 e-balance, leaving 1500 and
        // 11000.
        assertEquals(1500.0, walletOf("commission"), 0);
        assertEquals(11000.0, walletOf("ebalance"), 0);

        // Closing the answer reopens the screen, which then loads the reduced balance.
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> true, 0);
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommissionTransferActivity.class.getName(), again.getComponent().getClassName());
        TextView balance = Robolectric.buildActivity(CommissionTransferActivity.class, again).setup().get().findViewById(R.id.cmsn_value);
        waitFor(() -> "1500.0 UGX".equals(balance.getText().toString()), 5000);
    }

    @Test
    public void theAmountOutlivesAScannerThatClearsTheTask() {
        loggedInAs("reseller1");
        // 2500 minus 500 leaves 2000 in the commission wallet, even though the first screen was
        // destroyed.
        transferAfterMatch("StartekFM", "500");
        assertEquals("The amount has been credited to your e-balance.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2000.0, walletOf("commission"), 0);
    }

    @Test
    public void moreThanTheBalanceIsRefused() {
        loggedInAs("reseller1");
        // One cent above the 2500 balance is refused, and neither wallet moves.
        transferAfterMatch("Futronic", "2500.01");
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Status :Amount exceeds the commission wallet balance of 2500.0", shadowOf(refused).getMessage().toString());
        assertEquals(2500.0, walletOf("commission"), 0);
        assertEquals(10000.0, walletOf("ebalance"), 0);
    }

    private double walletOf(String name) {
        // Reads a wallet straight from the backend store under the R501 entry, without going
        // through the app.
        return backend.store.data.getAsJsonObject("commissionWallets").getAsJsonObject("R501").get(name).getAsDouble();
    }
}
