/*
 * Collects the details still needed to enable mobile money for an existing customer and submits
 * them. onCreate uses RegistrationData's edit profile to decide whether the parish and village
 * fields show, then loads the occupation list into a spinner. The submit button runs postData,
 * which calls collectPostData to validate the form and build the request, and sends it only when
 * that returns non-null. A success response sets RegistrationData's verify-NIN flag to false and,
 * once the user confirms a dialog, returns to NavigationMainActivity.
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
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.UserLogin;
import com.norvabex.data.UserRegistration;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RegisterMissingInformationForExistingMobileMoneyActivity extends AppCompatActivity {
    Button submitBtn;
    /**
     * Last request built by collectPostData. It is replaced on each submit and becomes null when
     * validation fails.
     */
    UserRegistration userRegistration;
    Activity activity = this;
    /**
     * Kept apart from occupationProgressDialog so the submit dialog and the occupation-loading
     * dialog are each closed by their own callback.
     */
    ProgressDialog progressDialog;
    LinearLayout addressLayout;
Spinner occupationSpinner;
    /**
     * Stays empty until getOccupation gets a non-empty occupation list.
     */
    List<String> occupationList = new ArrayList<>();
    ProgressDialog occupationProgressDialog;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.missing_info_for_mm_existing_customer);

        submitBtn = findViewById(R.id.submit_button);
