/*
 * Screen for fulfilling a stock-movement request that arrives in the "rowItem" intent extra. On
 * creation it fetches the reseller's available bin and lot stock for the request's product listing
 * and shows one row per bin/lot in a list. On submit, getOrderDetails turns the rows with a
 * positive requestQuantity into a single order whose quantities must add up to the request's
 * inwardQuantity. Only then is the order sent with the request id. After the server answers
 * "success" or any status other than "INVALID_SESSION", dismissing the dialog closes this screen
 * and opens ResellerProductRequestsActivity.
 */
package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.Product;
import com.norvabex.data.StockAvailabilityDetailVo;
import com.norvabex.data.UserLogin;
import com.norvabex.data.WalletAccountTransactionLogVo;
import com.norvabex.data.WarehouseBinLotVo;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.tangerine.adapters.StockAvailabilityDetailAdapter;
import com.norvabex.util.BugReport;
import com.norvabex.util.CheckNetworkConnection;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.ReDirectToParentActivity;
import com.norvabex.util.UserSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stock fetch must finish before submit can do anything. Until it builds listAdapter,
 * getOrderDetails returns null and submit only shows the mismatch toast.
 */
public class StartFulfilmentRequestActivity extends AppCompatActivity {
    Activity activity = this;
    /**
     * Replaced in onCreate by the serialized "rowItem" extra. The rest of the class reads that
     * instance, mainly movementRequests.get(0) and requestId.
     */
    WalletAccountTransactionLogVo requestItem = new WalletAccountTransactionLogVo();
    ListView availableStockList;
    Button cancelBtn, submitBtn;
    private StockAvailabilityDetailAdapter listAdapter;
    /**
     * Rows shown in the list, filled once by setAvailableStockDetails, each starting with
     * requestQuantity 0.
     */
    ArrayList<Product> products = new ArrayList<>();
    /**
     * Rows the user picked on the latest submit. getOrderDetails clears and rebuilds this on every
     * call, so repeated taps do not pile up.
     */
    ArrayList<Product> productOrders = new ArrayList<>();
    /**
     * Sum of the entered quantities, reset and recomputed by every getOrderDetails call, then
     * compared against the request's inwardQuantity on submit.
     */
    public int totalOrderCount = 0;
    /**
     * Listing id taken from the first stock detail in the fetch response and copied into the
     * submitted order's productListingId.
     */
    Long postProductListingId = null;
    ImageButton  back_imgbtn;
    /**
     * Two handles keep the dialogs apart: progressDialog covers the fulfilment call and
     * progressDialog1 covers the stock fetch.
     */
    ProgressDialog progressDialog,progressDialog1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_fulfilment_request);
        // Every later step reads the first movement request of this object, so the extra is
        // expected to carry one.
        requestItem = (WalletAccountTransactionLogVo) getIntent().getSerializableExtra("rowItem");
        cancelBtn = findViewById(R.id.cancel_btn);
        submitBtn = findViewById(R.id.submit_btn);
        availableStockList = findViewById(R.id.stock_details_listview);
        back_imgbtn=findViewById(R.id.back_imgbtn);

        // Starts the asynchronous stock fetch. The list and adapter are filled in its callback,
        // not before the listeners below are set.
        setAvailableStockDetails();
         /**
          * cancel button click closes this activity
          */
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        /**
         * back button click closing this activity
         */
        back_imgbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        /**
         * submit Button Click event
         */
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With no network the click ends here, before any order is built.
                if (!CheckNetworkConnection.checkNetworkStatus(activity)) {
                    return;
                }

                RestServiceHandler serviceHandler = new RestServiceHandler();
                StockAvailabilityDetailVo vo = new StockAvailabilityDetailVo();
                List<StockAvailabilityDetailVo> orderDetails = new ArrayList<>();
                // Builds the order from the adapter rows and recomputes totalOrderCount as a side
                // effect. That total is what the quantity check below relies on.
                vo = getOrderDetails();

                if (vo != null) {

                    orderDetails.add(vo);

                    // A null inwardQuantity leaves the requested count at 0. Because
                    // totalOrderCount == 0 is rejected, such a request can never be submitted.
                    int requestCount = 0;

                    if (requestItem.movementRequests.get(0).inwardQuantity != null) {
                        requestCount = requestItem.movementRequests.get(0).inwardQuantity;
                    }
                    // Entered quantities must be non-zero and match exactly. For example, with
                    // inwardQuantity 10, rows of 4 and 6 pass, while rows of 4 and 5 give 9 and
                    // show the toast.
                    if (totalOrderCount == 0 || requestCount != totalOrderCount) {
                        MyToast.makeMyToast(activity, "Requested Quantity & Pickup Quantity Mismatch.", Toast.LENGTH_SHORT);
                        return;
                    }

                    // When requestId is null the click ends with no call and no message.
                    if (requestItem.requestId != null) {
                        try {
                            // The progress dialog stays open until one of the callbacks, or the
                            // IOException handler, stops it.
                            progressDialog =ProgressDialogUtil.startProgressDialog(activity,"Please wait...");
                            serviceHandler.fulfillMainGodownProductRequest(
                                    requestItem.requestId.toString(),
                                    orderDetails,
                                    new RestServiceHandler.Callback() {
                                        @Override
                                        public void success(DataModel.DataType dataType, List<DataModel> dataModel) {
                                            // The fulfilment response is read as a UserLogin
                                            // carrying status and reason. Only the first element
                                            // of the list is examined.
                                            UserLogin vo = (UserLogin) dataModel.get(0);

                                            if (vo.status.equals("success")) {
                                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                builder.setIcon(R.drawable.success_icon);
                                                builder.setTitle("Success!");
                                                builder.setMessage("Request Fulfilled Successfully.");
                                                builder.setPositiveButton("OK",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                // The dialog's OK button leads back to the requests
                                                                // list, which is where the user lands after a
                                                                // successful fulfilment.
                                                                callParentActivity();
                                                            }
                                                        });
                                                AlertDialog dialog_build = builder.create();
                                                dialog_build.show();

                                            } else if (vo.status.equals("INVALID_SESSION")) {
                                                // An expired session sends the user to login without
                                                // showing a dialog.
                                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                                                ReDirectToParentActivity.callLoginActivity(activity);
                                            } else {
                                                // For any other status, the server's status and
                                                // reason are shown. OK still leaves this screen the
                                                // same way a success does.
                                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                builder.setTitle("Alert");
                                                builder.setMessage(
                                                        "Status:" + vo.status + "\n Reason: "
                                                                + vo.reason);
                                                builder.setPositiveButton("OK",
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                                callParentActivity();
                                                            }
                                                        });
                                                AlertDialog dialog_build = builder.create();
                                                dialog_build.show();
                                            }
                                        }

                                        @Override
                                        public void failure(RestServiceHandler.ErrorCode errorCode, String s) {
                                            // A transport failure closes the dialog and posts a
                                            // bug report with the error code and message. The user
                                            // stays on this screen and can submit again.
                                            ProgressDialogUtil.stopProgressDialog(progressDialog);
                                            BugReport.postBugReport(activity,
                                                    "reports1@bugs.example;reports2@bugs.example;reports3@bugs.example;reports4@bugs.example;reports5@bugs.example;reports6@bugs.example;reports7@bugs.example",
                                                    "Status:" + s + "Error" + errorCode, "", false);
                                        }
                                    }
                            );
                        } catch (IOException io) {
                            // An IOException thrown while starting the call is handled like a
                            // callback failure: the dialog is stopped and a report is posted.
                            ProgressDialogUtil.stopProgressDialog(progressDialog);
                            BugReport.postBugReport(activity,
                                    "reports1@bugs.example;reports2@bugs.example;reports3@bugs.example;reports4@bugs.example;reports5@bugs.example;reports6@bugs.example;reports7@bugs.example",
                                    "Message" + io.getMessage() + ",Cause:" + io.getCause(), "", false);
                        }
                    }
                } else {
                    MyToast.makeMyToast(activity, "Requested Quantity & Pickup Quantity Mismatch.", Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Returns null only when there is no adapter or it has no rows. If rows exist but none has a
     * positive quantity, it returns an order with an empty stockBinLots list and totalOrderCount
     * 0.
     */
    private StockAvailabilityDetailVo getOrderDetails() {
        StockAvailabilityDetailVo orderVo = new StockAvailabilityDetailVo();
        // clear totalValues
        productOrders.clear();
        // Reset so the total reflects only the current adapter contents.
        totalOrderCount = 0;
        // listAdapter is still null if the fetch failed or came back empty, which lets submit
        // report a mismatch instead of sending an order.
        if (listAdapter != null && listAdapter.listProducts != null) {
            if (listAdapter.listProducts.size() != 0) {
                for (int i = 0; i < listAdapter.listProducts.size(); i++) {
                    // Rows left at 0 are skipped. For example, quantities 4, 0 and 6 add two order
                    // rows and a total of 10.
                    if (listAdapter.listProducts.get(i).requestQuantity > 0) {
                        totalOrderCount = totalOrderCount + listAdapter.listProducts.get(i).requestQuantity;
                        Product orderListItem = new Product(listAdapter.listProducts.get(i).productInformation,
                                listAdapter.listProducts.get(i).availableStartSerialNumber,
                                listAdapter.listProducts.get(i).availableEndSerialNumber,
                                listAdapter.listProducts.get(i).availableCount, listAdapter.listProducts.get(i).productListingId,
                                listAdapter.listProducts.get(i).binId, listAdapter.listProducts.get(i).lotId,
                                listAdapter.listProducts.get(i).additionalInfo, listAdapter.listProducts.get(i).requestQuantity);
                        // Set explicitly, so the order row carries the entered quantity whatever
                        // the constructor does with its last argument.
                        orderListItem.requestQuantity = listAdapter.listProducts.get(i).requestQuantity;
                        productOrders.add(orderListItem);

                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        // Each picked row becomes one bin/lot entry holding its lotId, binId, requested quantity
        // and additionalInfo. The 4/0/6 example yields two entries with quantities 4 and 6.
        List<WarehouseBinLotVo> stockBinList = new ArrayList<>();
        for (Product records : productOrders) {
            WarehouseBinLotVo warehouseBinLotVo = new WarehouseBinLotVo();
            warehouseBinLotVo.lotId = records.lotId;
            warehouseBinLotVo.binId = records.binId;
            warehouseBinLotVo.quantity = records.requestQuantity;
            warehouseBinLotVo.additionalInfo = records.additionalInfo;
            stockBinList.add(warehouseBinLotVo);
        }
        orderVo.stockBinLots = stockBinList;
        // Null if the fetch never reached a non-empty stock detail. In that case the adapter is
        // also missing, so this line is not reached.
        orderVo.productListingId = postProductListingId;
        // Sends the request's own inwardQuantity as requestedCount, which the submit check has
        // already matched against the summed row quantities.
        orderVo.requestedCount = requestItem.movementRequests.get(0).inwardQuantity;
        return orderVo;
    }

    /**
     * Finishes this screen first and then launches a fresh requests list, so back navigation does
     * not return to this fulfilment screen.
     */
    private void callParentActivity() {
        // Called only after the user acknowledges a result dialog, never straight from a network
        // callback.
        activity.finish();
        Intent intent = new Intent(activity, ResellerProductRequestsActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Fetches the reseller's stock for the request's listing. Only a non-empty first detail with
     * non-empty stockBinLots produces list rows; every other outcome leaves listAdapter null.
     */
    private void setAvailableStockDetails() {
        RestServiceHandler serviceHandler = new RestServiceHandler();
        String resellerId = UserSession.getResellerId(activity);
        List<Long> productListingIds = new ArrayList<>();
        // Without a movement request or listing id, the fetch is still sent, but with an empty
        // listing id list.
        if (requestItem.movementRequests != null && requestItem.movementRequests.get(0).productListingId != null) {
            productListingIds.add(Long.valueOf(requestItem.movementRequests.get(0).productListingId));
        }
        try {
            // Stopped in each branch of the callbacks and in the IOException handler.
            progressDialog1=ProgressDialogUtil.startProgressDialog(activity,"Please wait, fetching details...");
            serviceHandler.getAvailableStockDetailsByReseller(
                    resellerId,
                    productListingIds,
                    new RestServiceHandler.Callback() {
                        @Override
                        public void success(DataModel.DataType dataType, List<DataModel> dataModel) {
                            if (dataModel != null) {
                                // Only the first response model is read, and only the first of its
                                // stockAvailabilityDetailVos is used below.
                                StockAvailabilityDetailVo vo = (StockAvailabilityDetailVo) dataModel.get(0);
                                if (vo.status.equals("success")) {
                                    if (vo.stockAvailabilityDetailVos != null) {
                                        if (vo.stockAvailabilityDetailVos.size() != 0) {
                                            // Kept in a field so getOrderDetails can stamp it on
                                            // the submitted order later.
                                            postProductListingId = vo.stockAvailabilityDetailVos.get(0).productListingId;
                                            Long productListingId = vo.stockAvailabilityDetailVos.get(0).productListingId;
                                            if (vo.stockAvailabilityDetailVos.get(0).stockBinLots != null) {
                                                if (vo.stockAvailabilityDetailVos.get(0).stockBinLots.size() != 0) {
                                                    // Each bin/lot becomes a row with requestQuantity 0.
                                                    // The adapter's listProducts are the rows
                                                    // getOrderDetails reads back on submit.
                                                    for (WarehouseBinLotVo warehouseBinLotVo : vo.stockAvailabilityDetailVos.get(0).stockBinLots) {
                                                        Product product = new Product(warehouseBinLotVo.productInformation,
                                                                warehouseBinLotVo.availableStartSerialNumber,
                                                                warehouseBinLotVo.availableEndSerialNumber,
                                                                warehouseBinLotVo.availableCount,
                                                                productListingId,
                                                                warehouseBinLotVo.binId,
                                                                warehouseBinLotVo.lotId,
                                                                warehouseBinLotVo.additionalInfo,
                                                                0);
                                                        products.add(product);
                                                    }

                                                    // Created only here, after at least one row exists.
                                                    // That is why getOrderDetails treats a null adapter
                                                    // as "nothing to submit".
                                                    listAdapter = new StockAvailabilityDetailAdapter(activity, products);
                                                    availableStockList.setAdapter(listAdapter);
                                                    listAdapter.notifyDataSetChanged();
                                                    ProgressDialogUtil.stopProgressDialog(progressDialog1);
                                                } else {
                                                    // No bin/lot stock: submit is hidden, so only cancel
                                                    // and back remain.
                                                    submitBtn.setVisibility(View.INVISIBLE);
                                                    ProgressDialogUtil.stopProgressDialog(progressDialog1);
                                                    MyToast.makeMyToast(activity, "Stock Details List is Empty.", Toast.LENGTH_SHORT);
                                                }
                                            }
                                            // Also reached when stockBinLots is null. In that case
                                            // the dialog closes but submit stays visible with no
                                            // adapter behind it.
                                            ProgressDialogUtil.stopProgressDialog(progressDialog1);

                                        } else {
                                            // The response listed no stock details, so submit is
                                            // hidden and the list stays empty.
                                            ProgressDialogUtil.stopProgressDialog(progressDialog1);
                                            submitBtn.setVisibility(View.INVISIBLE);
                                            MyToast.makeMyToast(activity, "Empty List", Toast.LENGTH_SHORT);
                                        }
                                    } else {
                                        ProgressDialogUtil.stopProgressDialog(progressDialog1);
                                        submitBtn.setVisibility(View.INVISIBLE);
                                        MyToast.makeMyToast(activity, "Empty Details", Toast.LENGTH_SHORT);
                                    }
                                } else if (vo.status.equals("INVALID_SESSION")) {
                                    // An expired session on the fetch also sends the user to
                                    // login.
                                    ProgressDialogUtil.stopProgressDialog(progressDialog1);
                                    ReDirectToParentActivity.callLoginActivity(activity);
                                } else {
                                    ProgressDialogUtil.stopProgressDialog(progressDialog1);
                                    // Any other status is shown only as a toast. Submit stays
                                    // visible with no rows behind it.
                                    MyToast.makeMyToast(activity, "Status: " + vo.status, Toast.LENGTH_SHORT);
                                }
                            }
                        }

                        @Override
                        public void failure(RestServiceHandler.ErrorCode errorCode, String s) {
                            // Fetch failures post a report that includes the reseller name, error
                            // code and status text.
                            ProgressDialogUtil.stopProgressDialog(progressDialog1);
                            BugReport.postBugReport(activity,
                                    "reports1@bugs.example;reports2@bugs.example;reports3@bugs.example;reports4@bugs.example;reports5@bugs.example;reports6@bugs.example;reports7@bugs.example",
                                    "Login UserName: " + UserSession.getResellerName(activity) + "Error:" + errorCode + "STATUS:" + s,
                                    "get_reseller_stock_availability_detail: Failure", false);
                        }
                    }
            );
        } catch (IOException e) {
            // An IOException raised while starting the fetch closes the dialog, prints the trace
            // and posts a similar report.
            ProgressDialogUtil.stopProgressDialog(progressDialog1);
            e.printStackTrace();
            BugReport.postBugReport(activity,
                    "reports1@bugs.example;reports2@bugs.example;reports3@bugs.example;reports4@bugs.example;reports5@bugs.example;reports6@bugs.example;reports7@bugs.example",
                    "Login User Name:" + UserSession.getResellerName(activity) + " Error:"
                            + e.getCause() + " Message:" + e.getMessage(),
                    "get_reseller_stock_availability_detail: Exception", false);
        }
    }


}
