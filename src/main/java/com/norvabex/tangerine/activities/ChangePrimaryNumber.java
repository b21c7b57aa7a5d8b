/*
 * Lets the user pick one of their other subscription numbers and make it the primary number on the
 * server. onCreate reads the profile held by RegistrationData and fills a spinner with every
 * served number except the current primary. The button sends the spinner's current selection and
 * the profile's user id through RestServiceHandler.UpdatePrimaryNumber while a progress dialog is
 * shown. A "success" status shows a confirmation that finishes this screen and opens
 * NavigationMainActivity. Any other status is shown in a toast, and a transport failure is sent as
 * a bug report.
 */
package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.Subscription;
import com.norvabex.data.UserLogin;
import com.norvabex.data.UserRegistration;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.util.BugReport;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

public class ChangePrimaryNumber extends  AppCompatActivity
{
    public Activity activity = this;
    Spinner primaryNumberSpinner;
    Button changePrimaryButton;
    List<String> primaryNumberList = new ArrayList<String>();
    String changePrimaryNumber;
    ImageButton backImageButton;
    UserRegistration userData;
    ProgressDialog progressDialog;

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_primary_number);
        primaryNumberSpinner = findViewById(R.id.primary_number_spinner);
        changePrimaryButton = findViewById(R.id.change_prim_button);
        backImageButton = findViewById(R.id.back_imgbtn);

        // The profile held by RegistrationData may be null, and every later use of userData is
        // guarded or reached only through a non-empty spinner.
        userData = RegistrationData.getEditUserProfile();
        if(RegistrationData.getEditUserProfile() != null){
            userData = RegistrationData.getEditUserProfile();
        }
        // The spinner gets an adapter and a listener only when a profile is held and has at least
        // one subscription. Without them, the button falls through to the "select" prompt.
        if(userData != null && userData.userSubscriptions != null && userData.userSubscriptions.size() != 0){
            // Subscriptions with a null number are skipped. Duplicates are kept, so two
            // subscriptions with the same number give two spinner rows.
            for (Subscription sub: userData.userSubscriptions) {
                if (sub.servedMSISDN != null) {
                   // Only numbers that differ from the current primary are offered. With
                   // subscriptions for A (the primary), B and null, the list is [B]. If
                   // primaryNumber is null, equals is false for all of them and every non-null
                   // number is offered.
                   if(! sub.servedMSISDN.equals(userData.primaryNumber)){
                       primaryNumberList.add(sub.servedMSISDN);
                       // Prints the whole list to standard output after each addition.
                       System.out.println("PN----"+primaryNumberList);
                   }
                }
            }
            // The adapter wraps primaryNumberList itself, so the spinner shows the numbers in
            // subscription order.
            ArrayAdapter<String> primaryNumberAdapter =new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, primaryNumberList);
            primaryNumberAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            primaryNumberSpinner.setAdapter(primaryNumberAdapter);
            primaryNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The view is null when the selection is restored before layout, as after a
                    // rotation.
                    if (view != null) {
                        ((TextView) view).setTextColor(Color.BLACK);
                    }

                    // The number is stored as the text of the chosen row. The request below reads
                    // the spinner's selection directly instead.
                    changePrimaryNumber = parent.getItemAtPosition(position).toString();

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        }
        changePrimaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The selection is null when no adapter was set or the list is empty. For example,
                // if the only subscription is the primary number, the spinner is empty and this
                // prompt appears.
                if(primaryNumberSpinner.getSelectedItem() == null)
                {
                    MyToast.makeMyToast(activity, "Please select primary number!", Toast.LENGTH_SHORT);
                }
                else
                {
                    UserLogin postUpdatePrimaryNumber = new UserLogin();
                    postUpdatePrimaryNumber.updatePrimaryNumber = primaryNumberSpinner.getSelectedItem().toString();
                    // userData is non-null here, because the spinner has items only when the
                    // profile and its subscriptions were present.
                    postUpdatePrimaryNumber.userId = userData.userId;
                    // Every success and failure branch below stops this dialog, and so does a
                    // request that can't be built.
                    progressDialog = ProgressDialogUtil.startProgressDialog(activity,"please wait......");
                    RestServiceHandler serviceHandler = new RestServiceHandler();
                    try {
                        serviceHandler.UpdatePrimaryNumber(postUpdatePrimaryNumber, new RestServiceHandler.Callback() {
                            @Override
                            public void success(DataModel.DataType dataType, List<DataModel> dataList) {
                                // The first element of dataList is taken as the response.
                                UserLogin changePrimaryResponse = (UserLogin) dataList.get(0);

                                // The comparison ignores case, so "SUCCESS" also counts. Any other
                                // status goes to the toast branch.
                                if (changePrimaryResponse.status.equalsIgnoreCase("success")) {
                                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                    // A non-cancelable dialog can't be dismissed by back or an
                                    // outside tap, so the OK button is the only way out.
                                    alertDialog.setCancelable(false);
                                    alertDialog.setMessage("The primary number has been successfully updated.");
                                    alertDialog.setNeutralButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // This screen is finished before the main screen
                                            // starts, so pressing back from there doesn't return
                                            // here.
                                            activity.finish();
                                            Intent intent = new Intent(activity, NavigationMainActivity.class);
                                            startActivity(intent);
                                        }
                                    });
                                    alertDialog.show();

                                } else {
                                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                                    MyToast.makeMyToast(activity, "Status:" + changePrimaryResponse.status, Toast.LENGTH_SHORT);
                                }
                            }

                            @Override
                            public void failure(RestServiceHandler.ErrorCode errCode, String errMsg) {
                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                                // The server's message and error code are sent as a bug report
                                // under this screen's label. No toast is shown in this branch.
                                BugReport.postBugReport(activity, "bugreport@mail.example", "STATUS" + errMsg + "\n ERROR:-" + errCode, "Change Primary Number @EditUserInformation Activity", false);
                            }
                        });

                    } catch (Exception e) {
                        ProgressDialogUtil.stopProgressDialog(progressDialog);
                        e.printStackTrace();
                    }

                }

            }
        });

        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Back only closes this screen and sends no request.
               activity.finish();
            }
        });
    }
}
