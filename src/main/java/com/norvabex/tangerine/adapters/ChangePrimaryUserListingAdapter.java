/*
 * Binds an array of UserRegistration records to rows of the item_list_for_user layout and attaches
 * two click handlers per row that lead the user into fingerprint or identity re-verification.
 * getView fills the text fields from each record, turning nulls into empty text or "NA" so that a
 * recycled row does not keep the previous text, hides the upload button and shows the
 * primary-number block. The edit handler reads the configured scanner model through UserSession
 * and, after a confirmation dialog, starts the matching scanner activity with the record's
 * fingerprint URL as an extra. The upload handler first checks document review status and reseller
 * roles, then picks a re-upload, NIN or passport flow by registration type and identity kind. Both
 * handlers set flags and the selected user on RegistrationData before starting the next activity,
 * and the adapter fields postFingerprintUrl and notAllowedToUpdate are shared by every row.
 */
package com.norvabex.tangerine.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.Subscription;
import com.norvabex.data.UserRegistration;
import com.norvabex.tangerine.activities.FingerPrintScannerActivity;
import com.norvabex.tangerine.activities.MFS100Test;
import com.norvabex.tangerine.activities.MFS500;
import com.norvabex.tangerine.activities.ReUploadUserFingerprintUsingShard;
import com.norvabex.tangerine.activities.ReverificationNINScannerActivity;
import com.norvabex.tangerine.activities.ScanNowPassportImageActivity;
import com.norvabex.util.MyToast;
import com.norvabex.util.UserSession;
import com.telleRix.TelleRixDemoUsbHostActivity;

/**
 * This class for show listing on user
 * and showing data to particular layout
 * */
public class ChangePrimaryUserListingAdapter extends ArrayAdapter{
    /**
     * Activity used to inflate rows, build dialogs and start the follow-up activities.
     */
    public Activity activity = null;
    /**
     * Same array handed to the superclass; getView reads rows through getItem rather than through
     * this field.
     */
    UserRegistration[] userRegistrations;
    UserRegistration userRegistration;
    UserRegistration data;
    /**
     * Fingerprint URL of the row whose edit button was pressed last. It is shared by all rows,
     * starts empty, and is read by the Verify dialog handlers when they build the scanner intent.
     */
    String postFingerprintUrl = "";
    /**
     * Becomes true once an upload click finds a record whose documents are all "Upload Pending".
     * This adapter does not set it back to false, so clicks on other rows later still see it as
     * true.
     */
    Boolean notAllowedToUpdate = false;
    /**
     * The layout id given to the superclass matches the one inflated in getView, and the users
     * array becomes the adapter's data, so position n shows users[n].
     */
    public ChangePrimaryUserListingAdapter(Activity context,UserRegistration[] users) {
        super(context, R.layout.item_list_for_user, users);
        activity = context;
        userRegistrations = users;
    }

    /**
     * Requests a garbage collection run; the level argument is not used.
     */
    public void onTrimMemory(int level) {
        System.gc();
    }

