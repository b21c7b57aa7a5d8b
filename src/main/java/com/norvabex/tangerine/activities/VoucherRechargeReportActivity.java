/*
 * Fetches a reseller's voucher recharge report and shows its bundle recharges in a list. onCreate
 * finds the list view and starts the request. The result comes back later through a callback: on
 * success with status "success" and a non-empty bundle recharge list, that list is copied into an
 * array and shown through VoucherRechargeViewAdapter, while an empty list gives a short toast. The
 * progress dialog and the list view are fields because both callbacks use them after onCreate has
 * returned.
 */
package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.VoucherRechargeReportVo;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.tangerine.adapters.VoucherRechargeViewAdapter;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.UserSession;

import java.util.List;

public class VoucherRechargeReportActivity extends AppCompatActivity {

    ProgressDialog progressDialog;

    ListView orderListview;
    ListView rechargeList;
    String[] spinnList;
    VoucherRechargeReportVo[] voucherRechargeReportVos;

    /**
     * Keeps the Activity in a field so the anonymous callback can use it for dialogs, toasts,
     * strings and the adapter.
     */
    Activity activity = this;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_report_orders);
        // The list view must be found before the request starts, since the success callback sets
        // its adapter.
        rechargeList = findViewById(R.id.consumer_list);
        getVoucherRechargeReport();
    }

    /**
     * Requests the voucher recharge report for the reseller in the session. A progress dialog
     * stays up until a reply or a failure arrives.
     */
    private void getVoucherRechargeReport() {

        RestServiceHandler restServiceHandler = new RestServiceHandler();
        String resellerId = UserSession.getResellerId(activity);
        // Stored in a field so that both callbacks can dismiss the same dialog.
        progressDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait, fetching recent orders...");

        restServiceHandler.getVoucherRechargeReport(resellerId, new RestServiceHandler.Callback() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.O)
            public void success(DataModel.DataType tag, List<DataModel> list) {

                ProgressDialogUtil.stopProgressDialog(progressDialog);
                // Only the first element of the reply is read, and it is cast to
                // VoucherRechargeReportVo.
                VoucherRechargeReportVo logVo = (VoucherRechargeReportVo) list.get(0);
                // The status must equal "success" exactly, so any other value, including a
                // different case, shows neither rows nor a toast.
                if (logVo != null && logVo.status != null && logVo.status.equals("success")) {
                    if (logVo.rechargeInfo.bundleRechargesList != null) {
                        if (logVo.rechargeInfo.bundleRechargesList.size() != 0) {

                            // The list is copied into an array of its exact size because the
                            // adapter takes an array; for three recharges the array has length 3
                            // and toArray fills it in place.
                            VoucherRechargeReportVo.BundleRechargeInfo[] bundleRechargeInfo = new VoucherRechargeReportVo.BundleRechargeInfo[logVo.rechargeInfo.bundleRechargesList.size()];
                            logVo.rechargeInfo.bundleRechargesList.toArray(bundleRechargeInfo);
                            ArrayAdapter adapter = new VoucherRechargeViewAdapter(activity, bundleRechargeInfo);
                            rechargeList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();

                            ProgressDialogUtil.stopProgressDialog(progressDialog);
                        } else {
                            // A list that is present but empty is the only success case that shows
                            // the user a message.
                            ProgressDialogUtil.stopProgressDialog(progressDialog);
                            MyToast.makeMyToast(activity, "Recently orders are not placed.", Toast.LENGTH_SHORT);

                        }
                    }

                }
            }

            @Override
            public void failure(RestServiceHandler.ErrorCode errorCode, String errorMessage) {
                ProgressDialogUtil.stopProgressDialog(progressDialog);
                // Only failures whose message contains this text show the network-unreachable
                // string; other failures just close the dialog.
                if (errorMessage.contains("Unknown IO Exception Cause")) {
                    MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                }
            }
        });
    }

}
