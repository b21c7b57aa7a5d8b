/*
 * Drives the change of a reseller's primary number from start to end. The listing loads the
 * logged-in profile from the test backend, and Edit asks for fingerprint re-verification and opens
 * the scanner. scanTheStoredFinger from FingerprintTestBase then answers with a match, which opens
 * the change screen. The change is checked both in its result dialog and in a freshly built
 * listing. The profile the change screen works on is held in RegistrationData, which the tests set
 * or clear directly to reach the edge cases.
 */
package com.norvabex.tangerine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.Subscription;
import com.norvabex.data.UserRegistration;
import com.norvabex.tangerine.activities.ChangePrimaryNumber;
import com.norvabex.tangerine.activities.ChangePrimaryUserListingActivity;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.util.UserSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The user listing's Edit, the fingerprint re-verification it asks for, and the change of primary number. */
public class ChangePrimaryNumberTest extends FingerprintTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The listing of the logged-in reseller's profile, and its one row. */
    private static View listedRow() {
        // Each call builds a new listing, so it shows the backend's current state. Exactly one row
        // is expected.
        ChangePrimaryUserListingActivity listing = Robolectric.buildActivity(ChangePrimaryUserListingActivity.class).setup().get();
        ListView list = listing.findViewById(R.id.user_list);
        waitFor(() -> list.getAdapter() != null, 5000);
        assertEquals(1, list.getAdapter().getCount());
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void editReverifiesTheFingerprintAndChangesThePrimaryNumber() {
        loggedInAs("reseller1");
        UserSession.setFpDevice(context, "Futronic");
        View row = listedRow();
        assertEquals("256700100200", ((TextView) row.findViewById(R.id.primary_num)).getText().toString());
        // Each subscription is followed by a comma and a space, so the joined text ends with one.
        assertEquals("256700100200, 256700100201, ", ((TextView) row.findViewById(R.id.subscriptions_value)).getText().toString());

        row.findViewById(R.id.edit_button).performClick();
        AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please re-verify fingerprint.", shadowOf(verify).getMessage().toString());
        // Accepting the dialog starts the scanner with the two stored print paths, joined by a
        // semicolon.
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true, 0);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("changePrimaryNumberfingerVerify", scan.getStringExtra("ScanningType"));
        assertEquals("docs/U1001/thumb.bmp;docs/U1001/index.bmp", scan.getStringExtra("fingerPrintUrl"));

        // The scanner, once it matches, starts the change screen, and the test builds that screen
        // from the very intent it was given.
        Intent matched = shadowOf(scanTheStoredFinger(scan)).getNextStartedActivity();
        assertEquals(ChangePrimaryNumber.class.getName(), matched.getComponent().getClassName());
        ChangePrimaryNumber change = Robolectric.buildActivity(ChangePrimaryNumber.class, matched).setup().get();
        Spinner numbers = change.findViewById(R.id.primary_number_spinner);
        // Only the number that is not already primary is offered: two subscriptions minus the
        // current primary leave one.
        assertEquals(1, numbers.getCount());
        assertEquals("256700100201", numbers.getSelectedItem());
        change.findViewById(R.id.change_prim_button).performClick();
        // The wait skips the verify dialog and any progress dialog, so it stops at the dialog
        // carrying the server's answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != verify
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The primary number has been successfully updated.", shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> true, 0);
        assertEquals(NavigationMainActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());

        // A new listing reads the backend again and shows the new primary.
        assertEquals("256700100201", ((TextView) listedRow().findViewById(R.id.primary_num)).getText().toString());
    }

    @Test
    public void theChangeScreenOutlivesARotationAndALostProfile() {
        loggedInAs("reseller1");
        ActivityController<ChangePrimaryNumber> change = Robolectric.buildActivity(ChangePrimaryNumber.class).setup();
        // Recreating the activity, as a rotation does, keeps the offered number selected.
        change.recreate();
        assertEquals("256700100201", ((Spinner) change.get().findViewById(R.id.primary_number_spinner)).getSelectedItem());

        // a process started anew holds no profile
        RegistrationData.setEditUserProfile(null);
        // With no profile at all, the button answers with the same toast instead of acting.
        Robolectric.buildActivity(ChangePrimaryNumber.class).setup().get().findViewById(R.id.change_prim_button).performClick();
        assertEquals("Please select primary number!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAnotherNumberOrAFingerprintNothingIsChanged() {
        loggedInAs("reseller1");
        // A profile whose only subscription is its primary leaves nothing to choose, so the
        // backend's stored primary stays unchanged.
        UserRegistration single = new UserRegistration();
        single.userId = "U1001";
        single.primaryNumber = "256700100200";
        Subscription only = new Subscription();
        only.servedMSISDN = "256700100200";
        single.userSubscriptions = Collections.singletonList(only);
        RegistrationData.setEditUserProfile(single);
        ChangePrimaryNumber change = Robolectric.buildActivity(ChangePrimaryNumber.class).setup().get();
        change.findViewById(R.id.change_prim_button).performClick();
        assertEquals("Please select primary number!", ShadowToast.getTextOfLatestToast());
        assertEquals("256700100200", backend.store.user("reseller1").getAsJsonObject("profile").get("primaryNumber").getAsString());

        // Emptying the stored fingerprint in the backend makes Edit stop at an error dialog, and
        // no scanner is started.
        backend.store.user("reseller1").getAsJsonObject("profile").addProperty("fingerPrint", "");
        listedRow().findViewById(R.id.edit_button).performClick();
        assertEquals("User fingerprint data not found!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
