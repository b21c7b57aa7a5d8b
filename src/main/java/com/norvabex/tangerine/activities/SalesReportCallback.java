/*
 * Handles the reply to a sales stock request for NavigationMainActivity, writing two counts into
 * that activity's simSales and simswapStock views. Both outcomes first stop the dialog the
 * activity keeps in salesProgressDialog. On success the first VoucherRechargeReportVo decides the
 * display: counts on a success status, a login redirect on an invalid session, and zeros with a
 * toast otherwise. Failures show a network message for IO causes and post a bug report.
 */
package com.norvabex.tangerine.activities;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.VoucherRechargeReportVo;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.util.BugReport;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.ReDirectToParentActivity;

import java.util.List;

class SalesReportCallback implements RestServiceHandler.Callback {
    /**
     * Shared with the activity: the callback reads and writes its dialog, text views and activity
     * field directly.
     */
    final NavigationMainActivity navigationActivity;

    SalesReportCallback(NavigationMainActivity navigationActivity) {
        this.navigationActivity = navigationActivity;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void success(DataModel.DataType type, List<DataModel> data) {

        ProgressDialogUtil.stopProgressDialog(navigationActivity.salesProgressDialog);

        if (data != null && !data.isEmpty()) {
            VoucherRechargeReportVo logVo = (VoucherRechargeReportVo) data.get(0);
            if (logVo != null && logVo.status != null) {
                // View updates go through runOnUiThread so they run on the main thread whichever
                // thread delivers the callback.
                navigationActivity.activity.runOnUiThread(() -> {
                    if (logVo.status.equals("success")) {
                        // A missing count is shown as "0"; e.g. availableBundleSimsCount "12" with
                        // a null availableSimSwapCount displays 12 and 0.
                        navigationActivity.simSales.setText(logVo.availableBundleSimsCount != null ?   logVo.availableBundleSimsCount :  "0");
                        navigationActivity.simswapStock .setText(logVo.availableSimSwapCount != null ?  logVo.availableSimSwapCount  :  "0"); ;
                    } else if (logVo.status.equals("INVALID_SESSION")) {
                        ReDirectToParentActivity.callLoginActivity(navigationActivity);
                    } else {
                        navigationActivity.simSales.setText("0");
                        navigationActivity.simswapStock .setText("0");
                        MyToast.makeMyToast(navigationActivity.activity, "Sales not found.", Toast.LENGTH_SHORT);
                    }
                });
            } else {
                showErrorOnUi();
            }
        } else {
            showErrorOnUi();
        }
    }

    /**
     * Gives the same display as an unrecognised status: both counts reset to zero, plus a toast.
     */
    private void showErrorOnUi() {
        navigationActivity.activity.runOnUiThread(() -> {
            navigationActivity.simSales.setText("0");
            navigationActivity.simswapStock .setText("0");
            MyToast.makeMyToast(navigationActivity.activity, "Sales not found.", Toast.LENGTH_SHORT);
        });
    }

    @Override
    public void failure(RestServiceHandler.ErrorCode error, String status) {
        ProgressDialogUtil.stopProgressDialog(navigationActivity.salesProgressDialog);
        // The network toast appears only for the unknown IO cause; the status is printed and a bug
        // report is posted on every failure.
        if (status.contains("Unknown IO Exception Cause")) {
            MyToast.makeMyToast(navigationActivity.activity, navigationActivity.activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
        }

        System.out.println("Status--------" + status);
        BugReport.postBugReport(navigationActivity.activity, "bugreports@app-support.example", "ERROR" + error + "STATUS:" + status, "LoginActivity", false);

    }
}
