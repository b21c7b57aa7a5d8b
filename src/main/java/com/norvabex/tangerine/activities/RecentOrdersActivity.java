/*
 * Fetches recent orders once when the screen is created, shows them in a list, and lets the
 * toolbar menu narrow the list by document approval status. getAllRecentOrders fills
 * recentOrdersVos from the first item of the service response. onOptionsItemSelected passes a
 * status string to filterRecentOrders, which always filters that full array rather than the rows
 * on screen, so filters never stack. filterList is scratch storage reused by each filter pass.
 * Both the on-screen back button and the system back key open NavigationMainActivity.
 */
package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.RecentOrdersVo;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.tangerine.adapters.RecentOrderAdapter;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecentOrdersActivity extends AppCompatActivity {

    Activity activity = this;
    ListView orderListview;
    /**
     * Full set of fetched orders. It stays null until a fetch returns a non-empty list, and while
     * it is null every filter choice is ignored.
     */
    RecentOrdersVo[] recentOrdersVos;
    ProgressDialog progressDialog;
    ImageButton backImageButton;
    Toolbar toolbar;
    TextView noDataFound;
    /**
     * Matches gathered by the current filter pass. It is cleared at the start of each pass so
     * earlier results are not carried over.
     */
    ArrayList<RecentOrdersVo> filterList = new ArrayList<>();
    /**
     * Array copy of filterList handed to the adapter, because RecentOrderAdapter is built from an
     * array rather than a list.
     */
    RecentOrdersVo[] filteredOrders;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_orders);
        backImageButton = findViewById(R.id.back_imgbtn);
        toolbar = findViewById(R.id.toolbar);
        orderListview = findViewById(R.id.etopup_listview);
        noDataFound = findViewById(R.id.no_data_found);

        getAllRecentOrders();
        // Installing the toolbar as the action bar is what lets onCreateOptionsMenu place the
        // status filter menu on it.
        setSupportActionBar(toolbar);
        toolbar.setTitleTextAppearance(this, R.style.sansreqularTextAppearance);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes this screen before opening NavigationMainActivity. Unlike
                // onBackPressed, this path removes the activity from the back stack.
                activity.finish();
                Intent intent = new Intent(activity, NavigationMainActivity.class);
                startActivity(intent);
            }
        });


    }

    private void getAllRecentOrders() {
        RestServiceHandler serviceHandler = new RestServiceHandler();
        try {

            // The dialog is kept in a field so the callback and the IOException handler can both
            // dismiss it; each branch below closes it.
            progressDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait, fetching recent orders...");

            serviceHandler.getRecentOrders(new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType dataType, List<DataModel> data) {
                    RecentOrdersVo logVo;
                    // Only the first element is read. It is a wrapper whose ordersVo list holds
                    // the actual orders.
                    logVo = (RecentOrdersVo) data.get(0);
                    if (logVo != null ) {
                        if (logVo.ordersVo != null) {
                            if (logVo.ordersVo.size() != 0) {

                                // toArray fills the pre-sized array, so 3 orders give a 3-slot
                                // array. The same array backs both the list and every later
                                // filter.
                                recentOrdersVos = new RecentOrdersVo[logVo.ordersVo.size()];
                                logVo.ordersVo.toArray(recentOrdersVos);
                                ArrayAdapter adapter = new RecentOrderAdapter(activity, recentOrdersVos);
                                orderListview.setAdapter(adapter);
                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                            } else {
                                // An empty list leaves recentOrdersVos null, so the filter menu
                                // then has no effect.
                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                                MyToast.makeMyToast(activity, "Recently orders are not placed.", Toast.LENGTH_SHORT);
                            }
                        } else {
                            ProgressDialogUtil.stopProgressDialog(progressDialog);
                            MyToast.makeMyToast(activity, "Orders details not found.", Toast.LENGTH_SHORT);
                        }
                    } else {
                        ProgressDialogUtil.stopProgressDialog(progressDialog);
                        MyToast.makeMyToast(activity, "Orders details not found.", Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode errorCode, String status) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                    // Only failures whose status mentions an unknown IO cause produce a message;
                    // any other failure just closes the dialog.
                    if (status.contains("Unknown IO Exception Cause")) {
                        MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                    }
                }
            });
        } catch (IOException i) {
            // The request could not be started, so the dialog is closed and the
            // network-unreachable message is shown.
            ProgressDialogUtil.stopProgressDialog(progressDialog);
            MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
            i.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //add the menu items for filtering orders by status
        getMenuInflater().inflate(R.menu.order_status_search, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }


    /**
     * Each menu id maps to one status string for filterRecentOrders. item5 passes "All", which
     * restores the full list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //based on menu item selection filter the data
        if (item != null) {
            switch (item.getItemId()) {
                case R.id.item1:
                    filterList.clear();
                    filterRecentOrders("Complete");
                    break;
                case R.id.item2:
                    filterList.clear();
                    filterRecentOrders("Upload Pending");
                    break;
                case R.id.item3:
                    filterList.clear();
                    filterRecentOrders("Documents Rejected");
                    break;
                case R.id.item4:
                    filterList.clear();
                    filterRecentOrders("Documents Approval Pending");
                    break;
                case R.id.item5:
                    filterList.clear();
                    filterRecentOrders("All");
                    break;
                default:
                    break;
            }
        }
        // Unknown ids fall to the default case and change nothing, yet the event is still reported
        // as handled.
        return true;
    }

    private void filterRecentOrders(String status) {
        if (recentOrdersVos != null) {
            filterList.clear();
            // "All" skips the loop and puts the full array back. It also shows the list again if
            // an earlier filter had hidden it behind the no-data message.
            if (status.equals("All")) {
                ArrayAdapter adapter = new RecentOrderAdapter(activity, recentOrdersVos);
                orderListview.setAdapter(adapter);
                orderListview.setVisibility(View.VISIBLE);
                noDataFound.setVisibility(View.GONE);
            } else {
                for (RecentOrdersVo ordersVo : recentOrdersVos) {
                    // Orders with a null status never match any filter, and the check keeps equals
                    // from being called on null.
                    if (ordersVo.documentApprovalStatus != null) {
                        // Each case keeps orders whose status equals the requested text exactly,
                        // case included. A status string outside the four cases adds nothing.
                        switch (status) {
                            case "Complete":
                                if (ordersVo.documentApprovalStatus.equals("Complete")) {
                                    filterList.add(ordersVo);
                                }
                                break;
                            case "Upload Pending":
                                if (ordersVo.documentApprovalStatus.equals("Upload Pending")) {
                                    filterList.add(ordersVo);
                                }
                                break;
                            case "Documents Rejected":
                                if (ordersVo.documentApprovalStatus.equals("Documents Rejected")) {
                                    filterList.add(ordersVo);
                                }
                                break;
                            case "Documents Approval Pending":
                                if (ordersVo.documentApprovalStatus.equals("Documents Approval Pending")) {
                                    filterList.add(ordersVo);
                                }
                                break;
                        }
                    }
                }

                // Example: the fetched orders have statuses Complete, Upload Pending and null.
                // Choosing Upload Pending gives one row, while Documents Rejected gives none and
                // swaps the list for the no-data message.
                if (filterList.isEmpty()) {
                    orderListview.setVisibility(View.GONE);
                    noDataFound.setVisibility(View.VISIBLE);
                } else {
                    filteredOrders = new RecentOrdersVo[filterList.size()];
                    filterList.toArray(filteredOrders);
                    ArrayAdapter adapter = new RecentOrderAdapter(activity, filteredOrders);
                    orderListview.setAdapter(adapter);
                    orderListview.setVisibility(View.VISIBLE);
                    noDataFound.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Opens NavigationMainActivity without calling super.onBackPressed. Because the intent
        // sets no flags, this activity is not finished and stays beneath it in the back stack.
        Intent intent = new Intent(activity, NavigationMainActivity.class);
        startActivity(intent);
    }

}
