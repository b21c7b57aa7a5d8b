package com.norvabex.tangerine.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.data.UploadDocumentMetadata;
import com.norvabex.service.DocumentUploadService;
import com.norvabex.tangerine.adapters.RetryUploadUserDocumentsAdapter;
import com.norvabex.tangerine.adapters.RetryUploadUserDocumentsAdapterNew;

import java.io.File;
import java.util.List;

/**
 * Lists the document uploads still kept on this device, one row each with its progress, and lets the user
 * ask the server about each one (RetryUploadUserDocumentsAdapter). While an upload is running here, each
 * uploaded shard redraws the list with RetryUploadUserDocumentsAdapterNew, which checks a row that reaches
 * 100 % with the server by itself.
 */
public class RetryToUploadUserDocsActivity extends AppCompatActivity {

    ListView listView;
    TextView noPendingUploads;

    private final BroadcastReceiver shardUploaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<UploadDocumentMetadata> pending = DocumentUploadService.getUploadDocumentPendingList(RetryToUploadUserDocsActivity.this);
            listView.setAdapter(new RetryUploadUserDocumentsAdapterNew(RetryToUploadUserDocsActivity.this, pending, uploadDirectory()));
            noPendingUploads.setVisibility(pending.isEmpty() ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retry_upload_user_docs);
        setTitle(R.string.retry_upload_user_docs);
        listView = findViewById(R.id.retry_upload_listview);
        noPendingUploads = findViewById(R.id.no_data_found);
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<UploadDocumentMetadata> pending = DocumentUploadService.getUploadDocumentPendingList(this);
        listView.setAdapter(new RetryUploadUserDocumentsAdapter(this, pending, uploadDirectory()));
        noPendingUploads.setVisibility(pending.isEmpty() ? View.VISIBLE : View.GONE);
        registerReceiver(shardUploaded, new IntentFilter(DocumentUploadService.SHARD_UPLOAD_SUCCESS));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(shardUploaded);
        super.onPause();
    }

    /** Where DocumentUploadService keeps each upload's folder. */
    private File uploadDirectory() {
        return new File(getExternalFilesDir(null), DocumentUploadService.applicationUploadDirectory);
    }
}
