/*
 * Splits a document into numbered shard files inside a per-upload directory under the app's
 * external files area, keeps a serialized metadata record beside them, and uploads the shards from
 * a background intent service. Callers first shard with createShardedFilesFromFile or
 * createShardedFilesFromBytes, which create the directory, write each shard behind a hash header,
 * count new shards and save the metadata; retryDocumentUpload then queues the service with the
 * upload token. onHandleIntent stamps a start time on first run, posts each non-metadata file as a
 * multipart request and deletes it on success, saving the completion count after each one. When
 * only the metadata file is left it calls a completion endpoint, waits on a latch for the
 * callback, and on a positive answer deletes the upload directory and a matching pictures folder.
 * The token-based metadata read and both metadata writers synchronize on one static lock string.
 */
package com.norvabex.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import com.norvabex.data.DataModel;
import com.norvabex.data.UploadDocumentMetadata;
import com.norvabex.data.UserLogin;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.util.BugReport;
import com.norvabex.util.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class DocumentUploadService extends IntentService {
    /**
     * Broadcast action sent by uploadFile after each shard the server accepts, once that shard's
     * file has been deleted.
     */
    public static final String SHARD_UPLOAD_SUCCESS = "com.norvabex.result.SHARD_UPLOAD_SUCCESS";
    /**
     * Base directory name under getExternalFilesDir; each upload gets a subdirectory named by its
     * token, so the trailing slash lets the token be appended directly.
     */
    public static final String applicationUploadDirectory = "a4d2331123/";
    /**
     * Start-time marker for an upload that has metadata but has not been started;
     * updateDocumentMetadataStartTime swaps it for a timestamp, and the network-change list leaves
     * such uploads out.
     */
    static final String newUpload = "New";
    /**
     * Static, so it holds the value from the most recent doCreateShardFiles call and is shared by
     * every caller.
     */
    static int shardSizeInBytes;
    /**
     * One entry is chosen by shard count modulo the array length and mixed into the string hashed
     * for each shard header.
     */
    static final String[] secretKeys = {"SECRET_KEY_1", "SECRET_KEY_2"};
    /**
     * Used only for log timestamps; one static SimpleDateFormat instance is shared by all calls.
     */
    static DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    static String docUploadedSuccess = "Success";
    static String docUploadedFailed = "Failed";
    /**
     * Used only as a monitor; being a static constant, every instance and static method locks the
     * same object.
     */
    static String metadataLock = "Metadalock";
    /**
     * Body of the last shard response, appended to bug reports so a failure can be read next to
     * what the server last said.
     */
    String lastResponseBody = "";
    /**
     * Counts intents handled by this instance; only printed.
     */
    int count = 0;
    /**
     * Written by the completion callbacks and read by onHandleIntent only after the latch wait
     * returns.
     */
    Boolean docUploadedSuccessfully = false;
    /**
     * Starts at count zero so an await returns at once; uploadCompleteUserDocuments replaces it
     * before each completion request.
     */
    CountDownLatch completeAnswered = new CountDownLatch(0);

    /**
     * Android creates services through a no-argument constructor; the string names the worker
     * thread.
     */
    public DocumentUploadService() {
        super("MyIntentService");
    }


    public DocumentUploadService(String name) {
        super(name);
    }

    /**
     * Derives a 64-byte PBKDF2-HMAC-SHA1 key from the input with 1000 iterations and a fresh
     * random 16-byte salt, returning "iterations:saltHex:hashHex". Because the salt is new on each
     * call, the same input gives a different string every time. The result is always 4 + 1 + 32 +
     * 1 + 128 = 166 characters.
     */
    private static String generateStrongPasswordHash(String password)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        int iterations = 1000;
        char[] chars = password.toCharArray();
        byte[] salt = getSalt();

        // 64 * 8 = 512 bits, so getEncoded yields 64 bytes and 128 hex characters.
        PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, 64 * 8);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] hash = skf.generateSecret(spec).getEncoded();
        return iterations + ":" + toHex(salt) + ":" + toHex(hash);
    }

    private static byte[] getSalt() throws NoSuchAlgorithmException {
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
        byte[] salt = new byte[16];
        sr.nextBytes(salt);
        return salt;
    }

    /**
     * Turns the bytes into lowercase hex as one unsigned number, two characters per byte. Example:
     * {0x00, 0x0f} gives BigInteger 15, hex "f", padding 4 - 1 = 3, and String.format("%03d", 0)
     * supplies "000", so the result is "000f".
     */
    private static String toHex(byte[] array) throws NoSuchAlgorithmException {
        BigInteger bi = new BigInteger(1, array);
        String hex = bi.toString(16);
        // BigInteger.toString drops leading zeros, so the gap up to two characters per byte is
        // filled with zeros.
        int paddingLength = (array.length * 2) - hex.length();
        if (paddingLength > 0) {
            return String.format("%0" + paddingLength + "d", 0) + hex;
        } else {
            return hex;
        }
    }

    /**
     * Makes sure the upload's directory exists. It returns the caller's metadata when it had to
     * create the directory or when no metadata file is there yet, and otherwise the object
     * deserialized from the file. This read does not take metadataLock. Both sharding callers
     * ignore the result, so their own object is the one they count into and save.
     */
    static UploadDocumentMetadata checkUploadDirectory(Context context, UploadDocumentMetadata uploadDocumentMetadata) throws IOException, ClassNotFoundException {
        File uploadDirBase = new File(context.getExternalFilesDir(null), applicationUploadDirectory);
        File uploadDir = new File(context.getExternalFilesDir(null), applicationUploadDirectory + uploadDocumentMetadata.getUploadToken());
        if (!uploadDir.exists()) {
            if (uploadDocumentMetadata == null)
                return null;
            // mkdir creates a single level, so the base directory has to exist before the token
            // directory can be made.
            if (!uploadDirBase.exists())
                uploadDirBase.mkdir();
            uploadDir.mkdir();
            return uploadDocumentMetadata;
        } else {
            File metadataFile = new File(uploadDir.getAbsolutePath() + "/metadata");

            // A directory without a metadata file means no save has happened yet, so the caller's
            // object is used as is.
            if (!metadataFile.exists())    // left by a sharding cut short: start it afresh
                return uploadDocumentMetadata;

            FileInputStream fileInputStream = new FileInputStream(metadataFile);
            ObjectInputStream is = new ObjectInputStream(fileInputStream);
            // The file must hold one object written by ObjectOutputStream, as updateMetadata does;
            // a class that can't be resolved raises ClassNotFoundException.
            UploadDocumentMetadata storedMetadata = (UploadDocumentMetadata) is.readObject();
            is.close();
            fileInputStream.close();
            return storedMetadata;
        }
    }

    // returns null if the upload directory does not exist
    public static UploadDocumentMetadata checkUploadDirectory(Context context, String uploadToken) throws IOException, ClassNotFoundException {
        // Returns null when the token's directory is absent. If the directory exists but has no
        // metadata file, FileInputStream throws FileNotFoundException, an IOException; every
        // caller here catches it and ends up treating the upload as having no metadata.
        File uploadDir = new File(context.getExternalFilesDir(null), applicationUploadDirectory + uploadToken);
        if (!uploadDir.exists()) {
            return null;
        } else {
            // Held so this read can't interleave with a write from updateMetadata or
            // updateMetadataUploadUserIdTime on another thread.
            synchronized (metadataLock) {
                FileInputStream fileInputStream = new FileInputStream(uploadDir.getAbsolutePath() + "/metadata");
                ObjectInputStream is = new ObjectInputStream(fileInputStream);
                UploadDocumentMetadata uploadDocumentMetadata = (UploadDocumentMetadata) is.readObject();
                is.close();
                fileInputStream.close();
                return uploadDocumentMetadata;
            }
        }
    }

    /**
     * Serializes the whole metadata object over the upload's metadata file. When the file does not
     * exist yet, the start time is set to the new-upload marker first, so the first save of any
     * upload records it as not started whatever the caller set. The exists check and createNewFile
     * run outside the lock.
     */
    public static void updateMetadata(Context context, UploadDocumentMetadata uploadDocumentMetadata) throws IOException, ClassNotFoundException {
        File metadataFile = new File(context.getExternalFilesDir(null), applicationUploadDirectory + uploadDocumentMetadata.getUploadToken() + "/metadata");
        if (!metadataFile.exists()) {
            uploadDocumentMetadata.setStartTime(newUpload);
            metadataFile.createNewFile();
        }

        synchronized (metadataLock) {
            // FileOutputStream truncates the file, so it holds only the latest object.
            FileOutputStream fileOutputStream = new FileOutputStream(metadataFile);
            ObjectOutputStream os = new ObjectOutputStream(fileOutputStream);
            os.writeObject(uploadDocumentMetadata);
            os.flush();
            os.close();
            fileOutputStream.close();
        }
    }

    /**
     * Rewrites the metadata file only when it already exists; unlike updateMetadata it never
     * creates the file and never changes the start time.
     */
    public static void updateMetadataUploadUserIdTime(Context context, UploadDocumentMetadata uploadDocumentMetadata) throws IOException, ClassNotFoundException {
        File metadataFile = new File(context.getExternalFilesDir(null), applicationUploadDirectory + uploadDocumentMetadata.getUploadToken() + "/metadata");
        if (metadataFile.exists()) {
            synchronized (metadataLock) {
                FileOutputStream fileOutputStream = new FileOutputStream(metadataFile);
                ObjectOutputStream os = new ObjectOutputStream(fileOutputStream);
                os.writeObject(uploadDocumentMetadata);
                os.flush();
                os.close();
                fileOutputStream.close();
            }

        }


    }

    /**
     * Reads the stream in chunks of about 5% of totalSize and writes each chunk to its own shard
     * file, preceded by a 166-character hash header. Only shard files that did not exist before
     * raise totalDocuments, and only in memory: the caller must save the metadata and must already
     * have created the upload directory. A totalSize of zero gives zero shards and writes nothing.
     */
    static void doCreateShardFiles(Context context, InputStream inputStream, String fileName, String docType, String docFormat, int totalSize, boolean encodedbin64, UploadDocumentMetadata uploadDocumentMetadata) throws IOException, InvalidKeySpecException, NoSuchAlgorithmException {
        // Calculate shard size
        shardSizeInBytes = (int) Math.max(1, (totalSize * 5L) / 100);    // 5% of the total size per shard, at least one byte
        System.out.println("shardSizeInBytes ---" + shardSizeInBytes);

        //start of specify number of shards based on file
        System.out.println(" Create Shard File Start " + dateFormat.format(new Date()));
        // Ceiling division. Example: totalSize 1010 gives a shard size of 50, 1010 / 50 = 20, and
        // 50 * 20 = 1000 < 1010 bumps it to 21 shards, the last holding 10 bytes. Below 20 bytes
        // the shard size is 1, so there is one shard per byte.
        long numberOfShards = totalSize / shardSizeInBytes;
        if (shardSizeInBytes * numberOfShards < totalSize) {
            numberOfShards++;
        }

        byte[] shardBuffer;
        int fileKey = 0;

        // loop for each shard
        for (int i = 0; i < numberOfShards; i++) {
            System.out.println("shard file creation " + i + " Time: " + dateFormat.format(new Date()));
            int available;

            // The last chunk takes whatever the stream reports as remaining, so it can be shorter
            // than shardSizeInBytes.
            if (shardSizeInBytes < inputStream.available())
                available = shardSizeInBytes;
            else
                available = inputStream.available();
            shardBuffer = new byte[available];
            inputStream.read(shardBuffer, 0, available);

            // Example: docType "id", fileName "scan", format "png", shard 2 of 21 gives
            // "id@scan_frag-2.21.png", plus "_benc64" for base64 data. uploadFile splits on '@'
            // and keeps only the second piece, so neither docType nor fileName should contain '@'.
            String sfileName = docType + "@" + fileName + "_frag-" + i + "." + numberOfShards + "." + docFormat;
            if (encodedbin64)
                sfileName = sfileName + "_benc64";

            File shardFile = new File(context.getExternalFilesDir(null), applicationUploadDirectory + uploadDocumentMetadata.getUploadToken() + "/" + sfileName);

            // Counting only files that did not exist keeps a re-run with the same names from
            // counting a shard twice.
            if (!shardFile.exists()) {
                uploadDocumentMetadata.setTotalDocuments(uploadDocumentMetadata.getTotalDocuments() + 1);

                shardFile.createNewFile();
            }

            // Packs up to the first four bytes into fileKey, shifting 4 bits per byte. fileKey is
            // not reset between shards, so each key also carries bits from earlier shards; bytes
            // are signed and sign-extend when ORed.
            for (int j = 0; j < available && j < 4; j++) {
                fileKey <<= 4;
                fileKey |= shardBuffer[j];
            }
            // The array index uses the total shard count, so all shards of one document use the
            // same entry; for example 21 shards gives 21 % 2 = 1.
            String secretKey = "SECRET_PREFIX" + fileKey + secretKeys[(int) numberOfShards % secretKeys.length];
            String esecretKey = generateStrongPasswordHash(secretKey);

            System.out.println("shard fileOutputStream write" + i + " Time: " + dateFormat.format(new Date()));
            // write the shard bytes to the file
            FileOutputStream fileOutputStream = new FileOutputStream(shardFile);
            // The header's digits, colons and hex are all ASCII, so it adds exactly 166 bytes
            // ahead of the shard data.
            fileOutputStream.write(esecretKey.getBytes());
            fileOutputStream.write(shardBuffer, 0, shardBuffer.length);
            fileOutputStream.flush();
            fileOutputStream.close();
            System.out.println("shard fileOutputStream close " + i + " Time: " + dateFormat.format(new Date()));

        }
    }

    /**
     * Shards a file on disk, naming shards after the file's base name and passing its length as
     * the total size, then saves the metadata.
     */
    static void createShardedFilesFromFile(Context context, UploadDocumentMetadata uploadDocumentMetadata, String fileName, String docType, String docFormat) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, ClassNotFoundException {
        try {
            // Only the directory side effect is used; a stored metadata object returned here is
            // discarded.
            checkUploadDirectory(context, uploadDocumentMetadata);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        InputStream inputStream = new FileInputStream(fileName);
        File file = new File(fileName);
        long fileSize = file.length();

        doCreateShardFiles(context, inputStream, file.getName(), docType, docFormat, (int) fileSize, false, uploadDocumentMetadata);
        // Persists the updated shard count; on an upload's first save this also records the
        // new-upload marker as its start time.
        updateMetadata(context, uploadDocumentMetadata);
        inputStream.close();
    }

    // Create shard files from raw bytes
    public static void createShardedFilesFromBytes(Context context, UploadDocumentMetadata uploadDocumentMetadata, String fileName, String docType, String docFormat, byte[] data, boolean encodedbin64) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, ClassNotFoundException {
        // Creates the upload directory if needed; a stored metadata file that can't be
        // deserialized is reported through BugReport and sharding still continues with the
        // caller's object.
        try {
            checkUploadDirectory(context, uploadDocumentMetadata);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

            BugReport.postBugReportFromREST("dev-team@reports.example;qa-team@reports.example", "Message:" + e.getMessage() +
                    "Cause: " + e.getCause(), "Check upload directroy- ClassNoFoundException", true);
        }
        InputStream inputStream = new ByteArrayInputStream(data);
        // data.length is the exact remaining count of a ByteArrayInputStream, so the chunk sizes
        // add up to the whole array.
        doCreateShardFiles(context, inputStream, fileName, docType, docFormat, data.length, encodedbin64, uploadDocumentMetadata);
        System.out.println("doCreateShardFilesEnd " + fileName + " Time: " + dateFormat.format(new Date()));
        System.out.println("Before updateMetadata " + dateFormat.format(new Date()));
        // Saves shard count and, for a first save, the new-upload marker.
        updateMetadata(context, uploadDocumentMetadata);

        inputStream.close();
    }

    // This call is made to start an immediate upload of documents
    public static void retryDocumentUpload(Context context, UploadDocumentMetadata uploadDocumentMetadata) {
        // IntentService queues each intent and handles them one at a time on its worker thread, so
        // repeated calls for one token run in sequence.
        Intent intent = new Intent(context, DocumentUploadService.class);
        intent.putExtra("upload_token", uploadDocumentMetadata.getUploadToken());
        context.startService(intent);
    }

    /**
     * Posts one shard as a multipart request with parts file, fileformat, base64encoded and
     * filename, and returns true only when the response body contains "success". On success it
     * deletes the shard and sends SHARD_UPLOAD_SUCCESS. Exceptions are logged or reported, never
     * thrown, and lead to false.
     */
    boolean uploadFile(String filepath, String uploadToken, String fileformat) throws IOException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("http://" + Constants.serverAddress("10.20.15.41") + "//billing//document_upload_new/");
        File file = new File(filepath);
        boolean uploadSuccess = false;

        try {
            // Binary File Body
            FileBody bin = new FileBody(file);
            StringBody format = new StringBody(fileformat);
            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("file", bin);
            reqEntity.addPart("fileformat", format);

            // Split the shard name into document type and file name
            String fileNameToks[] = file.getName().toString().split("@");
            // The part before the first '@' is the document type; the next part is the shard name.
            String docType = fileNameToks[0];
            String fileName = fileNameToks[1];
            // The "_benc64" suffix added during sharding tells the server the content is base64
            // text.
            if (fileName.contains("_benc64")) {
                reqEntity.addPart("base64encoded", new StringBody("yes"));

            } else {
                reqEntity.addPart("base64encoded", new StringBody("no"));
            }
            fileName = fileName.toString().replaceAll("_benc64", "");

            // set destination folder
            String destdir = getDestinationDirectory(uploadToken, docType);

            // replaceAll takes a regular expression, so "." matches any character before the
            // format. Example: "scan_frag-2.21.png" with format "png" and destination
            // "temp_documents/id/t1/" gives "temp_documents/id/t1/,scan_frag-2.21".
            reqEntity.addPart("filename", new StringBody(destdir + "," + fileName.replaceAll("." + fileformat, "")));

            httppost.setEntity(reqEntity);

            //Execute and get the response.
            System.out.println("Requesting : " + httppost.getRequestLine());
            System.out.println("destDir : " + destdir);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            String responseBody = httpclient.execute(httppost, responseHandler);
            // Kept in a field so later bug reports can include it.
            lastResponseBody = responseBody;
            System.out.println("responseBody : " + responseBody);

            // A plain substring test, so any body containing "success" counts.
            if (responseBody.contains("success"))
                uploadSuccess = true;

        } catch (ClientProtocolException e) {

            // BasicResponseHandler raises HttpResponseException, a ClientProtocolException, for
            // status codes of 300 and above; those are only printed and the method returns false.
            e.printStackTrace();

        } catch (UnsupportedEncodingException e) {

             // UnsupportedEncodingException is an IOException, so this catch has to come before
             // the IOException one to be reached.
             BugReport.postBugReportFromREST("dev-team@reports.example;qa-team@reports.example","Error-Code: Unsupported Encoding" +
                    "Cause: " + e.getCause() + "Message: " + e.getMessage() + "Stack: "
                    + Log.getStackTraceString(e)+ "RESPONSE BODY:"+lastResponseBody, "Shard Upload File", true);

        } catch (IOException e) {

            BugReport.postBugReportFromREST("dev-team@reports.example;qa-team@reports.example","Error-Code: Unknown IO Exception" +
                    "Cause: " + e.getCause() + "Message: " + e.getMessage() + "Stack: "
                    + Log.getStackTraceString(e)+ "RESPONSE BODY:"+lastResponseBody, "Shard Upload File", true);

        } catch (Exception e) {

            // Catches runtime failures too, such as the index error when a shard name has no '@'.
            BugReport.postBugReportFromREST("dev-team@reports.example;qa-team@reports.example","Error-Code: Unhandled exception " + e.getClass().getName() +
                    "Cause: " + e.getCause() + "Message: " + e.getMessage() + "Stack: "
                    + Log.getStackTraceString(e)+ "RESPONSE BODY:"+lastResponseBody, "Shard Upload File", true);

        } catch (Error e) {

            BugReport.postBugReportFromREST("dev-team@reports.example;qa-team@reports.example","Error-Code: Unhandled error " + e.getClass().getName() +
                    "Cause: " + e.getCause() + "Message: " + e.getMessage() + "Stack: "
                    + Log.getStackTraceString(e)+ "RESPONSE BODY:"+lastResponseBody, "Shard Upload File", true);

        } finally {
            // A new client is built per shard, so its connections are released here on every path.
            httpclient.getConnectionManager().shutdown();
            // Deleting here means the later delete in onHandleIntent finds no file and just
            // returns false.
            if (uploadSuccess && file.exists()) {
                file.delete();
                Intent broadcastIntent = new Intent(SHARD_UPLOAD_SUCCESS);
                sendBroadcast(broadcastIntent);
                System.out.println("sendBroadcast--------->");
            }
        }
        return uploadSuccess;

    }

    /**
     * Example: token "t1" and docType "id" give "temp_documents/id/t1/".
     */
    String getDestinationDirectory(String uploadToken, String docType) {
        return "temp_documents/" + docType + "/" + uploadToken + "/";
    }

    String getFileFormat(String filename) {
        if (filename.contains("png"))
            return "png";
        else if (filename.contains("jpeg"))
            return "jpeg";
        else if (filename.contains("pdf"))
            return "pdf";
        else if (filename.contains("txt"))
            return "txt";
        else
            return "jpg";
    }

    // returns the metadata of all pending uploads.
    public static List<UploadDocumentMetadata> getUploadDocumentPendingList(Context context) {
        // Treats each entry of the base upload directory as an upload token and collects the
        // metadata that can be read.
        File sdcard = context.getExternalFilesDir(null);
        File directory = new File(sdcard, applicationUploadDirectory);
        File[] files = directory.listFiles();
        List<UploadDocumentMetadata> pendingUploads = new ArrayList<>();
        // listFiles returns null when the base directory does not exist.
        if (files == null || files.length == 0)
            return pendingUploads;

        for (int i = 0; i < files.length; i++) {
            UploadDocumentMetadata uploadDocumentMetadata = null;
            String uploadToken = files[i].getName();
            try {
                uploadDocumentMetadata = checkUploadDirectory(context, uploadToken);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            // Entries without readable metadata are skipped rather than failing the whole list.
            if (uploadDocumentMetadata != null) {
                pendingUploads.add(uploadDocumentMetadata);
            }
        }

        return pendingUploads;
    }

    // returns the metadata of pending uploads that are no longer new.
    public static List<UploadDocumentMetadata> getUploadDocumentPendingListForNetworkChange(Context context) {
        // Same scan as getUploadDocumentPendingList, but leaves out uploads whose start time is
        // still the new-upload marker, so only uploads already started by the service or
        // uploadDocumentShardingDone are returned.
        File sdcard = context.getExternalFilesDir(null);
        File directory = new File(sdcard, applicationUploadDirectory);
        File[] files = directory.listFiles();
        List<UploadDocumentMetadata> pendingUploads = new ArrayList<>();
        if (files == null || files.length == 0)
            return pendingUploads;

        for (int i = 0; i < files.length; i++) {
            UploadDocumentMetadata uploadDocumentMetadata = null;
            String uploadToken = files[i].getName();
            try {
                uploadDocumentMetadata = checkUploadDirectory(context, uploadToken);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            if (uploadDocumentMetadata != null && !uploadDocumentMetadata.getStartTime().equals(newUpload)) {
                pendingUploads.add(uploadDocumentMetadata);
            }
        }

        return pendingUploads;
    }

    /**
     * Returns false when the token has no directory or unreadable metadata; otherwise it stamps
     * the start time if still new, which makes the upload visible to the network-change list.
     */
    public static boolean uploadDocumentShardingDone(Context context, String uploadToken) {
        UploadDocumentMetadata uploadDocumentMetadata = null;
        try {
            uploadDocumentMetadata = checkUploadDirectory(context, uploadToken);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (uploadDocumentMetadata == null)
            return false;

        updateDocumentMetadataStartTime(context, uploadDocumentMetadata);
        return true;
    }

    /**
     * Only the new-upload marker is replaced, so an upload keeps its first start time; the stamp
     * uses day/month/year hour:minute, unlike the log format. Save failures are only printed.
     */
    public static void updateDocumentMetadataStartTime(Context context, UploadDocumentMetadata uploadDocumentMetadata) {
        if (uploadDocumentMetadata.getStartTime().equals(newUpload)) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String startTime = sdf.format(new Date().getTime());
            uploadDocumentMetadata.setStartTime(startTime);
            try {
                updateMetadata(context, uploadDocumentMetadata);
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the IntentService worker thread for one upload token, so it may block on network
     * calls and the completion latch.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        System.out.println("onHandleIntent Start-------------->" + ++count);
        String uploadToken = intent.getStringExtra("upload_token");
        String fullPath = applicationUploadDirectory + uploadToken;
        UploadDocumentMetadata uploadDocumentMetadata = null;

        File directory = new File(getExternalFilesDir(null), fullPath);
        // No directory means the upload is unknown or already finished, so there is nothing to
        // send.
        if (!directory.exists())
            return;
        try {
            uploadDocumentMetadata = checkUploadDirectory(this, uploadToken);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (uploadDocumentMetadata == null)
            return;

        // The first handled intent for an upload replaces the new-upload marker with the current
        // time.
        updateDocumentMetadataStartTime(this, uploadDocumentMetadata);

        // The listing is taken once; files added after this point wait for a later intent.
        File files[] = directory.listFiles();
        int successCount = 0;

        System.out.println("Intent service Start-------------->uploadToken " + uploadToken);
        if (files != null && files.length != 0) {

            for (int i = 0; i < files.length; i++) {
                try {
                    String fileAbsPath = files[i].getAbsolutePath();
                    String filename = files[i].getName();


                    // Skips any file whose name contains "metadata", which includes the metadata
                    // file itself.
                    if (!files[i].getName().contains("metadata")) {
                        boolean uploadSuccess = uploadFile(fileAbsPath, uploadToken, getFileFormat(filename));
                        if (uploadSuccess) {
                            uploadDocumentMetadata.setUploadComplete(uploadDocumentMetadata.getUploadComplete() + 1);
                            successCount++;
                            // Saving after every accepted shard keeps the stored completion count
                            // current if the service stops partway.
                            updateMetadata(this, uploadDocumentMetadata);
                            files[i].delete();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("SuccessCount " + successCount + "Files Length" + files.length);
            // only the metadata file is left once every shard is uploaded
            if (directory.list() != null && directory.list().length == 1) {
                System.out.println("USER Documents Complete API Calling --> ");

                uploadCompleteUserDocuments(uploadDocumentMetadata.getUploadIdentifier());    //calling upload document complete api
                try {
                    completeAnswered.await(90, TimeUnit.SECONDS);    // its answer comes on the main thread
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // docUploadedSuccessfully is false unless the completion callback set it before
                // the latch released or the 90 seconds ran out.
                if (docUploadedSuccessfully) {
                    if (directory.exists()) {
                        System.out.println("delete-------------------------? ");
                        /* Delete a directory. */
                        String[] children = directory.list();
                        // File.delete does not remove a non-empty directory, so its files go
                        // first.
                        if ((children != null) | (children.length != 0))
                            for (int j = 0; j < children.length; j++) {
                                new File(directory, children[j]).delete();
                            }

                        directory.delete();
                    }

                    //Deleting uploaded images from phone storage
                   deleteImagesAndFolder(uploadToken);
                }

            }
        }
        System.out.println("Intent service finish-------------->uploadToken " + uploadToken);

    }

    /* delete the temporary images of this upload from the pictures folder */
    private void deleteImagesAndFolder(String uploadToken) {
        // A folder named by the upload token under the public Pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/.Orchard/Temp/"+uploadToken);
        System.out.println(" File Path..."+file);

        if (file.isDirectory())
        {
            /* Delete a directory. */
            String[] children = file.list();
            if((children != null)|(children.length != 0))
                for (int j = 0; j < children.length; j++)
                {
                    new File(file, children[j]).delete();
                }

            // Only files directly inside are removed first, so this delete fails if a subfolder is
            // left inside.
            file.delete();
        }
        else
        {
            System.out.println(" NO DIR"+file);
        }
    }

    /**
     * Sends the completion request and arms completeAnswered so onHandleIntent can wait for the
     * answer. With a null id the latch has count zero and the flag stays false, so the wait
     * returns at once and nothing is deleted.
     */
    private void uploadCompleteUserDocuments(String userId) {

        RestServiceHandler restServiceHandler = new RestServiceHandler();
        // A fresh latch is needed for each call, since a counted-down latch stays at zero.
        completeAnswered = new CountDownLatch(userId != null ? 1 : 0);
        docUploadedSuccessfully = false;    // no earlier upload's answer decides this one

        if (userId != null) {
            try {
                restServiceHandler.postDocumentUploadComplete(userId, new RestServiceHandler.Callback() {
                    @Override
                    public void success(DataModel.DataType type, List<DataModel> data) {

                        // Only the first element is read, and it is cast to UserLogin.
                        UserLogin login = (UserLogin) data.get(0);

                        // Several status texts are treated as a finished upload, as is a "failed"
                        // status whose reason mentions 404 or a scheduler exception; any other
                        // answer leaves the flag false.
                        if ("success".equals(login.status)) {
                            docUploadedSuccessfully = true;

                        } else if ("Documents upload is not pending for this user".equalsIgnoreCase(login.status) || "No user documents found for this place".equalsIgnoreCase(login.status)) {
                            docUploadedSuccessfully = true;
                        } else if("User documents not uploaded properly, please retry".equalsIgnoreCase(login.status) || "Could not find user".equalsIgnoreCase(login.status)){
                            docUploadedSuccessfully = true;
                        }else if(login.status!=null && login.reason!=null){
                            // && binds tighter than ||, so this is "failed" with a 404 reason, or
                            // "failed" with the name-resolution reason.
                            if(login.status.equals("failed") && login.reason.contains("404") || login.status.equals("failed") && login.reason.contains("Exception scheduler: Temporary failure in name resolution")){
                                docUploadedSuccessfully = true;

                            }
                            else if(login.reason.contains("Exception scheduler") && login.status.equalsIgnoreCase("failed"))
                            {
                                docUploadedSuccessfully = true;
                            }
                        }else if("Could not find user".equalsIgnoreCase(login.status)){
                            docUploadedSuccessfully = true;
                        }
                        else {

                            docUploadedSuccessfully = false;
                        }
                        // Counted down after the flag is set, so the waiting worker reads the
                        // final value once await returns.
                        completeAnswered.countDown();
                    }

                    @Override
                    public void failure(RestServiceHandler.ErrorCode error, String message) {

                        docUploadedSuccessfully = false;
                        completeAnswered.countDown();

                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
                // Releases the worker at once when the request call itself throws, instead of
                // after the full 90 seconds.
                completeAnswered.countDown();
            }
        }
    }

    /**
     * Uses the same status mapping as uploadCompleteUserDocuments against the reseller endpoint;
     * it sets docUploadedSuccessfully but neither creates nor counts down completeAnswered.
     */
    private void uploadCompleteResellerDocuments(String userId) {

        RestServiceHandler restServiceHandler = new RestServiceHandler();

        if (userId != null) {
            try {
                restServiceHandler.ResellerDocumentUploadComplete(userId, new RestServiceHandler.Callback() {
                    @Override
                    public void success(DataModel.DataType type, List<DataModel> data) {

                        // Only the first element is read, and it is cast to UserLogin.
                        UserLogin login = (UserLogin) data.get(0);

                        if ("success".equals(login.status)) {
                            docUploadedSuccessfully = true;

                        } else if ("Documents upload is not pending for this user".equalsIgnoreCase(login.status) || "No user documents found for this place".equalsIgnoreCase(login.status)) {
                            docUploadedSuccessfully = true;
                        } else if("User documents not uploaded properly, please retry".equalsIgnoreCase(login.status) || "Could not find user".equalsIgnoreCase(login.status)){
                            docUploadedSuccessfully = true;
                        }else if(login.status!=null && login.reason!=null){
                            if(login.status.equals("failed") && login.reason.contains("404") || login.status.equals("failed") && login.reason.contains("Exception scheduler: Temporary failure in name resolution")){
                                docUploadedSuccessfully = true;

                            }
                            else if(login.reason.contains("Exception scheduler") && login.status.equalsIgnoreCase("failed"))
                            {
                                docUploadedSuccessfully = true;
                            }
                        }else if("Could not find user".equalsIgnoreCase(login.status)){
                            docUploadedSuccessfully = true;
                        }
                        else {

                            docUploadedSuccessfully = false;
                        }


                    }

                    @Override
                    public void failure(RestServiceHandler.ErrorCode error, String message) {

                        docUploadedSuccessfully = false;


                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
