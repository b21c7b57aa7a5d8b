/*
 * Binds each RecentOrdersVo to a recent_order_list row, showing "NA" for null text values and
 * colouring a status line by whether documents are pending. Each row has two click actions. The
 * underlined link opens ReuploadOnlyMissingUserDocsMainActivity with the order name as the
 * "username" extra. The retry button reloads the locally stored pending upload list from
 * DocumentUploadService, matches entries to the row by upload token, fills in a missing upload
 * identifier, and asks the service to retry each match. The uploadDocumentMetadataList and
 * isUploading fields are shared by every row and are overwritten on each retry click.
 */
package com.norvabex.tangerine.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.RecentOrdersVo;
import com.norvabex.data.UploadDocumentMetadata;
import com.norvabex.service.DocumentUploadService;
import com.norvabex.tangerine.activities.ReuploadOnlyMissingUserDocsMainActivity;
import com.norvabex.util.MyToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecentOrderAdapter extends ArrayAdapter {

    Activity activity = null;
    ProgressDialog progressDialog;
    List<UploadDocumentMetadata> uploadDocumentMetadataList = new ArrayList<>();
    /**
     * Reset to false at the start of every retry click and set to true once at least one pending
     * entry matches, which picks the toast shown afterwards.
     */
    Boolean isUploading = false;
    RecentOrdersVo[] recentOrdersVos;

    public RecentOrderAdapter(Activity context,
                              RecentOrdersVo[] recentArray) {
        super(context, R.layout.recent_order_list, recentArray);
        recentOrdersVos = recentArray;
        this.activity = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Row views are recycled through convertView, so every text, colour and visibility below
        // is set on every path; otherwise a reused row would keep values from an earlier item.
        View rowView = convertView;
        if (rowView == null) {

            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.recent_order_list, null, true);
        }
        final TextView name = (TextView) rowView
                .findViewById(R.id.order_name);
        TextView reqStatus = (TextView) rowView
                .findViewById(R.id.order_status);
        TextView reqDate = (TextView) rowView
                .findViewById(R.id.order_date);
        TextView msisdn = (TextView) rowView
                .findViewById(R.id.msisnd_text);
        final TextView statusInfo = (TextView) rowView
                .findViewById(R.id.orderStatusInfo_text);

        final TextView approvalInfo = (TextView) rowView
                .findViewById(R.id.doc_approval_state);

        final TextView reuploadRejectedDocs = (TextView) rowView
                .findViewById(R.id.reupload_rejected_docs);

        ImageButton retryButton = (ImageButton) rowView
                .findViewById(R.id.retry_button);

        SpannableString content = new SpannableString("Reupload Rejected Docs");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        reuploadRejectedDocs.setText(content);
        final RecentOrdersVo rowItem = (RecentOrdersVo) getItem(position);

        if (rowItem.orderName != null)
            name.setText(rowItem.orderName.toString());
        else
            name.setText("NA");

        if (rowItem.orderStatus != null)
            reqStatus.setText(rowItem.orderStatus.toString());
        else
            reqStatus.setText("NA");
        // A non-null orderStatusInfo always wins and is shown in green, even when documents are
        // pending; the retry button's visibility is still decided separately below.
        if (rowItem.orderStatusInfo != null) {
            statusInfo.setText(rowItem.orderStatusInfo.toString());
            statusInfo.setTextColor(Color.GREEN);
        } else {
            if (rowItem.documentUploadPending != null) {
                if (rowItem.documentUploadPending) {
                    statusInfo.setText("Documents Pending");
                    statusInfo.setTextColor(Color.RED);
                } else {
                    retryButton.setVisibility(View.INVISIBLE);
                    statusInfo.setText("No Pending Documents");
                    statusInfo.setTextColor(Color.GREEN);
                }
            } else {
                retryButton.setVisibility(View.INVISIBLE);
                statusInfo.setText("No Pending Documents");
                statusInfo.setTextColor(Color.GREEN);
            }
        }

        // Only a non-null true documentUploadPending shows the retry button, and null counts as
        // false. This block runs after the one above, so its visibility setting is the one that
        // holds.
        if (rowItem.documentUploadPending != null) {
            if (rowItem.documentUploadPending) {
                retryButton.setVisibility(View.VISIBLE);
            } else {
                retryButton.setVisibility(View.INVISIBLE);
            }
        } else {
            retryButton.setVisibility(View.INVISIBLE);
        }
        if (rowItem.orderDate != null)
            reqDate.setText(rowItem.orderDate.toString());
        else
            reqDate.setText("NA");

        if (rowItem.orderMSISDN != null) {
            msisdn.setText(rowItem.orderMSISDN.toString());

        } else {
            msisdn.setText("NA");
        }

        if (rowItem.documentApprovalStatus != null) {
            approvalInfo.setText(rowItem.documentApprovalStatus);
            // The reupload link appears only on an exact, case-sensitive match of this text; any
            // other non-null status hides it.
            if (rowItem.documentApprovalStatus.equals("Documents Rejected")) {
                reuploadRejectedDocs.setVisibility(View.VISIBLE);
            } else {
                reuploadRejectedDocs.setVisibility(View.GONE);
            }
        }
        else {
            approvalInfo.setText("NA");
            reuploadRejectedDocs.setVisibility(View.GONE);
        }

        reuploadRejectedDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The handler captures rowItem, the item bound when this row was built, so a
                // recycled view gets a new listener pointing at its new item on the next getView.
                String username = rowItem.orderName;
                Intent intent = new Intent(getContext(), ReuploadOnlyMissingUserDocsMainActivity.class);
                intent.putExtra("username",username);
                getContext().startActivity(intent);
            }

        });
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The list is re-read on every click, so uploads finished or added since the row
                // was built are taken into account.
                uploadDocumentMetadataList = DocumentUploadService.getUploadDocumentPendingList(activity);
                isUploading = false;
                // Without a temp token no stored entry can be matched, so the same "not found"
                // message is shown as when nothing matches.
                if (rowItem.orderUserTempToken != null) {
                    for (UploadDocumentMetadata uploadDocumentMetadata : uploadDocumentMetadataList) {
                        // Every matching entry is retried, not just the first. For example, two
                        // stored entries with this token cause two retryDocumentUpload calls but
                        // only one toast.
                        if (uploadDocumentMetadata.getUploadToken().equals(rowItem.orderUserTempToken)) {
                            // The user id is copied only when the identifier is null or empty and
                            // is then persisted. If saving fails, the error is only printed and
                            // the retry below still runs with the in-memory value.
                            if (uploadDocumentMetadata.getUploadIdentifier() == null || uploadDocumentMetadata.getUploadIdentifier().isEmpty()) {
                                uploadDocumentMetadata.setUploadIdentifier(rowItem.orderUserId);
                                try {
                                    DocumentUploadService.updateMetadataUploadUserIdTime(activity, uploadDocumentMetadata);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                            isUploading = true;
                            DocumentUploadService.retryDocumentUpload(getContext(), uploadDocumentMetadata);
                        }
                    }
                    // Only this row's view changes to blue "Documents Uploading.."; rowItem is
                    // untouched, so the next getView for this position shows the original status
                    // again.
                    if (isUploading) {
                        MyToast.makeMyToast(activity, "Please wait, documents are uploading...", Toast.LENGTH_SHORT);
                        statusInfo.setText("Documents Uploading..");
                        statusInfo.setTextColor(Color.BLUE);
                    }
                    else {
                        MyToast.makeMyToast(activity, "Sorry, pending documents are not found in your mobile. Please use reupload Option.", Toast.LENGTH_SHORT);
                    }
                } else {
                    MyToast.makeMyToast(activity, "Sorry, pending documents are not found in your mobile. Please use reupload Option.", Toast.LENGTH_SHORT);
                }
            }
        });

        return rowView;
    }
}
