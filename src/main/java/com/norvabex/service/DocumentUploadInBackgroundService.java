/*
 * Restarts a pending document upload in an IntentService. A static starter moves the documents
 * held by RegistrationData into a static map and starts the service with the upload token and
 * metadata. On the worker thread, onHandleIntent turns each mapped document that has encoded bytes
 * into sharded files through DocumentUploadService, reporting a failure per document and moving
 * on. It then asks DocumentUploadService whether sharding for the token is done and, if so,
 * retries the upload. Because the document map is shared static state, the starter must fill it
 * before the intent is handled.
 */
package com.norvabex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.norvabex.data.DataModel;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.UploadDocumentMetadata;
import com.norvabex.data.UserLogin;
import com.norvabex.data.UserRegistration;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.util.BugReport;
import com.norvabex.util.MyToast;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentUploadInBackgroundService extends IntentService {
  static final String applicationUploadDirectory = "a4d2331123/";
  // fragment size in byte
  static final int shardSizeInBytes = 10000;
  static final String[] secretKeys = { "SECRET_KEY_1", "SECRET_KEY_2" };

  /**
   * Holds the documents for the next onHandleIntent run; being static, it is shared by every
   * intent the service handles and is not carried inside the intent.
   */
  public static Map<String, UserRegistration.UserDocCommand> docMapList = new HashMap<String, UserRegistration.UserDocCommand>();

  public static void retryDocumentUploadInBackground(Context context, UploadDocumentMetadata uploadDocumentMetadata) {
    // The map is read before RegistrationData is set to null, so the documents are held here
    // rather than in both places.
    docMapList = RegistrationData.getDocumentsMapList();
    RegistrationData.setDocumentsMapList(null);
    Intent intent = new Intent(context, DocumentUploadInBackgroundService.class);
    intent.putExtra("upload_token", uploadDocumentMetadata.getUploadToken());
    intent.putExtra("upload_metadata", uploadDocumentMetadata);
    context.startService(intent);
  }

  public DocumentUploadInBackgroundService() {
    super("MyIntentServiceInBackground");
    // With redelivery on, an intent whose onHandleIntent did not finish is delivered again after
    // the process is killed; only the token and metadata extras come back with it.
    this.setIntentRedelivery(true);
  }

  /**
   * Lets a caller pick the worker thread name, without turning on intent redelivery.
   */
  public DocumentUploadInBackgroundService(String name) {
    super(name);
  }

  String filename1;
  int imageUploadSuccessCount = 0, imageUploadFailCount = 0, uploadSuccessFailureDocCount = 0;

  /**
   * The IntentService calls this method from the default worker thread with
   * the intent that started the service. When this method returns, IntentService
   * stops the service, as appropriate.
   */
  @Override
  protected void onHandleIntent(@Nullable Intent intent) {
    // Get Upload Token And Get User List
    String uploadToken = intent.getStringExtra("upload_token");
    UploadDocumentMetadata uploadDocumentMetadata = (UploadDocumentMetadata) intent.getSerializableExtra("upload_metadata");
    // Each document is handled on its own: an exception from one is reported and the loop
    // continues, so one bad document does not stop the rest.
    for (Map.Entry<String, UserRegistration.UserDocCommand> entry : docMapList.entrySet()) {
      UserRegistration.UserDocCommand docCommand = entry.getValue();
      try {
        System.out.println("FileName: " + entry.getKey());
        // Entries without encoded bytes are skipped silently and produce no shards.
        if (docCommand.imageEncodedBytes != null) {
          DocumentUploadService.createShardedFilesFromBytes(getApplicationContext(), uploadDocumentMetadata, entry.getKey(), docCommand.docType, docCommand.docFormat, docCommand.imageEncodedBytes, true);
        }
      } catch (IOException e) {
        e.printStackTrace();
        // The report subject includes the map key so the failing document can be identified.
        BugReport.postBugReportFromREST("dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example", "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- IOException: Filename " + entry.getKey(), true);
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        BugReport.postBugReportFromREST("dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example", "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- NoSuchAlgorithmException: Filename " + entry.getKey(), true);
      } catch (InvalidKeySpecException e) {
        e.printStackTrace();
        BugReport.postBugReportFromREST("dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example", "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- InvalidKeySpecException: Filename " + entry.getKey(), true);
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
        BugReport.postBugReportFromREST("dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example", "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- ClassNotFoundException: Filename " + entry.getKey(), true);
      }
    }

    // The upload retry starts only once DocumentUploadService reports sharding for this token as
    // done; otherwise the service ends without uploading.
    if (DocumentUploadService.uploadDocumentShardingDone(this, uploadDocumentMetadata.getUploadToken()))
      DocumentUploadService.retryDocumentUpload(getApplicationContext(), uploadDocumentMetadata);
  }

  /**
   * Runs the same sharding step as one iteration of onHandleIntent for a single document, but its
   * bug report subject does not name the file.
   */
  private void createShardFilesAndUpload(String fileName, UploadDocumentMetadata uploadDocumentMetadata, UserRegistration.UserDocCommand docCommand) {
    try {
      System.out.println("FileName: " + fileName);
      if (docCommand.imageEncodedBytes != null) {
        DocumentUploadService.createShardedFilesFromBytes(getApplicationContext(), uploadDocumentMetadata, fileName, docCommand.docType, docCommand.docFormat, docCommand.imageEncodedBytes, true);
      }
    } catch (IOException e) {
      e.printStackTrace();
      BugReport.postBugReportFromREST("dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example", "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- IOException", true);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      BugReport.postBugReportFromREST("dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example", "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- NoSuchAlgorithmException", true);
    } catch (InvalidKeySpecException e) {
      e.printStackTrace();
      BugReport.postBugReportFromREST("dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example", "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- InvalidKeySpecException", true);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      BugReport.postBugReportFromREST("dev1@mail.example;dev2@mail.example;dev3@mail.example;dev4@mail.example;dev5@mail.example;dev6@mail.example;dev7@mail.example", "Message:" + e.getMessage() + "Cause: " + e.getCause(), "Save Pending Docs data- ClassNotFoundException", true);
    }
  }

  /**
   * Removes the per-token temp folder under the public Pictures directory. Files go first, because
   * File.delete fails on a non-empty directory, then the folder itself. Only one level is cleared,
   * so a non-empty subdirectory stays, and the final folder delete then fails as well.
   */
  private void deleteImagesAndFolder(String uploadToken) {
    //check if it's a directory and then list the contents of that directory
    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/.Tangerine/Temp/" + uploadToken);
    if (dir.isDirectory()) {
      String[] children = dir.list();
      // dir.list can return null on an I/O error, which is checked before iterating.
      if (children != null && children.length != 0) {
        for (int i = 0; i < children.length; i++) {
          new File(dir, children[i]).delete();
        }
      }
      dir.delete();
    }
  }

  /**
   * Tells the server that the user's document upload is complete and shows the returned status, or
   * the failure text, in a toast. Exceptions thrown while starting the request are printed and
   * dropped.
   */
  private void uploadCompleteUserDocuments(String userId) {
    RestServiceHandler restServiceHandler = new RestServiceHandler();
    try {
      restServiceHandler.postDocumentUploadComplete(userId, new RestServiceHandler.Callback() {
        @Override
        public void success(DataModel.DataType dataType, List<DataModel> response) {
          // Only the first element of the response list is read, and it is cast to UserLogin.
          UserLogin login = (UserLogin) response.get(0);
          if ("success".equals(login.status)) {
            MyToast.makeMyToast(getApplicationContext(), "Status:" + login.status, Toast.LENGTH_SHORT);
          } else {
            MyToast.makeMyToast(getApplicationContext(), "Status:" + login.status, Toast.LENGTH_SHORT);
          }
        }

        @Override
        public void failure(RestServiceHandler.ErrorCode error, String response) {
          MyToast.makeMyToast(getApplicationContext(), "failure Status:" + response, Toast.LENGTH_SHORT);
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
