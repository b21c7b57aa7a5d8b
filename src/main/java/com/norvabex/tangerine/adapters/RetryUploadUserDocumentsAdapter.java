/*
 * Lists stored document-upload records, one row each, showing the upload name, the percentage of
 * documents uploaded and the start time, with a retry button per row. Pressing retry, when the
 * network check passes, calls postCompleteDocuments, which shows a progress dialog and asks the
 * server whether the upload finished. The callback maps the returned status to a non-cancelable
 * dialog. For outcomes treated as finished, its OK handler deletes the upload's local folders and
 * opens the main navigation screen. Otherwise it hands the record to DocumentUploadService for
 * another try and reopens the retry screen.
 */
package com.norvabex.tangerine.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.DataModel;
import com.norvabex.data.UploadDocumentMetadata;
import com.norvabex.data.UserLogin;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.service.DocumentUploadService;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.tangerine.activities.RetryToUploadUserDocsActivity;
import com.norvabex.util.BugReport;
import com.norvabex.util.CheckNetworkConnection;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RetryUploadUserDocumentsAdapter extends ArrayAdapter
{
    Activity activity;
    /**
     * Set once per adapter instance to a value from 0 to 1000 inclusive.
     */
    long randomNumber = generateRandomNumber();
    List<String> pendingDocsName = new ArrayList<>();
    /**
     * Parent of the per-upload folders, each named by an upload token; deleteMetadata removes one
     * of them.
     */
    File directory;
    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Shared by all rows: each postCompleteDocuments call that opens a dialog stores it here, and
     * the callback stops whatever dialog this field holds when it runs.
     */
    ProgressDialog statusCheckDialog;
    /**
     * Reassigned on every bind of a non-null row, so it refers to the progress view of the row
     * bound most recently.
     */
    ProgressBar progressBar;
    /**
     * This is the same list passed to the superclass, so getItem and this field see the same
     * records.
     */
    List<UploadDocumentMetadata> uploadDocumentMetadataList = new ArrayList<>();
    /**
     * This holds the percentage of the row bound most recently.
     */
    int lastBoundUploadPercent = 0;
    String filename1;
    /**
     * The activity supplies the inflater and the dialogs, and is the screen finished and replaced
     * after a status check.
     */
    public RetryUploadUserDocumentsAdapter(Activity activity, List<UploadDocumentMetadata> uploadDocumentMetadataList, File directory)
    {
        super(activity, R.layout.item_retry_upload_documents, uploadDocumentMetadataList);
        this.activity = activity;
        this.uploadDocumentMetadataList = uploadDocumentMetadataList;
        this.directory = directory;

    }


    /**
     * Math.random gives a value in [0, 1); scaling by 1000 and rounding gives 0 to 1000. For
     * example, 0.4567 becomes 456.7 and then 457. The first call's result is not used.
     */
    private long generateRandomNumber()
    {
        Math.random();
        return Math.round(Math.random() * 1000.0);
    }


    /**
     * Only requests garbage collection; the level argument is ignored.
     */
    public void onTrimMemory(int level)
    {
        System.gc();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = null;
        // Rows are inflated only when the list has no recycled view to give. A recycled row keeps
        // whatever its previous binding set unless a branch below overwrites it.
        if (convertView != null)
        {
            rowView = convertView;
        } else
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_retry_upload_documents, null, true);
        }
        // The cast is needed because the raw ArrayAdapter returns Object. The local is final so
        // the click listener below can capture it.
        final UploadDocumentMetadata rowIteMetadata = (UploadDocumentMetadata) getItem(position);
        TextView username = rowView.findViewById(R.id.username_value);
        TextView pendingDocumentCount = rowView.findViewById(R.id.pending_doc_count);
        ImageButton retryButton = rowView.findViewById(R.id.retry_button);
        TextView submitTime = rowView.findViewById(R.id.submit_time);
        if (rowIteMetadata != null)
        {
            progressBar = rowView.findViewById(R.id.progress);
            Handler mHandler = new Handler();
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                }
            }, 600);

            if (rowIteMetadata.getUploadName() != null)
            {
                username.setText(rowIteMetadata.getUploadName());
            } else
            {
                username.setText("NA");
            }
            // The percentage is complete × 100 / total in float, then rounded. For example, 3 of 7
            // gives 42.857, shown as "43 %". 9 of 8 gives 112.5, which rounds to 113 and is capped
            // on screen to "100 %".
            if (rowIteMetadata.getTotalDocuments() != 0)
            {
                System.out.println("PendingTotalDocuments: " + rowIteMetadata.getTotalDocuments());
                System.out.println("UploadComplete: " + rowIteMetadata.getUploadComplete());
                float percentInFloat = (rowIteMetadata.getUploadComplete() * 100f) / rowIteMetadata.getTotalDocuments();
                int uploadPercent = Math.round(percentInFloat);
                if (uploadPercent > 100)
                {
                    pendingDocumentCount.setText("100 %");
                } else
                {
                    pendingDocumentCount.setText(uploadPercent + " %");
                }
                // Stores the uncapped value, so 9 of 8 leaves 113 here even though the row shows
                // 100 %.
                lastBoundUploadPercent = uploadPercent;
                System.out.println("uploadPercent: " + uploadPercent);
            } else
            {
                // With a total of zero, the text is set only when the completed count is also
                // zero. A zero total with a non-zero completed count leaves the view's existing
                // text.
                if (rowIteMetadata.getUploadComplete() == 0)
                {
                    pendingDocumentCount.setText("0%");
                    System.out.println("Toatl:--------- " + rowIteMetadata.getTotalDocuments());
                    System.out.println("upload:----------- " + rowIteMetadata.getUploadComplete());
                }
            }

            // A start time of "New", in any letter case, marks an upload that is just starting.
            // The button is made INVISIBLE, so it still takes its layout space. A null start time
            // shows "NA" and leaves the button's visibility as it was.
            if (rowIteMetadata.getStartTime() != null)
            {
                if (rowIteMetadata.getStartTime().equalsIgnoreCase("New"))
                {
                    submitTime.setText("Starting...");
                    retryButton.setVisibility(View.INVISIBLE);
                } else
                {
                    submitTime.setText(rowIteMetadata.getStartTime());
                    retryButton.setVisibility(View.VISIBLE);
                }
            } else
            {
                submitTime.setText("NA");
            }

            // A new listener is set on every bind and captures this row's record, replacing the
            // listener left on a recycled button.
            retryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // When the network check fails, the click does nothing more here.
                    if (!CheckNetworkConnection.checkNetworkStatus(activity))
                    {
                        return;
                    } else
                    {
                        // The upload identifier is what the server is asked about. The token is
                        // kept for deleting local folders, and the whole record for a possible
                        // retry.
                        postCompleteDocuments(rowIteMetadata.getUploadIdentifier(), rowIteMetadata.getUploadToken(), rowIteMetadata);
                    }
                }
            });
        }

        return rowView;
    }

    /**
     * Asks the server, through RestServiceHandler, whether the upload named by postUserId is
     * complete, and answers through the callback below. The progress dialog opens only when the
     * activity is not finishing and the id is non-null. The request itself is sent in both cases.
     * Exceptions thrown while building or sending the request are caught and only printed.
     */
    private void postCompleteDocuments(String postUserId, final String uploadToken, final UploadDocumentMetadata rowIteMetadata)
    {

        RestServiceHandler serviceHandler = new RestServiceHandler();
        try
        {
            if (!activity.isFinishing())
            {
                if (postUserId != null)

                {
                    statusCheckDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait, checking documents status...");
                }
            }
            RestServiceHandler.Callback callback = new RestServiceHandler.Callback()
            {
                @Override
                public void success(DataModel.DataType type, List<DataModel> data)
                {
                    // Only the first element of the response is read, as a UserLogin. Its status
                    // is tested against the strings below in order, ignoring case except for
                    // "failed" further down; the first match decides the outcome.
                    final UserLogin userLogin = (UserLogin) data.get(0);
                    // Each branch acts only while the activity is not finishing. It stops the
                    // progress dialog first and then shows its own dialog.
                    if ("success".equalsIgnoreCase(userLogin.status))
                    {
                        if (!activity.isFinishing())
                        {
                            ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle("Success");
                            alertDialog.setIcon(R.drawable.success_icon);

                            alertDialog.setMessage("Documents are uploaded successfully.");
                            // The dialog cannot be cancelled, so OK is the only way forward. It
                            // deletes this token's local folders, then finishes this activity and
                            // starts the main navigation screen.
                            alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    deleteMetadata(uploadToken);
                                    activity.finish();
                                    Intent intent = new Intent(activity, NavigationMainActivity.class);
                                    activity.startActivity(intent);
                                }
                            });
                            alertDialog.show();
                        }

                    } else if ("Documents upload is not pending for this user".equalsIgnoreCase(userLogin.status) || "No user documents found for this place".equalsIgnoreCase(userLogin.status))
                    {
                        if (!activity.isFinishing())
                        {
                            ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                            alertDialog.setCancelable(false);
                            alertDialog.setTitle("Success");
                            alertDialog.setIcon(R.drawable.success_icon);

                            alertDialog.setMessage("Documents are uploaded successfully.");
                            alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    deleteMetadata(uploadToken);
                                    activity.finish();
                                    Intent intent = new Intent(activity, NavigationMainActivity.class);
                                    activity.startActivity(intent);
                                }
                            });
                            alertDialog.show();
                        }

                    }else if ("Could not find user".equalsIgnoreCase(userLogin.status))
                    {
                       if ( !activity.isFinishing())
                       {
                           ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                           AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                           alertDialog.setCancelable(false);
                           alertDialog.setTitle("Alert!");
                           alertDialog.setIcon(R.drawable.alert_icon);
                           alertDialog.setMessage("Could not find User.");
                           alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener()
                           {
                               @Override
                               public void onClick(DialogInterface dialog, int which)
                               {
                                   dialog.dismiss();
                                   deleteMetadata(uploadToken);
                                   activity.finish();
                                   Intent intent = new Intent(activity, NavigationMainActivity.class);
                                   activity.startActivity(intent);

                               }
                           });
                           alertDialog.show();
                       }
                    } else if ("User documents not uploaded properly, please retry".equalsIgnoreCase(userLogin.status))
                    {
                        // The server says the upload is incomplete. If this row reached 100 %,
                        // this counts as a failure and the metadata is discarded. Otherwise the
                        // upload is retried in the background and the retry screen is reopened.
                        if (Math.round(rowIteMetadata.getUploadComplete() * 100f / rowIteMetadata.getTotalDocuments()) == 100)
                        {
                            // Taken only when the rounded ratio is exactly 100. For example, 8 of
                            // 8 gives 100, and 199 of 200 gives 99.5, which also rounds to 100. 9
                            // of 8 gives 113 and falls to the retry branch.
                            if (!activity.isFinishing())
                            {
                                ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setCancelable(false);
                                alertDialog.setTitle("Alert!");
                                alertDialog.setIcon(R.drawable.alert_icon);
                                alertDialog.setMessage("Documents upload failed.");
                                alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The server rejected an upload that was fully counted
                                        // locally. The record is discarded rather than retried.
                                        dialog.dismiss();
                                        deleteMetadata(uploadToken);
                                        activity.finish();
                                        Intent intent = new Intent(activity, NavigationMainActivity.class);
                                        activity.startActivity(intent);
                                    }
                                });
                                alertDialog.show();
                            }
                        } else
                        {
                            // The record and its folders are kept, so the retry screen can list it
                            // again.
                            if (!activity.isFinishing())
                            {
                                ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setCancelable(false);
                                alertDialog.setIcon(R.drawable.alert_icon);
                                alertDialog.setTitle("Alert");
                                alertDialog.setMessage("Please wait, pending documents are uploading in the foreground.");
                                alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        // getContext returns the context given to the superclass,
                                        // which is this activity. The retry is started before the
                                        // activity finishes.
                                        DocumentUploadService.retryDocumentUpload(getContext(), rowIteMetadata);
                                        activity.finish();
                                        Intent intent = new Intent(activity, RetryToUploadUserDocsActivity.class);
                                        activity.startActivity(intent);
                                    }
                                });
                                alertDialog.show();
                            }
                        }
                    } else
                    {
                        // A "failed" status whose reason is a name-resolution error is shown as
                        // success, and the metadata is deleted.
                        if (userLogin.status != null && userLogin.reason != null && userLogin.status.equals("failed")
                                && userLogin.reason.contains("Exception scheduler: Temporary failure in name resolution"))
                        {
                            // Unlike the other tests, status must equal "failed" exactly, letter
                            // case included. The null checks are needed because equals and
                            // contains are called on these fields directly.
                            if (!activity.isFinishing())
                            {
                                ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setCancelable(false);
                                alertDialog.setTitle("Success");
                                alertDialog.setIcon(R.drawable.success_icon);

                                alertDialog.setMessage("Documents are uploaded successfully.");
                                alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        // Here finish comes before deleteMetadata, unlike the
                                        // other branches. finish only schedules the activity to
                                        // close, so the deletion and startActivity in this handler
                                        // still run.
                                        activity.finish();
                                        deleteMetadata(uploadToken);
                                        Intent intent = new Intent(activity, NavigationMainActivity.class);
                                        activity.startActivity(intent);

                                    }
                                });
                                alertDialog.show();
                            }
                        } else
                        {
                            // Any other answer, or none, retries the upload and reopens the retry
                            // screen.
                            if (!activity.isFinishing())
                            {
                                // Any status not matched above also lands here, including a null
                                // status, since equalsIgnoreCase on a constant returns false for
                                // null.
                                ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                                alertDialog.setCancelable(false);
                                alertDialog.setIcon(R.drawable.alert_icon);
                                alertDialog.setTitle("Alert");
                                alertDialog.setMessage("Please wait, pending documents are uploading...");
                                alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        // The same record is passed back for another attempt; its
                                        // upload folders are not deleted on this path.
                                        DocumentUploadService.retryDocumentUpload(getContext(), rowIteMetadata);
                                        activity.finish();
                                        Intent intent = new Intent(activity, RetryToUploadUserDocsActivity.class);
                                        activity.startActivity(intent);
                                    }
                                });
                                alertDialog.show();
                            }
                        }

                    }
                }

                // The progress dialog is stopped here without the isFinishing check used in
                // success. A network-unreachable toast is shown only when the status text contains
                // the IO-exception marker. Every failure, toast or not, posts a bug report with
                // the error code and status.
                @Override
                public void failure(RestServiceHandler.ErrorCode error, String status)
                {
                    ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
                    if (status.contains("Unknown IO Exception Cause"))
                    {

                        MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                    }
                    BugReport.postBugReport(activity, "dev1@reports.example;dev2@reports.example;dev3@reports.example;dev4@reports.example;dev5@reports.example;dev6@reports.example;dev7@reports.example", "Error: " + error + " Status: " + status, "user_document_upload_complete - Failure", false);

                }
            };
            // The callback runs after this call returns. statusCheckDialog is read at that time,
            // not captured now.
            serviceHandler.postDocumentUploadComplete(postUserId, callback);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes the upload's folder under directory, named by the token. Only direct children are
     * deleted; File.delete refuses non-empty directories, so a child holding files of its own, and
     * the parent with it, would remain. Delete results are ignored. When the folder does not
     * exist, the method returns early and the pictures folder below is not touched either.
     */
    private void deleteMetadata(String uploadToken)
    {
        File uploadToDir = new File(directory, uploadToken);

        if (!uploadToDir.exists())
        {
            return;
        }

        if (uploadToDir.exists())
        {
            String[] children = uploadToDir.list();
            boolean hasChildren = children != null && children.length != 0;
            if (hasChildren)
            {
                for (int i = 0; i < children.length; i++)
                {
                    new File(uploadToDir, children[i]).delete();
                }
            }
            uploadToDir.delete();
        }

        // Runs only after the folder under directory was found. It clears the matching temporary
        // pictures folder for the same token.
        deleteImagesAndFolder(uploadToken);
    }


    /**
     * Targets .Tangerine/Temp/<token> under the public Pictures directory. The dot-prefixed folder
     * name is hidden by convention. The same one-level deletion applies, and nothing happens
     * unless the path is an existing directory.
     */
    private void deleteImagesAndFolder(String uploadToken)
    {

        File file_path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/.Tangerine/Temp/" + uploadToken);
        System.out.println("FILE path----retry" + file_path);
        if (file_path.isDirectory())
        {
            String[] children = file_path.list();
            boolean hasChildren = children != null && children.length != 0;
            if (hasChildren)
            {
                for (int i = 0; i < children.length; i++)
                {
                    new File(file_path, children[i]).delete();
                }
            }
            file_path.delete();
        }
    }

    /**
     * Performs the same finish-then-start-navigation sequence the dialog handlers write out
     * inline.
     */
    private void startNavigationActivity()
    {
        activity.finish();
        Intent navIntent = new Intent(activity, NavigationMainActivity.class);
        activity.startActivity(navIntent);
    }
}
