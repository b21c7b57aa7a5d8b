/*
 * Lets a reseller move money out of a commission wallet. On creation it fetches the wallet balance
 * over REST and shows it; the transfer button checks the typed amount and the balance, then opens
 * the fingerprint scanner screen for the device stored in UserSession. The amount is kept in a
 * static field. When the screen resumes and RegistrationData reports re-verification done, a
 * confirmation dialog posts the transfer with that stored amount and clears the flag. Tapping the
 * logo opens a device picker that stores the scanner choice and updates the label and image shown.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.NewOrderCommand;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.UserLogin;
import com.norvabex.data.WalletAccountVo;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.util.BugReport;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.ReDirectToParentActivity;
import com.norvabex.util.UserSession;
import com.telleRix.TelleRixDemoUsbHostActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.util.List;

public class CommissionTransferActivity extends AppCompatActivity {

    EditText amount;
    Activity activity = this;
    String MSISDN = "";
    Boolean isGPS = false;
    ListView vouchersList;
    ProgressDialog progressDialog;
    TextInputEditText msisdnEditText;
    TextView usernameText, balanceText, nameText, statusText, cmsnText, reset_pwd;
    ImageButton backImageButton;
    Button rechargeButton, findSubscriptionBtn, currentLocation;
    LinearLayout userDetailsLayout, amountLayout;
    /**
     * Replaced by the first element of the balance response once the fetch succeeds.
     */
    WalletAccountVo accountVo = new WalletAccountVo();
    String subscriptionId;
    RelativeLayout mfsLogo, fmLogo;
    TextView enableFingerprintText, fmenableFingerprintText;
    ImageView upload_fingerprint_Image;
    /**
     * Stays null when the session holds no fingerprint URL, and the transfer button then shows the
     * not-found alert instead of starting a scan.
     */
    String fingerprintURL = null;
    /**
     * Null until a balance response with a non-null walletBalance arrives; while null or zero the
     * transfer button only shows the empty-wallet toast.
     */
    Float accountBalance;
    Boolean isRechargeConfirmation = false;
    NewOrderCommand.LocationCoordinates coordinates = new NewOrderCommand.LocationCoordinates();
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private boolean isContinue = false;

    // static: the Startek scanner clears the task, and the screen it reopens posts this amount
    static String amountText;
    Double amountValue;

    @Override
    public void onTrimMemory(int level) {
        // this forces the garbage collector to be called at this point in our application
        System.gc();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_transfer);

        cmsnText = findViewById(R.id.cmsn_value);
        amount = findViewById(R.id.e_balance_amount);
        currentLocation = findViewById(R.id.current_location);
        userDetailsLayout = findViewById(R.id.user_details_layout);
        usernameText = findViewById(R.id.username_value);
        rechargeButton = findViewById(R.id.place_order_device);
        enableFingerprintText = findViewById(R.id.finger_device_text);

        upload_fingerprint_Image = findViewById(R.id.upload_fingerprint);

        mfsLogo = findViewById(R.id.logo);
        mfsLogo.setVisibility(View.VISIBLE);

        // The fetch is asynchronous, so the balance text and accountBalance are filled in later by
        // the callback, not by the time onCreate returns.
        getCmsnDetails();

        // Reads the stored URL; when it is null the field keeps its null default.
        if (UserSession.getResellerFingerprintUrl(activity) != null) {
            fingerprintURL = UserSession.getResellerFingerprintUrl(activity);
        }

        // Read from the launching intent; false when the extra is absent.
        isRechargeConfirmation = getIntent().getBooleanExtra("isRechargeConfirm", false);
        upload_fingerprint_Image = findViewById(R.id.upload_fingerprint);

        // Picks the label and image from the stored device name; a name matching no case leaves
        // the layout's defaults in place.
        switch (UserSession.getFpDevice(activity)) {
            case "MantraMFS100":
                enableFingerprintText.setText("MFS100");
                upload_fingerprint_Image.setImageResource(R.drawable.mfs1);
                break;
            case "StartekFM":
                enableFingerprintText.setText("Startek");
                upload_fingerprint_Image.setImageResource(R.drawable.fm);
                break;
            case "Futronic":
                enableFingerprintText.setText("Futronic");
                upload_fingerprint_Image.setImageResource(R.drawable.futronic);
                break;
            case "MantraMFS500":
                enableFingerprintText.setText("MFS500");
                upload_fingerprint_Image.setImageResource(R.drawable.mfs1);
                break;
        }

        mfsLogo.setVisibility(View.VISIBLE);
        // Lets the user change the scanner device from this screen; the choice is saved in
        // UserSession and read again on the next scan.
        mfsLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog();
            }
        });

        backImageButton = findViewById(R.id.back_imgbtn);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The raw text is stored in the static field before any check, so even a rejected
                // tap overwrites the previously kept amount.
                amountText = amount.getText().toString();

                // Only an empty field and a null or zero balance are rejected here; for example,
                // with a balance of 250.0 and text "100", the fingerprint step starts, and the
                // text goes on unparsed.
                if(amountText.isEmpty()){
                    Toast.makeText(activity, "Please enter valid amount" , Toast.LENGTH_LONG).show();
                }else if(accountBalance!=null && accountBalance!= 0) {

                    if(fingerprintURL != null){
                        fingerPrintVerification();
                    }else{
                        fingerprintNotFoundAlert();
                    }

                    // The stored text is the one present when the button was tapped, and it is
                    // what onResume later posts after verification.
                    amountText = amount.getText().toString();
                }else {
                    Toast.makeText(activity, "Commission Wallet is Empty" , Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Fetches the commission wallet balance for the logged-in reseller and hands the first
     * returned record to setCmsnAccountBalanceDetails.
     */
    private void getCmsnDetails() {

        String userId = UserSession.getResellerId(activity);

        RestServiceHandler serviceHandler = new RestServiceHandler();
        try {
            serviceHandler.getCmsnWalletbalance(userId,new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType type, List<DataModel> data) {

                    if (data != null) {
                        if (data.size() != 0) {
                            // Only the first record is used; its cast assumes the service returns
                            // WalletAccountVo items for this call.
                            accountVo = (WalletAccountVo) data.get(0);
                            setCmsnAccountBalanceDetails(accountVo);
                        }else{
                            // An empty list gets its own toast, separate from the null-data case
                            // below.
                            MyToast.makeMyToast(activity, "EMPTY DATA", Toast.LENGTH_SHORT);
                        }
                    } else {
                        MyToast.makeMyToast(activity, "Unable to fetch details", Toast.LENGTH_SHORT);
                    }

                }


                @Override
                public void failure(RestServiceHandler.ErrorCode error, String status) {

                    // The network-unreachable toast is shown only when the status text contains
                    // this IO marker; a bug report is posted for every failure.
                    if (status.contains("Unknown IO Exception Cause")) {
                        MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                    }
                    BugReport.postBugReport(
                            activity,
                            "dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example",
                            "Error"+ error +"Status"+ status,
                            "ResellerWalletBalanceActivity", false
                    );
                    System.out.println("error123"+status);

                }
            });
        } catch (IOException e) {
            // Reached when the request cannot be built; no toast is shown, so the balance text
            // keeps its layout default.
            e.printStackTrace();
            BugReport.postBugReport(activity,
                    "dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example",
                    "Error:" + e.getMessage() + " " + e.getCause(),
                    "ResellerChangePasswordActivity", false
            );
            System.out.println("error123"+e);
        }

    }

    /**
     * Sends the transfer for the logged-in reseller, with the amount passed on as the typed string
     * and "Ebalance" as the fixed second argument.
     */
    private void postCmsnTransfer(String amountValue) {

        RestServiceHandler serviceHandler = new RestServiceHandler();
        try {
            // The progress dialog opens before the request is sent and is closed on every result
            // path below, and when the request can't be built, which is shown to the user.
            progressDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait.....");
            serviceHandler.postCmsnTransfer(UserSession.getResellerId(activity), "Ebalance", amountValue,
                    new RestServiceHandler.Callback() {

                        @Override
                        public void success(DataModel.DataType type, List<DataModel> data) {
                            // Stops here when the activity is already finishing, so no dialog is
                            // built on a closing window.
                            if (isFinishing())
                                return;

                            // The first record's status string decides which of three outcomes
                            // follows.
                            UserLogin amountCredit = (UserLogin)data.get(0);

                            // On "success", a non-cancelable dialog is shown whose OK button
                            // restarts this screen, which fetches the updated balance.
                            if (amountCredit.status.equals("success")) {
                                ProgressDialogUtil.stopProgressDialog(progressDialog);

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setCancelable(false);
                                alertDialog.setIcon(R.drawable.success_icon);
                                alertDialog.setMessage(getResources().getString(R.string.amount_credit));
                                alertDialog.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        startParentActivity();
                                    }
                                });
                                alertDialog.show();
                            } else {

                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                                // An expired session sends the user to login instead of showing
                                // the status.
                                if (amountCredit.status.equals("INVALID_SESSION")) {
                                    ReDirectToParentActivity.callLoginActivity(activity);
                                } else {
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                    alertDialog.setCancelable(false);
                                    alertDialog.setTitle("Message!");
                                    // Any other status is shown as is, and the user stays on this
                                    // screen with the typed amount kept.
                                    alertDialog.setMessage("Status :" + amountCredit.status.toString());
                                    alertDialog.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            }
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode error, String status) {

                    // Closes the progress dialog first, so the user is not left blocked behind it
                    // when the request fails.
                    ProgressDialogUtil.stopProgressDialog(progressDialog);

                    if (status.contains("Unknown IO Exception Cause")) {
                        MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                    }
                    BugReport.postBugReport(activity,
                            "dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example",
                            "ERROR" + error + "STATUS:" + status,
                            "Activity", false);

                }});
        } catch (IOException e) {
            // The exception text is shown to the user as a toast before the report is posted.
            ProgressDialogUtil.stopProgressDialog(progressDialog);
            MyToast.makeMyToast(activity, e.toString(), Toast.LENGTH_LONG);
            e.printStackTrace();
            BugReport.postBugReport(activity,
                    "dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example",
                    "Message" + e.getMessage() +  "\n ERROR:-" + e.getCause(),
                    "Activity", false);
        }
    }

    /**
     * Finishing and then starting a new instance of this same screen makes onCreate run again,
     * which fetches a fresh balance.
     */
    private void startParentActivity() {
        activity.finish();
        Intent intent = new Intent(activity, CommissionTransferActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Back finishes this screen and explicitly opens the main navigation screen.
     */
    @Override
    public void onBackPressed() {
        activity.finish();
        Intent intent = new Intent(activity, NavigationMainActivity.class);
        startActivity(intent);
    }

    /**
     * With walletBalance 1500.0 the text reads "1500.0 UGX" and accountBalance becomes 1500.0;
     * with null the text shows zero and accountBalance keeps its previous value.
     */
    private void setCmsnAccountBalanceDetails(WalletAccountVo accountVo) {
        if (accountVo.walletBalance != null) {
            accountBalance = accountVo.walletBalance;
            cmsnText.setText(accountVo.walletBalance + " UGX");
        } else {
            cmsnText.setText("0.0 UGX");
        }
    }

    /**
     * Shows a list of the four device names; the chosen one is saved to UserSession so later scans
     * and later launches of this screen use it.
     */
    private void showOptionDialog() {
        TextView txtTitle = new TextView(activity);
        txtTitle.setText("Select Device");
        txtTitle.setPadding(20, 30, 20, 30);
        txtTitle.setTextSize(20);

        txtTitle.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorlycagreen));
        txtTitle.setTextColor(Color.WHITE);

        // The array order must match the index cases below, since the click handler switches on
        // the position, not the text.
        final String[] device = {"MantraMFS100","StartekFM","Futronic","MantraMFS500"};

        // Create an alert dialog builder instance
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set the alert dialog title
        builder.setCustomTitle(txtTitle);

        // SetItems() method to display an items in the dialog
        builder.setItems(device,new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){

                // The position maps to the stored name, for example tapping the third entry gives
                // 2 and stores the same name onCreate's switch checks.
                switch (which){
                    case 0:
                        UserSession.setFpDevice(activity, "MantraMFS100");
                        enableFingerprintText.setText("Mantra");
                        upload_fingerprint_Image.setImageResource(R.drawable.mfs1);

                        Toast.makeText(CommissionTransferActivity.this,"Mantra device clicked",Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        UserSession.setFpDevice(activity, "StartekFM");
                        enableFingerprintText.setText("Startek");
                        upload_fingerprint_Image.setImageResource(R.drawable.fm);
                        Toast.makeText(CommissionTransferActivity.this,"StartekFM device clicked",Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        UserSession.setFpDevice(activity, "Futronic");
                        enableFingerprintText.setText("Futronic");
                        upload_fingerprint_Image.setImageResource(R.drawable.futronic);
                        Toast.makeText(CommissionTransferActivity.this,"Futronic device clicked",Toast.LENGTH_LONG).show();
                        break;

                    case 3:
                        UserSession.setFpDevice(activity, "MantraMFS500");
                        enableFingerprintText.setText("MFS500");
                        upload_fingerprint_Image.setImageResource(R.drawable.mfs1);
                        Toast.makeText(CommissionTransferActivity.this,"MantraMFS500 device clicked",Toast.LENGTH_LONG).show();
                        break;
                }

                // Closes the picker after any choice, including one that matches no case.
                dialog.dismiss();

            }
        });

        // Finally, make the alert dialog using builder
        builder.show();
    }


    /**
     * Opens the scanner screen for the stored device, passing the same three extras to each: the
     * scanning type, the stored fingerprint URL and the verification type.
     */
    private void fingerPrintVerification(){
        switch (UserSession.getFpDevice(activity)){
            case "MantraMFS100":
                Intent i = new Intent(activity, MFS100Test.class);
                i.putExtra("ScanningType", "rechargeValidation");
                i.putExtra("fingerPrintUrl", fingerprintURL);
                i.putExtra("verifyType", "cmsnstransfer");

                activity.startActivity(i);

                break;
            case "MantraMFS500":
                Intent mn = new Intent(activity, MFS500.class);
                mn.putExtra("ScanningType", "rechargeValidation");
                mn.putExtra("fingerPrintUrl", fingerprintURL);
                mn.putExtra("verifyType", "cmsnstransfer");
                activity.startActivity(mn);
                break;
            case "StartekFM":
                Intent startek = new Intent(activity, FingerPrintScannerActivity.class);
                // These flags start the scanner in a cleared task, which finishes every activity
                // already in that task, this one included.
                startek.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startek.putExtra("ScanningType", "rechargeValidation");
                startek.putExtra("fingerPrintUrl", fingerprintURL);
                startek.putExtra("verifyType", "cmsnstransfer");
                activity.startActivity(startek);
                break;

            case "Futronic":
                Intent futronic = new Intent(activity, TelleRixDemoUsbHostActivity.class);
                futronic.putExtra("ScanningType", "rechargeValidation");
                futronic.putExtra("fingerPrintUrl", fingerprintURL);
                futronic.putExtra("verifyType", "cmsnstransfer");
                activity.startActivity(futronic);
                break;
        }
    }

    /**
     * Shown when no fingerprint URL was stored, so no scan can be compared and the transfer does
     * not proceed.
     */
    private void fingerprintNotFoundAlert() {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);

        alert.setIcon(R.drawable.alert_icon);
        alert.setTitle("Alert!");
        alert.setMessage("Sorry, there was no data to validate your fingerprint information. Please upload/re-upload the fingerprint again.");
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        }).show();

    }

    /**
     * Runs each time the screen comes to the front, including when a screen opened after the
     * scanner returns here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The flag is read from shared registration data rather than from this instance, so the
        // prompt appears on whichever instance resumes while it is set.
        if(RegistrationData.getCmsnReVerificationDone()){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Alert!");
            alertDialog.setMessage("Confirm Amount Transfer?");
            // Cancel clears the flag so the prompt does not reappear on the next resume.
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RegistrationData.setCmsnReVerificationDone(false);
                    dialog.dismiss();
                }
            });
            // Proceed posts the amount kept in the static field, then clears the flag; the post
            // itself runs asynchronously.
            alertDialog.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    postCmsnTransfer(amountText);
                    RegistrationData.setCmsnReVerificationDone(false);
                }
            });
            alertDialog.show();
        }
    }
}
