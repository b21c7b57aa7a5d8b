/*
 * Lists the reseller's e-balance transactions for the window from yesterday to today. onCreate
 * builds the date strings, wires the back button and calls getEbalanceTransactions. That method
 * opens a progress dialog and asks RestServiceHandler for the log. Its callbacks close the dialog
 * on the UI thread, then either fill the ListView through ResellerEbalanceTransactionsAdapter or
 * show a toast saying why nothing was listed. Failures and thrown exceptions go to BugReport, and
 * both back paths open NavigationMainActivity.
 */
package com.norvabex.tangerine.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.WalletAccountTransactionLogVo;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.tangerine.adapters.ResellerEbalanceTransactionsAdapter;
import com.norvabex.util.BugReport;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.UserSession;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EbalanceTransactionsActivity extends AppCompatActivity {
    ImageButton backButton;
    ListView eBalanceListView;
    /**
     * Holds the entries copied from the first response element's nested list; rebuilt on each
     * successful fetch and passed to the adapter.
     */
    WalletAccountTransactionLogVo[] transactionLogVos;
    /**
     * Kept as a field so the anonymous listeners and lambdas can reach the activity; the null
     * checks below test this field.
     */
    Activity activity = this;
    ProgressDialog progressDialog;
    /**
     * fromDate and toDate use yyyy-MM-dd and are sent in the request; startDate and endDate hold
     * the same two days as dd-MM-yyyy.
     */
    String fromDate, toDate ,startDate ,endDate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ebalance_transactions);
        eBalanceListView = findViewById(R.id.ebalance_list);
        backButton = findViewById(R.id.back_imgbtn);
        Calendar calendar = Calendar.getInstance();
        // Going back one day makes the window start yesterday, so the request spans yesterday and
        // today.
        calendar.add(Calendar.DATE, -1);
        DateFormat fdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        fromDate= fdf.format(calendar.getTime());
        fdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        startDate= fdf.format(calendar.getTime());
        Calendar calendar1 = Calendar.getInstance();
        // Adding zero days leaves the current date, so toDate and endDate are today.
        calendar1.add(Calendar.DATE, 0);
        fdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        toDate= fdf.format(calendar1.getTime());
        fdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        endDate= fdf.format(calendar1.getTime());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes this screen before starting the navigation activity, so it is not left
                // beneath it.
                activity.finish();
                Intent intent = new Intent(activity, NavigationMainActivity.class);
                startActivity(intent);
            }
        });
        // The fetch catches IOException itself, so this catch handles any other exception raised
        // while starting the request by toasting and reporting it.
        try {getEbalanceTransactions();} catch (Exception e){
            MyToast.makeMyToast(activity, "Error: " +e, Toast.LENGTH_SHORT);
            BugReport.postBugReport(activity, "bugreports@mail.example", "ERROR" +e, "EbalanceTransactionsActivity", false);
        }
    }
    private void getEbalanceTransactions() throws IOException {
        if (activity == null) {
            return;
        }
        // Opened before the request and closed in success, failure or the IOException path.
        progressDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait......");
        RestServiceHandler serviceHandler = new RestServiceHandler();
        try {
            String resellerId = null;
            // Without a stored reseller id the literal NONE is sent instead of null.
            if(UserSession.getResellerId(activity)!=null)
            {
                resellerId = UserSession.getResellerId(activity) ;
            }else{
                resellerId ="NONE";
            }
            // The request is answered through success or failure, and both post their view work
            // with runOnUiThread before touching the dialog or list.
            serviceHandler.getEbalanceTransactions(resellerId, fromDate, toDate,"1","20", new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType type, List<DataModel> data) {
                    if (activity == null || eBalanceListView == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            ProgressDialogUtil.stopProgressDialog(progressDialog);
                        }

                        // Only the first element is inspected; it must be a
                        // WalletAccountTransactionLogVo carrying both the status and the nested
                        // list of entries.
                        if (data != null && !data.isEmpty() && data.get(0) instanceof WalletAccountTransactionLogVo) {
                            WalletAccountTransactionLogVo logVo = (WalletAccountTransactionLogVo) data.get(0);
                            if (logVo != null) {
                                // The comparison ignores case, so SUCCESS also passes; any other
                                // status is shown to the user as is.
                                if ("success".equalsIgnoreCase(logVo.status)) {
                                    if (logVo.eBalanceTransactionVo != null && !logVo.eBalanceTransactionVo.isEmpty()) {
                                        // Sizing the array to the list lets toArray fill it in
                                        // place; a list of five entries becomes a five-slot array.
                                        transactionLogVos = new WalletAccountTransactionLogVo[logVo.eBalanceTransactionVo.size()];
                                        logVo.eBalanceTransactionVo.toArray(transactionLogVos);
                                        ArrayAdapter<WalletAccountTransactionLogVo> adapter = new ResellerEbalanceTransactionsAdapter(activity, transactionLogVos);
                                        if (eBalanceListView != null) {
                                            eBalanceListView.setAdapter(adapter);
                                        } else {
                                            MyToast.makeMyToast(activity, "ListView not found!", Toast.LENGTH_SHORT);
                                        }
                                    } else {
                                        MyToast.makeMyToast(activity, "E-Balance Transactions List is Empty.", Toast.LENGTH_SHORT);
                                    }
                                } else {
                                    MyToast.makeMyToast(activity, "Status: " + logVo.status, Toast.LENGTH_SHORT);
                                }
                            } else {
                                MyToast.makeMyToast(activity, "Status: logs empty", Toast.LENGTH_SHORT);
                            }
                        } else {
                            MyToast.makeMyToast(activity, "Data is empty or invalid.", Toast.LENGTH_SHORT);
                        }
                    });
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode error, String status) {
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            ProgressDialogUtil.stopProgressDialog(progressDialog);
                        }
                        // Only a status containing this phrase gets the network-unreachable toast;
                        // every failure is still posted as a bug report.
                        if (status.contains("Unknown IO Exception Cause")) {
                            MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                        }
                        BugReport.postBugReport(activity, "bugreports@mail.example", "ERROR" + error + " STATUS:" + status, "Activity", false);
                    });
                }
            });
        } catch (IOException e) {
            // Reached if starting the request throws; the dialog opened above is closed so it does
            // not stay on screen.
            e.printStackTrace();
            if (progressDialog != null && progressDialog.isShowing()) {
                ProgressDialogUtil.stopProgressDialog(progressDialog);
            }
            if (activity != null) {
                BugReport.postBugReport(activity, "bugreports@mail.example", "STATUS:" + e.getMessage(), "Activity", false);
            }
        }
    }

    @Override
    @SuppressLint("MissingSuperCall")
    public void onBackPressed() {
        // Neither super nor finish is called, so back only starts the navigation activity and does
        // not close this one.
        Intent intent = new Intent(activity, NavigationMainActivity.class);
        startActivity(intent);
    }
}
