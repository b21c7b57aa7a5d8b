package com.norvabex.tangerine;

import android.app.Activity;
import android.app.AlertDialog;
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
import com.norvabex.data.UserRegistration;
import com.norvabex.service.DocumentUploadService;
import com.norvabex.service.UploadTestBase;
import com.norvabex.tangerine.activities.MFS100Test;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.tangerine.activities.ReUploadUserFingerprintUsingShard;
import com.norvabex.tangerine.activities.RecentOrdersActivity;
import com.norvabex.tangerine.activities.RetryToUploadUserDocsActivity;
import com.norvabex.tangerine.activities.ReuploadOnlyMissingUserDocsMainActivity;
import com.norvabex.util.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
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
        UserSession.setFpDevice(context(), "MantraMFS100");
        UserRegistration profile = new UserRegistration();
        profile.userId = "U1001";
        profile.userName = "reseller1";
        profile.tempUserToken = "TMP-R501";
        RegistrationData.setEditUserProfile(profile);
        ReUploadUserFingerprintUsingShard screen = Robolectric.buildActivity(ReUploadUserFingerprintUsingShard.class).setup().get();

        capture(screen, R.id.capture_thumb_print, "Thumb", Color.DKGRAY);
        capture(screen, R.id.capture_index_finger_print, "Index", Color.GRAY);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.index_finger_image).getVisibility());
        screen.findViewById(R.id.upload_finger_print).performClick();

        waitFor(() -> "Documents are uploaded successfully.".equals(latestDialogMessage()), 30000);
        Map<String, UserRegistration.UserDocCommand> sent = RegistrationData.getDocumentsMapList();
        JsonObject reseller = backend.store.user("reseller1").getAsJsonObject("profile");
        assertEquals(2, reseller.getAsJsonArray("userDocs").size());
        for (JsonElement doc : reseller.getAsJsonArray("userDocs")) {
            String path = doc.getAsJsonObject().get("docFiles").getAsString();
            String name = path.substring("docs/U1001/".length(), path.length() - ".jpeg".length());
            assertArrayEquals(Base64.decode(sent.get(name).imageData, Base64.DEFAULT), UploadCalls.of(backend).document(path));
        }
        clickOk();
        assertEquals(NavigationMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps a capture button and returns from the scanner as it does: the print in RegistrationData. */
    private static void capture(ReUploadUserFingerprintUsingShard screen, int button, String finger, int shade) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        screen.findViewById(button).performClick();
        Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).getNextStartedActivity();
        assertEquals(MFS100Test.class.getName(), scanner.getComponent().getClassName());
        assertEquals(finger, scanner.getStringExtra("ScanningType"));
        Bitmap print = Bitmap.createBitmap(64, 80, Bitmap.Config.ARGB_8888);
        print.eraseColor(shade);
        BitmapDrawable drawable = new BitmapDrawable(screen.getResources(), print);
        if (finger.equals("Thumb")) RegistrationData.setSubscriberThumbImageDrawable(drawable);
        else RegistrationData.setSubscriberIndexImageDrawable(drawable);
        shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK, null);
    }

    @Test
    public void thePendingUploadIsRetriedFromTheRetryScreenAndCompletes() throws Exception {
        loggedInAs("reseller1");
        byte[] photo = picture(3000, 1), idFront = picture(2500, 2);
        pendingUploadLeftByAStoppedBackend(photo, idFront);
        NavigationMainActivity home = Robolectric.buildActivity(NavigationMainActivity.class).setup().get();
        homeButton(home, context().getString(R.string.retry_upload_user_docs)).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        RetryToUploadUserDocsActivity screen = Robolectric.buildActivity(RetryToUploadUserDocsActivity.class, opened).setup().get();
        View row = row(screen, 0);
        assertEquals("namutebi.sarah", text(row, R.id.username_value));
        assertEquals("0 %", text(row, R.id.pending_doc_count));

        row.findViewById(R.id.retry_button).performClick();
        waitFor(() -> "Please wait, pending documents are uploading in the foreground.".equals(latestDialogMessage()), 10000);
        clickOk();
        assertEquals(RetryToUploadUserDocsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        runNextStartedService();
        waitFor(() -> DocumentUploadService.getUploadDocumentPendingList(context()).isEmpty(), 30000);
        assertArrayEquals(photo, UploadCalls.of(backend).document("docs/U3002/namutebi_photo.jpeg"));
        assertArrayEquals(idFront, UploadCalls.of(backend).document("docs/U3002/namutebi_idfront.jpeg"));
    }

    @Test
    public void thePendingUploadIsRetriedFromItsRecentOrderAndRejectedDocsOpenTheReuploadScreen() throws Exception {
        loggedInAs("reseller1");
        byte[] photo = picture(3000, 1), idFront = picture(2500, 2);
        pendingUploadLeftByAStoppedBackend(photo, idFront);
        RecentOrdersActivity orders = Robolectric.buildActivity(RecentOrdersActivity.class).setup().get();
        ListView list = orders.findViewById(R.id.etopup_listview);
        waitFor(() -> list.getAdapter() != null, 10000);

        orderRow(list, "namutebi.sarah").findViewById(R.id.retry_button).performClick();
        assertEquals("Please wait, documents are uploading...", ShadowToast.getTextOfLatestToast());
        runNextStartedService();
        waitFor(() -> DocumentUploadService.getUploadDocumentPendingList(context()).isEmpty(), 30000);
        assertArrayEquals(photo, UploadCalls.of(backend).document("docs/U3002/namutebi_photo.jpeg"));

        orderRow(list, "ouma.peter").findViewById(R.id.reupload_rejected_docs).performClick();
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
        savedUpload("TMP-1002", 4, 4);
        savedUpload("TMP-1002-B", 2, 3);
        RetryToUploadUserDocsActivity screen = Robolectric.buildActivity(RetryToUploadUserDocsActivity.class).setup().get();
        View first = row(screen, 0);
        String firstPercent = text(first, R.id.pending_doc_count);
        String secondPercent = text(row(screen, 1), R.id.pending_doc_count);
        assertEquals(java.util.Arrays.asList("100 %", "67 %"), firstPercent.equals("100 %")
                ? java.util.Arrays.asList(firstPercent, secondPercent) : java.util.Arrays.asList(secondPercent, firstPercent));

        first.findViewById(R.id.retry_button).performClick();
        waitFor(() -> latestDialogMessage() != null && !latestDialogMessage().startsWith("Please wait, checking"), 10000);
        assertEquals(firstPercent.equals("100 %") ? "Documents upload failed."
                : "Please wait, pending documents are uploading in the foreground.", latestDialogMessage());
    }

    private static void savedUpload(String token, int uploaded, int shards) throws Exception {
        assertTrue(new java.io.File(context().getExternalFilesDir(null), DocumentUploadService.applicationUploadDirectory + token).mkdirs());
        com.norvabex.data.UploadDocumentMetadata metadata = metadata(token, "U3002", "namutebi.sarah");
        metadata.setTotalDocuments(shards);
        metadata.setUploadComplete(uploaded);
        metadata.setStartTime("05/05/2025 11:10");
        DocumentUploadService.updateMetadata(context(), metadata);
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static Button homeButton(Activity home, String label) {
        for (View view : home.getWindow().getDecorView().getTouchables()) {
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        }
        throw new AssertionError("no home button " + label);
    }

    private static View row(RetryToUploadUserDocsActivity screen, int position) {
        ListView list = screen.findViewById(R.id.retry_upload_listview);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static View orderRow(ListView list, String orderName) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (orderName.equals(text(list.getChildAt(i), R.id.order_name))) return list.getChildAt(i);
        }
        throw new AssertionError("no order " + orderName);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