    /**
     * Returns the row view for one position, reusing convertView when the list supplies one. Text
     * fields are filled from the record at that position, and both buttons get fresh listeners
     * that capture that record, so a recycled row acts on the user it currently shows.
     */
    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View rowView = convertView;
        // Inflate only when there is no view to recycle; with a null root the attach flag has no
        // effect and the new row itself is returned.
        if(rowView == null)
        {
            LayoutInflater  inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_list_for_user, null, true);
        }

        {
            // Final so that the click listeners below can capture this row's record.
            final UserRegistration rowItem = (UserRegistration) getItem(position);
            // A null item leaves the view as inflated or as last bound, with no new listeners.
            if(rowItem != null) {
                Button upload = rowView.findViewById(R.id.upload_fingerprint);
                // The upload button is hidden on every bind, and the primary-number block is shown
                // in its place.
                upload.setVisibility(View.GONE);
                LinearLayout primaryNumLL = rowView.findViewById(R.id.primary_num_layout);
                primaryNumLL.setVisibility(View.VISIBLE);
                TextView primaryNum = rowView.findViewById(R.id.primary_num);
                // Each field is set even when the value is null, because a recycled row would
                // otherwise keep the previous user's text.
                if (rowItem.primaryNumber != null) {
                    primaryNum.setText(rowItem.primaryNumber.toString());
                } else {
                    primaryNum.setText("");
                }
                TextView username = rowView.findViewById(R.id.username_value);
                if (rowItem.userName != null) {
                    username.setText(rowItem.userName.toString());
                } else {
                    username.setText("");
                }
                TextView email = rowView.findViewById(R.id.email_value);
                if (rowItem.email != null) {
                    email.setText(rowItem.email.toString());
                } else {
                    email.setText("");
                }
                TextView userGroup = rowView.findViewById(R.id.usergroup_value);
                if (rowItem.userGroup != null) {
                    userGroup.setText(rowItem.userGroup.toString());
                } else {
                    userGroup.setText("");
                }

                TextView status = rowView.findViewById(R.id.status_value);
                // Active is shown in blue and inactive in red; a null flag shows empty text.
                if (rowItem.isActive != null) {
                    if (rowItem.isActive == true) {
                        status.setText("Active");
                        status.setTextColor(Color.BLUE);
                    } else {
                        status.setText("Inactive");
                        status.setTextColor(Color.RED);
                    }
                } else {
                    status.setText("");
                }
                TextView userType = rowView.findViewById(R.id.user_type);
                TextView subscriptions = rowView.findViewById(R.id.subscriptions_value);
                // Company records show their registration type, and other records show their
                // identity kind when it is known. For example, a personal record with
                // nationalIdentity "Passport No" shows "Passport No", one with no identity shows
                // "personal", and a null type shows "NA".
                if (rowItem.registrationType != null) {
                    if (rowItem.registrationType.equals("company")) {
                        userType.setText(rowItem.registrationType);
                    }else if(rowItem.nationalIdentity != null){
                        userType.setText(rowItem.nationalIdentity);
                    } else {
                        userType.setText(rowItem.registrationType);
                    }
                } else {
                    userType.setText("NA");
                }
                // One subscription shows its MSISDN alone. Any other count adds each number
                // followed by ", ", so subscriptions "A" and "B" show "A, B, " and an empty list
                // shows empty text. A null list shows "NA".
                if (rowItem.userSubscriptions != null) {
                    String subscriptionNumbers = "";
                    if (rowItem.userSubscriptions.size() == 1) {
                        for (Subscription sub : rowItem.userSubscriptions) {
                            subscriptionNumbers = sub.servedMSISDN;
                        }
                    }else{
                        for (Subscription sub : rowItem.userSubscriptions) {
                            subscriptionNumbers = subscriptionNumbers + sub.servedMSISDN+", ";
                        }
                    }
                    subscriptions.setText(subscriptionNumbers);
                } else {
                    subscriptions.setText("NA");
                }
                Button edit = rowView.findViewById(R.id.edit_button);
                final Button uploadFingerprint = rowView.findViewById(R.id.upload_fingerprint);
                // Fingerprint re-verification for this row; the two RegistrationData calls run on
                // every click, before any type check.
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RegistrationData.setEditUserProfile(rowItem);
                        RegistrationData.setIsVerificationForReuploadAndFingerprint(false);
                        // Only company, personal and retailer records go further; any other or
                        // null type ends the click here.
                        if (rowItem.registrationType != null && (rowItem.registrationType.equals("company") || rowItem.registrationType.equals("personal") || rowItem.registrationType.equals("retailer"))){
                            // A company record passes whatever its identity kind, as long as
                            // nationalIdentity is not null; personal and retailer records need one
                            // of the three listed identity kinds.
                            if (rowItem.nationalIdentity != null && (rowItem.nationalIdentity.equals("Passport No") || rowItem.nationalIdentity.equals("Ugandan NationalID") || rowItem.nationalIdentity.equals("Refugee") || rowItem.registrationType.equals("company"))){
                                if(rowItem.fingerPrint != null && !rowItem.fingerPrint.isEmpty()){
                                    postFingerprintUrl = rowItem.fingerPrint;
                                }else{
                                    // do not reuse the fingerprint of a previously clicked user
                                    postFingerprintUrl = "";
                                }
                                // Set to false on each click that passes the checks above, before
                                // any scanner starts.
                                RegistrationData.setIsForeignerOrCompanyFingerprintMatched(false);
                                System.out.println("postFingerprintUrl:"+postFingerprintUrl);
                                if(!postFingerprintUrl.isEmpty()){
                                    // The stored scanner model decides which capture activity
                                    // handles verification. A model that matches none of the four
                                    // cases shows no dialog, and the click does nothing more.
                                    String deviceModelNo = UserSession.getFpDevice(activity);
                                    // All four cases show the same confirmation dialog and differ
                                    // only in the activity started and its flags. Each passes
                                    // ScanningType "changePrimaryNumberfingerVerify" and the
                                    // fingerprint URL as extras.
                                    switch (deviceModelNo) {
                                        case "MantraMFS100":
                                            AlertDialog.Builder alert100 = new AlertDialog.Builder(activity);
                                            alert100.setIcon(R.drawable.alert_icon);
                                            alert100.setTitle("Alert!");
                                            alert100.setMessage("Please re-verify fingerprint.");

                                            alert100.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Started without extra flags, so this listing stays
                                                    // on the back stack under the scanner.
                                                    Intent uploadFingerScan = new Intent(activity, MFS100Test.class);
                                                    uploadFingerScan.putExtra("ScanningType", "changePrimaryNumberfingerVerify");
                                                    // postFingerprintUrl is read from the field when
                                                    // Verify is pressed, not when the dialog was built.
                                                    uploadFingerScan.putExtra("fingerPrintUrl", postFingerprintUrl);
                                                    activity.startActivity(uploadFingerScan);
                                                }
                                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();

                                            break;
                                        case "MantraMFS500":
                                            AlertDialog.Builder alert500 = new AlertDialog.Builder(activity);
                                            alert500.setIcon(R.drawable.alert_icon);
                                            alert500.setTitle("Alert!");
                                            alert500.setMessage("Please re-verify fingerprint.");

                                            alert500.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Intent uploadFingerScan = new Intent(activity, MFS500.class);
                                                    // NEW_TASK together with CLEAR_TASK clears the
                                                    // existing task before the scanner starts, so,
                                                    // unlike in the MFS100 case, the listing is not left
                                                    // behind it.
                                                    uploadFingerScan.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    uploadFingerScan.putExtra("ScanningType", "changePrimaryNumberfingerVerify");
                                                    uploadFingerScan.putExtra("fingerPrintUrl", postFingerprintUrl);
                                                    activity.startActivity(uploadFingerScan);
                                                }
                                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();

                                            break;
                                        case "Futronic":
                                            AlertDialog.Builder alertFs80 = new AlertDialog.Builder(activity);
                                            alertFs80.setIcon(R.drawable.alert_icon);
                                            alertFs80.setTitle("Alert!");
                                            alertFs80.setMessage("Please re-verify fingerprint.");

                                            alertFs80.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Intent uploadFingerScan = new Intent(activity, TelleRixDemoUsbHostActivity.class);
                                                    uploadFingerScan.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    uploadFingerScan.putExtra("ScanningType", "changePrimaryNumberfingerVerify");
                                                    uploadFingerScan.putExtra("fingerPrintUrl", postFingerprintUrl);
                                                    activity.startActivity(uploadFingerScan);
                                                }
                                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                            break;

                                        case "StartekFM":
                                            AlertDialog.Builder alertFM220= new AlertDialog.Builder(activity);
                                            alertFM220.setIcon(R.drawable.alert_icon);
                                            alertFM220.setTitle("Alert!");
                                            alertFM220.setMessage("Please re-verify fingerprint.");

                                            alertFM220.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    Intent uploadFingerScan = new Intent(activity, FingerPrintScannerActivity.class);
                                                    uploadFingerScan.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    uploadFingerScan.putExtra("ScanningType", "changePrimaryNumberfingerVerify");
                                                    uploadFingerScan.putExtra("fingerPrintUrl", postFingerprintUrl);
                                                    activity.startActivity(uploadFingerScan);
                                                }
                                            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                            break;
                                    }
                                }else{
                                    // A record without a fingerprint URL gets a dialog that can be
                                    // closed only with OK.
                                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                    alertDialog.setCancelable(false);
                                    alertDialog.setTitle("Alert!");
                                    alertDialog.setMessage("User fingerprint data not found!");
                                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    // Showing Alert Message
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                });

                // Re-upload handler: it checks documents and role first, then branches on
                // registration type and identity kind.
                uploadFingerprint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Counts documents still marked "Upload Pending", ignoring case, and sets
                        // the shared flag if every document is pending. An empty list also sets
                        // it, because a size of 0 equals a count of 0.
                        if(rowItem.userDocs != null ){
                            int pendingDocsCount = 0;
                            for (UserRegistration.UserDocCommand docCommand :rowItem.userDocs){
                                if(docCommand.reviewStatus.equalsIgnoreCase("Upload Pending")){
                                    pendingDocsCount++;
                                }
                            }
                            if(rowItem.userDocs.size() == pendingDocsCount){
                                notAllowedToUpdate = true;
                            }
                        }
                        // Only the three reseller roles are stopped, and only when the flag is
                        // set; other or null roles continue even when all documents are pending.
                        if(rowItem.roleName != null && (rowItem.roleName.equalsIgnoreCase("Reseller Aggregator") || rowItem.roleName.equalsIgnoreCase("Reseller Distributor") || rowItem.roleName.equalsIgnoreCase("Reseller Retailer")) && notAllowedToUpdate){
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                            alert.setIcon(R.drawable.alert_icon);
                            alert.setTitle("Alert!");
                            alert.setMessage("Sorry, you don't have permission to update fingerprints. Please reupload all reseller documents first.");
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                            // Returning here skips the RegistrationData updates and every flow
                            // below.
                            return;
                        }
                        // Runs before the type branches, so the chosen user is stored whichever
                        // flow, if any, starts.
                        RegistrationData.setForReupload(false);
                        RegistrationData.setEditUserProfile(rowItem);
                        if(rowItem.registrationType != null){
                            // Company records count their pending documents again. With 3 pending,
                            // a toast asks for a full re-upload; with 2 or fewer, the shard
                            // re-upload screen starts. A null document list does nothing.
                            if(rowItem.registrationType.equals("company")){
                                if(rowItem.userDocs != null){
                                    int pendingDocsCount = 0;
                                    for (UserRegistration.UserDocCommand docCommand :rowItem.userDocs){
                                        if(docCommand.reviewStatus.equalsIgnoreCase("Upload Pending")){
                                            pendingDocsCount++;
                                        }
                                    }
                                    if (pendingDocsCount>2) {
                                        System.out.println("pendingDocsCount"+pendingDocsCount);
                                        MyToast.makeMyToast(activity, "You have more than 2 documents are in pending state, please reupload all the documents.!", Toast.LENGTH_LONG);
                                    }else{
                                        Intent reloadUserFingerPrint = new Intent(activity, ReUploadUserFingerprintUsingShard.class);
                                        activity.startActivity(reloadUserFingerPrint);
                                    }
                                }
                            }else if(rowItem.registrationType.equals("personal") || rowItem.registrationType.equals("retailer")){
                                // Personal and retailer records branch on identity kind; a null or
                                // unlisted kind ends the click with nothing started.
                                if(rowItem.nationalIdentity != null){
                                    // National ID holders must re-verify the card first; Cancel
                                    // keeps the RegistrationData values set above.
                                    if(rowItem.nationalIdentity.equals("Ugandan NationalID")) {
                                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                        alert.setIcon(R.drawable.alert_icon);
                                        alert.setTitle("Alert!");
                                        alert.setMessage("Please re-verify NIN card.");
                                        alert.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Marks this as verification for re-upload, stores
                                                // the user again and clears the match flag before
                                                // the NIN scanner starts with the identity number as
                                                // documentId.
                                                RegistrationData.setIsVerificationForReuploadAndFingerprint(true);
                                                RegistrationData.setEditUserProfile(rowItem);
                                                RegistrationData.setIsmatched(false);
                                                Intent nationalIDReverificationIntent = new Intent(activity, ReverificationNINScannerActivity.class);
                                                nationalIDReverificationIntent.putExtra("documentId", rowItem.identityNumber);
                                                activity.startActivity(nationalIDReverificationIntent);
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                    }else if(rowItem.nationalIdentity.equals("Refugee")){
                                        // Refugee records skip re-verification and go straight to
                                        // the shard re-upload screen.
                                        Intent reloadUserFingerPrint = new Intent(activity, ReUploadUserFingerprintUsingShard.class);
                                        activity.startActivity(reloadUserFingerPrint);
                                    }else if(rowItem.nationalIdentity.equals("Passport No")){
                                        // Passport holders confirm first. Verify stores the
                                        // identity number for passport checking, marks the scan
                                        // data as updated and starts the passport scan with
                                        // onDemandScan set to "userListingScan".
                                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                                        alert.setIcon(R.drawable.alert_icon);
                                        alert.setTitle("Alert!");
                                        alert.setMessage("Please re-verify passport ID.");
                                        alert.setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                RegistrationData.setPassportIDVerification(rowItem.identityNumber);
                                                RegistrationData.setIsUpdatedUserScanData(true);
                                                Intent scan = new Intent(activity, ScanNowPassportImageActivity.class);
                                                scan.putExtra("onDemandScan", "userListingScan");
                                                activity.startActivity(scan);
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
        // Returned whether or not an item was bound.
        return rowView;
    }
}
