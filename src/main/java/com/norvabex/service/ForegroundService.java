/*
 * Runs document sharding and upload work inside a foreground service that shows a notification.
 * onStartCommand reads its extras, moves the pending document map out of RegistrationData into the
 * static docMapList, posts the notification, then queues a task on AsyncTask's serial executor
 * that branches on the "shard" extra. The "shard" and "staff" branches shard each entry's encoded
 * bytes through DocumentUploadService and report per-file exceptions through BugReport. "staff"
 * and "update" then mark sharding done and retry the upload when that call returns true, while
 * "shard" instead updates the metadata start time. Each of these three branches ends by stopping
 * the service, and retryDocumentUploadInBackground hands the same map to a different,
 * non-foreground service.
 */
package com.norvabex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.norvabex.R;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.UploadDocumentMetadata;
import com.norvabex.data.UserRegistration;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.util.BugReport;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ForegroundService extends Service {
    /**
     * Used both to create the channel and to build the notification, so the notification is posted
     * on the channel created just before it.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * Static, so it lives beyond any one service instance; each onStartCommand replaces it with
     * the map taken from RegistrationData.
     */
    public static Map<String, UserRegistration.UserDocCommand> docMapList = new HashMap<>();
    /**
     * Formats the shard start and end log timestamps as year/month/day with 24-hour time.
     */
    static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * The queued task reads this field when it runs, not when it is queued, so it sees the value
     * set by the most recent start.
     */
    String isShard = "";
    /**
     * Only the "update" branch uses this token; the "staff" branch takes its token from the
     * metadata instead.
     */
    String tempUserToken = "";

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Shown as the notification's content text.
        final String input = intent.getStringExtra("inputExtra");
        final UploadDocumentMetadata docMetadata = (UploadDocumentMetadata) intent.getSerializableExtra("Metadata");
        isShard = intent.getStringExtra("shard");
        tempUserToken = intent.getStringExtra("tempToken");
        // Takes the map and then clears it in RegistrationData, so a later read there gets null
        // instead of the same documents.
        docMapList = RegistrationData.getDocumentsMapList();
        RegistrationData.setDocumentsMapList(null);
        // On API 26 and later the channel has to exist before a notification posted on it can be
        // shown.
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, NavigationMainActivity.class);
        // Tapping the notification opens NavigationMainActivity; request code and flags are both
        // 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Documents are uploading...")
                .setContentText(input)
                .setSmallIcon(R.drawable.green_success)
                .setContentIntent(pendingIntent)
                .build();
        // Promotes the service to the foreground with notification id 1 while the queued work
        // runs.
        startForeground(1, notification);
        // The "shard" extra must be present. Only "shard", "update" and "staff" do work and call
        // stopService. Any other value leaves the service running in the foreground.
        // The sharding and the calls after it run off the main thread, one start after another.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (isShard.equals("shard")) {
                    createShardFilesAndUpload(docMetadata);
                }  else if(isShard.equals("update")) {
                    // Uses the token from the "tempToken" extra, not the upload token held in the
                    // metadata.
                    boolean docUpload = DocumentUploadService.uploadDocumentShardingDone(ForegroundService.this, tempUserToken);

                    if (docUpload) {
                        // The retry runs only when the sharding-done call returned true.
                        DocumentUploadService.retryDocumentUpload(getApplicationContext(), docMetadata);
                    }

                    Intent serviceIntent = new Intent(ForegroundService.this, ForegroundService.class);
                    // stopService with an explicit intent for this class stops the service
                    // whatever startId the start had.
                    stopService(serviceIntent);
                }else if(isShard.equals("staff")){
                    shardAndUploadForStaffUsers(docMetadata);
                }
            }
        });

        return START_NOT_STICKY;
    }

    /**
     * Shards every entry like createShardFilesAndUpload, then finishes the same way as the
     * "update" branch, but with the token from docMetadata.
     */
    private void shardAndUploadForStaffUsers(UploadDocumentMetadata docMetadata) {
        final String bugReportRecipients = "reporter1@mail.example;reporter2@mail.example;reporter3@mail.example;reporter4@mail.example;reporter5@mail.example;reporter6@mail.example;reporter7@mail.example";

        // Each file has its own try, so a checked exception on one file is reported and the loop
        // moves on to the next; unchecked exceptions are not caught here.
        for (Map.Entry<String, UserRegistration.UserDocCommand> entry : docMapList.entrySet()) {
            UserRegistration.UserDocCommand file = entry.getValue();
            try {
                System.out.println("FileName: " + entry.getKey());
                // Entries with null encoded bytes are skipped without any report.
                if (file.imageEncodedBytes != null)
                    DocumentUploadService.createShardedFilesFromBytes(getApplicationContext(),docMetadata, entry.getKey(), file.docType, file.docFormat, file.imageEncodedBytes, true);
            } catch (IOException e) {
                e.printStackTrace();
                // The report subject names the exception type and the file key, and the body joins
                // the message and cause.
                BugReport.postBugReportFromREST(bugReportRecipients, "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- IOException: Filename " + entry.getKey(), true);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                BugReport.postBugReportFromREST(bugReportRecipients, "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- NoSuchAlgorithmException: Filename " + entry.getKey(), true);
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
                BugReport.postBugReportFromREST(bugReportRecipients, "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- InvalidKeySpecException: Filename " + entry.getKey(), true);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                BugReport.postBugReportFromREST(bugReportRecipients, "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- ClassNotFoundException: Filename " + entry.getKey(), true);
            }
        }
        // Runs after the loop even if some files failed to shard.
        boolean docUpload = DocumentUploadService.uploadDocumentShardingDone(ForegroundService.this, docMetadata.getUploadToken());

        if (docUpload) {
            DocumentUploadService.retryDocumentUpload(getApplicationContext(), docMetadata);
        }
        Intent serviceIntent = new Intent(ForegroundService.this, ForegroundService.class);
        stopService(serviceIntent);
    }

    /**
     * Unlike the staff path, this does not call uploadDocumentShardingDone or retry the upload;
     * after sharding it only updates the metadata start time and stops the service.
     */
    private void createShardFilesAndUpload(UploadDocumentMetadata docMetadata) {
        //Start time of the shard files
        System.out.println("shardStartTime----" + dateFormat.format(new Date()));
        final String bugReportRecipients = "reporter1@mail.example;reporter2@mail.example;reporter3@mail.example;reporter4@mail.example;reporter5@mail.example;reporter6@mail.example;reporter7@mail.example";

        for (Map.Entry<String, UserRegistration.UserDocCommand> entry : docMapList.entrySet()) {
            UserRegistration.UserDocCommand file = entry.getValue();
            try {
                System.out.println("FileName: " + entry.getKey());
                if (file.imageEncodedBytes != null)
                    DocumentUploadService.createShardedFilesFromBytes(getApplicationContext(),docMetadata, entry.getKey(), file.docType, file.docFormat, file.imageEncodedBytes, true);
            } catch (IOException e) {
                e.printStackTrace();
                BugReport.postBugReportFromREST(bugReportRecipients, "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- IOException: Filename " + entry.getKey(), true);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                BugReport.postBugReportFromREST(bugReportRecipients, "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- NoSuchAlgorithmException: Filename " + entry.getKey(), true);
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
                BugReport.postBugReportFromREST(bugReportRecipients, "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- InvalidKeySpecException: Filename " + entry.getKey(), true);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                BugReport.postBugReportFromREST(bugReportRecipients, "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- ClassNotFoundException: Filename " + entry.getKey(), true);
            }
        }
        // End time of the shard files
        DocumentUploadService.updateDocumentMetadataStartTime(ForegroundService.this, docMetadata);
        // Logged after the metadata update, so the logged span covers that call too.
        System.out.println("shardEndTime----" + dateFormat.format(new Date()));
        Intent serviceIntent = new Intent(ForegroundService.this, ForegroundService.class);
        stopService(serviceIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only through startService.
        return null;
    }

    /**
     * Hands the documents to the background service's map, which that service shards from. Starts
     * a plain background service, not this foreground one.
     */
    public static void  retryDocumentUploadInBackground(Context context,UploadDocumentMetadata docMetadata)
    {
        // The static field is set before startService, so the other service finds the map already
        // in place when it starts.
        DocumentUploadInBackgroundService.docMapList = RegistrationData.getDocumentsMapList();
        RegistrationData.setDocumentsMapList(null);
        Intent serviceIntent = new Intent(context, DocumentUploadInBackgroundService.class);
        // Sends the upload token separately as well as inside the serialized metadata.
        serviceIntent.putExtra("upload_token",docMetadata.getUploadToken());
        serviceIntent.putExtra("upload_metadata",docMetadata);
        context.startService(serviceIntent);
    }


    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on earlier versions the builder's channel
        // id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            // Called on every start; creating a channel again with an existing id does not add a
            // second channel.
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }


}
