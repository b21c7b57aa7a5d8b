/*
 * Fetches the logged-in reseller's profile when the screen is created and lists it through
 * ChangePrimaryUserListingAdapter. A progress dialog covers the request and is closed on each
 * outcome. The status "success" fills the list, "INVALID_SESSION" sends the user to login, and any
 * other status is shown in a toast.
 */
package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.ResellerLoginInfo;
import com.norvabex.data.UserRegistration;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.tangerine.adapters.ChangePrimaryUserListingAdapter;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.ReDirectToParentActivity;

import java.io.IOException;
import java.util.List;

/**
 * Lists the logged-in reseller's profile through ChangePrimaryUserListingAdapter, whose Edit starts the change
 * of primary number.
 */
public class ChangePrimaryUserListingActivity extends AppCompatActivity {

    /**
     * Kept so the anonymous callback can refer to the screen; inside the callback, this would mean
     * the callback itself.
     */
    Activity activity = this;
    ListView userList;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_listing);
        setTitle(R.string.change_primary_number);
        userList = findViewById(R.id.user_list);

        progressDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait...");
        try {
            new RestServiceHandler().getResellerLoginInfo(new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType type, List<DataModel> data) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                    // A null or empty list leaves info null, which falls through to the toast as
                    // "Status: null".
                    ResellerLoginInfo info = data == null || data.isEmpty() ? null : (ResellerLoginInfo) data.get(0);
                    if (info != null && "success".equals(info.status) && info.userInfo != null) {
                        // The single profile goes in a one-element array, so the list shows
                        // exactly one row.
                        userList.setAdapter(new ChangePrimaryUserListingAdapter(activity, new UserRegistration[]{info.userInfo}));
                    } else if (info != null && "INVALID_SESSION".equals(info.status)) {
                        ReDirectToParentActivity.callLoginActivity(activity);
                    } else {
                        MyToast.makeMyToast(activity, "Status: " + (info == null ? null : info.status), Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode error, String status) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                    // RestServiceHandler starts the message with this text for network faults and
                    // non-200 replies; parse errors close the dialog without a toast.
                    if (status.contains("Unknown IO Exception Cause")) {
                        MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                    }
                }
            });
        } catch (IOException e) {
            // No callback runs when the call throws here, so the dialog is closed in this branch
            // too.
            ProgressDialogUtil.stopProgressDialog(progressDialog);
            e.printStackTrace();
        }
    }
}
