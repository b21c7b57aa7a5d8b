/*
 * Fetches DeviceLicenseInfoVo records for fingerprint devices and shows them in a ListView.
 * onCreate binds the list and calls getFingerprintDeviceList, which opens a progress dialog and
 * asks RestServiceHandler for the devices. On success the returned models are copied into an array
 * for AllFingerPrintDeviceAdapter. On failure or an IOException the dialog is closed, a network
 * toast may be shown and a bug report is posted. onResume repeats a network check each time the
 * screen comes to the front.
 */
package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.DeviceLicenseInfoVo;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.tangerine.adapters.AllFingerPrintDeviceAdapter;
import com.norvabex.util.BugReport;
import com.norvabex.util.CheckNetworkConnection;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;

import java.io.IOException;
import java.util.List;

public class FingerPrintDeviceActivity extends AppCompatActivity {
    /**
     * Refilled from the response on each success; its length decides between showing the list and
     * the empty toast.
     */
    DeviceLicenseInfoVo[] fingerprintDeviceListsArray;
    Activity activity = this;
    ListView fingerprintDeviceList;
    ProgressDialog progressDialog;

    @Override
    public void onTrimMemory(int level) {
        // Requests garbage collection at every trim level; the level argument is not used.
        System.gc();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_device);
        fingerprintDeviceList = findViewById(R.id.all_device_list);
        getFingerprintDeviceList();
    }

    private void getFingerprintDeviceList() {
        RestServiceHandler serviceHandler = new RestServiceHandler();
        try {
             progressDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait..!");
            serviceHandler.getFingerPrintDeviceList(new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType type, List<DataModel> data) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                    // The models are copied into an array sized to the response, so every element
                    // must be a DeviceLicenseInfoVo.
                    fingerprintDeviceListsArray = new DeviceLicenseInfoVo[data.size()];
                    data.toArray(fingerprintDeviceListsArray);
                    // An empty response gives a zero-length array, so only the toast is shown and
                    // no adapter is set.
                    if (fingerprintDeviceListsArray.length != 0) {
                        ArrayAdapter adapter = new AllFingerPrintDeviceAdapter(activity, fingerprintDeviceListsArray);
                        fingerprintDeviceList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                    } else {
                        MyToast.makeMyToast(activity, "Requests are empty", Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode error, String status) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                    // Only a status containing this phrase triggers the network toast; the bug
                    // report is posted for every failure.
                    if (status.contains("Unknown IO Exception Cause")) {
                        MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                    }
                    BugReport.postBugReport(activity, "bugreports@mail.example", "ERROR" + error + "STATUS:" + status, "Activity", false);
                }
            });
        } catch (IOException e) {
            // Unlike a callback failure, an IOException here always shows the network-unreachable
            // toast.
            ProgressDialogUtil.stopProgressDialog(progressDialog);
            MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
            e.printStackTrace();
            BugReport.postBugReport(activity, "bugreports@mail.example", "STATUS:" + e.getMessage(), "Activity", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        CheckNetworkConnection.cehckNetwork(this);
    }
}
