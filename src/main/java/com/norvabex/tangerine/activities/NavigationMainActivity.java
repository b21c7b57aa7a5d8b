/*
 * Builds the home screen: it copies the stored session key into the static SESSIONID, adds one
 * button per ENTRIES row that opens that row's screen, then asks the server for the reseller's
 * sales report. The request runs while a progress dialog held in salesProgressDialog is shown, and
 * its reply goes to a SalesReportCallback given this activity. If starting the request throws
 * IOException, the dialog is closed and a bug report is filed instead.
 */
package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.util.BugReport;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.UserSession;

import java.io.IOException;

/**
 * The home screen: the reseller's stock counters and an entry for each screen that only home opens.
 */
public class NavigationMainActivity extends AppCompatActivity {

    /** The session key the server calls send; the login screen sets it. */
    public static String SESSIONID = "";

    /** Each entry's title and the screen it opens. */
    private static final Object[][] ENTRIES = {
            {R.string.verify_otp, VerifyOtpActivity.class},
            {R.string.commission_rewards, CommissionRewardsActivity.class},
            {R.string.ebalance_transactions, EbalanceTransactionsActivity.class},
            {R.string.etopup_requests, ResellerETopupRequestsActivity.class},
            {R.string.voucher_recharge_report, VoucherRechargeReportActivity.class},
            {R.string.fingerprint_devices, FingerPrintDeviceActivity.class},
            {R.string.fingerprint_device_setting, FingerprintDeviceEnableActivity.class},
            {R.string.recent_orders, RecentOrdersActivity.class},
            {R.string.device_order, DeviceOrderActivity.class},
            {R.string.mobile_money_agent_registration, MobileMoneyAgentRegistration.class},
            {R.string.missing_info_for_mm_existing_customer, RegisterMissingInformationForExistingMobileMoneyActivity.class},
            {R.string.commission_transfer, CommissionTransferActivity.class},
            {R.string.change_primary_number, ChangePrimaryUserListingActivity.class},
            {R.string.retry_upload_user_docs, RetryToUploadUserDocsActivity.class},
    };

    /**
     * The activity itself, used as the Context for views, intents, the dialog and session lookups.
     */
    Activity activity = this;
    TextView simSales;
    TextView simswapStock;
    ProgressDialog salesProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_main);
        setTitle(R.string.home);
        // SESSIONID changes only when a key is stored; with none it keeps the value it already
        // holds, which is the empty string in a fresh process.
        if (UserSession.getSessionKey(activity) != null) {
            SESSIONID = UserSession.getSessionKey(activity);
        }
        simSales = findViewById(R.id.sim_sales);
        simswapStock = findViewById(R.id.simswap_stock);

        // Buttons are added in ENTRIES order, so reordering the table reorders the home screen.
        LinearLayout entries = findViewById(R.id.menu_entries);
        for (Object[] entry : ENTRIES) {
            Button button = new Button(activity);
            // The Integer cast unboxes to int, which selects setText(int) and so looks the title
            // up as a string resource rather than showing the number.
            button.setText((Integer) entry[0]);
            // Each lambda captures its own entry, so every button opens the screen of its own row.
            button.setOnClickListener(v -> startActivity(new Intent(activity, (Class<?>) entry[1])));
            entries.addView(button);
        }
        // Runs on each creation of the activity, so a recreated home screen fetches the report
        // again.
        getSalesReport();
    }

    private void getSalesReport() {
        salesProgressDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait, fetching sales...");
        try {
            new RestServiceHandler().getSalesReport(UserSession.getResellerId(activity), new SalesReportCallback(this));
        } catch (IOException e) {
            // Closing the dialog here keeps it from staying on screen after a request that never
            // started.
            ProgressDialogUtil.stopProgressDialog(salesProgressDialog);
            BugReport.postBugReport(activity, "bugreports@app-support.example",
                    "Message: " + e.getMessage() + "\n Cause: " + e.getCause(), "NavigationMainActivity: getSalesReport", false);
        }
    }
}
