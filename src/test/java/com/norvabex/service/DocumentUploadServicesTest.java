/*
 * Tests the document upload path against the backend replacement. Documents are cut into shards
 * and uploaded by DocumentUploadService, and the backend's UploadCalls record shows that each
 * document comes back byte for byte under its path. The cases are: sharding off the main thread; a
 * leftover folder without metadata; a short document; a document read from a file path; documents
 * handed to ForegroundService; and a shard upload to a server that is not running.
 */
package com.norvabex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.norvabex.data.RegistrationData;
import com.norvabex.data.UploadDocumentMetadata;
import com.norvabex.data.UserRegistration;
import com.norvabex.restapis.ShardServiceHandler;
import com.norvabex.util.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import backend.UploadCalls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DocumentUploadServicesTest extends UploadTestBase {

    @Test
    public void staffModeShardsAndUploadsOffTheMainThreadAndTheBackendRebuildsEachDocument() throws Exception {
        loggedInAs("reseller1");
        byte[] photo = picture(3000, 1), idFront = picture(2500, 2);
        // A one-element array lets the anonymous map record the thread it is iterated on, for the
        // check after the upload.
        Thread[] shardedOn = new Thread[1];
        shardAndUpload(metadata("TMP-1002", "U3002", "namutebi.sarah"),
                new LinkedHashMap<String, UserRegistration.UserDocCommand>(documents("namutebi_photo", photo, "namutebi_idfront", idFront)) {
                    @Override
                    public Set<Map.Entry<String, UserRegistration.UserDocCommand>> entrySet() {
                        shardedOn[0] = Thread.currentThread();    // the service goes through the documents where it shards them
                        return super.entrySet();
                    }
                });

        // The recorded thread is not the main looper's thread, so the iteration over the documents
        // happened on another thread.
        assertNotSame(Looper.getMainLooper().getThread(), shardedOn[0]);
        // Once both uploads are done, nothing is left in the pending list.
        assertTrue(DocumentUploadService.getUploadDocumentPendingList(context()).isEmpty());
        // Documents for user U3002 end up under docs/U3002, each named after its document key with
        // a .jpeg extension.
        assertArrayEquals(photo, UploadCalls.of(backend).document("docs/U3002/namutebi_photo.jpeg"));
        assertArrayEquals(idFront, UploadCalls.of(backend).document("docs/U3002/namutebi_idfront.jpeg"));
    }

    @Test
    public void aShardingCutShortIsDoneAgainAndADocumentUnderTwentyBytesIsShardedToo() throws Exception {
        loggedInAs("reseller1");
        // the folder a sharding cut short leaves behind: no metadata in it yet
        assertTrue(new File(context().getExternalFilesDir(null), DocumentUploadService.applicationUploadDirectory + "TMP-1002").mkdirs());
        // The 12-byte note is the document under twenty bytes that the test name refers to.
        byte[] photo = picture(3000, 1), note = picture(12, 4);
        shardAndUpload(metadata("TMP-1002", "U3002", "namutebi.sarah"), documents("namutebi_photo", photo, "namutebi_note", note));

        assertTrue(DocumentUploadService.getUploadDocumentPendingList(context()).isEmpty());
        assertArrayEquals(photo, UploadCalls.of(backend).document("docs/U3002/namutebi_photo.jpeg"));
        assertArrayEquals(note, UploadCalls.of(backend).document("docs/U3002/namutebi_note.jpeg"));
    }

    @Test
    public void aDocumentFileGivenByItsFullPathIsShardedAndUploaded() throws Exception {
        loggedInAs("reseller1");
        byte[] photo = picture(3000, 1);
        File file = new File(context().getCacheDir(), "namutebi_photo");
        Files.write(file.toPath(), photo);
        UploadDocumentMetadata metadata = metadata("TMP-1002", "U3002", "namutebi.sarah");
        // The file is sharded from its path into the customer_documents folder with a jpeg
        // extension. The upload itself only starts with the retry call below.
        DocumentUploadService.createShardedFilesFromFile(context(), metadata, file.getPath(), "customer_documents", "jpeg");

        DocumentUploadService.retryDocumentUpload(context(), metadata);
        Service upload = runNextStartedService();
        // The test waits until the service has stopped itself, which marks the end of its upload.
        waitFor(() -> shadowOf(upload).isStoppedBySelf(), 30000);
        // This document lands under temp_documents/customer_documents/TMP-1002, not under
        // docs/U3002.
        assertArrayEquals(photo, UploadCalls.of(backend).document("temp_documents/customer_documents/TMP-1002/namutebi_photo.jpeg"));
    }

    @Test
    public void documentsHandedToTheBackgroundUploadAreShardedThere() throws Exception {
        // The documents are placed in RegistrationData's map before the background upload is
        // requested.
        RegistrationData.setDocumentsMapList(documents("namutebi_photo", picture(3000, 1)));
        ForegroundService.retryDocumentUploadInBackground(context(), metadata("TMP-1002", "U3002", "namutebi.sarah"));

        // The first started service is run here, and the test then waits for it to start the
        // upload service.
        runNextStartedService();
        Intent[] upload = new Intent[1];
        // The assignment inside the condition keeps the intent that ends the wait.
        waitFor(() -> (upload[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null, 20000);
        assertEquals(DocumentUploadService.class.getName(), upload[0].getComponent().getClassName());
        UploadDocumentMetadata pending = DocumentUploadService.checkUploadDirectory(context(), "TMP-1002");
        // The metadata the sharding left in the upload directory counts 20 documents for this
        // single picture.
        assertEquals(Integer.valueOf(20), pending.getTotalDocuments());
    }

    @Test
    public void aShardUploadThatCannotReachTheServerFails() throws Exception {
        // The server setting is pointed at an address with no running server.
        System.setProperty(Constants.SERVER_ADDRESS_SETTING, stoppedServer());
        String[] result = new String[1];
        new ShardServiceHandler().uploadShardData("x_thumb", "temp_documents/fingerprints/T1/", "jpeg", picture(400, 3),
                new ShardServiceHandler.Callback() {
                    @Override
                    public void success(String response) {
                        result[0] = response;
                    }

                    @Override
                    public void failure(ShardServiceHandler.ErrorCode error, String response) {
                        result[0] = "failed " + response;
                    }
                });
        waitFor(() -> result[0] != null, 20000);
        // The result is also passed as the message, so a success shows the server's answer.
        assertTrue(result[0], result[0].startsWith("failed"));
    }
}
