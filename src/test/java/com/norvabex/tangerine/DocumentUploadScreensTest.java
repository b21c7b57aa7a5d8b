/*
 * Drives the document upload screens against the test backend: the fingerprint re-upload screen,
 * the retry screen for uploads left on the device, and the recent orders list. Pending uploads
 * come about in two ways. Either documents are sharded and sent while the server address points at
 * a closed port, or upload metadata and its directory are written straight into the app's external
 * files. In both cases the state lives on the device, where the screens and DocumentUploadService
 * find it. Tests then run the service the screen asks for, wait for the pending list to empty or
 * for a dialog message, and compare the bytes UploadCalls reports the backend stored with the
 * bytes sent.
 */
package com.norvabex.tangerine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvabex.R;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.UploadDocumentMetadata;
import com.norvabex.data.UserRegistration;
import com.norvabex.service.DocumentUploadService;
import com.norvabex.service.UploadTestBase;
import com.norvabex.tangerine.activities.MFS100Test;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.tangerine.activities.ReUploadUserFingerprintUsingShard;
import com.norvabex.tangerine.activities.RecentOrdersActivity;
import com.norvabex.tangerine.activities.RetryToUploadUserDocsActivity;
import com.norvabex.tangerine.activities.ReuploadOnlyMissingUserDocsMainActivity;
import com.norvabex.util.Constants;
import com.norvabex.util.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import backend.UploadCalls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DocumentUploadScreensTest extends UploadTestBase {

    @Test
    public void reuploadedThumbAndIndexPrintsAreRebuiltByTheBackend() {
        loggedInAs("reseller1");
        // Captures both prints and uploads them for the logged-in reseller's own profile.
        ReUploadUserFingerprintUsingShard screen = reuploadPrints("U1001", "reseller1", "TMP-R501");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.index_finger_image).getVisibility());

        waitFor(() -> "Documents are uploaded successfully.".equals(latestDialogMessage()), 30000);
        // The documents the screen sent stay in RegistrationData, keyed by name. Each stored
        // userDoc path has the form docs/U1001/name.jpeg, so stripping the prefix and the suffix
        // gives the key whose decoded image data must equal the backend's bytes.
        Map<String, UserRegistration.UserDocCommand> sent = RegistrationData.getDocumentsMapList();
        JsonObject reseller = backend.store.user("reseller1").getAsJsonObject("profile");
        // One stored document for each of the two prints.
        assertEquals(2, reseller.getAsJsonArray("userDocs").size());
        for (JsonElement doc : reseller.getAsJsonArray("userDocs")) {
            String path = doc.getAsJsonObject().get("docFiles").getAsString();
            String name = path.substring("docs/U1001/".length(), path.length() - ".jpeg".length());
            assertArrayEquals(Base64.decode(sent.get(name).imageData, Base64.DEFAULT), UploadCalls.of(backend).document(path));
        }
        // Closing the success dialog sends the user home.
        clickOk();
        assertEquals(NavigationMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reuploadAnswersTheUserWhenTheServerFailsItOrGivesNoStatus() {
        loggedInAs("reseller1");
        // the order of mugisha.ann was cancelled: the server fails the completion with that reason
        reuploadPrints("U3006", "mugisha.ann", "TMP-1006");
        waitFor(() -> "User documents upload status: failed".equals(latestDialogMessage()), 30000);
        // a profile that has no userId yet: the server's answer has a reason and no status
        reuploadPrints(null, "okot.james", "TMP-2001");
        // A missing status shows up as the word null in the message.
        waitFor(() -> "User documents upload status: null".equals(latestDialogMessage()), 30000);
    }

    @Test
    public void aReuploadTappedAgainAfterAFailedDocumentUpdateWaitsForBothUpdates() throws Exception {
        loggedInAs("reseller1");
        // A paused executor replaces the AsyncTask executor. Each background call then runs only
        // when the test runs it, and main-thread callbacks run only when the looper is idled. This
        // lets the server vanish between the two document updates.
        PausedExecutorService calls = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(calls);
        ReUploadUserFingerprintUsingShard screen = reuploadPrints("U1001", "reseller1", "TMP-R501");
        calls.runAll();    // both prints' shards
        shadowOf(Looper.getMainLooper()).idle();
        calls.runNext();    // one document update
        String backendAddress = System.getProperty(Constants.SERVER_ADDRESS_SETTING);
        // Pointing the address at a closed port makes only the second update fail.
        System.setProperty(Constants.SERVER_ADDRESS_SETTING, stoppedServer());
        calls.runNext();    // the other one, with the server gone
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Could not update re-uploaded document, status: service unreachable", ShadowToast.getTextOfLatestToast());

        // With the server back, tapping upload again goes through the same steps. After one update
        // the screen still shows its waiting dialog, because the other update has not come back.
        System.setProperty(Constants.SERVER_ADDRESS_SETTING, backendAddress);
        screen.findViewById(R.id.upload_finger_print).performClick();
        calls.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        calls.runNext();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please wait, uploading documents...!", latestDialogMessage());
        while (calls.runAll() > 0) shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Documents are uploaded successfully.", latestDialogMessage());
    }

    /** Opens the re-upload screen for the profile, captures both prints and taps upload. */
    private static ReUploadUserFingerprintUsingShard reuploadPrints(String userId, String userName, String tempToken) {
        // This scanner setting makes the capture buttons open MFS100Test for a result.
        UserSession.setFpDevice(context(), "MantraMFS100");
        UserRegistration profile = new UserRegistration();
        profile.userId = userId;
        profile.userName = userName;
        // A null userId is passed through as it is, for a profile that has none yet.
        profile.tempUserToken = tempToken;
        RegistrationData.setEditUserProfile(profile);
        ReUploadUserFingerprintUsingShard screen = Robolectric.buildActivity(ReUploadUserFingerprintUsingShard.class).setup().get();
        capture(screen, R.id.capture_thumb_print, "Thumb", Color.DKGRAY);
        capture(screen, R.id.capture_index_finger_print, "Index", Color.GRAY);
        screen.findViewById(R.id.upload_finger_print).performClick();
        return screen;
    }

    /** Taps a capture button and returns from the scanner as it does: the print in RegistrationData. */
    private static void capture(ReUploadUserFingerprintUsingShard screen, int button, String finger, int shade) {
        // Advancing the main looper clock six seconds first lets any delayed work the screen
        // posted run before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        screen.findViewById(button).performClick();
        // The scanner is started for a result. The plain getNextStartedActivity call then takes
        // the same start off the other list, so later checks of the screen's next start do not see
        // the scanner.
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity();
        assertEquals(MFS100Test.class.getName(), scanner.getComponent().getClassName());
        assertEquals(finger, scanner.getStringExtra("ScanningType"));
        // A 64 by 80 bitmap filled with a shade chosen per finger, so the thumb and index images
        // differ.
        Bitmap print = Bitmap.createBitmap(64, 80, Bitmap.Config.ARGB_8888);
        print.eraseColor(shade);
        BitmapDrawable drawable = new BitmapDrawable(screen.getResources(), print);
        // The print goes where the scanner leaves it, in RegistrationData. RESULT_OK with no data
        // intent then hands control back to the screen.
        if (finger.equals("Thumb")) RegistrationData.setSubscriberThumbImageDrawable(drawable);
        else RegistrationData.setSubscriberIndexImageDrawable(drawable);
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, null);
    }

    @Test
    public void thePendingUploadIsRetriedFromTheRetryScreenAndCompletes() throws Exception {
        loggedInAs("reseller1");
        // Fixed seeds give the same picture bytes on every run, for comparison with what the
        // backend stores.
        byte[] photo = picture(3000, 1), idFront = picture(2500, 2);
        pendingUploadLeftByAStoppedBackend(metadata("TMP-1002", "U3002", "namutebi.sarah"),
                documents("namutebi_photo", photo, "namutebi_idfront", idFront));
        NavigationMainActivity home = Robolectric.buildActivity(NavigationMainActivity.class).setup().get();
        // The home screen's retry entry is found by its label.
        homeButton(home, context().getString(R.string.retry_upload_user_docs)).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        RetryToUploadUserDocsActivity screen = Robolectric.buildActivity(RetryToUploadUserDocsActivity.class, opened).setup().get();
        View row = row(screen, 0);
        assertEquals("namutebi.sarah", text(row, R.id.username_value));
        // The row reads 0 % because nothing reached the stopped server.
        assertEquals("0 %", text(row, R.id.pending_doc_count));

        row.findViewById(R.id.retry_button).performClick();
        waitFor(() -> "Please wait, pending documents are uploading in the foreground.".equals(latestDialogMessage()), 10000);
        // OK on the dialog reopens the retry screen, and the upload itself runs in the service
        // that was asked for.
        clickOk();
        assertEquals(RetryToUploadUserDocsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        runNextStartedService();
        // An empty pending list means every document of the upload reached the backend.
        waitFor(() -> DocumentUploadService.getUploadDocumentPendingList(context()).isEmpty(), 30000);
        assertArrayEquals(photo, UploadCalls.of(backend).document("docs/U3002/namutebi_photo.jpeg"));
        assertArrayEquals(idFront, UploadCalls.of(backend).document("docs/U3002/namutebi_idfront.jpeg"));
    }

    @Test
    public void thePendingUploadIsRetriedFromItsRecentOrderAndRejectedDocsOpenTheReuploadScreen() throws Exception {
        loggedInAs("reseller1");
        byte[] photo = picture(3000, 1), idFront = picture(2500, 2);
        pendingUploadLeftByAStoppedBackend(metadata("TMP-1002", "U3002", "namutebi.sarah"),
                documents("namutebi_photo", photo, "namutebi_idfront", idFront));
        RecentOrdersActivity orders = Robolectric.buildActivity(RecentOrdersActivity.class).setup().get();
        ListView list = orders.findViewById(R.id.etopup_listview);
        waitFor(() -> list.getAdapter() != null, 10000);

        // Rows are picked by the name they show. Retry on an order row starts the upload with a
        // toast and no dialog.
        rowShowing(list, R.id.order_name, "namutebi.sarah").findViewById(R.id.retry_button).performClick();
        assertEquals("Please wait, documents are uploading...", ShadowToast.getTextOfLatestToast());
        runNextStartedService();
        waitFor(() -> DocumentUploadService.getUploadDocumentPendingList(context()).isEmpty(), 30000);
        assertArrayEquals(photo, UploadCalls.of(backend).document("docs/U3002/namutebi_photo.jpeg"));

        // Another order's row offers a re-upload of rejected documents. It opens the
        // missing-documents screen for that user, under the rejected-documents title.
        rowShowing(list, R.id.order_name, "ouma.peter").findViewById(R.id.reupload_rejected_docs).performClick();
        Intent reupload = shadowOf(orders).getNextStartedActivity();
        assertEquals(ReuploadOnlyMissingUserDocsMainActivity.class.getName(), reupload.getComponent().getClassName());
        assertEquals("ouma.peter", reupload.getStringExtra("username"));
        assertEquals(context().getString(R.string.reupload_rejected_user_docs),
                Robolectric.buildActivity(ReuploadOnlyMissingUserDocsMainActivity.class, reupload).setup().get().getTitle().toString());
    }

    @Test
    public void eachRetryRowShowsAndActsOnItsOwnProgress() throws Exception {
        loggedInAs("reseller1");
        // two uploads of the same order, one sent whole (4 of 4), one two-thirds (2 of 3); the backend has neither
        savedUpload("TMP-1002", "U3002", "namutebi.sarah", 4, 4);
        savedUpload("TMP-1002-B", "U3002", "namutebi.sarah", 2, 3);
        RetryToUploadUserDocsActivity screen = Robolectric.buildActivity(RetryToUploadUserDocsActivity.class).setup().get();
        // Row order is not fixed, so the two percentages are compared in either order. 4 of 4
        // gives 100 %, and 2 of 3 gives 67 %, 66.7 rounded.
        View first = row(screen, 0);
        String firstPercent = text(first, R.id.pending_doc_count);
        String secondPercent = text(row(screen, 1), R.id.pending_doc_count);
        assertEquals(java.util.Arrays.asList("100 %", "67 %"), firstPercent.equals("100 %")
                ? java.util.Arrays.asList(firstPercent, secondPercent) : java.util.Arrays.asList(secondPercent, firstPercent));

        // In the first row, a fully sent upload the backend lacks ends in failure, while a partial
        // one is resumed in the foreground. The wait skips the interim checking message.
        first.findViewById(R.id.retry_button).performClick();
        waitFor(() -> latestDialogMessage() != null && !latestDialogMessage().startsWith("Please wait, checking"), 10000);
        assertEquals(firstPercent.equals("100 %") ? "Documents upload failed."
                : "Please wait, pending documents are uploading in the foreground.", latestDialogMessage());
    }

    @Test
    public void retryRowsTheServerFailsOrAnswersWithoutStatusAreRetried() throws Exception {
        loggedInAs("reseller1");
        savedUpload("TMP-1006", "U3006", "mugisha.ann", 1, 2);    // its order was cancelled
        savedUpload("TMP-2001", null, "okot.james", 1, 2);    // kept before the user had an id
        // Each profile gets a fresh screen. In both cases retry ends in the pending-upload dialog,
        // and OK starts DocumentUploadService.
        for (String name : new String[] {"mugisha.ann", "okot.james"}) {
            RetryToUploadUserDocsActivity screen = Robolectric.buildActivity(RetryToUploadUserDocsActivity.class).setup().get();
            rowOf(screen, name).findViewById(R.id.retry_button).performClick();
            waitFor(() -> "Please wait, pending documents are uploading...".equals(latestDialogMessage()), 10000);
            clickOk();
            assertEquals(DocumentUploadService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        }
    }

    @Test
    public void theRetryScreenRestartsAnUploadTheServerFailsOnceAllItsShardsAreIn() throws Exception {
        loggedInAs("reseller1");
        UploadDocumentMetadata upload = metadata("TMP-1006", "U3006", "mugisha.ann");
        // One document is left on the device for the cancelled order, whose completion the server
        // fails.
        pendingUploadLeftByAStoppedBackend(upload, documents("mugisha_photo", picture(2000, 5)));
        // The retry screen is built before the service runs. After the service stops itself, the
        // screen shows the row at 100 %.
        RetryToUploadUserDocsActivity screen = Robolectric.buildActivity(RetryToUploadUserDocsActivity.class).setup().get();
        // The upload is restarted through the service's own entry point rather than from a row.
        DocumentUploadService.retryDocumentUpload(context(), upload);
        Service service = runNextStartedService();
        waitFor(() -> shadowOf(service).isStoppedBySelf(), 30000);

        assertEquals("100 %", text(rowOf(screen, "mugisha.ann"), R.id.pending_doc_count));
        // With all shards in but no status from the server, the screen shows its status-not-found
        // message.
        waitFor(() -> "User document status not found, please wait until all document's are uploaded".equals(latestDialogMessage()), 10000);
    }

    private static void savedUpload(String token, String userId, String name, int uploaded, int shards) throws Exception {
        // mkdirs returns false for a directory that already exists, so the assertion allows each
        // token to be saved only once.
        assertTrue(new java.io.File(context().getExternalFilesDir(null), DocumentUploadService.applicationUploadDirectory + token).mkdirs());
        UploadDocumentMetadata metadata = metadata(token, userId, name);
        // The total and completed shard counts drive the row's percentage. The start time is a
        // fixed string.
        metadata.setTotalDocuments(shards);
        metadata.setUploadComplete(uploaded);
        metadata.setStartTime("05/05/2025 11:10");
        DocumentUploadService.updateMetadata(context(), metadata);
    }

    private static void clickOk() {
        // OK on these dialogs is their negative button; idling runs what the click posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage() {
        // A dismissed dialog counts as none, so waits never match a message that is no longer
        // shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static Button homeButton(Activity home, String label) {
        // Looks among the touchable views of the whole window for a Button whose text equals the
        // label, and fails the test if there is none.
        for (View view : home.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        }
        throw new AssertionError("no home button " + label);
    }

    private static View row(RetryToUploadUserDocsActivity screen, int position) {
        ListView list = screen.findViewById(R.id.retry_upload_listview);
        // populateItems lays the adapter's rows out as children, which getChildAt needs. The
        // position counts those children.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static View rowOf(RetryToUploadUserDocsActivity screen, String uploadName) {
        return rowShowing(screen.findViewById(R.id.retry_upload_listview), R.id.username_value, uploadName);
    }

    /**
     * Searches the laid-out rows in order for the first one whose TextView with that id shows the
     * text. If no row matches, the test fails.
     */
    private static View rowShowing(ListView list, int id, String shown) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown.equals(text(list.getChildAt(i), id))) return list.getChildAt(i);
        }
        throw new AssertionError("no row showing " + shown);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
