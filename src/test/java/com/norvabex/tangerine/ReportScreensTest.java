/*
 * Each report test logs in, reaches its screen through the home menu with `fromHome` (or builds it
 * directly where a session value is changed first), and polls until the list adapter holds rows.
 * Rows are then checked by asking the adapter for fresh views. The paging test skips the screen
 * and calls the transactions service itself with different day ranges and pages. The last two
 * tests check that a screen receiving an empty answer or a failed request shows its toast and
 * closes its wait dialog.
 */
package com.norvabex.tangerine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvabex.AppTestBase;
import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.WalletAccountTransactionLogVo;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.tangerine.activities.CommissionRewardsActivity;
import com.norvabex.tangerine.activities.EbalanceTransactionsActivity;
import com.norvabex.tangerine.activities.FingerPrintDeviceActivity;
import com.norvabex.tangerine.activities.FingerprintDeviceEnableActivity;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.tangerine.activities.RecentOrdersActivity;
import com.norvabex.tangerine.activities.ResellerETopupRequestsActivity;
import com.norvabex.tangerine.activities.VoucherRechargeReportActivity;
import com.norvabex.util.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The report screens, each opened from its home entry after a login as reseller1, against the backend's seed. */
public class ReportScreensTest extends AppTestBase {

    /** Opens home, taps the entry with the title and starts the screen it asks for. */
    private <T extends Activity> T fromHome(int title, Class<T> screen) {
        NavigationMainActivity home = Robolectric.buildActivity(NavigationMainActivity.class).setup().get();
        LinearLayout entries = home.findViewById(R.id.menu_entries);
        String text = home.getString(title);
        // Every button whose text equals the title is clicked; if none matches, no intent is
        // started and the test fails at the class comparison just below.
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (text.contentEquals(((Button) entries.getChildAt(i)).getText())) entries.getChildAt(i).performClick();
        }
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a new row for that position, whether or not
        // the list has been laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void waitForRows(ListView list, long timeoutMillis) {
        // The adapter is checked for null because the poll can run before the screen has attached
        // one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, timeoutMillis);
    }

    @Test
    public void commissionRewardsOfTheChosenStatus() {
        loggedInAs("reseller1");
        CommissionRewardsActivity screen = fromHome(R.string.commission_rewards, CommissionRewardsActivity.class);
        screen.findViewById(R.id.approve_button).performClick();
        // Tapping approve before a request type is chosen only shows a toast.
        assertEquals("Please select Request Type", ShadowToast.getTextOfLatestToast());

        ((Spinner) screen.findViewById(R.id.addressType_spinner)).setSelection(2);
        // Running the main looper delivers the spinner's selection callback before the tap, so the
        // request uses the chosen type.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.findViewById(R.id.approve_button).performClick();
        ListView list = screen.findViewById(R.id.listview);
        waitForRows(list, 5000);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("5105", rowText(list, 0, R.id.transaction_id));
        assertEquals("Accepted", rowText(list, 1, R.id.reward_status));
        assertEquals("450.0 UGX", rowText(list, 1, R.id.amount));
    }

    @Test
    public void aResellerWithoutRewardsSeesNoData() {
        loggedInAs("reseller1");
        // Replacing the reseller id in the session makes the request ask for a reseller that has
        // no rewards.
        UserSession.setResellerId(RuntimeEnvironment.getApplication(), "R999");
        CommissionRewardsActivity screen = Robolectric.buildActivity(CommissionRewardsActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.addressType_spinner)).setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        screen.findViewById(R.id.approve_button).performClick();
        TextView noData = screen.findViewById(R.id.data_found);
        waitFor(() -> noData.getVisibility() == View.VISIBLE, 5000);
        // On an empty answer the list is hidden and only the no-data text is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.listview).getVisibility());
    }

    @Test
    public void ebalanceTransactionsShowTheFirstPageOfYesterdayAndToday() {
        loggedInAs("reseller1");
        EbalanceTransactionsActivity screen = fromHome(R.string.ebalance_transactions, EbalanceTransactionsActivity.class);
        ListView list = screen.findViewById(R.id.ebalance_list);
        waitForRows(list, 5000);
        // Today and yesterday together hold more than 20 transactions, so only the first page of
        // 20 is shown.
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("90001", rowText(list, 0, R.id.transaction_id));
        assertEquals("-2500.0 UGX", rowText(list, 0, R.id.amount));
        // the newest balance follows from the seed's opening balance and every transaction before it
        assertEquals("10000.0 UGX", rowText(list, 0, R.id.previous_balance));
        assertEquals("7500.0 UGX", rowText(list, 0, R.id.current_balance));
    }

    /** The call the screen makes, with other pages and days: the backend filters by day and pages for real. */
    @Test
    public void ebalanceTransactionsAreFilteredByDayAndPaged() throws IOException {
        loggedInAs("reseller1");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String[] day = new String[11];
        Calendar calendar = Calendar.getInstance();
        // The date moves back one day after each slot is filled, so day[0] is today and day[10] is
        // ten days ago.
        for (int ago = 0; ago <= 10; ago++, calendar.add(Calendar.DATE, -1)) day[ago] = format.format(calendar.getTime());
        // Page 2 of size 20 holding 3 rows means 23 transactions over yesterday and today, which
        // matches page 3 being empty below; the 26 over eleven days are those 23 plus 3 older
        // ones.
        assertEquals(3, transactions(day[1], day[0], "2", "20").size());
        assertEquals(26, transactions(day[10], day[0], "1", "50").size());
        // the seed's three older ones lie 3, 5 and 9 days back
        List<WalletAccountTransactionLogVo> older = transactions(day[10], day[2], "1", "20");
        assertEquals(3, older.size());
        // The third of the older rows carries id 90026.
        assertEquals(90026L, (long) older.get(2).transactionId);
        assertEquals(0, transactions(day[1], day[0], "3", "20").size());
    }

    private List<WalletAccountTransactionLogVo> transactions(String from, String to, String page, String size) throws IOException {
        List<List<DataModel>> answer = new ArrayList<>();
        new RestServiceHandler().getEbalanceTransactions("R501", from, to, page, size, new RestServiceHandler.Callback() {
            @Override
            public void success(DataModel.DataType type, List<DataModel> data) {
                answer.add(data);
            }

            @Override
            public void failure(RestServiceHandler.ErrorCode errorCode, String message) {
                // A failure reply throws instead of being left for the poll to time out on.
                throw new AssertionError(message);
            }
        });
        waitFor(() -> !answer.isEmpty(), 5000);
        // The reply's first model carries both the status and the list of transactions.
        WalletAccountTransactionLogVo vo = (WalletAccountTransactionLogVo) answer.get(0).get(0);
        assertEquals("success", vo.status);
        return vo.eBalanceTransactionVo;
    }

    @Test
    public void fingerprintDeviceListShowsTheLicences() {
        loggedInAs("reseller1");
        FingerPrintDeviceActivity screen = fromHome(R.string.fingerprint_devices, FingerPrintDeviceActivity.class);
        ListView list = screen.findViewById(R.id.all_device_list);
        waitForRows(list, 5000);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("MantraMFS100", rowText(list, 0, R.id.device_name));
        assertEquals("2", rowText(list, 0, R.id.allowed_quantity));
    }

    @Test
    public void theChosenScannerSticksInTheSession() {
        loggedInAs("reseller1");
        FingerprintDeviceEnableActivity screen = fromHome(R.string.fingerprint_device_setting, FingerprintDeviceEnableActivity.class);
        screen.findViewById(R.id.enable_fingerprint_device).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicking item 2 in the choice dialog stores that scanner in the session straight away.
        shadowOf(dialog).clickOnItem(2);
        assertEquals("Futronic", UserSession.getFpDevice(screen));
        // A new instance of the screen shows the saved choice, which proves it is read from the
        // session rather than kept in the old screen's state.
        FingerprintDeviceEnableActivity again = Robolectric.buildActivity(FingerprintDeviceEnableActivity.class).setup().get();
        assertEquals("Futronic Fingerprint Device Enabled", ((TextView) again.findViewById(R.id.setting_text)).getText().toString());
    }

    @Test
    public void voucherRechargeReportListsTheRechargesNewestDayFirst() {
        loggedInAs("reseller1");
        VoucherRechargeReportActivity screen = fromHome(R.string.voucher_recharge_report, VoucherRechargeReportActivity.class);
        ListView list = screen.findViewById(R.id.consumer_list);
        waitForRows(list, 5000);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Voice 100 minutes", rowText(list, 0, R.id.serial_number));
        assertEquals("Monthly 20GB", rowText(list, 3, R.id.serial_number));
    }

    @Test
    public void recentOrdersFilteredByDocumentStatus() {
        loggedInAs("reseller1");
        RecentOrdersActivity screen = fromHome(R.string.recent_orders, RecentOrdersActivity.class);
        ListView list = screen.findViewById(R.id.etopup_listview);
        waitForRows(list, 5000);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("namutebi.sarah", rowText(list, 0, R.id.order_name));

        // This filter leaves a single rejected order, and its row shows the link for re-uploading
        // documents.
        shadowOf(screen).clickMenuItem(R.id.item3);
        assertEquals(1, list.getAdapter().getCount());
        View rejected = list.getAdapter().getView(0, null, list);
        assertEquals("ouma.peter", ((TextView) rejected.findViewById(R.id.order_name)).getText().toString());
        assertEquals(View.VISIBLE, rejected.findViewById(R.id.reupload_rejected_docs).getVisibility());

        // The two other filters narrow the list to 2 orders and then widen it back to all 6.
        shadowOf(screen).clickMenuItem(R.id.item1);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(screen).clickMenuItem(R.id.item5);
        assertEquals(6, list.getAdapter().getCount());
        // an order without an approval status, bound into a row that showed the re-upload link, hides it
        View row = list.getAdapter().getView(5, rejected, list);
        assertEquals("NA", ((TextView) row.findViewById(R.id.doc_approval_state)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.reupload_rejected_docs).getVisibility());
    }

    /** Starts the screen and waits for the toast it answers with; its wait dialog must be closed by then. */
    private static void answersWithDialogClosed(Class<? extends Activity> screen, String toast) {
        // A dialog must have been shown by the screen, since the latest one is asserted closed
        // once the toast appears.
        Robolectric.buildActivity(screen).setup();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** A user with no orders and no requests gets answers without a list (rewards: aResellerWithoutRewardsSeesNoData). */
    @Test
    public void listsWithNothingFoundCloseTheWaitDialog() {
        loggedInAs("user1");
        // Both screens answer with their own empty-list toast instead of a list.
        answersWithDialogClosed(RecentOrdersActivity.class, "Orders details not found.");
        answersWithDialogClosed(ResellerETopupRequestsActivity.class, "E-Topup Requests List is Empty.");
    }

    @Test
    public void reportsWhoseRequestFailsCloseTheWaitDialog() {
        loggedInAs("reseller1");
        // Stopping the backend makes every request fail, so each screen falls back to the
        // network-unreachable message.
        backend.stop();
        String unreachable = RuntimeEnvironment.getApplication().getString(R.string.network_unreachable_msg);
        answersWithDialogClosed(FingerPrintDeviceActivity.class, unreachable);
        // Both screens answer with the same toast text, so the toast is reset first; otherwise the
        // second wait would match the first screen's toast at once.
        ShadowToast.reset();
        answersWithDialogClosed(VoucherRechargeReportActivity.class, unreachable);
    }
}
