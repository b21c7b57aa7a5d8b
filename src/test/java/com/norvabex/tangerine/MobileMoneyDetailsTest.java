/*
 * Checks the form that adds the missing mobile money details to an existing customer: occupation,
 * parish, village and a nine-digit alternate phone number. loggedInWithProfile logs in and sets
 * the edit profile from the backend user's profile, returning the backend's profile object. Tests
 * read that object to see what the submit stored. open builds the screen and waits for the
 * occupation list, and fill types the three text fields and submits. Further tests cover
 * client-side validation, a profile cleared to null and a backend stopped before the occupations
 * load.
 */
package com.norvabex.tangerine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.norvabex.AppTestBase;
import com.norvabex.R;
import com.norvabex.data.JsonModel;
import com.norvabex.data.RegistrationData;
import com.norvabex.data.UserRegistration;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.tangerine.activities.RegisterMissingInformationForExistingMobileMoneyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The missing mobile money details of an existing customer. */
public class MobileMoneyDetailsTest extends AppTestBase {

    /** Logged in, with the user's profile as the one RegistrationData says is being edited. */
    private JsonObject loggedInWithProfile(String userName) throws Exception {
        // The backend user's profile is wrapped in a login-shaped response, so JsonModel parses it
        // into ResellerLoginInfo the same way a login answer would be parsed.
        JsonObject user = loggedInAs(userName);
        List<?> info = JsonModel.readResponse("{\"status\":\"success\",\"userInfo\":" + user.get("profile") + "}",
                com.norvabex.data.ResellerLoginInfo.class);
        RegistrationData.setEditUserProfile(((com.norvabex.data.ResellerLoginInfo) info.get(0)).userInfo);
        // Returns the backend's own profile object rather than the parsed copy, so later
        // assertions see what the submit stored on the backend.
        return user.getAsJsonObject("profile");
    }

    private static RegisterMissingInformationForExistingMobileMoneyActivity open() {
        RegisterMissingInformationForExistingMobileMoneyActivity screen =
                Robolectric.buildActivity(RegisterMissingInformationForExistingMobileMoneyActivity.class).setup().get();
        Spinner occupations = screen.findViewById(R.id.select_occupation_spinner);
        // Occupations arrive from the backend after setup, so the screen is returned only once the
        // spinner has entries.
        waitFor(() -> occupations.getCount() > 0, 5000);
        return screen;
    }

    private static void fill(RegisterMissingInformationForExistingMobileMoneyActivity screen, String parish,
                             String village, String phone) {
        ((EditText) screen.findViewById(R.id.mobile_money_parish)).setText(parish);
        ((EditText) screen.findViewById(R.id.mobile_money_village)).setText(village);
        ((EditText) screen.findViewById(R.id.mobile_money_alternate_phone_no)).setText(phone);
        screen.findViewById(R.id.submit_button).performClick();
    }

    @Test
    public void missingDetailsAreSavedOnTheCustomer() throws Exception {
        JsonObject profile = loggedInWithProfile("reseller1");
        RegisterMissingInformationForExistingMobileMoneyActivity screen = open();
        ((Spinner) screen.findViewById(R.id.select_occupation_spinner)).setSelection(2);
        fill(screen, "Nakasero", "Kagugube", "772123456");

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Successfully onboarded as Mobile Money user.", shadowOf(done).getMessage().toString());
        // The nine digits typed, 772123456, are stored with the 256 prefix as the twelve digits
        // 256772123456.
        assertEquals("256772123456", profile.get("alternatePhoneNumber").getAsString());
        assertEquals("Teacher", profile.get("occupation").getAsString());
        assertEquals("Kagugube", profile.get("village").getAsString());
        assertTrue(profile.get("isMobileMoneyEnable").getAsBoolean());

        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that is already true with a zero timeout, placed between the OK click and
        // reading the started intent.
        waitFor(() -> true, 0);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(NavigationMainActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void addressAndANineDigitNumberAreRequired() throws Exception {
        JsonObject profile = loggedInWithProfile("reseller1");
        RegisterMissingInformationForExistingMobileMoneyActivity screen = open();
        fill(screen, "", "Kagugube", "772123456");
        assertEquals("Please enter parish", ShadowToast.getTextOfLatestToast());
        fill(screen, "Nakasero", "", "772123456");
        assertEquals("Please enter village", ShadowToast.getTextOfLatestToast());
        // Eight digits, 77212345, are refused with the same message an empty phone field would
        // get.
        fill(screen, "Nakasero", "Kagugube", "77212345");
        assertEquals("Please enter alternate phone number", ShadowToast.getTextOfLatestToast());
        // None of the refused submits reached the backend, so the profile still has no alternate
        // number.
        assertFalse(profile.has("alternatePhoneNumber"));
    }

    @Test
    public void aProfileLostWithTheProcessStillTakesTheAddress() throws Exception {
        JsonObject profile = loggedInWithProfile("reseller1");
        // With the edit profile cleared to null, the submit still has to reach the backend and
        // store the village.
        RegistrationData.setEditUserProfile(null);
        fill(open(), "Nakasero", "Kagugube", "772123456");
        waitFor(() -> profile.has("village"), 5000);
        assertEquals("Kagugube", profile.get("village").getAsString());
    }

    @Test
    public void withoutTheOccupationsTheFormAsksForOne() throws Exception {
        loggedInWithProfile("reseller1");
        // Stopping the backend before the screen opens makes the occupation load fail, which shows
        // the "EMPTY DATA1" toast and leaves the spinner empty.
        backend.stop();
        RegisterMissingInformationForExistingMobileMoneyActivity screen =
                Robolectric.buildActivity(RegisterMissingInformationForExistingMobileMoneyActivity.class).setup().get();
        waitFor(() -> "EMPTY DATA1".equals(ShadowToast.getTextOfLatestToast()), 5000);
        fill(screen, "Nakasero", "Kagugube", "772123456");
        // With no occupation to choose, the submit stops at the occupation check even though the
        // other fields are valid.
        assertEquals("Please select occupation", ShadowToast.getTextOfLatestToast());
    }
}
