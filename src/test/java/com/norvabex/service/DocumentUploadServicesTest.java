package com.norvabex.service;

import android.content.Intent;

import com.norvabex.data.RegistrationData;
import com.norvabex.data.UploadDocumentMetadata;
import com.norvabex.restapis.ShardServiceHandler;
import com.norvabex.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.UploadCalls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DocumentUploadServicesTest extends UploadTestBase {

    @Test
    public void staffModeShardsAndUploadsAndTheBackendRebuildsEachDocument() throws Exception {
        loggedInAs("reseller1");
        byte[] photo = picture(3000, 1), idFront = picture(2500, 2);
        RegistrationData.setDocumentsMapList(documents("namutebi_photo", photo, "namutebi_idfront", idFront));
        Intent start = new Intent(context(), ForegroundService.class).putExtra("shard", "staff")
                .putExtra("Metadata", metadata("TMP-1002", "U3002", "namutebi.sarah")).putExtra("inputExtra", "namutebi.sarah");
        Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);

        runNextStartedService();
        waitFor(() -> DocumentUploadService.getUploadDocumentPendingList(context()).isEmpty(), 30000);
        assertArrayEquals(photo, UploadCalls.of(backend).document("docs/U3002/namutebi_photo.jpeg"));
        assertArrayEquals(idFront, UploadCalls.of(backend).document("docs/U3002/namutebi_idfront.jpeg"));
    }

    @Test
    public void documentsHandedToTheBackgroundUploadAreShardedThere() throws Exception {
        RegistrationData.setDocumentsMapList(documents("namutebi_photo", picture(3000, 1)));
        ForegroundService.retryDocumentUploadInBackground(context(), metadata("TMP-1002", "U3002", "namutebi.sarah"));

        runNextStartedService();
        Intent[] upload = new Intent[1];
        waitFor(() -> (upload[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null, 20000);
        assertEquals(DocumentUploadService.class.getName(), upload[0].getComponent().getClassName());
        UploadDocumentMetadata pending = DocumentUploadService.checkUploadDirectory(context(), "TMP-1002");
        assertEquals(Integer.valueOf(20), pending.getTotalDocuments());
    }

    @Test
    public void aShardUploadThatCannotReachTheServerFails() throws Exception {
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
        assertTrue(result[0], result[0].startsWith("failed"));
    }
}
