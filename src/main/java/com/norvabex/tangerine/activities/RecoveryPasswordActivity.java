/*
 * Drives a password-recovery screen where a reseller proves their identity by email, by a one-time
 * code sent by SMS, or by fingerprint, and then either asks the server to send a recovery email or
 * sets a new password. On start it either opens the new-password dialog at once, when the
 * launching intent marks the password as editable, or calls passwordConfirmCheck. That call loads
 * the account's email, phone number and fingerprint URL into fields, which the confirm, OTP and
 * fingerprint buttons later compare against or pass on. The OTP path runs generateOtp, then a
 * popup where verifyOtp and postVerifyOtp check the code and open showPopupWindowForPassword,
 * while the email and reset buttons go straight to resetPwdApiCall. The network steps share
 * progressDialog1, which each request replaces and its callbacks stop, and a finished reset clears
 * the stored reseller id and returns to the login page.
 */
package com.norvabex.tangerine.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.UserLogin;
import com.norvabex.data.UserRegistration;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.util.BugReport;
import com.norvabex.util.CheckNetworkConnection;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.ReDirectToParentActivity;
import com.norvabex.util.UserSession;
import com.telleRix.TelleRixDemoUsbHostActivity;
import com.goodiebag.pinview.Pinview;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Screen state lives in fields rather than locals, because anonymous listeners and server
 * callbacks fill in values such as email, phoneNumber, postMDN, pin and fingerprintURL, and later
 * clicks read them.
 */
public class RecoveryPasswordActivity extends AppCompatActivity {
    Spinner vpnNumberSpinner;
    /**
     * Holds the text of the item last picked in the number spinner; it is set only by that
     * spinner's listener.
     */
    String vpnPostNumber;
    TextView textview,mTvTimer, mTvResend;
    LinearLayout mLlVerify;
    PopupWindow popupWindow;
    /**
     * Kept as a field so the anonymous listeners and callbacks below can use the activity as a
     * context without qualifying this.
     */
    Activity activity = this;
    /**
     * One progress dialog slot shared by every request; each request overwrites it when it starts
     * and stops it in its callback or catch block, so only the most recent dialog is tracked.
     */
    ProgressDialog progressDialog1;
    RadioButton byOtp, byEmail, byFingerprint;
    RadioGroup radioGroup;
    LinearLayout otpGenLayout, resetLayout;
    Button generate_otp;
    LinearLayout linearlayout1;
    Button confirm_button;
    CardView emailConfirmLayout, otpConfirmLayout, fingerprintLayout;
    TextView emailCheck, mdnCheck;
    TextInputEditText enterEmailText, enterMdnText;
    /**
     * email and phoneNumber hold the unmasked values from the server and are what user input is
     * compared against; the masked copies are only shown in prompt text; pin is filled by the
     * Pinview listener and sent by postVerifyOtp.
     */
    String email, phoneNumber, maskedEmail, maskedPhoneNumber, pin;
    Pinview pinview;
    String postUserName;
    String newPostPasswordText = "";
    /**
     * Phone number returned by the OTP generation call; it is shown in the OTP popup and sent
     * along with the pin when verifying.
     */
    String postMDN = "";
    Spinner filterSpinner;
    /**
     * Scanner choices for the filter spinner; these exact strings are stored in the session and
     * matched again by the switch in fingerPrintVerification, so a renamed entry must change in
     * all three places.
     */
    String[] filterOptions = {"MantraMFS100", "StartekFM", "Futronic", "MantraMFS500"};
    PopupWindow popupWindowForPassword;

    /**
     * The three message flags record which recovery option is selected, so passwordConfirmCheck
     * only shows the missing-detail toast for that option; isPasswordEditable comes from the
     * launching intent.
     */
    Boolean isPasswordEditable = false, isOtpMsgDisplay = false, isEmailMsgDisplay = false, isFingerprintMsgDisplay = false;
    Button reset_pwd, fingerprint_button;
    /**
     * Fingerprint document URL from passwordConfirmCheck; null means no stored fingerprint, and
     * the fingerprint button then shows an alert instead of starting a scan.
     */
    String fingerprintURL;
    ImageView upload_fingerprint_Image;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout having been set first; calling them
        // earlier would return null.
        setContentView(R.layout.activity_recovery_password);
        vpnNumberSpinner = findViewById(R.id.primary_number_spinner);
        otpGenLayout = findViewById(R.id.otp_generate_layout);
        resetLayout = findViewById(R.id.reset_layout);
        generate_otp = findViewById(R.id.generate_otp_btn);
        reset_pwd = findViewById(R.id.reset_pwd);
        byOtp = findViewById(R.id.by_otp_radio_btn);
        byEmail = findViewById(R.id.by_email_radio_btn);
        byFingerprint = findViewById(R.id.by_fingerprint_radio_btn);
        radioGroup = findViewById(R.id.radioGroup12);
        linearlayout1 = findViewById(R.id.linearlayout1);
        emailCheck = findViewById(R.id.confirm_email_text);
        enterEmailText = findViewById(R.id.enter_email);
        confirm_button = findViewById(R.id.confirm_button);
        emailConfirmLayout = findViewById(R.id.email_confirm_Layout);
        otpConfirmLayout = findViewById(R.id.otp_confirm_Layout);
        fingerprintLayout = findViewById(R.id.finger_confirm_Layout);
        mdnCheck = findViewById(R.id.confirm_mdn_text);
        enterMdnText = findViewById(R.id.enter_mdn);
        upload_fingerprint_Image = findViewById(R.id.upload_fingerprint);
        fingerprint_button = findViewById(R.id.fingerprint_button);

