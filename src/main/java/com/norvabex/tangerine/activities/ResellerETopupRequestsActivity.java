/*
 * Loads the e-topup requests for the reseller id stored in UserSession and lists them with
 * ResellerETopupRequestsListAdapter. onCreate sets the header text and starts getEtopupList. Its
 * callback fills transactionLogVos from the first response element, but only when that element's
 * status is "success" and its walletRequests list is non-empty. Failures and IOExceptions close
 * the progress dialog and send a report through BugReport, and the back button returns to
 * NavigationMainActivity.
 */
package com.norvabex.tangerine.activities;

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
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.WalletAccountTransactionLogVo;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.tangerine.adapters.ResellerETopupRequestsListAdapter;
import com.norvabex.util.BugReport;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResellerETopupRequestsActivity extends AppCompatActivity {

    ListView etopupListview;
    /**
     * Holds the requests shown in the list. It stays null until a successful, non-empty response
     * arrives.
     */
    WalletAccountTransactionLogVo[] transactionLogVos;
    Activity activity = this;
    ProgressDialog progressDialog;
    List<WalletAccountTransactionLogVo> eTopupRequestsList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_etopup_requests);

        etopupListview = findViewById(R.id.etopup_listview);
        TextView headerTextView = findViewById(R.id.header_text);
        headerTextView.setText("E-Topup Requests");

        getEtopupList();

        ImageButton backButton = findViewById(R.id.back_imgbtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This screen finishes before the main screen opens. The system back key is not
                // overridden here and keeps its default behaviour.
                activity.finish();
                Intent intent = new Intent(activity, NavigationMainActivity.class);
                startActivity(intent);
            }
        });

    }

    private void getEtopupList() {
        RestServiceHandler serviceHandler = new RestServiceHandler();
        // The reseller id from the session is passed to the service call as the warehouse id.
        String wareHouseId = UserSession.getResellerId(activity);
        try {

            progressDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait...");

            serviceHandler.getETopupRequestsFromReseller(wareHouseId, new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType dataType, List<DataModel> data) {

                    WalletAccountTransactionLogVo logVo;
                    // Only the first element is read. Its walletRequests list holds the requests
                    // to show.
                    logVo = (WalletAccountTransactionLogVo) data.get(0);
                    if (logVo != null) {
                        // The status must equal "success" exactly. Any other value is shown right
                        // after the word Status with no space, so a status of failed appears as
                        // Statusfailed.
                        if (logVo.status.equals("success")) {
                            if (logVo.walletRequests != null) {
                                if (logVo.walletRequests.size() != 0) {
                                    // toArray fills the pre-sized array, so 4 requests give a
                                    // 4-slot array for the adapter.
                                    transactionLogVos = new WalletAccountTransactionLogVo[logVo.walletRequests.size()];
                                    logVo.walletRequests.toArray(transactionLogVos);
                                    ArrayAdapter adapter = new ResellerETopupRequestsListAdapter(activity, transactionLogVos);
                                    etopupListview.setAdapter(adapter);
                                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                                } else {

                                    // An empty list and a null list end with the same message.
                                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                                    MyToast.makeMyToast(activity, "E-Topup Requests List is Empty.", Toast.LENGTH_SHORT);
                                }
                            } else {
                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                                MyToast.makeMyToast(activity, "E-Topup Requests List is Empty.", Toast.LENGTH_SHORT);
                            }
                        } else {
                            ProgressDialogUtil.stopProgressDialog(progressDialog);
                            MyToast.makeMyToast(activity, "Status" + logVo.status, Toast.LENGTH_SHORT);
                        }
                    }
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode errorCode, String status) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                    // Only failures whose status mentions an unknown IO cause produce the network
                    // message; every failure is still reported below.
                    if (status.contains("Unknown IO Exception Cause")) {
                        MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                    }
                    // Every failure goes to BugReport with the code and status joined into one
                    // string, which reads ERROR: then the code, then STATUS: with no space before
                    // it.
                    BugReport.postBugReport(activity,
                            "dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example",
                            "ERROR: " + errorCode + "STATUS: " + status, "get etopup requests", false);
                }
            });
        } catch (IOException io) {
            ProgressDialogUtil.stopProgressDialog(progressDialog);
            MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
            // Uses the same report route as failure, but builds the text from the exception
            // message and cause. It also passes an empty string where failure passes "get etopup
            // requests".
            BugReport.postBugReport(activity,
                    "dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example",
                    "Message: " + io.getMessage() + "Cause: " + io.getCause(), "", false);
        }
    }



}
