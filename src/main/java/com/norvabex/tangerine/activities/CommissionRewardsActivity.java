/*
 * Shows a reseller's commission rewards filtered by a request type chosen in a spinner. The button
 * checks that a real type, not the prompt entry, is selected, then getCmsnDetails fetches rewards
 * for the reseller id stored in UserSession. A non-empty result is copied into an array and shown
 * through ResellerCommissionRewardsAdapter in the list view. Every other outcome shows the "no
 * data" text instead. The shared progressDialog field is started before each request and stopped
 * on every result path.
 */
package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.UserLogin;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.tangerine.adapters.ResellerCommissionRewardsAdapter;
import com.norvabex.util.BugReport;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.UserSession;

import java.io.IOException;
import java.util.List;

public class CommissionRewardsActivity extends AppCompatActivity {
    Activity activity = this;
    ListView rewardsList;
    ImageButton backimgbtn;
    TextView noDataFound;
    ProgressDialog progressDialog;
    Spinner requestSpinner;
    /**
     * Holds the rows of the latest successful, non-empty query and is replaced on each one.
     */
    UserLogin.AllTransactions[] rewards;
    /**
     * Set by the spinner listener and read by the approve button.
     */
    String selectedItem;
    Button approveButton;
    /**
     * Entry 0 is a prompt that the approve button rejects. The other three are sent as the request
     * type.
     */
    String[] requestList = {"Select Request Type",
            "ReviewPending", "Accepted", "Rejected"};
    @Override
    public void onTrimMemory(int level) {
        // Requests garbage collection at every trim level the system reports.
        System.gc();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reseller_cmsns_rewards);
        rewardsList = findViewById(R.id.listview);
        backimgbtn = findViewById(R.id.back_imgbtn);
        noDataFound = findViewById(R.id.data_found);
        approveButton = findViewById(R.id.approve_button);
        requestSpinner = findViewById(R.id.addressType_spinner);

        backimgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the main screen without finishing this one.
                Intent intent = new Intent(activity, NavigationMainActivity.class);
                startActivity(intent);
            }
        });
        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner reports its initial position 0 once laid out, so until the user
                // picks a type, selectedItem holds the prompt and this toast appears.
                if (selectedItem.equals("Select Request Type"))
                {
                    Toast.makeText(activity,"Please select Request Type",Toast.LENGTH_LONG).show();
                } else {
                    getCmsnDetails(selectedItem);
                }
            }
        });
        ArrayAdapter<String> adapter =new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, requestList);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        requestSpinner.setAdapter(adapter);
        requestSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The text of the selected row is stored, for example "Accepted", which is then
                // sent unchanged as the request type.
                selectedItem = parent.getSelectedItem().toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    private void getCmsnDetails(String selectedItem) {
        // The reseller id comes from the stored session, not from this screen.
        String resellerId = UserSession.getResellerId(activity);
        final RestServiceHandler serviceHandler = new RestServiceHandler();
        // A new dialog is assigned to the shared field on each call, and each success and failure
        // path below stops it.
        progressDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait.....");
        try {
            // Each press runs a new query, and a successful non-empty response replaces the rows
            // shown.
            serviceHandler.getCommissionRewards(resellerId, selectedItem, new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType dataType, List<DataModel> dataList) {
                    UserLogin rewardsResponse = (UserLogin) dataList.get(0);
                    if (rewardsResponse != null) {
                        if (rewardsResponse.status != null) {
                            if (rewardsResponse.allTransactions != null) {
                                // A non-empty list shows the rows. An empty or missing list, a null
                                // status or a null response shows the "no data" view instead.
                                if (rewardsResponse.allTransactions.size() != 0) {
                                    // The array is sized to the list, so three transactions give
                                    // an array of length 3 that toArray fills in order.
                                    rewards = new UserLogin.AllTransactions[rewardsResponse.allTransactions.size()];
                                    rewardsResponse.allTransactions.toArray(rewards);
                                    // Setting a new adapter drops the rows of any earlier query.
                                    ArrayAdapter adapter = new ResellerCommissionRewardsAdapter(activity, rewards);
                                    rewardsList.setAdapter(adapter);
                                    noDataFound.setVisibility(View.GONE);
                                    rewardsList.setVisibility(View.VISIBLE);
                                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                                } else {
                                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                                    noDataFound.setVisibility(View.VISIBLE);
                                    rewardsList.setVisibility(View.GONE);
                                }
                            } else {
                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                                noDataFound.setVisibility(View.VISIBLE);
                                rewardsList.setVisibility(View.GONE);
                            }
                        } else {
                            ProgressDialogUtil.stopProgressDialog(progressDialog);
                            noDataFound.setVisibility(View.VISIBLE);
                            rewardsList.setVisibility(View.GONE);
                        }
                    } else {
                        ProgressDialogUtil.stopProgressDialog(progressDialog);
                        noDataFound.setVisibility(View.VISIBLE);
                        rewardsList.setVisibility(View.GONE);
                    }
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode errCode, String errMsg) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                    // Only failures whose message contains this phrase show the network toast.
                    // Other failures are only reported.
                    if( errMsg.contains("Unknown IO Exception Cause")) {
                        MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                    }

                    // Every failure, network or not, is sent as a bug report with the code and
                    // message.
                    BugReport.postBugReport(activity, "bugreport@mail.example", "Error" + errCode + "Status" + errMsg, "ResellerWalletBalanceActivity", false);
                    System.out.println("error123" + errMsg);
                }
            });
                    } catch(IOException e){
                        // An IOException raised while sending the request closes the dialog, is
                        // shown as the network message, and is printed and reported.
                        ProgressDialogUtil.stopProgressDialog(progressDialog);
                        MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                        e.printStackTrace();
                        BugReport.postBugReport(activity, "bugreport@mail.example", "Error:" + e.getMessage() + " " + e.getCause(), "ResellerChangePasswordActivity", false);
                        System.out.println("error123" + e);
                    }
                }

            }