addressLayout = findViewById(R.id.mm_address_layout);
// nationalIdentity must be non-null here, because equals is called on it. The address block shows
// only for exactly "Ugandan NationalID" or "Refugee", or when no profile is held (the process started
// anew). collectPostData uses the same test, so the two checks must be changed together.
if(RegistrationData.getEditUserProfile() != null && !((RegistrationData.getEditUserProfile().nationalIdentity).equals("Ugandan NationalID")) && !((RegistrationData.getEditUserProfile().nationalIdentity).equals("Refugee"))){
    addressLayout.setVisibility(View.GONE);
}
 else{
    addressLayout.setVisibility(View.VISIBLE);
}
    occupationSpinner = findViewById(R.id.select_occupation_spinner);
    // Loading starts here, so the spinner may still be empty if submit is pressed early;
    // collectPostData then stops at the occupation check.
    getOccupation();
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postData();
            }
        });
    }

    private void  postData()
    {
        RestServiceHandler restServiceHandler = new RestServiceHandler();
        userRegistration = collectPostData();
        // validation failed; the user has already been told why
        if (userRegistration == null) {
            return;
        }
        try {

            // Shown only after validation passes, so a rejected form never opens a dialog.
            progressDialog = ProgressDialogUtil.startProgressDialog(activity, "please wait...");
            restServiceHandler.postMMExistingUserData( userRegistration, new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType dataType, List<DataModel> data) {

                    UserLogin userLogin;
                    userLogin = (UserLogin) data.get(0);
                    // Any status other than the exact string "success" counts as a refusal, and
                    // that status text is shown to the user as it is.
                    if (userLogin.status.equals("success")) {
                        // The flag is set to false before the dialog appears, whether or not the
                        // user then presses OK.
                        RegistrationData.setVerifyNINforExistingCustomertoMobileMoney(false);
                        {
                            ProgressDialogUtil.stopProgressDialog(progressDialog);

                            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                            alertDialog.setMessage("Successfully onboarded as Mobile Money user.");
                            // Not cancelable, so pressing OK is the only way out and it always
                            // leads to NavigationMainActivity.
                            alertDialog.setCancelable(false);
                            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(activity, NavigationMainActivity.class);
                                        startActivity(intent);
                                        // Finishing after the start drops this screen, so back
                                        // from the main screen does not return here.
                                        activity.finish();
                                }
                            });
                            alertDialog.show();
                        }
                    } else {
                        ProgressDialogUtil.stopProgressDialog(progressDialog);
                        Toast.makeText(activity, userLogin.status, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode errorCode, String errorMsg) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                    // The service's error text is shown directly to the user.
                    Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException io) {
            // An IOException only closes the dialog and shows the user nothing.
            ProgressDialogUtil.stopProgressDialog(progressDialog);
            io.printStackTrace();
        }

    }

    /**
     * Validates in a fixed order: parish, then village, then the alternate phone number, then the
     * occupation. It stops at the first failure, shows a toast for it and returns null. Otherwise
     * it returns a fully filled UserRegistration.
     */
    private UserRegistration collectPostData() {
        UserRegistration userRegistration = new UserRegistration();
        EditText alternatePhoneNumberText=findViewById(R.id.mobile_money_alternate_phone_no);
        if(RegistrationData.getEditUserProfile() == null || (RegistrationData.getEditUserProfile().nationalIdentity).equals("Ugandan NationalID") || (RegistrationData.getEditUserProfile().nationalIdentity).equals("Refugee")) {
            TextInputEditText mobile_money_village = findViewById(R.id.mobile_money_village);
            TextInputEditText mobile_money_parish = findViewById(R.id.mobile_money_parish);
            // Parish is checked before village, so when both are empty only the parish message
            // shows.
            if (mobile_money_parish.getText().toString().isEmpty()) {
                Toast.makeText(activity, "Please enter parish", Toast.LENGTH_SHORT).show();
                return null;
            } else {
                userRegistration.parish = mobile_money_parish.getText().toString();
            }
            if (mobile_money_village.getText().toString().isEmpty()) {
                Toast.makeText(activity, "Please enter village", Toast.LENGTH_SHORT).show();
                return null;
            } else {
                userRegistration.village = mobile_money_village.getText().toString();
            }
        }
        else {
            // When the address fields are hidden, parish and village are sent as null rather than
            // as empty strings.
            userRegistration.parish = null;
            userRegistration.village = null;
        }

        // Country code + 9-digit mobile number
        if(!(alternatePhoneNumberText.getText().toString().isEmpty()) && (alternatePhoneNumberText.getText().length())==9) {

            userRegistration.alternatePhoneNumber = "256" +alternatePhoneNumberText.getText().toString();
        }

        else
        {
            Toast.makeText(activity, "Please enter alternate phone number", Toast.LENGTH_SHORT).show();
            return null;
        }
        // Sends the spinner's selected text as the occupation. The spinner has no selection when
        // the occupations could not be loaded.
        if (occupationSpinner.getSelectedItem() == null) {
            Toast.makeText(activity, "Please select occupation", Toast.LENGTH_SHORT).show();
            return null;
        }
        userRegistration.occupation = occupationSpinner.getSelectedItem().toString();
        // These fields are not typed on this screen: the flag is always true, and the number and
        // user name come from RegistrationData.
        userRegistration.isMobileMoneyEnable = true;
        userRegistration.servedMsisdn = RegistrationData.getMsisdn();
        userRegistration.userName = RegistrationData.getUserName();
        return userRegistration;
    }
    private void getOccupation() {
        RestServiceHandler restServiceHandler = new RestServiceHandler();
        try {

            // The occupation dialog carries a single-space message.
            occupationProgressDialog = ProgressDialogUtil.startProgressDialog(activity, " ");
            restServiceHandler.getOccupation(new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType dataType, List<DataModel> data) {
                    // Null or empty data brings up the EMPTY DATA toast. A non-empty response with
                    // no occupations closes the dialog but sets no adapter, so the spinner stays
                    // empty.
                    if (data != null) {
                        if (data.size() != 0) {
                            UserLogin occupationResponse;
                            occupationResponse = (UserLogin) data.get(0);
                            // The dialog is closed before the content is checked, so every branch
                            // below runs with it already gone.
                            ProgressDialogUtil.stopProgressDialog(occupationProgressDialog);

                            if (occupationResponse.natureOfBussinessTypes != null) {
                                if (occupationResponse.natureOfBussinessTypes.size() != 0) {
                                    // The occupation names are kept in occupationList, the same list
                                    // that was handed to the adapter.
                                    occupationList = occupationResponse.natureOfBussinessTypes;
                                    System.out.println("OCC_LIST--" + occupationList);
                                    // The adapter is built directly on the response list, the same
                                    // list stored in occupationList.
                                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(RegisterMissingInformationForExistingMobileMoneyActivity.this.activity, android.R.layout.simple_spinner_item, occupationResponse.natureOfBussinessTypes);
                                    adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

                                    occupationSpinner.setAdapter(adapter);

                                    occupationSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            // The selected item's view comes from
                                            // simple_spinner_item and is cast to TextView so its
                                            // text can be forced to black. view is checked because
                                            // the callback may pass null.
                                            if (view != null) {
                                                ((TextView) view).setTextColor(Color.BLACK);
                                            }
                                        }
                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {
                                        }
                                    });
                                }
                            }
                        } else {
                            ProgressDialogUtil.stopProgressDialog(occupationProgressDialog);
                            MyToast.makeMyToast(activity, "EMPTY DATA", Toast.LENGTH_SHORT);
                        }
                    } else
                    {
                        ProgressDialogUtil.stopProgressDialog(occupationProgressDialog);
                        MyToast.makeMyToast(activity, "EMPTY DATA", Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode errorCode, String errorMsg) {
                    ProgressDialogUtil.stopProgressDialog(occupationProgressDialog);
                    // Any failure shows the same fixed toast; errorMsg is not displayed.
                    Toast.makeText(activity, "EMPTY DATA1", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (IOException io) {
            // An IOException only closes the dialog and shows the user nothing.
            ProgressDialogUtil.stopProgressDialog(occupationProgressDialog);
            io.printStackTrace();
        }
    }
}
