/*
 * Drives a one-time-password screen: the user types a six-digit code into a pin view and either
 * submits it for verification or asks for a new code for the phone number stored in the user
 * session. onCreate reads that number, binds the views, registers click handling on this activity
 * and starts a 180-second countdown that swaps the timer text for the resend link when it ends.
 * Submitting goes through verifyOtp to postVerifyOtp, and resending goes through a confirmation
 * dialog to postResendOtp. Both requests use the shared progressDialog1 and report the server's
 * status string, and a successful resend restarts the countdown.
 */
package com.norvabex.tangerine.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.UserLogin;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.util.CheckNetworkConnection;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.UserSession;
import com.goodiebag.pinview.Pinview;

import java.io.IOException;
import java.util.List;

/**
 * This Activity used for OTP verification and resend otp
 */

public class VerifyOtpActivity extends AppCompatActivity implements View.OnClickListener {

    Activity activity = VerifyOtpActivity.this;
    Pinview pinview;
    private LinearLayout mLlVerify;
    private TextView mTvResend;
    private ImageView mIvBack;
    /**
     * progressDialog1 is shared by both requests; each new request overwrites the reference, and
     * every callback path, and the IOException handler, stops whatever dialog it holds at that
     * moment.
     */
    ProgressDialog progressDialog1,progressDialog2 ;
    String pin;
    public static String SESSIONID = "";
    ProgressDialog getProgressDialog3;
    private TextView mTvTimer;
    UserLogin userLogin = new UserLogin();
    String phoneNumber;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);
        // The number is read once when the activity is created and reused for both the resend and
        // the verify requests.
        phoneNumber = UserSession.getServedMSISDN(activity);
        initLayouts();
        initializeListeners();
        pinview.setPinViewEventListener(new Pinview.PinViewEventListener() {
            @Override
            public void onDataEntered(Pinview pinview, boolean b) {
                // The entered value is shown back as a toast and kept in pin, which postVerifyOtp
                // sends instead of reading the pin view again.
                Toast.makeText(activity, ""+pinview.getValue(), Toast.LENGTH_LONG).show();
                pin = pinview.getValue().toString();
            }
        });

    }

    private void initLayouts() {
        pinview = findViewById(R.id.pinView);
        mLlVerify = findViewById(R.id.llVerify);
        mTvResend = findViewById(R.id.tvResend);
        mTvTimer = findViewById(R.id.tvTimer);
        mIvBack = findViewById(R.id.ivBack);
    }

    private void initializeListeners() {
        mIvBack.setOnClickListener(this);
        mLlVerify.setOnClickListener(this);
        mTvResend.setOnClickListener(this);

        // Counts 180000 ms in 1000 ms steps; integer division means 179500 ms left displays as 179
        // seconds.
        new CountDownTimer(180000, 1000) {
            @SuppressLint("DefaultLocale")
            public void onTick(long millisUntilFinished) {
                mTvTimer.setText(millisUntilFinished / 1000 + " seconds left ");
            }

            // When the count ends the timer text is removed from the layout and the resend link
            // takes its place.
            public void onFinish() {
                hideView(mTvTimer);
                showView(mTvResend);
            }
        }.start();
    }


    @Override
    public void onClick(View view) {
        if (view == mIvBack) {
            onBackPressed();
        }

        if (view == mLlVerify) {
            verifyOtp();
        }

        if (view == mTvResend) {
            // Both branches resend; a non-empty pin view is first emptied so the old digits do not
            // stay beside the new code.
            if(pinview.getValue().isEmpty()){
                resendVerifyOtp();
            }
            else {
                clearPin();
                resendVerifyOtp();
            }
        }
    }

    private void clearPin() {
        // Relies on every child of the pin view being an EditText, since each one is cast and
        // blanked in turn.
        for (int i=0; i < pinview.getChildCount(); i++){
            ((EditText)pinview.getChildAt(i)).setText("");
        }
    }

    private void resendVerifyOtp() {
        // The dialog is not cancelable, so the request goes out only after the user presses OK.
        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity).create();
        alertDialog.setMessage("OTP has been sent to your phone number.");
        alertDialog.setCancelable(false);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                postResendOtp();
            }
        });
        alertDialog.show();
    }

    private void postResendOtp() {
        // With no network the method returns without showing a progress dialog or sending
        // anything.
        if (!CheckNetworkConnection.checkNetworkStatus(activity)) {
            return;
        }
        RestServiceHandler restServiceHandler = new RestServiceHandler();
        UserLogin resendRequest = new UserLogin();
        resendRequest.servedMSISDN = phoneNumber;
        progressDialog1 = ProgressDialogUtil.startProgressDialog(activity, "please wait...!");
        try {
            restServiceHandler.generateOTP(resendRequest, new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType type, List<DataModel> data) {
                    if(VerifyOtpActivity.this.isFinishing()) {
                        // activity is no longer valid, don't do anything!
                        return;
                    }
                    // Only the first item of the result is read, so the handler expects at least
                    // one UserLogin in the list.
                    userLogin = (UserLogin) data.get(0);

                    if (userLogin.status.equals("success")) {
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);
                        // Calling this again re-registers the same click listeners and starts a
                        // fresh 180-second countdown, which is why the timer is made visible and
                        // the resend link hidden right after.
                        initializeListeners();
                        mTvTimer.setVisibility(View.VISIBLE);
                        mTvResend.setVisibility(View.GONE);
                    }
                    else if (userLogin.status.contains("Multiple OTP\u00e2\u0080\u0099s Generation not allowed in 1 minutes"))
                    {
                        System.out.println("Alert--"+userLogin.status);
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);
                        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity).create();
                        alertDialog.setMessage("Multiple OTP’s Generation not allowed in 3 minutes");
                        alertDialog.setCancelable(false);
                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        alertDialog.show();
                    }
                    else {
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);
                        android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity).create();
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
        } catch (IOException e) {
            // Reached when the request cannot be started; the progress dialog is stopped here so
            // it does not stay on screen.
            e.printStackTrace();
            ProgressDialogUtil.stopProgressDialog(progressDialog1);
            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
        }

    }


    private void verifyOtp() {
        if (!CheckNetworkConnection.checkNetworkStatus(activity)) {
            return;
        }

        // Fewer than six characters, for example five digits, only shows a toast and sends no
        // request.
        if (pinview.getValue().length() < 6) {
            Toast.makeText(activity, "please enter the otp.", Toast.LENGTH_LONG).show();
        }
        else
        {
            postVerifyOtp();
        }
    }

    private void postVerifyOtp() {
        // Repeats the network check done in verifyOtp and returns silently when it fails.
        if (!CheckNetworkConnection.checkNetworkStatus(activity)) {
            return;
        }
        RestServiceHandler serviceHandler = new RestServiceHandler();
        progressDialog1 = ProgressDialogUtil.startProgressDialog(activity, "please wait...!");

        try {
            // The server gets the session phone number and the pin captured by the entry listener.
            serviceHandler.verifyOTP(phoneNumber,pin, new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType type, List<DataModel> data) {
                        userLogin = (UserLogin) data.get(0);

                        // A verified code only produces a toast; the screen stays open.
                        if (userLogin.status.equals("success"))
                        {
                            ProgressDialogUtil.stopProgressDialog(progressDialog1);
                            Toast.makeText(activity, "OTP verified successfully.", Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Any status other than "success" is shown to the user as-is in a
                            // dialog that must be dismissed with OK.
                            ProgressDialogUtil.stopProgressDialog(progressDialog1);
                            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity).create();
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
                        // Transport or server errors reported by the handler close the progress
                        // dialog and show the handler's status text.
                        ProgressDialogUtil.stopProgressDialog(progressDialog1);
                       Toast.makeText(activity, status, Toast.LENGTH_LONG).show();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            ProgressDialogUtil.stopProgressDialog(progressDialog1);
            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * GONE also frees the view's layout space, so the resend link can take the timer's place.
     */
    public void hideView(View v) {
        v.setVisibility(View.GONE);
    }

    public void showView(View v) {
        v.setVisibility(View.VISIBLE);
    }
}
