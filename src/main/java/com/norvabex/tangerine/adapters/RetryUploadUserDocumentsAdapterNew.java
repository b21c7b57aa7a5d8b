/*
 * Lists pending document uploads, one row per UploadDocumentMetadata, showing the upload name,
 * percent complete and start time. When a bound row reaches exactly 100 percent, or the user taps
 * its retry button, postCompleteDocuments asks the server whether the upload is complete and acts
 * on the returned status. Some statuses discard the upload's local data through deleteMetadata and
 * close the screen. Others restart the upload through DocumentUploadService and reopen the retry
 * screen. Rows share the adapter's fields, so statusCheckDialog, progressBar and
 * lastBoundUploadPercent always reflect the most recent bind or request, not a particular row.
 */
package com.norvabex.tangerine.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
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

public class RetryUploadUserDocumentsAdapterNew extends ArrayAdapter {
	Activity activity;
	/**
	 * Holds the dialog of the most recent status check; each callback stops whatever dialog this
	 * field refers to when the callback runs.
	 */
	ProgressDialog statusCheckDialog;
	ProgressBar progressBar;

	String filename1;
	long randomNumber = generateRandomNumber();
	List<String> pendingDocsName = new ArrayList<>();
	DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	/**
	 * Parent folder holding one subfolder per upload token, which deleteMetadata removes once an
	 * upload is settled.
	 */
	File directory;
	List<UploadDocumentMetadata> uploadDocumentMetadataList = new ArrayList<>();
	int lastBoundUploadPercent=0;
	public RetryUploadUserDocumentsAdapterNew(Activity activity,
			List<UploadDocumentMetadata> uploadDocumentMetadataList, File directory) {
		super(activity, R.layout.item_retry_upload_documents, uploadDocumentMetadataList);
		this.activity = activity;
		this.uploadDocumentMetadataList = uploadDocumentMetadataList;
		this.directory = directory;
	}

	/**
	 * Yields a whole number from 0 to 1000, for example 0.4567 * 1000 = 456.7, which rounds to
	 * 457.
	 */
	private long generateRandomNumber() {
		return Math.round(Math.random() * 1000);
	}

