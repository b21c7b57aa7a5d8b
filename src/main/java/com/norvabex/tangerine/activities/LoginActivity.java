/*
 * Runs the sign-in screen. It records device network addresses and the last known location, lets
 * the user pick one of four fingerprint scanner models, hashes the password and sends it to the
 * login service. A successful login stores session values through UserSession, waits ten seconds,
 * then fetches reseller details, decides whether fingerprint verification may be skipped, and
 * routes to the main screen, KYC registration, document re-upload or a scanner activity. Other
 * statuses lead to an update download, a retried login flagged to start a new session, or password
 * recovery. State moves through fields here and the shared UserSession and RegistrationData
 * stores, so the order in which values are compared and overwritten matters.
 */
package com.norvabex.tangerine.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.ResellerLoginInfo;
import com.norvabex.data.Subscription;
import com.norvabex.data.UserLogin;
import com.norvabex.data.UserRegistration;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.util.BugReport;
import com.norvabex.util.CheckNetworkConnection;
import com.norvabex.util.Constants;
import com.norvabex.util.DownloadNewVersion;
import com.norvabex.util.MarshMallowPermission;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.ReDirectToParentActivity;
import com.norvabex.util.UserSession;
import com.telleRix.TelleRixDemoUsbHostActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * This is the Login class of the application.
 * By using this class, user will able to login into the application.
 * This class mainly have all methods related to login.
 */

public class LoginActivity extends AppCompatActivity {

    /**
     * Terms checkbox. The sign-in button calls the login service only while it is checked;
     * otherwise it shows a toast and sends nothing.
     */
    CheckBox checkBox;
    private Context context;
    RelativeLayout fmLogo;
    RelativeLayout mfsLogo;
    /**
     * Id returned by DownloadManager.enqueue in downloadLatestApk and used by getDownloadStatus to
     * find that download. As a long field it is 0 until a download has been queued.
     */
    private long downloadId;

    /**
     * Requests a garbage collection at every trim level the system reports; the level argument is
     * never inspected.
     */
    @Override
    public void onTrimMemory(int level) {
        System.gc();
    }

    /**
     * The text in uname is sent as servedMSISDN at login and saved as the reseller name before
     * password recovery. The text in pwd is stripped of spaces and hashed before it is sent.
     */
    public TextInputEditText uname;
    public TextInputEditText pwd;
    /**
     * Latest login response. The delayed UI runnable reads its userName ten seconds after the
     * response arrives, so the field must still hold it then. A later login overwrites it.
     */
    UserLogin userLoginResult = null;
    /**
     * Computed in the reseller-info callback. When true, a retailer with no pending KYC review
     * goes straight to the main screen instead of a scanner activity.
     */
    Boolean skipFingerprintValidation = false;
    TextView fmenableFingerprintText;
    ResellerLoginInfo resellerLoginInfo;
    /**
     * Fingerprint location from the reseller record. It is passed to the scanner activity as the
     * fingerPrintUrl extra; a null or empty value shows the not-found alert instead of starting a
     * scan.
     */
    String fingerprintURL;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Shared navigation record. userGroup is filled from the login response and company from
     * reseller info, and the object is then handed to RegistrationData, so the group has to be set
     * before the reseller-info step stores it.
     */
    UserRegistration navigationData = new UserRegistration();
    Activity activity = this;
    /**
     * Gate for checkLatestApk. While true, the server is asked for the newest package; while
     * false, only a no-update toast is shown.
     */
    public Boolean showAppUpdateAlert = true;
    /**
     * Sent as explicitNewSessionLogin. It becomes true only when the user answers Yes to the
     * previous-session prompt, which re-runs loginApiCalled with it set, and false when they
     * answer No.
     */
    public Boolean isForceLogoutFromAPP = false;
    private ProgressDialog latestApkProgressDialog;
    Button otpLoginButton;
    TextView enableFingerprintText;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 101;
    ImageView upload_fingerprint_Image;
    TextView reset_pwd;
    /**
     * Static copy of the Wi-Fi address, read back from UserSession in onCreate. The ip field below
     * instead holds the interface-scan result, which can differ from it or be null.
     */
    public static String DEVICEIP = "";
    public static String ip = "";
    private ProgressDialog progressDialog;
    /**
     * Served numbers taken from the reseller's subscriptions. The list is rebuilt only when the
     * response has subscriptions; otherwise the current list is passed to RegistrationData
     * unchanged.
     */
    ArrayList<String> vpnNumbersList = new ArrayList<>();
    Spinner loginUserType;
    int totalKycDocuments = 0;
    int submittedDocuments = 0;
    int acceptedDocuments = 0;
    /**
     * Set true by the document scan when any inspected KYC document has review status Rejected. It
     * decides between the re-upload screen and the under-review alert.
     */
    Boolean isResellerDocsRejected = false;
    FusedLocationProviderClient fusedLocationProviderClient;
    public static long milliSeconds = 0;
    Spinner filterSpinner;

    /**
     * Spinner entries. Each string is also the device key stored with setFpDevice and matched by
     * the switch statements in onCreate and fingerPrintVerification, so the spelling must stay
     * identical everywhere.
     */
    String[] filterOptions = {"MantraMFS100","StartekFM", "Futronic","MantraMFS500"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_login);
        // Stores the first device key as the default on every creation, so the label switch below
        // has a known key before the spinner or the picker dialog changes it.
        UserSession.setFpDevice(LoginActivity.this, "MantraMFS100");
        // Logs only whether a session key is present, never the key itself.
        System.out.println("getSessionKey-------------"+(UserSession.getSessionKey(LoginActivity.this) != null ? "set" : "not set"));
        System.out.println("getKeepLoginUser-------------"+UserSession.getKeepLoginUser(LoginActivity.this));

        // getLocalIpAddress returns the first non-loopback IPv4 address from the interface scan,
        // or null when none is found. That value, possibly null, is what RegistrationData receives
        // as the device address.
        ip = getLocalIpAddress();
        RegistrationData.setIpAddressOfMobileDevice(ip);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // The Wi-Fi manager reports its address as a packed int, and formatIpAddress renders it in
        // dotted form. This local ip shadows the static field, so UserSession stores the Wi-Fi
        // value rather than the scan result.
        final String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        UserSession.setDeviceIP(LoginActivity.this, ip);
        DEVICEIP = UserSession.getDeviceIP(LoginActivity.this);
        boolean isKeepSession=UserSession.getKeepLoginUser(LoginActivity.this);
        // A kept session skips the form only when the stored app version equals the literal that a
        // successful login writes. Any other stored version leaves the user on this screen to sign
        // in again.
        if (isKeepSession){
            System.out.println("Login..... direct");
            String appVersion = UserSession.getAppVersion(this);
            if (appVersion.equalsIgnoreCase("2.9.4"))
            {
                // finish() does not end onCreate early, so the rest of the method still wires up
                // the views before the activity closes.
                Intent i = new Intent(LoginActivity.this, NavigationMainActivity.class);
                startActivity(i);
                finish();
            }
        }
        else {
            // Without a kept session, the navigation screen's shared static session id is given
            // the guest id, and fingerprint device use is enabled for the session.
            NavigationMainActivity.SESSIONID= "YOUR_GUEST_SESSION_ID";
            UserSession.setEnableFingerprintDevice(LoginActivity.this, true);
        }

