/*
 * Lets a user whose profile is being edited capture a new thumb and index fingerprint and upload
 * them again. onCreate reads the profile from RegistrationData, notes the ids of the fingerprint
 * documents it already has, and wires the buttons. Each capture button opens the scanner activity
 * for the configured device with request code 200, and onActivityResult then shows whatever thumb
 * and index drawables RegistrationData now holds. Upload turns those drawables into document
 * commands and sends each one's bytes to shard storage, then updates the document record over
 * REST. It then calls postcomplteDocuments, which asks the server to close the upload and picks a
 * success or failure alert from the status it returns.
 */
package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.UserLogin;
import com.norvabex.data.UserRegistration;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.restapis.ShardServiceHandler;
import com.norvabex.util.BugReport;
import com.norvabex.util.CheckNetworkConnection;
import com.norvabex.util.MyToast;
import com.norvabex.util.PictureUtility;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.ReDirectToParentActivity;
import com.norvabex.util.UserSession;
import com.telleRix.TelleRixDemoUsbHostActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ReUploadUserFingerprintUsingShard extends AppCompatActivity
{

    Button uploadFingerprint, captureThumbFingerprint, captureIndexFingerprint;
    ImageButton backImageButton;
    TextView userNameView;
    ImageView thumbFingerImage, indexFingerImage;
    UserRegistration registration = new UserRegistration();
    /**
     * Alias for this, so the anonymous listeners and callbacks below can reach the activity;
     * inside them "this" is the listener object.
     */
    Activity activity = this;
    /**
     * Prefix for the generated file names, taken from userName, else fullName. It stays empty when
     * the profile or both names are missing, which gives names such as "_thumb_fingerPrint_42;".
     */
    String prefixUname = "";
    /**
     * Counts successful updateDocument callbacks. The upload counts as finished once this equals
     * the size of tempUploadedDocsMapList.
     */
    int imageUploadSuccessCount = 0;
    List<UserRegistration.UserDocCommand> docsList =  new ArrayList<>();
    /**
     * isThumbUploaded and isIndexUploaded turn true once onActivityResult finds the matching
     * drawable. isFingerprint turns true when a scanner is launched.
     */
    Boolean isThumbUploaded = false, isIndexUploaded = false, isFingerprint = false;
    int uploadedCommands = 0;
    /**
     * Chosen once per screen visit, so the thumb and index file names share one suffix and keep it
     * across repeated upload taps.
     */
    Long randomNumber;
    /**
     * Shared by both capture buttons, so a tap on either one blocks both buttons for the next 5
     * seconds.
     */
    private long mLastClickTime = 0;
    /**
     * Ids in the profile's document order. collectUploadedFingerprintData gives the first id to
     * the thumb command and the second to the index command.
     */
    List<String> existFingerprintDocIds = new ArrayList<>();
    /**
     * Keyed by file name without the trailing ';'. Both names reuse randomNumber, so a second
     * upload tap overwrites the same two keys instead of adding new ones.
     */
    Map<String, UserRegistration.UserDocCommand> tempUploadedDocsMapList = new HashMap<>();
    ProgressDialog progressDialog, uploadingDialog, statusCheckDialog, uploadProgressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_user_fingerprint);

        userNameView = findViewById(R.id.user_name);

        // If this returns null, userId and postTempToken stay null and the name view keeps its
        // layout text.
        registration = RegistrationData.getEditUserProfile();
        if (registration != null) {
            // The display name and prefix are set only when the profile carries a userId.
            if(registration.userId != null) {
                userId = registration.userId;
                if (registration.userName != null) {
                    userNameView.setText(registration.userName);
                    prefixUname = registration.userName;
                } else if (registration.fullName != null) {
                    userNameView.setText(registration.fullName);
                    prefixUname = registration.fullName;
                }
            }
            // A fingerprint document counts as existing when its docFiles contains "index" or
            // "thumb" anywhere in the text. Ids are added in list order, and that order decides
            // which capture reuses which id.
            if (registration.userDocs != null && registration.userDocs.size() != 0)
            {
                for (UserRegistration.UserDocCommand docCommand : registration.userDocs){
                    if (docCommand.docType.equals("fingerprints")){
                        if (docCommand.docFiles.contains("index") || docCommand.docFiles.contains("thumb")){
                            existFingerprintDocIds.add(docCommand.docId);
                        }
                    }
                }
            }
            // A temp token already on the profile is reused. Otherwise a fresh random UUID is
            // made. The token ends up in every document command and in the shard storage path.
            if (registration.tempUserToken != null)
                postTempToken = registration.tempUserToken;
            else
                postTempToken = UUID.randomUUID().toString();
        }

        uploadFingerprint = findViewById(R.id.upload_finger_print);
        backImageButton = findViewById(R.id.back_imgbtn);
        captureThumbFingerprint = findViewById(R.id.capture_thumb_print);
        captureIndexFingerprint = findViewById(R.id.capture_index_finger_print);

        captureThumbFingerprint.setEnabled(true);
        captureIndexFingerprint.setEnabled(true);
        uploadFingerprint.setEnabled(true);

        // Fixed here rather than per tap, so every name built on this screen ends in the same
        // number.
        randomNumber = generateRandomNumber();

        thumbFingerImage = findViewById(R.id.thumb_image);
        indexFingerImage = findViewById(R.id.index_finger_image);

        backImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.finish();
            }
        });

        // Both images must be present; the thumb is checked first, so with neither captured only
        // the thumb message shows.
        uploadFingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RegistrationData.getSubscriberThumbImageDrawable() == null) {
                    MyToast.makeMyToast(activity, "Please upload thumb fingerprint.", Toast.LENGTH_LONG);
                } else if (RegistrationData.getSubscriberIndexImageDrawable() == null) {
                    MyToast.makeMyToast(activity, "Please upload index fingerprint.", Toast.LENGTH_LONG);
                } else {
                    // Both drawables are non-null at this point, so the list normally holds two
                    // commands. The empty-list message covers the case where neither drawable was
                    // present when it was built.
                    docsList = collectUploadedFingerprintData();
                    if (docsList != null)
                        if (docsList.size() != 0)
                            UploadDocsDataUsingShard(docsList);
                        else
                            MyToast.makeMyToast(activity, "Please upload fingerprints", Toast.LENGTH_SHORT);
                }
            }
        });

        // Launches the scanner for the thumb. The chosen scanner activity depends on the device
        // string stored in UserSession.
        captureThumbFingerprint.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    // Debounce: with a last tap at elapsedRealtime 10000, a tap at 13000 (3000 ms
                    // later) returns here, and one at 15000 or later goes through.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < (5000)) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // The scanner is not started when the system reports low memory; only a toast
                    // is shown.
                    ActivityManager.MemoryInfo mi = getAvailableMemory();
                    if (!mi.lowMemory)
                    {
                        isFingerprint = true;
                        // Each case starts its own scanner activity with "ScanningType" set to
                        // "Thumb" and request code 200. A device string matching no case launches
                        // nothing, although the click is still timed for the debounce.
                        switch (UserSession.getFpDevice(activity)) {
                            case "Futronic": {
                                Intent intent = new Intent(activity, TelleRixDemoUsbHostActivity.class);
                                intent.putExtra("ScanningType","Thumb");
                                startActivityForResult(intent, 200);
                                break;
                            }
                            case "StartekFM": {
                                Intent intent = new Intent(activity, FingerPrintScannerActivity.class);
                                intent.putExtra("ScanningType","Thumb");
                                startActivityForResult(intent, 200);
                                break;
                            }
                            case "MantraMFS100": {
                                Intent intent = new Intent(activity, MFS100Test.class);
                                intent.putExtra("ScanningType", "Thumb");
                                startActivityForResult(intent, 200);
                                break;
                            }
                            case "MantraMFS500": {
                                Intent intent = new Intent(activity, MFS500.class);
                                intent.putExtra("ScanningType", "Thumb");
                                startActivityForResult(intent, 200);
                                break;
                            }
                        }

                    }
                    else
                    {
                        Toast.makeText(activity,"Low Memory-",Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e)
                {

                }
                catch (Error e)
                {

                }
            }
        });

        // Same flow as the thumb button but with "ScanningType" set to "Index". It shares
        // mLastClickTime and request code 200, so onActivityResult cannot tell the two captures
        // apart and re-reads both images.
        captureIndexFingerprint.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < (5000)) {
                        return;
                    }

                    mLastClickTime = SystemClock.elapsedRealtime();

                    ActivityManager.MemoryInfo mi = getAvailableMemory();
                    if (!mi.lowMemory)
                    {
                        isFingerprint = true;
                        switch (UserSession.getFpDevice(activity)) {
                            case "Futronic": {
                                Intent intent = new Intent(activity, TelleRixDemoUsbHostActivity.class);
                                intent.putExtra("ScanningType", "Index");
                                startActivityForResult(intent, 200);
                                break;
                            }
                            case "StartekFM": {
                                Intent intent = new Intent(activity, FingerPrintScannerActivity.class);
                                intent.putExtra("ScanningType", "Index");
                                startActivityForResult(intent, 200);
                                break;
                            }
                            case "MantraMFS100": {
                                Intent intent = new Intent(activity, MFS100Test.class);
                                intent.putExtra("ScanningType", "Index");
                                startActivityForResult(intent, 200);
                                break;
                            }
                            case "MantraMFS500": {
                                Intent intent = new Intent(activity, MFS500.class);
                                intent.putExtra("ScanningType", "Index");
                                startActivityForResult(intent, 200);
                                break;
                            }
                        }

                    }
                    else
                    {
                        Toast.makeText(activity,"Low Memory-",Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e)
                {

                }
                catch (Error e)
                {

                }
            }
        });
    }

    /**
     * Uploads every command in the map at once. The shard and REST callbacks can arrive in any
     * order, so completion is found by counting successes and not by loop position.
     */
    private void UploadDocsDataUsingShard(List<UserRegistration.UserDocCommand> docsList)
    {
        imageUploadSuccessCount = 0;    // each tap counts its own document updates
        // The key is the part of docFiles before the first ';'. For example,
        // "demo_thumb_fingerPrint_42;" becomes "demo_thumb_fingerPrint_42", and that key is also
        // passed to uploadShardData as the stored name.
        for (UserRegistration.UserDocCommand docCommand : docsList){
            String[] docFilesName = docCommand.docFiles.split(";");
            tempUploadedDocsMapList.put(docFilesName[0], docCommand);
        }
        // The map is published to RegistrationData before any upload starts.
        RegistrationData.setDocumentsMapList(tempUploadedDocsMapList);
        System.out.println("tempdoclist"+tempUploadedDocsMapList);
        // One dialog covers all uploads. It is stopped on the last success or on the first error
        // path reached.
        uploadingDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait, uploading documents...!");
        for (final Map.Entry<String, UserRegistration.UserDocCommand> entry : tempUploadedDocsMapList.entrySet())  {
            // No new uploads are started once the activity is finishing, for example after the
            // back button.
            if (!activity.isFinishing() && entry.getValue() != null )  {
                final UserRegistration.UserDocCommand docCommand = entry.getValue();

                ShardServiceHandler shardServiceHandler = new ShardServiceHandler();
                // Builds the storage folder from the document type and the temp token, e.g.
                // "temp_documents/fingerprints/<token>/". Both commands share one folder and
                // differ only by file name.
                final String prodPicDir = "temp_documents/" + docCommand.docType + "/" + docCommand.tempUserToken + "/";

                System.out.println("fingerprintData"+prodPicDir);
                // Only commands that carry raw image bytes are sent;
                // collectUploadedFingerprintData always fills these from the bitmap.
                if (docCommand.imageEncodedBytes != null) {
                    shardServiceHandler.uploadShardData(entry.getKey(), prodPicDir, docCommand.docFormat, docCommand.imageEncodedBytes, new ShardServiceHandler.Callback() {
                        @Override
                        public void success(String response) {
                            if (response != null) {
                                // Response text is matched by substring, so any body containing
                                // "success" counts as a stored file and moves on to the document
                                // update.
                                if (response.contains("success")) {
                                    RestServiceHandler restServiceHandler = new RestServiceHandler();
                                    try {
                                        restServiceHandler.updateDocument(docCommand, new RestServiceHandler.Callback() {
                                            @Override
                                            public void success(DataModel.DataType type, List<DataModel> data) {
                                                // Example with two entries: the first update
                                                // callback makes the count 1, which is not 2, and
                                                // the second makes it 2, so the images are cleared
                                                // and the completion check runs once.
                                                imageUploadSuccessCount++;
                                                if (imageUploadSuccessCount == tempUploadedDocsMapList.size()) {
                                                    // The shared drawables are cleared only after every
                                                    // document is updated, so a failed attempt keeps the
                                                    // captured images for another try.
                                                    RegistrationData.setSubscriberThumbImageDrawable(null);
                                                    RegistrationData.setSubscriberIndexImageDrawable(null);
                                                    ProgressDialogUtil.stopProgressDialog(uploadingDialog);
                                                    postcomplteDocuments(userId);
                                                    System.out.println("postUserId++" + tempUploadedDocsMapList.size());
                                                }
                                            }

                                            @Override
                                            public void failure(RestServiceHandler.ErrorCode error, String status) {
                                                ProgressDialogUtil.stopProgressDialog(uploadingDialog);
                                                MyToast.makeMyToast(activity, "Could not update re-uploaded document, status: service unreachable", Toast.LENGTH_LONG);
                                            }
                                        });
                                    } catch (IOException e) {
                                        ProgressDialogUtil.stopProgressDialog(uploadingDialog);
                                        MyToast.makeMyToast(activity, "Could not update re-uploaded document, status: service unreachable", Toast.LENGTH_LONG);
                                    }
                                } else if (response.contains("INVALID_SESSION")) {
                                    ProgressDialogUtil.stopProgressDialog(uploadingDialog);
                                    ReDirectToParentActivity.callLoginActivity(activity);
                                } else {
                                    ProgressDialogUtil.stopProgressDialog(uploadingDialog);
                                    postcomplteDocuments(userId);
                                }

                            }
                        }

                        @Override
                        public void failure(ShardServiceHandler.ErrorCode error, String status) {
                            ProgressDialogUtil.stopProgressDialog(uploadingDialog);
                            postcomplteDocuments(userId);
                        }
                    });
                }
            }
        }
    }

    /**
     * Set in onCreate from the profile. It stays null when no profile or userId was found.
     */
    String userId;
    String postTempToken;
    /**
     * Asks the server to close the document upload for this user and maps the returned status to
     * an alert. Every alert's Ok button finishes this screen and opens NavigationMainActivity.
     */
    private void postcomplteDocuments(String postUserId) {
        RestServiceHandler serviceHandler = new RestServiceHandler();
        try {
            // The status dialog opens only for a live activity and a non-null id, but the request
            // below is sent either way.
            if (!activity.isFinishing() && postUserId != null)
                statusCheckDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait, checking upload documents status...!");
            serviceHandler.postDocumentUploadComplete(postUserId, new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType type, List<DataModel> data) {
                    // The reply is read as its first element cast to UserLogin.
                    UserLogin userLogin = (UserLogin) data.get(0);
                    System.out.println("postDocumentUploadComplete Response: " + userLogin.status);
                    // "success" must match exactly, while the other known statuses below are
                    // compared without regard to case.
                    if ("success".equals(userLogin.status)) {
                        if (!activity.isFinishing())
                        {
                            ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                            documentsUploadedSuccessAlert();
                        }
                    }
                    else if ("Documents upload is not pending for this user".equalsIgnoreCase(userLogin.status)) {
                        if (!activity.isFinishing()) {
                            ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                            documentsUploadedSuccessAlert();
                        }
                    } else if ("User documents not uploaded properly, please retry".equalsIgnoreCase(userLogin.status) ||
                            "Could not find user".equalsIgnoreCase(userLogin.status)) {

                        if (!activity.isFinishing()) {
                            ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle("Alert!");
                            alertDialog.setIcon(R.drawable.alert_icon);
                            alertDialog.setMessage("Documents upload failed.");
                            alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    activity.finish();
                                    Intent intent = new Intent(activity, NavigationMainActivity.class);
                                    startActivity(intent);
                                }
                            });
                            alertDialog.show();
                        }
                    } else {

                        // A "failed" status whose reason contains "404" or the name-resolution
                        // message is treated as success. For example, status "failed" with reason
                        // "HTTP 404" shows the success alert and no bug report is sent.
                        if (userLogin.status != null && userLogin.reason != null && userLogin.status.equals("failed")
                                && (userLogin.reason.contains("404") || userLogin.reason.contains("Exception scheduler: Temporary failure in name resolution"))) {
                            if (userLogin.status.equals("failed") && userLogin.reason.contains("404")) {
                                if (!activity.isFinishing()) {
                                    ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                                    documentsUploadedSuccessAlert();
                                }
                            } else if (userLogin.status.equals("failed")
                                    && userLogin.reason.contains("Exception scheduler: Temporary failure in name resolution")
                                    && !activity.isFinishing()) {
                                ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                                documentsUploadedSuccessAlert();
                            }
                        } else {
                            // Any other answer is reported as a bug. A failed status from the scheduler is
                            // shown as success, anything else as an alert with the status.
                            String status = "Re-Upload Documents Status: " +userLogin.status + " Reason: "+ userLogin.reason + " userId: " +postUserId;
                            BugReport.postBugReportFromREST("bug-reports@support.example",
                                    status, "URL: user_document_upload_complete", false);

                            // This check is wider than the one above: any reason containing
                            // "Exception scheduler" with a "failed" status, compared without
                            // regard to case, also shows success, after the report is sent.
                            if (userLogin.status != null && userLogin.reason != null
                                    && userLogin.reason.contains("Exception scheduler") && userLogin.status.equalsIgnoreCase("failed")) {
                                if (!activity.isFinishing()) {
                                    ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                                    documentsUploadedSuccessAlert();
                                }
                            } else if (!activity.isFinishing()) {
                                ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setCancelable(false);
                                alertDialog.setIcon(R.drawable.alert_icon);
                                alertDialog.setTitle("Alert");
                                alertDialog.setMessage("User documents upload status: " + userLogin.status);

                                // Setting OK Button
                                alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        activity.finish();
                                        Intent intent = new Intent(activity, NavigationMainActivity.class);
                                        startActivity(intent);
                                    }
                                });
                                alertDialog.show();
                            }
                        }
                    }
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode error, String status)
                {
                    // A request failure stops the dialog and files a bug report. No alert is
                    // shown, so the user stays on this screen.
                    ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                    BugReport.postBugReport(activity,
                            "bug-reports@support.example",
                            "Error: " + error+ " Status: " + status,
                            "user_document_upload_complete - Failure", false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled, so the only way out is Ok. Ok finishes this activity and
     * starts NavigationMainActivity. finish only schedules the close, so the startActivity call
     * that follows still runs.
     */
    private void documentsUploadedSuccessAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Success");
        alertDialog.setIcon(R.drawable.success_icon);
        alertDialog.setMessage("Documents are uploaded successfully.");

        // Setting OK Button
        alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.finish();
                Intent intent = new Intent(activity, NavigationMainActivity.class);
                startActivity(intent);
            }
        });
        alertDialog.show();
    }

    /**
     * Builds one command for each image present in RegistrationData, thumb first, then index,
     * giving zero, one or two entries.
     */
    private List<UserRegistration.UserDocCommand> collectUploadedFingerprintData() {
        List<UserRegistration.UserDocCommand> userDocCommandList = new ArrayList<>();
        if (RegistrationData.getSubscriberThumbImageDrawable() != null) {
            UserRegistration.UserDocCommand docCommand = new UserRegistration.UserDocCommand();
            // File name is prefix, image kind and random number, ending in ';'. With prefix "demo"
            // and 42 this gives "demo_thumb_fingerPrint_42;", and UploadDocsDataUsingShard later
            // splits on that ';'.
            docCommand.docFiles = prefixUname+"_thumb_fingerPrint_"+randomNumber+";";
            docCommand.docType = "fingerprints";
            docCommand.docFormat = "jpeg";
            docCommand.reviewStatus = "Accepted";
            docCommand.userId = userId;
            docCommand.tempUserToken = postTempToken;
            // The thumb reuses the first existing fingerprint document id. With none on the
            // profile, docId is left unset.
            if (existFingerprintDocIds.size() >= 1)
                docCommand.docId = existFingerprintDocIds.get(0);

            // The bitmap is encoded twice: as a string kept in imageData and as bytes in
            // imageEncodedBytes. Only the bytes are sent to shard storage.
            Bitmap bitmap = PictureUtility.drawableToBitmap(RegistrationData.getSubscriberThumbImageDrawable());
            String encodedImage = PictureUtility.encodePicutreBitmap(bitmap);

            docCommand.imageEncodedBytes = PictureUtility.encodePicutreBitmapToBytes(bitmap);
            docCommand.imageData = encodedImage;
            userDocCommandList.add(docCommand);
        }

        if (RegistrationData.getSubscriberIndexImageDrawable() != null) {
            UserRegistration.UserDocCommand docCommand = new UserRegistration.UserDocCommand();
            docCommand.docFiles = prefixUname+"_index_fingerPrint_"+randomNumber+";";
            docCommand.docType = "fingerprints";
            docCommand.docFormat = "jpeg";
            docCommand.reviewStatus = "Accepted";
            docCommand.userId = userId;
            docCommand.tempUserToken = postTempToken;
            // The index reuses an id only when at least two existed. With exactly one, only the
            // thumb command carries an id.
            if (existFingerprintDocIds.size() >= 2) {
                docCommand.docId = existFingerprintDocIds.get(1);
                System.out.println("doc01"+docCommand.docId);
            }
            Bitmap bitmap = PictureUtility.drawableToBitmap(RegistrationData.getSubscriberIndexImageDrawable());
            String encodedImage = PictureUtility.encodePicutreBitmap(bitmap);

            docCommand.imageEncodedBytes = PictureUtility.encodePicutreBitmapToBytes(bitmap);
            docCommand.imageData = encodedImage;
            userDocCommandList.add(docCommand);

        }
        return userDocCommandList;
    }

    @Override
    protected void onResume(){
        // The network check runs on every resume, including the return from a scanner activity.
        super.onResume();
        CheckNetworkConnection.cehckNetwork(this);
    }

    /**
     * Takes a fresh snapshot of system memory on each call. The capture buttons read only its
     * lowMemory flag.
     */
    private ActivityManager.MemoryInfo getAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    List<Drawable> imagesList;
    String fileName, filename1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            // Rebuilt on each result, holding whichever of the two images are currently present.
            imagesList = new ArrayList<>();
            if (RegistrationData.getSubscriberThumbImageDrawable() != null) {
                isThumbUploaded = true;
                thumbFingerImage.setVisibility(View.VISIBLE);
                thumbFingerImage.setImageDrawable(RegistrationData.getSubscriberThumbImageDrawable());
                imagesList.add(RegistrationData.getSubscriberThumbImageDrawable());
                // The index button is enabled again once a thumb image exists.
                captureIndexFingerprint.setEnabled(true);
            }
            if (RegistrationData.getSubscriberIndexImageDrawable() != null) {
                isIndexUploaded = true;
                indexFingerImage.setVisibility(View.VISIBLE);
                indexFingerImage.setImageDrawable(RegistrationData.getSubscriberIndexImageDrawable());
                imagesList.add(RegistrationData.getSubscriberIndexImageDrawable());
            }
        }
    }

    /**
     * Math.round of a value in [0, 1000) gives 0 to 1000 inclusive. For example, 0.4217 × 1000 =
     * 421.7, which rounds to 422.
     */
    private long generateRandomNumber() {
        Math.random();
        return Math.round(Math.random() * 1000);
    }

    /**
     * Back only finishes this activity, the same as the back image button; the superclass handler
     * is not called.
     */
    @Override
    public void onBackPressed()
    {
        activity.finish();
    }

}
