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

    /** Runs the service the app last asked to start, as the system would. */
    protected static Service runNextStartedService() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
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

    /**
     * Order ORD-1002's two documents (namutebi_photo, namutebi_idfront), sharded by the foreground service and
     * sent while the backend was stopped: they stay on the device.
     */
    protected void pendingUploadLeftByAStoppedBackend(byte[] photo, byte[] idFront) throws Exception {
        String backendAddress = System.getProperty(Constants.SERVER_ADDRESS_SETTING);
        System.setProperty(Constants.SERVER_ADDRESS_SETTING, stoppedServer());
        RegistrationData.setDocumentsMapList(documents("namutebi_photo", photo, "namutebi_idfront", idFront));
        Intent start = new Intent(context(), ForegroundService.class).putExtra("shard", "staff")
                .putExtra("Metadata", metadata("TMP-1002", "U3002", "namutebi.sarah")).putExtra("inputExtra", "namutebi.sarah");
        Robolectric.buildService(ForegroundService.class, start).create().startCommand(0, 1);
        Service upload = runNextStartedService();
        waitFor(() -> shadowOf(upload).isStoppedBySelf(), 60000);
        System.setProperty(Constants.SERVER_ADDRESS_SETTING, backendAddress);
    }
}