        // When the caller passes true under this key, the identity checks are skipped and the
        // new-password dialog opens at the end of onCreate.
        isPasswordEditable = getIntent().getBooleanExtra("isPasswordEnabled", false);
        postUserName = UserSession.getResellerName(activity);

        // The number list comes from RegistrationData as it stands when the screen opens; later
        // changes to that list are not reflected here.
        ArrayAdapter<String> primaryNumberAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, RegistrationData.getVpnNumbersList());
        primaryNumberAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        vpnNumberSpinner.setAdapter(primaryNumberAdapter);

        vpnNumberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Set the text color of the selected item programmatically
                TextView selectedTextView = (TextView) view;
                selectedTextView.setTextColor(Color.BLACK);

                // Stores the chosen entry as a string; position indexes the adapter built from the
                // same list.
                vpnPostNumber = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing here
            }
        });

        filterSpinner = findViewById(R.id.filter_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, filterOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        filterSpinner.setAdapter(adapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection both swaps the scanner picture and saves the device name in
                // UserSession, which is where fingerPrintVerification reads it from; the two
                // models of the same vendor share one image.
                String selectedItem = parent.getItemAtPosition(position).toString();
                switch (selectedItem) {
                    case "MantraMFS100":
                        upload_fingerprint_Image.setImageResource(R.drawable.mfs1);
                        UserSession.setFpDevice(activity, "MantraMFS100");
                        break;
                    case "StartekFM":
                        UserSession.setFpDevice(activity, "StartekFM");
                        upload_fingerprint_Image.setImageResource(R.drawable.fm);
                        break;
                    case "Futronic":
                        UserSession.setFpDevice(activity, "Futronic");
                        upload_fingerprint_Image.setImageResource(R.drawable.futronic);
                        break;
                    case "MantraMFS500":
                        upload_fingerprint_Image.setImageResource(R.drawable.mfs1);
                        UserSession.setFpDevice(activity, "MantraMFS500");
                        break;
                    default:
                        break;
                }
            }


            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        // Starting state: the reset section is hidden and the fingerprint section is shown until a
        // radio button changes the visible section.
        resetLayout.setVisibility(View.GONE);
        fingerprintLayout.setVisibility(View.VISIBLE);

        fingerprint_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // fingerprintURL is only set once passwordConfirmCheck has returned with a
                // fingerprint URL, so tapping before that or without stored data shows the
                // not-found alert.
                if (fingerprintURL != null) {
                    fingerPrintVerification();
                } else {
                    fingerprintNotFoundAlert();
                }
            }
        });

        // Asks for confirmation first; on OK resetPwdApiCall is sent with null password and plain
        // password, which is the request the email-recovery message refers to.
        reset_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle("Password Recovery Alert!");
                alertDialog.setMessage("\n" + "Are you sure you want to reset your old password.");
                alertDialog.setCancelable(false);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // IOException can come from building the request; the catch stops the
                            // progress dialog that resetPwdApiCall may already have started and
                            // shows the error text.
                            resetPwdApiCall(null, null, "Password Recovery email has been sent to your registered email.");
                        } catch (IOException e) {
                            e.printStackTrace();
                            ProgressDialogUtil.stopProgressDialog(progressDialog1);
                            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                alertDialog.show();
            }
        });

        // Sending an OTP needs three things in order: a phone number loaded by
        // passwordConfirmCheck, which is neither blank nor "N/A", non-empty input, and input that,
        // once trimmed, matches the full unmasked number, ignoring case.
        generate_otp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneNumber != null && !phoneNumber.trim().isEmpty() && !phoneNumber.equalsIgnoreCase("N/A")) {
                    if (enterMdnText.getText().toString().isEmpty()) {
                        Toast.makeText(activity, "Please enter phonenumber", Toast.LENGTH_LONG).show();
                    } else if (!enterMdnText.getText().toString().trim().equalsIgnoreCase(phoneNumber)) {
                        Toast.makeText(activity, "The phonenumber you entered is invalid", Toast.LENGTH_LONG).show();
                    } else {
                        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setTitle("Password Recovery Alert!");
                        alertDialog.setMessage("\n" + "Are you sure you want to send OTP");
                        alertDialog.setCancelable(false);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only OK sends the request; Cancel simply dismisses, so
                                        // no OTP is requested without confirmation.
                                        generateOtp();// Method that handles the click on the 'OK' button
                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();  // Dismiss the dialog when 'Cancel' is clicked
                                    }
                                });
                        alertDialog.show();
                    }
                } else {
                    Toast.makeText(activity, "phone number is not linked to this reseller account. Please update it in the portal", Toast.LENGTH_LONG).show();
                }
            }
        });


        // Same gate as the OTP button, applied to the email: a stored email that is not blank or
        // "N/A", non-empty input, and a trimmed input equal to the stored email ignoring case,
        // before the email recovery request is confirmed.
        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prints both the typed and the stored email to standard output on every tap.
                System.out.println("enterEmailText" + enterEmailText.getText().toString());
                System.out.println("email" + email);
                if ((email != null) && (!email.trim().isEmpty()) && (!email.trim().equalsIgnoreCase("N/A"))) {
                    if (enterEmailText.getText().toString().isEmpty()) {
                        Toast.makeText(activity, "Please enter email", Toast.LENGTH_LONG).show();
                    } else if (!enterEmailText.getText().toString().trim().equalsIgnoreCase(email)) {
                        Toast.makeText(activity, "The Email you entered is invalid", Toast.LENGTH_LONG).show();
                    } else {
                        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setTitle("Password Recovery Alert!");
                        alertDialog.setMessage("\n" + "Are you sure you want to reset your old password.");
                        alertDialog.setCancelable(false);
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Method that handles the click on the 'OK' button
                                        try {
                                            resetPwdApiCall(null, null, "Password Recovery email has been sent to your registered email.");
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            ProgressDialogUtil.stopProgressDialog(progressDialog1);
                                            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();  // Dismiss the dialog when 'Cancel' is clicked
                                    }
                                });
                        alertDialog.show();

                    }
                } else {
                    Toast.makeText(activity, "email is not linked to this reseller account. Please update it in the portal", Toast.LENGTH_LONG).show();
                }

            }
        });

        // Each option sets exactly one of the three message flags, shows its own section, and
        // reloads the account details, so the toast for a missing email, phone number or
        // fingerprint only appears for the option just chosen.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {
                    case R.id.by_email_radio_btn:
                        isFingerprintMsgDisplay = false;
                        isEmailMsgDisplay = true;
                        isOtpMsgDisplay = false;
                        otpConfirmLayout.setVisibility(View.GONE);
                        // passwordConfirmCheck's callback may hide the email section again when
                        // the server has no email, so the visible state after the reply depends on
                        // that data, not just on this switch.
                        passwordConfirmCheck();
                        emailConfirmLayout.setVisibility(View.VISIBLE);
                        fingerprintLayout.setVisibility(View.GONE);
                        break;
                    case R.id.by_fingerprint_radio_btn:
                        isFingerprintMsgDisplay = true;
                        isEmailMsgDisplay = false;
                        isOtpMsgDisplay = false;
                        otpConfirmLayout.setVisibility(View.GONE);
                        emailConfirmLayout.setVisibility(View.GONE);
                        fingerprintLayout.setVisibility(View.VISIBLE);
                        passwordConfirmCheck();
                        break;
                    case R.id.by_otp_radio_btn:
                        isFingerprintMsgDisplay = false;
                        isEmailMsgDisplay = false;
                        isOtpMsgDisplay = true;
                        otpConfirmLayout.setVisibility(View.VISIBLE);
                        passwordConfirmCheck();
                        emailConfirmLayout.setVisibility(View.GONE);
                        fingerprintLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });

        // Callers that already allow editing go straight to the new-password dialog; otherwise the
        // account details are fetched so the identity checks have something to compare against.
        if (isPasswordEditable) {
            showPopupWindowForPassword(this);
        } else {
            passwordConfirmCheck();

        }
    }


    /**
     * Asks the server to send an OTP for the current reseller name; does nothing without a network
     * connection, and on success records the returned number and opens the code-entry popup.
     */
    private void generateOtp() {
        if (!CheckNetworkConnection.checkNetworkStatus(activity)) {
            return;
        }
        RestServiceHandler serviceHandler = new RestServiceHandler();
        progressDialog1 = ProgressDialogUtil.startProgressDialog(activity, "please wait...!");

        try {
            serviceHandler.generateOTPForPasswordRecovery(postUserName.trim(), new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType type, List<DataModel> data) {
                    // The reply can arrive after the user has left; returning here avoids building
                    // dialogs on a finishing activity.
                    if (isFinishing()) {
                        return;
                    }
                    // Only the first item of the reply is read; it is expected to be a UserLogin
                    // whose status is "success" or a message text.
                    UserLogin userLogin = (UserLogin) data.get(0);
                    if (userLogin.status.equals("success")) {
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);
                        postMDN = userLogin.mdn;
                        Toast.makeText(activity, "PHONE NUMBER:" + postMDN, Toast.LENGTH_LONG).show();
                        showPopupValidateOTPWindow(activity);
                    } else if (userLogin.status.contains("Multiple OTP\u00e2\u0080\u0099s Generation not allowed in 1 minutes")) {
                        System.out.println("Alert--" + userLogin.status);
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);
                        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setMessage("Multiple OTP\u2019s Generation not allowed in 3 minutes");
                        alertDialog.setCancelable(false);
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    } else {
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);
                        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setMessage(userLogin.status);
                        alertDialog.setCancelable(false);
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode error, String status) {
                    // On a transport failure only a toast is shown; no popup opens and postMDN
                    // keeps its earlier value.
                    ProgressDialogUtil.stopProgressDialog(progressDialog1);
                    Toast.makeText(activity, status, Toast.LENGTH_LONG).show();
                }
            });
        } catch (IOException e1) {
            e1.printStackTrace();
            ProgressDialogUtil.stopProgressDialog(progressDialog1);
            Toast.makeText(activity, e1.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a full-screen, focusable popup over linearlayout1 for entering the code; focusable
     * lets the Pinview boxes receive keyboard input, and outside touches do not close it.
     */
    private void showPopupValidateOTPWindow(Activity context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View newView = inflater.inflate(R.layout.popup_window_for_validate_otp, null);
        pinview = newView.findViewById(R.id.pinView);
        mLlVerify = newView.findViewById(R.id.llVerify);
        mTvResend = newView.findViewById(R.id.tvResend);
        mTvTimer = newView.findViewById(R.id.tvTimer);
        textview = newView.findViewById(R.id.textview);
        textview.setText("Verify");

        TextView msgText = newView.findViewById(R.id.msg_text);

        // postMDN was set by generateOtp just before this popup is opened, so the message shows
        // the number the server reported.
        msgText.setText("Enter the verification code, we have just sent to your primary phone number " + postMDN);

        // Create the popupWindow
        int width = LinearLayout.LayoutParams.MATCH_PARENT;
        int height = LinearLayout.LayoutParams.MATCH_PARENT;

        popupWindow = new PopupWindow(newView, width, height);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setFocusable(true);

        // Show the popup window
        popupWindow.showAtLocation(linearlayout1, Gravity.CENTER, 0, 0);

        // Update the popup window
        popupWindow.update();

        pinview.setPinViewEventListener(new Pinview.PinViewEventListener() {
            @Override
            public void onDataEntered(Pinview pinview, boolean fromUser) {
                Toast.makeText(activity, pinview.getValue() + "", Toast.LENGTH_LONG).show();
                // pin is only updated when the Pinview reports data entry, and it is the value
                // postVerifyOtp sends, whereas verifyOtp checks the live Pinview length.
                pin = pinview.getValue().toString();
            }
        });
        mLlVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyOtp();
            }
        });
        mTvResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both branches resend; any digits already typed are cleared first so an old code
                // is not left in the boxes.
                if (pinview.getValue().isEmpty()) {
                    resendVerifyOtp();
                } else {
                    clearPin();
                    resendVerifyOtp();
                }
            }
        });
        // Starts the countdown with the timer visible and the resend link hidden; onFinish
        // reverses this, so resend is only offered once the timer has run out.
        initializeListeners();
        mTvTimer.setVisibility(View.VISIBLE);
        mTvResend.setVisibility(View.GONE);
    }

    /**
     * Opens a full-screen, non-cancelable dialog for entering and confirming a new password; it
     * returns early when the activity is gone or finishing, which matters because postVerifyOtp
     * calls it from a server callback.
     */
    private void showPopupWindowForPassword(Activity context) {
        if (context == null || context.isFinishing()) {
            Log.e("PopupWindow", "Activity is null or finishing. Cannot show popup.");
            return;
        }
        try {
            Dialog dialog = new Dialog(context, R.style.FullScreenDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_window_for_change_password);
            // Non-cancelable means back presses and outside touches do not close it; the flow
            // leaves it through resetPwdApiCall's redirect to the login page.
            dialog.setCancelable(false);

            EditText password = dialog.findViewById(R.id.password);
            EditText confirmPassword = dialog.findViewById(R.id.confirm_password);

            Button submitBtn = dialog.findViewById(R.id.change_pwd_submit);

            dialog.show();

            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // hashPwd stays empty if hashing fails; the SHA-256 digest is taken over the
                    // UTF-8 bytes and converted to hex with LoginActivity.bytesToHex.
                    String hashPwd = "";
                    String newPwd = password.getText().toString();
                    String newConPwd = confirmPassword.getText().toString();

                    //For Hashing Password
                    MessageDigest digest;
                    try {
                        digest = MessageDigest.getInstance("SHA-256");
                        // Starts as an empty array so the hex conversion still has input if
                        // encoding fails.
                        byte[] hash = new byte[0];
                        try {
                            hash = digest.digest(newPwd.getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            BugReport.postBugReport(context, "bugreports@mail.example", "Error:" + e.getMessage() + " " + e.getCause(), "ResellerChangePasswordActivity - UnsupportedEncodingException", false);
                        }
                        hashPwd = LoginActivity.bytesToHex(hash);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        BugReport.postBugReport(context, "bugreports@mail.example", "Error:" + e.getMessage() + " " + e.getCause(), "ResellerChangePasswordActivity -NoSuchAlgorithmException", false);
                    }
                    // Checks run in order: empty, then the pattern in PasswordValidator, then
                    // equality with the confirmation field, and only when all pass is the request
                    // sent.
                    if(newPwd.isEmpty()){
                        Toast.makeText(context,"Please Enter the Password",Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        if (!PasswordValidator.isValidPassword(newPwd))
                        {
                            // Show an error message or prevent submission
                            Toast.makeText(RecoveryPasswordActivity.this, "Password must be at least 8 characters long, contain at least 1 special character, and at least 1 number", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            if (!newPwd.equals(newConPwd)) {
                                Toast.makeText(context, "Password not matched.", Toast.LENGTH_SHORT).show();
                            } else {
                                try {
                                    // Sends both the hash and the plain text; the message passed
                                    // here is the one shown in the success alert.
                                    resetPwdApiCall(hashPwd, newPwd, "Your Password has been Successfully Updated.");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    ProgressDialogUtil.stopProgressDialog(progressDialog1);
                                    Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
                                }
                            }

                        }
                    }


                }
            });

        } catch (Exception e) {
            // Any failure while building or showing the dialog is logged and reported through
            // BugReport instead of crashing the activity.
            Log.e("PopupWindow", "Error displaying popup: " + e.getMessage(), e);
            BugReport.postBugReport(context,
                    "bugreports@mail.example",
                    "Message: " + e.getMessage() + ", Cause: " + e.getCause() + "Stack: " + Log.getStackTraceString(e),
                    "RecoveryPasswordActivity - showPopupWindowForPassword", false);
        }

    }

    /**
     * Requires a network and at least six characters in the Pinview before calling the server;
     * shorter input only shows a toast.
     */
    private void verifyOtp() {
        if (!CheckNetworkConnection.checkNetworkStatus(activity)) {
            return;
        }
        if (pinview.getValue().length() < 6) {
            Toast.makeText(activity, "please enter the otp.", Toast.LENGTH_LONG).show();
        } else {
            postVerifyOtp();
        }
    }

    /**
     * Shows the sent message first and only issues the request when OK is tapped, so the alert
     * appears before the server has answered.
     */
    private void resendVerifyOtp() {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage("OTP has been sent to your phone number.");
        alertDialog.setCancelable(false);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                postResendOtp();
            }
        });
        alertDialog.show();
    }

    /**
     * Same request and status handling as generateOtp, but on success it restarts the countdown
     * inside the popup that is already open instead of opening a new one.
     */
    private void postResendOtp() {
        if (!CheckNetworkConnection.checkNetworkStatus(activity)) {
            return;
        }
        RestServiceHandler serviceHandler = new RestServiceHandler();
        // Show Progress Dialog
        progressDialog1 = ProgressDialogUtil.startProgressDialog(activity, "please wait...!");

        try {
            serviceHandler.generateOTPForPasswordRecovery(postUserName.trim(), new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType type, List<DataModel> data) {
                    if (isFinishing()) {
                        return;
                    }
                    UserLogin userLogin = (UserLogin) data.get(0);
                    if (userLogin.status.equals("success")) {
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);

                        // Takes the number from the new reply, so a later verify sends the latest
                        // value.
                        postMDN = userLogin.mdn;

                        initializeListeners();
                        mTvTimer.setVisibility(View.VISIBLE);
                        mTvResend.setVisibility(View.GONE);

                    } else if (userLogin.status.contains("Multiple OTP\u00e2\u0080\u0099s Generation not allowed in 1 minutes")) {
                        System.out.println("Alert--" + userLogin.status);
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);
                        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setMessage("Multiple OTP\u2019s Generation not allowed in 3 minutes");
                        alertDialog.setCancelable(false);
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    } else {
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);
                        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setMessage(userLogin.status);
                        alertDialog.setCancelable(false);
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }

                }

                @Override
                public void failure(RestServiceHandler.ErrorCode error, String status) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog1);
                    Toast.makeText(activity, status, Toast.LENGTH_LONG).show();
                }
            });
        } catch (IOException e1) {
            e1.printStackTrace();
            ProgressDialogUtil.stopProgressDialog(progressDialog1);
            Toast.makeText(activity, e1.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each child of the Pinview is cast to EditText and blanked; this relies on the Pinview
     * holding only EditText boxes.
     */
    private void clearPin() {
        for (int i = 0; i < pinview.getChildCount(); i++) {
            EditText editText = (EditText) pinview.getChildAt(i);
            editText.setText("");
        }
    }

    /**
     * Starts a 180000 ms countdown that ticks each 1000 ms, showing whole seconds left, for
     * example 125000 ms shows "125 seconds left"; on finish it hides the timer and shows the
     * resend link. Each call starts a new timer object.
     */
    private void initializeListeners() {
        new CountDownTimer(180000, 1000) {
            @SuppressLint("DefaultLocale")
            public void onTick(long millisUntilFinished) {
                mTvTimer.setText((millisUntilFinished / 1000) + " seconds left ");
            }

            public void onFinish() {
                hideView(mTvTimer);
                showView(mTvResend);
            }

        }.start();
    }

    public void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public void showView(View view) {

        view.setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the reseller's recovery details by user name and fills email, phoneNumber,
     * fingerprintURL and the prompt texts; options without data have their section hidden, and a
     * toast explains why only when that option is the selected one.
     */
    private void passwordConfirmCheck() {

        if (!CheckNetworkConnection.checkNetworkStatus(activity)) {
            return;
        }
        RestServiceHandler serviceHandler = new RestServiceHandler();
        // Show Progress Dialog
        progressDialog1 = ProgressDialogUtil.startProgressDialog(activity, "please wait...!");
        try {
            serviceHandler.postResetPasswordCheck(postUserName.trim(), new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType type, List<DataModel> data) {
                    // The reply is read as a UserLogin; a non-success status is shown in an alert.
                    UserLogin userLogin = (UserLogin) data.get(0);
                    if (userLogin.status.equals("success")) {
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);

                        if (userLogin.userDetails != null) {
                            // Every entry in userDetails is processed in turn, so with several
                            // entries the values of the last one are the ones kept.
                            for (UserLogin.UserDetails userDetails:userLogin.userDetails) {
                                // A null email hides the email section, but email and maskedEmail
                                // keep whatever value they had before.
                                if (userDetails.email != null) {
                                    email = userDetails.email;
                                    maskedEmail = maskEmail(userDetails.email);
                                    System.out.println("userLogin.email--> " + userDetails.email);
                                    emailCheck.setText("To get started confirm that " + maskedEmail + " is your email address by entering below.");
                                } else {
                                    emailConfirmLayout.setVisibility(View.GONE);
                                    if (isEmailMsgDisplay) {
                                        MyToast.makeMyToast(RecoveryPasswordActivity.this, "Please update your emailAddress in the portal to receive temporary email .", Toast.LENGTH_SHORT);
                                    }

                                }

                                // "N/A" is treated like a missing number, matching the check on
                                // the OTP button.
                                if (userDetails.servedMsisdn != null && !userDetails.servedMsisdn.equals("N/A")) {
                                    phoneNumber = userDetails.servedMsisdn;
                                    maskedPhoneNumber = maskPhoneNumber(userDetails.servedMsisdn);
                                    mdnCheck.setText("To get started once you've confirmed that " + maskedPhoneNumber + " is your VPN phonenumber.");

                                } else {
                                    otpConfirmLayout.setVisibility(View.GONE);
                                    if (isOtpMsgDisplay) {
                                        MyToast.makeMyToast(RecoveryPasswordActivity.this, "Please update your phone number in the portal to receive the OTP.", Toast.LENGTH_SHORT);
                                    }

                                }
                                // Setting fingerprintURL to null when absent makes the fingerprint
                                // button show the not-found alert instead of starting a scan.
                                if (userDetails.fingurePrintdocUrls != null) {

                                    fingerprintURL = userDetails.fingurePrintdocUrls;
                                } else {
                                    fingerprintURL = null;
                                    if (isFingerprintMsgDisplay) {
                                        MyToast.makeMyToast(RecoveryPasswordActivity.this, "Sorry, there was no data to validate your fingerprint information.", Toast.LENGTH_SHORT);
                                    }
                                }

                            }
                        } else {
                            // With no user details at all, both the email and OTP sections are
                            // hidden; the fingerprint section is left as it was.
                            ProgressDialogUtil.stopProgressDialog(progressDialog1);
                            otpConfirmLayout.setVisibility(View.GONE);
                            emailConfirmLayout.setVisibility(View.GONE);
                        }

                    } else {
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);
                        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setMessage(userLogin.status);
                        alertDialog.setCancelable(false);
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }

                }

                @Override
                public void failure(RestServiceHandler.ErrorCode error, String status) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog1);
                    System.out.println("status--->" + error + status);
                    Toast.makeText(activity, status, Toast.LENGTH_LONG).show();
                }
            });
        } catch (IOException e1) {
            e1.printStackTrace();
            ProgressDialogUtil.stopProgressDialog(progressDialog1);
            Toast.makeText(activity, e1.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private String maskEmail(String email) {
        int atIndex = email.indexOf("@");
        if (atIndex <= 1) {
            // Email is too short to mask
            return email;
        }
        String username = email.substring(0, atIndex);
        String domain = email.substring(atIndex);

        // replaceAll takes a regular expression, and "." there matches any character, so every
        // middle character becomes x; a two-character user part has an empty middle and stays as
        // it is.
        String maskedUsername = username.charAt(0) +
                username.substring(1, username.length() - 1).replaceAll(".", "x") +
                username.charAt(username.length() - 1);

        return maskedUsername + domain;
    }

    /**
     * Shows the first five and last two characters and replaces the rest with stars: "9876543210"
     * becomes "98765***10". Null or numbers shorter than 8 characters come back unchanged.
     */
    public String maskPhoneNumber(String mdn) {
        if (mdn == null || mdn.length() < 8) {
            // Number is too short to mask
            return mdn;
        }

        int length = mdn.length();
        // An array of length - 7 null characters, turned into stars; the minimum length of 8 keeps
        // this count at least 1.
        String maskedSection = new String(new char[length - 7]).replace('\0', '*');
        return mdn.substring(0, 5) + maskedSection + mdn.substring(length - 2);
    }

    /**
     * Password rule: at least one digit, at least one character from !@#$%^&*+=, no whitespace
     * anywhere, and at least 8 characters in total; for example "secret12!" passes, while "secret
     * 1!" fails because of the space.
     */
    public static class PasswordValidator {
        public static boolean isValidPassword(String password) {
            // Define the minimum length and the pattern for special characters
            String passwordPattern = "^(?=.*[0-9])(?=.*[!@#$%^&*+=])(?=\\S+$).{8,}$";

            // Check if the password matches the pattern
            return !TextUtils.isEmpty(password) && password.matches(passwordPattern);
        }
    }

    /**
     * Sends postMDN and pin to the server; on success it closes the OTP popup and opens the
     * new-password dialog, and otherwise it shows the returned status while leaving the popup open
     * for another try.
     */
    private void postVerifyOtp() {

        if (!CheckNetworkConnection.checkNetworkStatus(activity)) {
            return;
        }
        RestServiceHandler restServiceHandler = new RestServiceHandler();
        // Show Progress Dialog
        progressDialog1 = ProgressDialogUtil.startProgressDialog(activity, "please wait...!");

        try {
            // pin is the value captured by the Pinview listener, not read again from the view
            // here.
            restServiceHandler.verifyOTPV1(postMDN, pin, new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType type, List<DataModel> data) {
                    UserLogin userLogin = (UserLogin) data.get(0);
                    if (userLogin.status.equals("success")) {
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);
                        // The popup must be dismissed before the full-screen password dialog is
                        // shown, or the two would overlap.
                        popupWindow.dismiss();
                        showPopupWindowForPassword(activity);

                    } else {
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);
                        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        alertDialog.setMessage(userLogin.status);
                        alertDialog.setCancelable(false);
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        alertDialog.show();
                    }
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode error, String status) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog1);
                    Toast.makeText(activity, status, Toast.LENGTH_LONG).show();
                }
            });
        } catch (IOException e1) {
            e1.printStackTrace();
            ProgressDialogUtil.stopProgressDialog(progressDialog1);
            Toast.makeText(activity, e1.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a UserRegistration from the session user id, the trimmed reseller name and the two
     * password arguments, and sends it. Email recovery passes null for both, while the
     * new-password dialog passes the SHA-256 hex and the plain text. IOException propagates to the
     * caller, which stops the progress dialog.
     */
    private void resetPwdApiCall(String password, String nonEncriptedPwd, final String message) throws IOException {

        RestServiceHandler serviceHandler = new RestServiceHandler();

        UserRegistration userRegistration = new UserRegistration();

        userRegistration.userId = UserSession.getUserId(getApplicationContext());
        userRegistration.password = password;
        userRegistration.nonEncriptedPwd = nonEncriptedPwd;
        userRegistration.userName = postUserName.trim();

        // Started before the request so the caller's catch block has a dialog to stop if the send
        // throws.
        progressDialog1 = ProgressDialogUtil.startProgressDialog(activity, "Request is in progress ...");

        serviceHandler.resetPasswordV1(userRegistration, new RestServiceHandler.Callback() {
            @Override
            public void success(DataModel.DataType type, List<DataModel> data) {

                UserLogin userData = (UserLogin) data.get(0);
                if (userData.status.equals("success")) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog1);
                    // A successful reset clears the stored reseller id before the login redirect,
                    // so the old session is not reused.
                    UserSession.setResellerId(activity, null);
                    final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage(message + "\n");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ReDirectToParentActivity.redirectToLoginPage(activity);
                        }
                    });
                    alertDialog.show();
                } else {
                    // Any non-success status also ends on the login page after OK, so this screen
                    // is not returned to; only a transport failure keeps the user here with a
                    // toast.
                    ProgressDialogUtil.stopProgressDialog(progressDialog1);
                    final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage(userData.status);
                    alertDialog.setCancelable(false);
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ReDirectToParentActivity.redirectToLoginPage(activity);
                        }
                    });
                    alertDialog.show();
                }
            }

            @Override
            public void failure(RestServiceHandler.ErrorCode error, String status) {
                ProgressDialogUtil.stopProgressDialog(progressDialog1);
                Toast.makeText(activity, status, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the scanner screen matching the device saved by the filter spinner, passing the
     * "resetPasswordVerify" scanning type and the stored fingerprint URL; an unrecognised device
     * name opens nothing.
     */
    private void fingerPrintVerification() {
        switch (UserSession.getFpDevice(activity)) {
            case "MantraMFS100":
                Intent mfsIntent = new Intent(activity, MFS100Test.class);
                mfsIntent.putExtra("ScanningType", "resetPasswordVerify");
                mfsIntent.putExtra("fingerPrintUrl", fingerprintURL);
                activity.startActivity(mfsIntent);
                break;
            case "StartekFM":
                Intent startekIntent = new Intent(activity, FingerPrintScannerActivity.class);
                // NEW_TASK together with CLEAR_TASK starts the scanner in a cleared task, so this
                // activity is finished for that choice, unlike the other scanners, which stack on
                // top of it.
                startekIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                startekIntent.putExtra("ScanningType","resetPasswordVerify");
                startekIntent.putExtra("fingerPrintUrl", fingerprintURL);
                activity.startActivity(startekIntent);
                break;
            case "Futronic":
                Intent intent = new Intent(activity, TelleRixDemoUsbHostActivity.class);
                intent.putExtra("ScanningType","resetPasswordVerify");
                intent.putExtra("fingerPrintUrl", fingerprintURL);
                activity.startActivity(intent);
                break;
            case "MantraMFS500":
                Intent mfs500Intent = new Intent(this, MFS500.class);
                mfs500Intent.putExtra("ScanningType","resetPasswordVerify");
                mfs500Intent.putExtra("fingerPrintUrl", fingerprintURL);
                activity.startActivity(mfs500Intent);
                break;
            default:
                break;
        }

    }

    /**
     * Shown when fingerprintURL is null, meaning the server returned no fingerprint data for the
     * account; OK simply dismisses.
     */
    private void fingerprintNotFoundAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setIcon(R.drawable.alert_icon);
        alert.setTitle("Alert!");
        alert.setMessage("Sorry, there was no data to validate your fingerprint information. Please upload/re-upload the fingerprint again.");
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }
}