	public void onTrimMemory(int i) {
		System.gc();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView;

		if (convertView != null) {
			rowView = convertView;
		} else {
			rowView = activity.getLayoutInflater().inflate(
					R.layout.item_retry_upload_documents, null, true);
		}

		final UploadDocumentMetadata rowIteMetadata = (UploadDocumentMetadata) getItem(position);

		TextView username = rowView.findViewById(R.id.username_value);
		TextView pendingDocumentCount = rowView.findViewById(R.id.pending_doc_count);
		final ImageButton retryButton = rowView.findViewById(R.id.retry_button);
		TextView submitTime = rowView.findViewById(R.id.submit_time);

		if (rowIteMetadata != null) {
			// Reassigned on every bind, so the field refers to the progress bar of whichever row
			// was bound last.
			progressBar = rowView.findViewById(R.id.progress);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 600);

			if (rowIteMetadata.getUploadName() != null) {
				username.setText(rowIteMetadata.getUploadName());
				System.out.println("name+++" + rowIteMetadata.getUploadName());
			} else {
				username.setText("NA");
			}

			// A zero total skips this branch, so no percent is divided out of an empty upload.
			if (rowIteMetadata.getTotalDocuments() != 0) {
				System.out.println("PendingTotalDocuments: " + rowIteMetadata.getTotalDocuments());
				System.out.println("UploadComplete: " + rowIteMetadata.getUploadComplete());

				// Multiplying by 100f keeps the division in floating point, for example 3 done of
				// 4 gives 300 / 4 = 75.0, shown as "75 %"; 5 done of 4 gives 125, which is shown
				// as "100 %".
				float percentInFloat = (rowIteMetadata.getUploadComplete() * 100f) / rowIteMetadata.getTotalDocuments();
				int uploadPercent = Math.round(percentInFloat);
				if( uploadPercent > 100) {
					pendingDocumentCount.setText(100 + " %");
				} else {
					pendingDocumentCount.setText(uploadPercent + " %");
				}


				// This one field is shared by every row, so it holds the percent of the row bound
				// most recently.
				lastBoundUploadPercent = uploadPercent;
				System.out.println("uploadPercent: " + uploadPercent);
				// This runs on every bind of a finished row, so scrolling it back into view posts
				// the check again; a clamped value such as 125 is not equal to 100 and does not
				// post.
				if (lastBoundUploadPercent == 100) {
					postCompleteDocuments(rowIteMetadata.getUploadIdentifier(), rowIteMetadata.getUploadToken(), rowIteMetadata);
				}
			} else if (rowIteMetadata.getUploadComplete() == 0) {
				pendingDocumentCount.setText("0%");
				System.out.println("Toatl:--------- "+rowIteMetadata.getTotalDocuments());
				System.out.println("upload:----------- "+rowIteMetadata.getUploadComplete());
			}

			if (rowIteMetadata.getStartTime() != null) {
				// "New", compared without case, marks an upload that is just starting, so retrying
				// it is not offered yet.
				if (rowIteMetadata.getStartTime().equalsIgnoreCase("New")) {
					submitTime.setText("Starting...");
					retryButton.setVisibility(View.INVISIBLE);
				} else {
					submitTime.setText(rowIteMetadata.getStartTime());
					retryButton.setVisibility(View.VISIBLE);
				}

			} else {
				submitTime.setText("NA");
			}

			// A new listener is set on each bind, so a reused button always acts on the metadata
			// of the row now shown.
			retryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// When the check reports no connection, nothing is posted.
					if (!CheckNetworkConnection.checkNetworkStatus(activity)) {
						return;
					}
					postCompleteDocuments(rowIteMetadata.getUploadIdentifier(), rowIteMetadata.getUploadToken(), rowIteMetadata);

				}
			});
		}
		return rowView;
	}

	/**
	 * The progress dialog is only shown when the activity is still open and an identifier is
	 * given, but the post is sent either way. The callback picks its action by comparing the
	 * returned status text without case, except "failed", which must match exactly.
	 */
	private void postCompleteDocuments(String postUserId, final String uploadToken, final UploadDocumentMetadata rowIteMetadata) {
		RestServiceHandler serviceHandler = new RestServiceHandler();
		try {
			if (!activity.isFinishing() && postUserId != null) {
				statusCheckDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait, checking documents status...");
			}

			serviceHandler.postDocumentUploadComplete(postUserId, new RestServiceHandler.Callback() {
				@Override
				public void success(DataModel.DataType type, List<DataModel> data) {
					// Reads only the first returned item and treats it as a UserLogin.
					final UserLogin userLogin = (UserLogin) data.get(0);

					// "success" and the two "not pending" statuses are handled alike: local data
					// for the token is deleted and the screen closes without a transition
					// animation.
					if ("success".equalsIgnoreCase(userLogin.status)) {
						if (!activity.isFinishing()) {
							ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
							deleteMetadata(uploadToken);
							activity.finish();
							activity.overridePendingTransition(0, 0);

						}
					} else if ("Documents upload is not pending for this user".equalsIgnoreCase(userLogin.status) ||
							"No user documents found for this place".equalsIgnoreCase(userLogin.status)) {
						if (!activity.isFinishing()) {
							ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
							deleteMetadata(uploadToken);
							activity.finish();
							activity.overridePendingTransition(0, 0);

						}
					}  else if ("Could not find user".equalsIgnoreCase(userLogin.status)) {
						if (!activity.isFinishing()) {
							ProgressDialogUtil.stopProgressDialog(statusCheckDialog);

							// The dialog cannot be cancelled, so local data is deleted and the
							// main navigation screen opened only after "Ok" is pressed.
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
							alertDialog.setCancelable(false);
							alertDialog.setTitle("Alert!");
							alertDialog.setIcon(R.drawable.alert_icon);
							alertDialog.setMessage("Could not find User.");

							alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									deleteMetadata(uploadToken);
									activity.finish();
									Intent intent = new Intent(activity, NavigationMainActivity.class);
									activity.startActivity(intent);
								}
							});
							alertDialog.show();
						}
					} else if ("User documents not uploaded properly, please retry".equalsIgnoreCase(userLogin.status)) {
						// The percent is recomputed from the row's counts. At 100, for example 4
						// of 4, the local data is discarded; below that, for example 3 of 4 giving
						// 75, the upload is restarted. A zero total gives 0 / 0 = NaN, which
						// Math.round turns into 0, so it also restarts.
						if (Math.round(rowIteMetadata.getUploadComplete() * 100f / rowIteMetadata.getTotalDocuments()) == 100) {
							if (!activity.isFinishing()) {
								ProgressDialogUtil.stopProgressDialog(statusCheckDialog);

								AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
								alertDialog.setCancelable(false);
								alertDialog.setTitle("Alert!");
								alertDialog.setIcon(R.drawable.alert_icon);
								alertDialog.setMessage("User documents not uploaded properly, please retry");

								alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										dialogInterface.dismiss();
										deleteMetadata(uploadToken);
										activity.finish();
										Intent intent = new Intent(activity, NavigationMainActivity.class);
										activity.startActivity(intent);
									}
								});
								alertDialog.show();
							}
						} else {
							if (!activity.isFinishing()) {
								ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
								alertDialog.setCancelable(false);
								alertDialog.setIcon(R.drawable.alert_icon);
								alertDialog.setTitle("Alert");
								alertDialog.setMessage("Please wait, pending documents are uploading in the foreground." + rowIteMetadata.getUploadName());
								alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										DocumentUploadService.retryDocumentUpload(getContext(), rowIteMetadata);
										activity.finish();
										Intent intent = new Intent(activity, RetryToUploadUserDocsActivity.class);
										activity.startActivity(intent);
									}
								});
								alertDialog.show();
							}
						}
					} else if (userLogin.status != null && userLogin.reason != null && userLogin.status.equals("failed")
							&& userLogin.reason.contains("Exception scheduler: Temporary failure in name resolution")) {
						if (!activity.isFinishing()) {
							ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
							deleteMetadata(uploadToken);
							activity.finish();
							activity.overridePendingTransition(0, 0);
						}
					} else {
						// An unrecognised status, or none, restarts the upload instead of discarding it.
						if (!activity.isFinishing()) {
							ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
							alertDialog.setCancelable(false);
							alertDialog.setIcon(R.drawable.alert_icon);
							alertDialog.setTitle("Alert");
							alertDialog.setMessage("User document status not found, please wait until all document's are uploaded");
							alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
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

				@Override
				public void failure(RestServiceHandler.ErrorCode error, String status) {
					// The dialog is stopped here even when the activity is finishing, and a bug
					// report is always posted. The toast is shown only for the unknown IO failure
					// message.
					ProgressDialogUtil.stopProgressDialog(statusCheckDialog);
					if (status.contains("Unknown IO Exception Cause")) {
						MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
					}
					BugReport.postBugReport(activity, "dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example", "Error: " + error + " Status: " + status, "user_document_upload_complete - Failure", false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the token's folder under directory one level deep: its direct entries, then the
	 * folder itself. File.delete does not remove a non-empty subfolder, so such a subfolder and
	 * its parent stay. When the folder is already gone, the method returns before the temporary
	 * images are removed.
	 */
	private void deleteMetadata(String uploadToken) {
		File file = new File(directory, uploadToken);
		if (!file.exists()) {
			return;
		}
		if (file.exists()) {
			String[] children = file.list();
			if (children != null && children.length != 0) {
				for (int i = 0; i < children.length; i++) {
					new File(file, children[i]).delete();
				}
			}
			file.delete();
		}
		deleteImagesAndFolder(uploadToken);
	}

	private void deleteImagesAndFolder(String uploadToken) {
		// The temporary images for an upload live in a hidden ".Tangerine/Temp/<token>" folder
		// under the shared Pictures directory, and are removed one level deep like the metadata
		// folder.
		File file = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES) + "/.Tangerine/Temp/" + uploadToken);
		System.out.println("FILE path----retry" +file);
		if (file.isDirectory()) {
			String[] children = file.list();
			if (children != null && children.length != 0) {
				for (int i = 0; i < children.length; i++) {
					new File(file, children[i]).delete();
				}
			}
			file.delete();
		}
	}

	private void startNavigationActivity() {
		activity.finish();
		Intent navIntent = new Intent(activity, NavigationMainActivity.class);
		activity.startActivity(navIntent);
	}
}
