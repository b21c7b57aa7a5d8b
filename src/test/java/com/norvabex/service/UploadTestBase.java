package com.norvabex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.norvabex.AppTestBase;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.UploadDocumentMetadata;
import com.norvabex.data.UserRegistration;
import com.norvabex.util.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

/** Documents, upload records and service runs for the upload tests. */
public abstract class UploadTestBase extends AppTestBase {

    /** n bytes that stand for a picture. */
    protected static byte[] picture(int n, long seed) {
        byte[] bytes = new byte[n];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /** The documents map a registration hands over: name, picture, name, picture... (sent Base64-encoded). */
    protected static Map<String, UserRegistration.UserDocCommand> documents(Object... namesAndPictures) {
        Map<String, UserRegistration.UserDocCommand> documents = new LinkedHashMap<>();
        for (int i = 0; i < namesAndPictures.length; i += 2) {
            UserRegistration.UserDocCommand document = new UserRegistration.UserDocCommand();
            document.docType = "customer_documents";
            document.docFormat = "jpeg";
            document.imageEncodedBytes = Base64.encode((byte[]) namesAndPictures[i + 1], Base64.NO_WRAP);
            documents.put((String) namesAndPictures[i], document);
        }
        return documents;
    }

    protected static UploadDocumentMetadata metadata(String token, String userId, String name) {
        UploadDocumentMetadata metadata = new UploadDocumentMetadata();
        metadata.setUploadToken(token);
        metadata.setUploadIdentifier(userId);
        metadata.setUploadName(name);
        return metadata;
    }

    /** Runs the service the app asks to start next (waiting for the ask), as the system would. */
    protected static Service runNextStartedService() throws ClassNotFoundException {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null, 20000);
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent[0].getComponent().getClassName());
        return Robolectric.buildService(service, intent[0]).create().startCommand(0, 1).get();
    }

    /** An address where no server listens, as a stopped backend leaves. */
    protected static String stoppedServer() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Shards the documents as the foreground service does for staff, then runs the upload it asks for to its end. */
    protected static void shardAndUpload(UploadDocumentMetadata metadata, Map<String, UserRegistration.UserDocCommand> documents)
            throws Exception {
        RegistrationData.setDocumentsMapList(documents);
        Intent start = new Intent(context(), ForegroundService.class).putExtra("shard", "staff")
                .putExtra("Metadata", metadata).putExtra("inputExtra", metadata.getUploadName());
        Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        Service upload = runNextStartedService();
        waitFor(() -> shadowOf(upload).isStoppedBySelf(), 60000);
    }

    /** The documents, sharded and sent while the backend was stopped: they stay on the device. */
    protected static void pendingUploadLeftByAStoppedBackend(UploadDocumentMetadata metadata,
            Map<String, UserRegistration.UserDocCommand> documents) throws Exception {
        String backendAddress = System.getProperty(Constants.SERVER_ADDRESS_SETTING);
        System.setProperty(Constants.SERVER_ADDRESS_SETTING, stoppedServer());
        shardAndUpload(metadata, documents);
        System.setProperty(Constants.SERVER_ADDRESS_SETTING, backendAddress);
    }
}