        filterSpinner = findViewById(R.id.filter_spinner);

        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, filterOptions);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        filterSpinner.setAdapter(filterAdapter);

        // A spinner selection stores the chosen key and swaps the scanner image. A Spinner reports
        // its first selection after layout, which re-stores the first option; by then
        // upload_fingerprint_Image has been assigned further down in onCreate.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedFilter = parent.getItemAtPosition(position).toString();

                // A string that matches no case changes nothing. Two of the keys share the same
                // image but are stored as different devices.
                switch (selectedFilter) {
                    case "MantraMFS100":
                        upload_fingerprint_Image.setImageResource(R.drawable.mfs1);
                        UserSession.setFpDevice(activity, "MantraMFS100");
                        break;

                    case "MantraMFS500":
                        upload_fingerprint_Image.setImageResource(R.drawable.mfs1);
                        UserSession.setFpDevice(activity, "MantraMFS500");
                        break;

                    case "StartekFM":
                        UserSession.setFpDevice(activity, "StartekFM");
                        upload_fingerprint_Image.setImageResource(R.drawable.fm);
                        break;

                    case "Futronic":
                        UserSession.setFpDevice(activity, "Futronic");
                        upload_fingerprint_Image.setImageResource(R.drawable.futronic);
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Must be set before any update method runs, because installNewVersionApk and
        // downloadLatestApk resolve their file paths through context.
        context = LoginActivity.this;

        // Requests any missing location, camera and storage-read permissions in a single system
        // prompt. getLastLocation below checks location permission again on its own.
        checkAndRequestPermissions();
        Button signInButton = findViewById(R.id.loginButton);
        otpLoginButton = findViewById(R.id.otpLoginButton);
        enableFingerprintText = findViewById(R.id.finger_device_text);
        fmenableFingerprintText = findViewById(R.id.fm_finger_device_text);
        reset_pwd = findViewById(R.id.login_reset_password);
        upload_fingerprint_Image = findViewById(R.id.upload_fingerprint);
        uname = findViewById(R.id.msisdin_number);
        pwd = findViewById(R.id.signInPassword);
        checkBox = findViewById(R.id.check_box);
        mfsLogo   = findViewById(R.id.logo);
        fmLogo = findViewById(R.id.fm_logo);
        loginUserType = findViewById(R.id.login_user_type_spinner);
        mfsLogo.setVisibility(View.VISIBLE);
        upload_fingerprint_Image = findViewById(R.id.upload_fingerprint);
        // Sets the label text and scanner image from the stored key. The default written at the
        // start of onCreate makes the first case the usual one.
        switch (UserSession.getFpDevice(LoginActivity.this))
        {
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

        // Tapping the logo opens the device picker dialog, a second way to choose the scanner
        // besides the spinner. The dialog also updates the label text, which the spinner does not.
        mfsLogo.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog();
            }
        });

        // The client has to exist before getLastLocation runs, because that method reads the
        // cached location through it.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // With either the GPS or the network provider on, the cached location is read. With both
        // off, a prompt that cannot be dismissed points the user to location settings.
        if (canGetLocation()) {

            getLastLocation();

        } else {

            showSettingsAlert();

        }

        // Password recovery needs the typed username, which is saved as the reseller name for the
        // recovery screen to use. An empty field only shows a toast.
        reset_pwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = uname.getText().toString();
                if(!userName.isEmpty()) {
                    UserSession.setResellerName(activity, uname.getText().toString());
                    Intent intent = new Intent(activity, RecoveryPasswordActivity.class);
                    startActivity(intent);
                }else{
                    MyToast.makeMyToast(activity,"Please enter username!",Toast.LENGTH_SHORT);
                }
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Check for external storage permissions
                MarshMallowPermission marshMallowPermission = new MarshMallowPermission(activity);
                // The storage permission request is not awaited: the login call below runs
                // straight away whenever the terms checkbox is ticked.
                if (!marshMallowPermission.checkPermissionForExternalStorage()) {
                    marshMallowPermission.requestPermissionForExternalStorage();
                }

                if(checkBox.isChecked()) {
                    loginApiCalled();
                }else{
                    Toast.makeText(activity,"please select the Terms and Conditions",Toast.LENGTH_LONG).show();
                }

            }
        });

        otpLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }

    /**
     * Shows a dialog that cannot be dismissed, whose only button opens the system location
     * settings. When the user comes back, onResume checks the providers again and shows the dialog
     * again if both are still off.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting the message of this Dialog window
        alertDialog.setMessage("Please turn on device location");
        alertDialog.setCancelable(false);
        // On pressing the OK button
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        alertDialog.show();
    }

    /**
     * Builds the device picker with a custom coloured title view in place of a plain dialog title.
     */
    private void showOptionDialog() {

        // Lets the user choose which fingerprint scanner device is used.

        TextView title = new TextView(activity);
        title.setText("Select Device");
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20F);
        title.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorlycagreen));
        title.setTextColor(Color.WHITE);

        // The picker reports the index of the tapped item in this array, so cases 0 to 3 in the
        // click handler must stay in the same order as these keys.
        final String options[]={"MantraMFS100","StartekFM", "Futronic","MantraMFS500"};
        AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
        alertDialog.setCustomTitle(title);
        alertDialog.setItems(options, new DialogInterface.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each case stores its key, updates the label and image, and confirms with a
                // toast. The dialog is dismissed after any choice.
                switch(which){

                    case 0:
                        UserSession.setFpDevice(activity, "MantraMFS100");
                        enableFingerprintText.setText("Mantra");
                        upload_fingerprint_Image.setImageResource(R.drawable.mfs1);
                        Toast.makeText(LoginActivity.this,"Mantra device clicked",Toast.LENGTH_LONG).show();
                        break;

                    case 1:
                        UserSession.setFpDevice(activity, "StartekFM");
                        enableFingerprintText.setText("Startek");
                        upload_fingerprint_Image.setImageResource(R.drawable.fm);
                        Toast.makeText(LoginActivity.this,"StartekFM device clicked",Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        UserSession.setFpDevice(activity, "Futronic");
                        upload_fingerprint_Image.setImageResource(R.drawable.futronic);
                        enableFingerprintText.setText("Futronic");
                        Toast.makeText(LoginActivity.this,"Futronic device clicked",Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        UserSession.setFpDevice(activity, "MantraMFS500");
                        enableFingerprintText.setText("MFS500");
                        upload_fingerprint_Image.setImageResource(R.drawable.mfs1);
                        Toast.makeText(LoginActivity.this,"MantraMFS500 device clicked",Toast.LENGTH_LONG).show();
                        break;
                }
                dialog.dismiss();
            }
        });

        AlertDialog deviceDialog=alertDialog.create();
        deviceDialog.show();
    }

    /**
     * Shows a custom dialog that cannot be closed with the back key or by tapping outside; only
     * its OK button dismisses it. The checkbox writes its state to RegistrationData on every
     * change, so the last toggle before closing is the value kept.
     */
    private void showAlertFingerprintDeviceConfiguration()
    {
        final AlertDialog.Builder builder=new AlertDialog.Builder(LoginActivity.this);
        builder.setTitle("");

        builder.setCancelable(false);

        final View customContentView=getLayoutInflater().inflate(R.layout.custom_alert_for_select_fingeprint_device,null);
        builder.setView(customContentView);
        CheckBox dontShowAgainCheckBox=customContentView.findViewById(R.id.dont_show_check);
        Button okayButton=customContentView.findViewById(R.id.ok_btn);
        final AlertDialog dialog=builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dontShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                RegistrationData.setDontShowAlert(b);
            }
        });

    }

    /**
     * Builds the login request, shows a progress dialog and sends the request; the callback
     * branches on the status text in the response. On success the dialog stays up through the
     * ten-second wait and the reseller-info request, and is stopped in that request's handlers, so
     * any new exit path there needs its own stopProgressDialog call.
     */
    private void loginApiCalled() {

        RestServiceHandler restServiceHandler = new RestServiceHandler();
        UserLogin userlogin = new UserLogin();

        userlogin.servedMSISDN = uname.getText().toString();
        // Spaces are removed before hashing, so "ab c" and "abc" hash the same. SHA-256 gives 32
        // bytes, which bytesToHex turns into 64 lowercase hex characters.
        String SHA_password = pwd.getText().toString().replace(" ", "");
        try {
            //SHA-256 Encoding Password
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] passwordBytes = md.digest(SHA_password.getBytes("UTF-8"));
            SHA_password = bytesToHex(passwordBytes);

            userlogin.password = SHA_password;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // False on a normal sign-in; true only on the retry started from the previous-session
        // prompt.
        userlogin.explicitNewSessionLogin = isForceLogoutFromAPP;
        final Activity activity = LoginActivity.this;
        progressDialog= ProgressDialogUtil.startProgressDialog(activity, getResources().getString(R.string.logging_in));
        // Touches outside the dialog do not close it, so the user cannot tap the form again while
        // the request is in flight.
        progressDialog.setCanceledOnTouchOutside(false);

        try {
            restServiceHandler.userLogin(userlogin, new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType type, final List<DataModel> data) {
                    // Responses can arrive after the screen is closing. In that case the response
                    // is ignored, so no session values are written and no dialogs appear for a
                    // closed screen.
                    if (isFinishing()) return;
                    // Only the first element of the returned list is read as the login response.
                    userLoginResult = (UserLogin) data.get(0);
                    if (userLoginResult.status.equals("success")){
                        // Writing this version literal is what later lets onCreate and onResume
                        // skip the form for a kept session, because they compare against the same
                        // literal.
                        UserSession.setAppVersion(activity, "2.9.4");
                        UserSession.setUserId(activity, userLoginResult.userId);
                        UserSession.setServedMSISDN(activity, uname.getText().toString());

                        // userGroup is converted to text both for UserSession and for the shared
                        // navigation record.
                        UserSession.setUserGroup(activity, userLoginResult.userGroup.toString());
                        navigationData.userGroup = userLoginResult.userGroup.toString();

                        UserSession.setSubcriptionId(activity, "YOUR_SUBSCRIPTION_ID");
                        UserSession.setSessionKey(activity, userLoginResult.sessionKey);
                        UserSession.setAllowedtoEBalanceRecharge(activity, userLoginResult.allowedToEbalanceRecharge);
                        System.out.println("getSessionkey--" + (userLoginResult.sessionKey != null ? "set" : "not set"));

                        // Optional Boolean flags from the server are stored as false when they are
                        // missing, so a flag the server omits reads as false later.
                        if(userLoginResult.enableSpecialNumberSale!=null){
                            UserSession.setEnableSpecialNumberSale(activity,userLoginResult.enableSpecialNumberSale);
                        }else{
                            UserSession.setEnableSpecialNumberSale(activity,false);
                        }
                        if(userLoginResult.updateVisaValidity!=null){
                            UserSession.setUpdateVisaValidity(activity,userLoginResult.updateVisaValidity);
                        }else{
                            UserSession.setUpdateVisaValidity(activity,false);
                        }
                        if(userLoginResult.reuploadMissingActivationForm != null) {
                            UserSession.setReuploadMissingActivationForm(activity, userLoginResult.reuploadMissingActivationForm);
                        }
                        else {
                            UserSession.setReuploadMissingActivationForm(activity, false);

                        }
                        System.out.println(UserSession.getUpdateVisaValidity(LoginActivity.this)+"--AA--"+UserSession.getReuploadMissingActivationForm(LoginActivity.this));

                        System.out.println("Set SessionKey-------------"+(UserSession.getSessionKey(LoginActivity.this) != null ? "set" : "not set"));
                        // Copies the new session key into the navigation screen's static session
                        // id, replacing the guest id set in onCreate.
                        NavigationMainActivity.SESSIONID= UserSession.getSessionKey(LoginActivity.this);
                        System.out.println("Set in Navigation SessionKey-------------"+(NavigationMainActivity.SESSIONID != null ? "set" : "not set"));
                        // A background thread waits ten seconds and then posts back to the UI
                        // thread, because the toasts, dialogs and activity launches that follow
                        // must run there. Because this happens in the finally block, an
                        // interrupted sleep still goes on to the reseller-info request.
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(10000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } finally {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // A response without a userName is treated as an
                                            // invalid user, and the flow stops here with a toast.
                                            if (userLoginResult.userName == null)
                                                MyToast.makeMyToast(LoginActivity.this, "Invalid user", Toast.LENGTH_LONG);
                                            else {

                                                RestServiceHandler restServiceHandler = new RestServiceHandler();
                                                try {

                                                    restServiceHandler.getResellerLoginInfo(new RestServiceHandler.Callback() {
                                                        @Override
                                                        public void success(DataModel.DataType type, final List<DataModel> data) {
                                                            // Null data is ignored. Otherwise the first element
                                                            // is the reseller record that drives everything
                                                            // below.
                                                            if (data != null) {

                                                                resellerLoginInfo = (ResellerLoginInfo) data.get(0);
                                                                if (resellerLoginInfo.status.equals("success")) {
                                                                    // Skip rules are checked against values saved by the
                                                                    // previous login, before this response's reseller id
                                                                    // is written to UserSession further down. Moving
                                                                    // those writes above this block would compare the
                                                                    // new id with itself.
                                                                    if(UserSession.getResellerId(activity)!=null){
                                                                        System.out.println("UserSession.getResellerId(activity)"+UserSession.getResellerId(activity));
                                                                        if(UserSession.getResellerId(activity).equals(resellerLoginInfo.userInfo.resellerId)){
                                                                            System.out.println("resellerLoginInfo.userInfo.resellerId"+resellerLoginInfo.userInfo.resellerId);
                                                                            if(UserSession.getIsFirstTimeLoginWithVerification(activity)){
                                                                                System.out.println("UserSession.getIsFirstTimeLoginWithVerification(activity)"+UserSession.getIsFirstTimeLoginWithVerification(activity));
                                                                                if(UserSession.getFirstTimeLoginDate(activity)!=null){
                                                                                    System.out.println("UserSession.getFirstTimeLoginDate(activity)"+UserSession.getFirstTimeLoginDate(activity));
                                                                                    // Seconds since the stored first-login time. The
                                                                                    // limit of 86400 seconds is 24 hours, so a login
                                                                                    // 3600 seconds after the first one skips
                                                                                    // verification, while one at 90000 seconds does not.
                                                                                    long duration = getLoggedInDuration(activity);
                                                                                    System.out.println("duration : "+duration);
                                                                                    if(duration<=86400){
                                                                                        skipFingerprintValidation=true;
                                                                                        System.out.println("skipFingerprintValidations"+skipFingerprintValidation);
                                                                                        System.out.println("1");
                                                                                    }else{
                                                                                        skipFingerprintValidation=false;
                                                                                        System.out.println("2");
                                                                                    }
                                                                                }
                                                                                else{
                                                                                    skipFingerprintValidation=false;
                                                                                    System.out.println("22");
                                                                                }
                                                                            }else{
                                                                                skipFingerprintValidation=false;
                                                                                System.out.println("3");
                                                                            }
                                                                        }else{
                                                                            // A different reseller on this device also clears
                                                                            // the first-time-verification flag, so the skip
                                                                            // cannot carry over from the previous reseller.
                                                                            skipFingerprintValidation=false;
                                                                            UserSession.setIsFirstTimeLoginWithVerification(activity,false);
                                                                            System.out.println("4");
                                                                        }
                                                                    }else{
                                                                        skipFingerprintValidation=false;
                                                                        System.out.println("5");
                                                                    }

                                                                    // Only now are the new reseller's id, user id, code
                                                                    // and name saved, after the comparison above has
                                                                    // used the old ones.
                                                                    UserSession.setResellerId(activity, resellerLoginInfo.userInfo.resellerId);

                                                                    UserSession.setUserId(activity, resellerLoginInfo.userInfo.userId);

                                                                    UserSession.setResellerCode(activity, resellerLoginInfo.userInfo.resellerCode);

                                                                    UserSession.setResellerName(activity, resellerLoginInfo.userInfo.userName);
                                                                    // The temporary user token is kept in
                                                                    // RegistrationData, not in UserSession.
                                                                    RegistrationData.setResellerTempToken(resellerLoginInfo.userInfo.tempUserToken);
                                                                    navigationData.company=resellerLoginInfo.userInfo.userName;
                                                                    UserSession.setAggregator(activity,resellerLoginInfo.aggregator);
                                                                    RegistrationData.setNavigationData(navigationData);
                                                                    RegistrationData.setEditUserProfile(resellerLoginInfo.userInfo);

                                                                    fingerprintURL = resellerLoginInfo.userInfo.fingerPrint;
                                                                    // A null fingerprint location leaves any previously
                                                                    // stored value in UserSession untouched, while the
                                                                    // field itself still holds null for the routing
                                                                    // below.
                                                                    if (fingerprintURL != null) {
                                                                        UserSession.setResellerFingerprintUrl(activity, fingerprintURL);
                                                                    }
                                                                    System.out.println("Finger_print--" + fingerprintURL);
                                                                    System.out.println("User_Name--" + resellerLoginInfo.userInfo.userName);

                                                                    // Missing coordinates are stored as the text "0.0",
                                                                    // so later readers get a parseable value instead of
                                                                    // nothing.
                                                                    if (resellerLoginInfo.userInfo.resellerLatitude != null) {
                                                                        String resellerLat = resellerLoginInfo.userInfo.resellerLatitude.toString();
                                                                        UserSession.setResellerLatitude(activity, resellerLat);

                                                                    } else {

                                                                        UserSession.setResellerLatitude(activity, String.valueOf(0.0));
                                                                    }
                                                                    if (resellerLoginInfo.userInfo.resellerLongitude != null) {
                                                                        String resellerLon = resellerLoginInfo.userInfo.resellerLongitude.toString();

                                                                        UserSession.setResellerLongititude(activity, resellerLon);
                                                                    } else {
                                                                        UserSession.setResellerLongititude(activity, String.valueOf(0.0));
                                                                    }

                                                                    // A missing document base URL leaves any earlier
                                                                    // stored value in place.
                                                                    if (resellerLoginInfo.userInfo.docBaseUrl != null) {
                                                                        System.out.println("docBaseurl " + resellerLoginInfo.userInfo.docBaseUrl);
                                                                        UserSession.setDocBaseUrl(activity, resellerLoginInfo.userInfo.docBaseUrl);
                                                                    }
                                                                    // The activation radius is stored as text; for
                                                                    // example, a radius of 500 is saved as "500".
                                                                    String radius = String.valueOf(resellerLoginInfo.userInfo.allowedActivationRadius);
                                                                    UserSession.setAllowedActivationRadius(activity, radius);
                                                                    System.out.println("Reseller_Radious--" + radius);

                                                                    if (resellerLoginInfo.userInfo.internalHelpdeskRegistration != null) {
                                                                        UserSession.setInternalHelpdeskRegistration(activity, resellerLoginInfo.userInfo.internalHelpdeskRegistration);
                                                                    } else {
                                                                        UserSession.setInternalHelpdeskRegistration(activity, false);
                                                                    }
                                                                    // The list is rebuilt only when there are
                                                                    // subscriptions, and entries without a served number
                                                                    // are skipped. For example, three subscriptions with
                                                                    // one null number give a list of two.
                                                                    if (resellerLoginInfo.userInfo.userSubscriptions != null && resellerLoginInfo.userInfo.userSubscriptions.size() != 0) {
                                                                        vpnNumbersList = new ArrayList<>();
                                                                        for (Subscription subscription : resellerLoginInfo.userInfo.userSubscriptions) {
                                                                            if (subscription.servedMSISDN != null) {
                                                                                vpnNumbersList.add(subscription.servedMSISDN);
                                                                                System.out.println("---" + subscription.servedMSISDN);
                                                                            }
                                                                        }
                                                                        RegistrationData.setVpnNumbersList(vpnNumbersList);
                                                                    } else {

                                                                        RegistrationData.setVpnNumbersList(vpnNumbersList);
                                                                    }

                                                                    System.out.println("vpnNumbersList" + vpnNumbersList);


                                                                    // The progress dialog is stopped before routing. If
                                                                    // roleName is null, none of the branches below runs
                                                                    // and the user stays on the login form with no
                                                                    // message.
                                                                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                                                                    if (resellerLoginInfo.userInfo.roleName != null) {
                                                                        // Only the retailer role, compared without regard to
                                                                        // case, goes through the KYC and fingerprint checks.
                                                                        // Every other role keeps the session and goes
                                                                        // straight to the main screen.
                                                                        if (resellerLoginInfo.userInfo.roleName.equalsIgnoreCase("Reseller Retailer")) {


                                                                            // If isKycUpdated is false, the user goes to KYC
                                                                            // registration. If it is true and a review is
                                                                            // pending, document statuses are checked. If it is
                                                                            // true and nothing is pending, the fingerprint
                                                                            // checks run.
                                                                            if (resellerLoginInfo.userInfo.isKycUpdated) {
                                                                                if (resellerLoginInfo.userInfo.retailerKycDocumentAcceptPending) {
                                                                                    // The identity type decides which document types are
                                                                                    // inspected: each of the three known values selects
                                                                                    // its own identity document plus the profile photo.
                                                                                    // Any other value inspects nothing, so the outcome
                                                                                    // rests on the rejection flag's earlier value.
                                                                                    if (resellerLoginInfo.userInfo.nationalIdentity != null) {
                                                                                        if (resellerLoginInfo.userInfo.nationalIdentity.equals("Ugandan NationalID")) {
                                                                                            if (resellerLoginInfo.userInfo.userDocs != null) {
                                                                                                if (resellerLoginInfo.userInfo.userDocs.size() != 0) {
                                                                                                    // A single rejected document among the inspected
                                                                                                    // types is enough to set the flag. Documents of
                                                                                                    // other types fall through the switch and are
                                                                                                    // ignored.
                                                                                                    for (UserRegistration.UserDocCommand userDocCommand : resellerLoginInfo.userInfo.userDocs) {
                                                                                                        switch (userDocCommand.docType) {
                                                                                                            case "nin":
                                                                                                                if (userDocCommand.reviewStatus.equals("Rejected")) {
                                                                                                                    isResellerDocsRejected = true;
                                                                                                                }
                                                                                                                break;
                                                                                                            case "profile":
                                                                                                                if (userDocCommand.reviewStatus.equals("Rejected")) {
                                                                                                                    isResellerDocsRejected = true;
                                                                                                                }
                                                                                                                break;

                                                                                                        }

                                                                                                    }

                                                                                                } else {
                                                                                                    // After this toast, the rejection check below still
                                                                                                    // runs on the unchanged flag.
                                                                                                    MyToast.makeMyToast(LoginActivity.this, "Retailer KYC documents are not found.", Toast.LENGTH_LONG);
                                                                                                }
                                                                                            } else {
                                                                                                MyToast.makeMyToast(LoginActivity.this, "Retailer KYC documents are not found.", Toast.LENGTH_LONG);
                                                                                            }

                                                                                        } else if (resellerLoginInfo.userInfo.nationalIdentity.equals("Passport No")) {

                                                                                            if (resellerLoginInfo.userInfo.userDocs != null) {
                                                                                                if (resellerLoginInfo.userInfo.userDocs.size() != 0) {
                                                                                                    for (UserRegistration.UserDocCommand userDocCommand : resellerLoginInfo.userInfo.userDocs) {
                                                                                                        switch (userDocCommand.docType) {
                                                                                                            case "passport":
                                                                                                                if (userDocCommand.reviewStatus.equals("Rejected")) {
                                                                                                                    isResellerDocsRejected = true;
                                                                                                                }
                                                                                                                break;
                                                                                                            case "visa":
                                                                                                                if (userDocCommand.reviewStatus.equals("Rejected")) {
                                                                                                                    isResellerDocsRejected = true;
                                                                                                                }
                                                                                                                break;
                                                                                                            case "profile":
                                                                                                                if (userDocCommand.reviewStatus.equals("Rejected")) {
                                                                                                                    isResellerDocsRejected = true;
                                                                                                                }
                                                                                                                break;

                                                                                                        }

                                                                                                    }

                                                                                                } else {
                                                                                                    MyToast.makeMyToast(LoginActivity.this, "Retailer KYC documents are not found.", Toast.LENGTH_LONG);
                                                                                                }
                                                                                            } else {
                                                                                                MyToast.makeMyToast(LoginActivity.this, "Retailer KYC documents are not found.", Toast.LENGTH_LONG);
                                                                                            }

                                                                                        } else if (resellerLoginInfo.userInfo.nationalIdentity.equals("Refugee")) {

                                                                                            if (resellerLoginInfo.userInfo.userDocs != null) {
                                                                                                if (resellerLoginInfo.userInfo.userDocs.size() != 0) {
                                                                                                    for (UserRegistration.UserDocCommand userDocCommand : resellerLoginInfo.userInfo.userDocs) {
                                                                                                        switch (userDocCommand.docType) {
                                                                                                            case "refugee":
                                                                                                                if (userDocCommand.reviewStatus.equals("Rejected")) {
                                                                                                                    isResellerDocsRejected = true;
                                                                                                                }
                                                                                                                break;
                                                                                                            case "profile":
                                                                                                                if (userDocCommand.reviewStatus.equals("Rejected")) {
                                                                                                                    isResellerDocsRejected = true;
                                                                                                                }
                                                                                                                break;

                                                                                                        }

                                                                                                    }

                                                                                                } else {
                                                                                                    MyToast.makeMyToast(LoginActivity.this, "Retailer KYC documents are not found.", Toast.LENGTH_LONG);
                                                                                                }
                                                                                            } else {
                                                                                                MyToast.makeMyToast(LoginActivity.this, "Retailer KYC documents are not found.", Toast.LENGTH_LONG);
                                                                                            }

                                                                                        }

                                                                                        // Rejected documents clear the stored reseller id
                                                                                        // and the keep-login flag, so the next start shows
                                                                                        // this form and the skip comparison cannot match.
                                                                                        // The re-upload screen then opens with the profile
                                                                                        // already stored in RegistrationData.
                                                                                        if (isResellerDocsRejected) {
                                                                                            RegistrationData.setEditUserProfile(resellerLoginInfo.userInfo);
                                                                                            UserSession.setResellerId(activity, null);
                                                                                            UserSession.setKeepLoginUser(activity, false);
                                                                                            Intent resellerDocs = new Intent(activity, ReuploadResellerMissingDocumentsActivity.class);
                                                                                            startActivity(resellerDocs);
                                                                                        } else {
                                                                                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                                                                            alert.setIcon(R.drawable.alert_icon);
                                                                                            alert.setTitle("Alert!");
                                                                                            alert.setMessage("The documents are still under review.");
                                                                                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                                    dialog.dismiss();
                                                                                                }
                                                                                            }).show();
                                                                                        }
                                                                                    } else {
                                                                                        MyToast.makeMyToast(LoginActivity.this, "Unable to find retailer kyc details.", Toast.LENGTH_LONG);
                                                                                    }
                                                                                } else {
                                                                                    // Fingerprint data must be non-empty. With the
                                                                                    // 24-hour skip active, the session is kept and the
                                                                                    // main screen opens; otherwise the scanner activity
                                                                                    // for the chosen device runs the verification.
                                                                                    if ((fingerprintURL != null) && (!fingerprintURL.isEmpty())) {

                                                                                        if (skipFingerprintValidation) {
                                                                                            UserSession.setKeepLoginUser(activity, true);
                                                                                            Intent i = new Intent(activity, NavigationMainActivity.class);
                                                                                            startActivity(i);
                                                                                        } else {
                                                                                            fingerPrintVerification();
                                                                                        }

                                                                                    } else {
                                                                                        fingerprintNotFoundAlert();
                                                                                    }
                                                                                }

                                                                            } else {

                                                                                // When KYC has not been updated, the stored reseller
                                                                                // id and the keep-login flag are cleared before the
                                                                                // user is sent to KYC registration, so the next
                                                                                // start neither skips the form nor skips the
                                                                                // fingerprint check.
                                                                                UserSession.setResellerId(activity, null);
                                                                                UserSession.setKeepLoginUser(activity, false);
                                                                                updateResellerKyc();
                                                                            }
                                                                        } else {

                                                                            // Non-retailer roles are kept logged in, so later
                                                                            // starts go directly to the main screen through the
                                                                            // kept-session check.
                                                                            UserSession.setKeepLoginUser(activity, true);
                                                                            MyToast.makeMyToast(LoginActivity.this, "Successful login", Toast.LENGTH_LONG);
                                                                            startNavigationActivity();

                                                                        }
                                                                    }
                                                                } else {
                                                                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                                                                    // An INVALID_SESSION status sends the user back
                                                                    // through the login redirect helper; any other
                                                                    // status is shown in a toast as received.
                                                                    if (resellerLoginInfo.status.equals("INVALID_SESSION")) {
                                                                        ReDirectToParentActivity.callLoginActivity(LoginActivity.this);
                                                                    } else
                                                                        MyToast.makeMyToast(LoginActivity.this, "Status:" + resellerLoginInfo.status, Toast.LENGTH_LONG);
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void failure(RestServiceHandler.ErrorCode errorCode, final String message) {
                                                            // IO failures are reported to the user as network
                                                            // unreachable. Every failure is also posted as a bug
                                                            // report, and the progress dialog is ended.
                                                            if (message.contains("Unknown IO Exception Cause")) {
                                                                MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                                                            }
                                                            BugReport.postBugReport(activity, "dev.team@mail.example;qa.team@mail.example",
                                                                    "ERROR" + errorCode + "STATUS:" + message, "LoginActivity- GET USER INFO", false);
                                                            ProgressDialogUtil.stopProgressDialog(progressDialog);
                                                        }
                                                    });
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                                                    BugReport.postBugReport(activity, "dev.team@mail.example;qa.team@mail.example",
                                                            "Message:" + e.getMessage() + ",Cause:" + e.getCause(), "LoginActivity", false);

                                                }
                                            }
                                        }
                                    });
                                }
                            }

                        };
                        t.start();
                    }else if (userLoginResult.status.equals("Application version not supported, please update")){
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        alert.setIcon(R.drawable.alert_icon);
                        alert.setTitle("Alert!");
                        alert.setMessage("Application version not supported, please update.");
                        alert.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                checkLatestApk();
                            }
                        }).show();
                        ProgressDialogUtil.stopProgressDialog(progressDialog);
                    }else if(userLoginResult.status.contains("Previous Sessions found")){
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        alert.setIcon(R.drawable.alert_icon);
                        alert.setTitle("Alert!");
                        alert.setMessage("\n Sorry, you are already logged in on another device.\nDo you want to logout from previous device?");
                        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                isForceLogoutFromAPP = true;
                                loginApiCalled();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                isForceLogoutFromAPP = false;
                            }
                        }).show();
                        ProgressDialogUtil.stopProgressDialog(progressDialog);
                    } else if (userLoginResult.status.contains("3 invalid login attempts")|| userLoginResult.status.contains("Password expired")){
                        UserSession.setResellerName(activity, uname.getText().toString());
                        Intent intent = new Intent(activity, RecoveryPasswordActivity.class);
                        ProgressDialogUtil.stopProgressDialog(progressDialog);
                        startActivity(intent);

                    }else{
                        // Any other status is shown after the generic login label, for example
                        // "<label>, Wrong password" when the server returns "Wrong password".
                        MyToast.makeMyToast(activity, getResources().getString(R.string.user_login) + ", " + userLoginResult.status, Toast.LENGTH_SHORT);
                        ProgressDialogUtil.stopProgressDialog(progressDialog);
                    }

                }

                @Override
                public void failure(RestServiceHandler.ErrorCode errorCode, final String message) {

                    // The dialog is stopped first, so the screen stays usable whatever the failure
                    // message contains.
                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                    if (message.contains("Unknown IO Exception Cause")) {
                        MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);

                    }
                    BugReport.postBugReport(activity, "dev.team@mail.example;qa.team@mail.example",
                            "ERROR" + errorCode + "STATUS:" + message, "LoginActivity", false);

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            ProgressDialogUtil.stopProgressDialog(progressDialog);
            BugReport.postBugReport(activity, "dev.team@mail.example;qa.team@mail.example",
                    "Message:" + e.getMessage() + ",Cause:" + e.getCause(), "LoginActivity", false);
        }

    }

    /**
     * An exception from either provider query counts as disabled, so the result is false unless at
     * least one provider is confirmed on.
     */
    public boolean canGetLocation() {

        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        return gpsEnabled || networkEnabled;
    }

    public void getLastLocation() {
        // Continues if either fine or coarse location is granted, but asks only for fine when both
        // are missing. The request is asynchronous, so this call returns without reading a
        // location.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);

            return;
        }
        // The cached location can be null; in that case RegistrationData keeps whatever
        // coordinates it already had.
        Task<Location> task = fusedLocationProviderClient.getLastLocation();

        task.addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {

                if (location != null) {
                    RegistrationData.setPostLatitude(location.getLatitude());
                    RegistrationData.setPostLongitude(location.getLongitude());
                }
            }
        });

    }

    /**
     * Shown when the reseller record carries no fingerprint data. OK only closes it, so the user
     * stays on the login form.
     */
    private void fingerprintNotFoundAlert()
    {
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
     * Starts the scanner activity for the stored device key, passing the loginVerification
     * scanning type and the fingerprint location as extras. A key that matches no case starts
     * nothing.
     */
    private void fingerPrintVerification()
    {
        switch (UserSession.getFpDevice(LoginActivity.this))
        {
            case "MantraMFS100":
                Intent intent = new Intent(activity, MFS100Test.class);
                intent.putExtra("ScanningType","loginVerification");
                intent.putExtra("fingerPrintUrl",fingerprintURL);
                activity.startActivity(intent);
                break;
            case "StartekFM":

                Intent startekIntent = new Intent(activity, FingerPrintScannerActivity.class);
                // Only this branch clears the task when it starts, which removes the login screen
                // from the back stack; the other three leave it underneath.
                startekIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startekIntent.putExtra("ScanningType","loginVerification");
                startekIntent.putExtra("fingerPrintUrl",fingerprintURL);
                activity.startActivity(startekIntent);
                break;
            case "Futronic":
                Intent futronicIntent = new Intent(activity, TelleRixDemoUsbHostActivity.class);
                futronicIntent.putExtra("ScanningType","loginVerification");
                futronicIntent.putExtra("fingerPrintUrl",fingerprintURL);
                activity.startActivity(futronicIntent);
                break;
            case "MantraMFS500":
                Intent mfs500Intent = new Intent(activity, MFS500.class);
                mfs500Intent.putExtra("ScanningType","loginVerification");
                mfs500Intent.putExtra("fingerPrintUrl",fingerprintURL);
                activity.startActivity(mfs500Intent);

                break;
        }
    }

    /**
     * Collects missing permissions: fine location, camera, and storage read, which is added only
     * when camera is missing. Returns true when nothing is missing; otherwise it asks for all of
     * them in one prompt and returns false, with results delivered later under
     * REQUEST_ID_MULTIPLE_PERMISSIONS.
     */
    private boolean checkAndRequestPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        // Read external storage is requested together with the camera.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * First sets the static ip to the Wi-Fi address, then scans every interface and returns the
     * first non-loopback IPv4 address, storing it in ip as well. If there is no such address, or a
     * SocketException occurs, it returns null; onCreate then overwrites ip with that null.
     */
    public String getLocalIpAddress() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    Log.i("", "111 inetAddress.getHostAddress(): " + inetAddress.getHostAddress());
                    // IPv6 and loopback entries are skipped. When several addresses qualify,
                    // interface order decides which one is returned.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        Log.i("", "111 return inetAddress.getHostAddress(): " + inetAddress.getHostAddress());
                        ip = inetAddress.getHostAddress();
                        System.out.println("newip"+inetAddress.getHostAddress());
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {

            ex.printStackTrace();

        }
        return null;
    }

    /**
     * The pattern must match the one in getLoggedInDuration, which parses text in this format. HH
     * is the 24-hour clock, and the time is the device's local time.
     */
    public static String getCurrentDateTime() {
        // Get the current date and time using LocalDateTime
        LocalDateTime currentDateTime = LocalDateTime.now();

        // Define a custom date format using DateTimeFormatter
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

        // Format the date-time using the defined format
        String formattedDateTime = currentDateTime.format(formatter);

        System.out.println("Current date and time: " + formattedDateTime);

        return formattedDateTime;
    }

    /**
     * Parses the stored first-login time and the current time with one pattern and returns the
     * whole seconds between them. For example, 09:15:00 and 10:15:30 on the same day give 3630.
     * Text in any other format makes parse throw DateTimeParseException, and null fails as well,
     * which is why the caller checks for null first.
     */
    public static long getLoggedInDuration(Activity activity){
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
        String firstTimeLoginDate = UserSession.getFirstTimeLoginDate(activity);
        System.out.println("firstLoginDate"+firstTimeLoginDate);

        String currentdate = getCurrentDateTime();
        LocalDateTime date1 = LocalDateTime.parse(firstTimeLoginDate, formatter);
        LocalDateTime date2 = LocalDateTime.parse(currentdate, formatter);
        Duration duration = Duration.between(date1, date2);

        return duration.getSeconds();
    }

    /**
     * Finishing here removes the login screen, so pressing back on the main screen does not return
     * to it.
     */
    private void startNavigationActivity()
    {
        Intent intent= new Intent(LoginActivity.this, NavigationMainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Finishes after launching, so the KYC screen replaces this one instead of sitting above it.
     */
    private void updateResellerKyc()
    {
        Intent intent = new Intent(LoginActivity.this, ResellerKYCRegistrationActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Left empty, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Builds a content URI for the downloaded package through FileProvider and hands it to the
     * system installer with read access granted. The authority must match a provider declared in
     * the app manifest. The path is the same one downloadLatestApk writes to, because the
     * downloads directory name resolves to Download under the same external files dir, so the two
     * names must change together.
     */
    private void installNewVersionApk() {
        File file = new File(context.getExternalFilesDir( null) + "/Download/APK/Telcorp_Latest_App.apk");
        System.out.println("FILE PATH: " + file);
        Uri applicationUri = FileProvider.getUriForFile(activity, "com.github.mikephil.charting.provider", file);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(applicationUri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);

        System.out.println("installing application");
    }

    /**
     * Reads the DownloadManager status column for the stored downloadId. Returns 1000 when no row
     * matches, which includes the case where nothing has been queued yet.
     */
    private int getDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(query);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(columnIndex);
            return status;
        }
        return 1000;
    }

    /**
     * Asks the server for the newest package file name, then starts DownloadNewVersion with a URL
     * made from the server address, a fixed folder path and that name. An empty name only shows a
     * toast. The wait dialog is stopped in each completed branch and on failure.
     */
    private void checkLatestApk() {

        if (showAppUpdateAlert) {
            RestServiceHandler restServiceHandler = new RestServiceHandler();
            latestApkProgressDialog= ProgressDialogUtil.startProgressDialog(activity, "Please wait ");
            try {
                restServiceHandler.getLatestAPK(new RestServiceHandler.Callback() {
                    @Override
                    public void success(DataModel.DataType type, List<DataModel> data) {

                        String resultLink = "";
                        UserLogin userLogin = (UserLogin) data.get(0);
                        if(userLogin!=null){
                            // Only the first entry of result is used as the file name; if it is
                            // null, resultLink stays empty and the not-found toast follows.
                            if(userLogin.result.get(0)!=null)
                            {
                                resultLink = userLogin.result.get(0);
                                System.out.println("resultLink--> " + resultLink);
                            }

                            if ((resultLink != null) && (!resultLink.isEmpty())) {
                                String fileUrl = "http://" + Constants.serverAddress("203.0.113.41") + "/APK_versions/Latest_APK/" +resultLink;
                                System.out.println("FILE URL: " + fileUrl);
                                new DownloadNewVersion(activity).execute(fileUrl);
                                ProgressDialogUtil.stopProgressDialog(latestApkProgressDialog);
                            }
                            else {
                                Toast.makeText(activity, "Download path is not found", Toast.LENGTH_SHORT).show();
                                ProgressDialogUtil.stopProgressDialog(latestApkProgressDialog);
                            }

                        }


                    }
                    @Override
                    public void failure(RestServiceHandler.ErrorCode errorCode, final String message) {
                        ProgressDialogUtil.stopProgressDialog(latestApkProgressDialog);
                        BugReport.postBugReport(activity, "dev.team@mail.example;qa.team@mail.example",
                                "Error: " + errorCode + "\n Status: " + message, "GetLatestAPK: NavigationMainActivity: Failure", false);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                ProgressDialogUtil.stopProgressDialog(latestApkProgressDialog);
                BugReport.postBugReport(activity, "dev.team@mail.example;qa.team@mail.example",
                        "Message: " + e.getMessage() + "\n Cause: " + e.getCause(), "GetLatestAPK: NavigationMainActivity- IOException", false);

            }
        }
        else {
            MyToast.makeMyToast(activity, "NO UPDATE", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Shows a prompt that cannot be dismissed. Update passes the link straight to
     * downloadLatestApk; Not Now closes it and nothing else happens.
     */
    private void downloadLatestAPKWithLaterOption(final String link) {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("App Update Alert!");
        alert.setIcon(R.drawable.alert_icon);
        alert.setCancelable(false);
        alert.setMessage("\n There is a newer version of the Telcorp Android Application available. Update now?");
        alert.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String fileUrl = link;
                System.out.println("FILE URL: " + fileUrl);
                downloadLatestApk(fileUrl);
            }
        }).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Empties the app's Download/APK folder, or creates it if missing, then queues a
     * DownloadManager request into it. The request carries the session key as a SESSIONID header,
     * and the returned id is kept for getDownloadStatus.
     */
    private void downloadLatestApk(String filename) {

        // Check for external storage permissions
        MarshMallowPermission marshMallowPermission = new MarshMallowPermission(activity);
        if (!marshMallowPermission.checkPermissionForExternalStorage()) {
            marshMallowPermission.requestPermissionForExternalStorage();
        }

        File folder = new File(context.getExternalFilesDir(null), "Download/APK");
        File directory = new File( folder.getAbsolutePath());
        System.out.println("Directory;"+directory+"\n Upload Directory: " + folder);

        // Deleting the old files first leaves the folder with only the new package, under the
        // fixed name that installNewVersionApk looks for.
        if( directory.exists() ) {
            if (directory.isDirectory()) {
                String[] children = directory.list();
                if (children != null |children.length != 0) {
                    for (int i = 0; i < children.length; i++) {
                        new File(directory, children[i]).delete();
                    }
                }
            }
        }
        else {
            directory.mkdirs();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(filename));
        // The server receives the current session key with the download, taken from UserSession at
        // the time the request is queued.
        request.addRequestHeader("SESSIONID", UserSession.getSessionKey(activity));
        // Allows Wi-Fi and mobile networks, including roaming and metered links, and shows a
        // notification when the download completes.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);
        request.setAllowedOverMetered(true);
        request.setDescription("Downloading...");
        request.setTitle("Telcorp_Latest_App.apk");
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS+"/APK", "Telcorp_Latest_App.apk");

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // enqueue returns at once; the download runs under the system's download service, and only
        // its id is kept here.
        downloadId = manager.enqueue(request);
    }

    /**
     * Returns the system's low-memory flag. With a null context or no ActivityManager it answers
     * true, so onResume then shows the low-memory toast.
     */
    public static boolean isLowMemory(Context context) {
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            if (activityManager != null) {
                activityManager.getMemoryInfo(memoryInfo);
                return memoryInfo.lowMemory;
            }
        }

        return true;
    }

    /**
     * Each time the screen returns, for example from location settings, this repeats the location
     * and kept-session checks from onCreate, and adds a network check and a low-memory toast.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (canGetLocation()) {

            getLastLocation();

        } else {

            showSettingsAlert();

        }


        CheckNetworkConnection.cehckNetwork(this);

        if (isLowMemory(this)) {
            MyToast.makeMyToast(LoginActivity.this, "Low memory...", Toast.LENGTH_SHORT).show();
        }

        boolean isKeepSession = UserSession.getKeepLoginUser(activity);
        // A kept session with the matching version jumps to the main screen again here, so coming
        // back to this activity with a valid session does not leave the user on the form.
        if (isKeepSession) {
            System.out.println("Login..... direct");
            String appVersion = UserSession.getAppVersion(activity);
            if (appVersion.equalsIgnoreCase("2.9.4")) {
                Intent i = new Intent(activity, NavigationMainActivity.class);
                startActivity(i);
                finish();
            }
        } else {
            // Without a kept session, the guest id is restored in the shared static, replacing any
            // session id left from earlier.
            NavigationMainActivity.SESSIONID= "YOUR_GUEST_SESSION_ID";
            UserSession.setEnableFingerprintDevice(activity, true);
        }

    }

    /**
     * Uppercase hex digits indexed by nibble value; bytesToHex lowercases its result afterwards.
     */
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two hex characters, high nibble first. For example, byte -1 masks to 255,
     * giving indexes 15 and 15, so "FF", lowercased to "ff"; byte 10 gives indexes 0 and 10, so
     * "0a". An empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {

        char[] hexChars = new char[bytes.length * 2];

        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns negative bytes into values from 0 to 255, so the shift and
            // the low-nibble index both stay within the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        String s = new String(hexChars);
        return s.toLowerCase();
    }
}
