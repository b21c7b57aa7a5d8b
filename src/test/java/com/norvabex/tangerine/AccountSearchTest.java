/*
 * Drives the account search on the device order screen and on the mobile money agent screen, with
 * a simulated GPS fix in place. Each test logs in, builds the screen and calls search. That helper
 * picks a filter position in the spinner, types into the field that filter uses and taps its
 * button. Answers arrive later, so each test waits for the list's adapter or for a toast before
 * rows reads the shown texts. The device order tests also read the latitude the screen stored in
 * RegistrationData through reflection, which shows whether the location was picked up.
 */
package com.norvabex.tangerine;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvabex.AppTestBase;
import com.norvabex.R;
import com.norvabex.data.RegistrationData;
import com.norvabex.tangerine.activities.DeviceOrderActivity;
import com.norvabex.tangerine.activities.DeviceOrderAddProductsActivity;
import com.norvabex.tangerine.activities.MobileMoneyAgentRegistration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Account search of the device order and of the mobile money agent registration. */
public class AccountSearchTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test. It grants both location permissions, enables the GPS provider and
     * pushes one fix, so the device order screen can read a location while it is set up. The grant
     * test denies the permissions again so it starts with no access.
     */
    @Before
    public void locationOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(0.3476);
        here.setLongitude(32.5825);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);
    }

    /**
     * Inflates each adapter position afresh, with no recycled view, and reads the TextView with
     * the given id in adapter order. An empty adapter gives an empty list.
     */
    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Gives back the accounts list right after the click, before any answer, so callers must wait
     * on it themselves. The list is found by id each time, so repeated searches on one screen
     * return the same ListView.
     */
    private static ListView search(android.app.Activity screen, int filter, int textId, String text, int buttonId) {
        ((Spinner) screen.findViewById(R.id.account_search_spinner)).setSelection(filter);
        // A wait whose condition is already true sits between choosing the filter and typing, so
        // the selection is taken up before the text and the click.
        waitFor(() -> true, 0);
        ((EditText) screen.findViewById(textId)).setText(text);
        screen.findViewById(buttonId).performClick();
        return screen.findViewById(R.id.accounts_search_list);
    }

    /**
     * Reads the private static field through reflection, hence the null receiver for getDouble.
     */
    private static double currentLatitude() throws ReflectiveOperationException {
        Field field = RegistrationData.class.getDeclaredField("currentLatitude");
        field.setAccessible(true);
        return field.getDouble(null);
    }

    @Test
    public void deviceOrderFindsConsumersBySurnameAndContinuesToProducts() throws Exception {
        loggedInAs("reseller1");
        DeviceOrderActivity screen = Robolectric.buildActivity(DeviceOrderActivity.class).setup().get();
        // The fix pushed in locationOn must already be stored once setup ends.
        assertEquals(0.3476, currentLatitude(), 1e-9);

        // Filter position 2 with a surname returns both holders of that surname, in the order
        // shown.
        ListView list = search(screen, 2, R.id.filter_text, "Okello", R.id.search_filtertype_button);
        waitFor(() -> list.getAdapter() != null, 5000);
        assertEquals(List.of("Joseph Okello", "Sarah Akello Okello"), rows(list, R.id.account_name));

        // the found accounts are offered in the account spinner; the second one's details are shown
        assertEquals(View.VISIBLE, screen.findViewById(R.id.existing_account_container1).getVisibility());
        ((Spinner) screen.findViewById(R.id.item_one_spinner)).setSelection(1);
        waitFor(() -> true, 0);
        // Selecting position 1 in the account spinner, the second found account, fills the details
        // panel with that account's first name and passport number.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.account_details).getVisibility());
        assertEquals("FirstName : Sarah Akello", ((TextView) screen.findViewById(R.id.acc_first_name)).getText().toString());
        assertEquals("Passport No : B1234567", ((TextView) screen.findViewById(R.id.acc_user_identity)).getText().toString());

        // Save stays invisible until the box confirming the user's identity is ticked. The next
        // screen is then told which account position was chosen, 1 here.
        View save = screen.findViewById(R.id.save_and_continue);
        assertEquals(View.INVISIBLE, save.getVisibility());
        ((android.widget.CheckBox) screen.findViewById(R.id.acc_verified_user_id)).setChecked(true);
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceOrderAddProductsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("position", -1));

        // An empty search is refused on the device with a toast.
        search(screen, 2, R.id.filter_text, "", R.id.search_filtertype_button);
        assertEquals("Please enter text.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceOrderRecordsTheLocationOnceTheUserGrantsIt() throws Exception {
        loggedInAs("reseller1");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Clearing the stored latitude first means a later 0.3476 can only come from the grant
        // path.
        RegistrationData.setCurrentLatitude(0);
        DeviceOrderActivity screen = Robolectric.buildActivity(DeviceOrderActivity.class).setup().get();
        // The screen asks for permissions during setup. The test grants exactly what was asked and
        // answers with two GRANTED results, one per location permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> true, 0);
        assertEquals(0.3476, currentLatitude(), 1e-9);
    }

    @Test
    public void deviceOrderSendsSpacesAndNumbersAsTheServerReadsThem() {
        loggedInAs("reseller1");
        DeviceOrderActivity screen = Robolectric.buildActivity(DeviceOrderActivity.class).setup().get();
        // Filter position 1 takes the full name, space included, and returns a single username.
        ListView list = search(screen, 1, R.id.filter_text, "Sarah Akello", R.id.search_filtertype_button);
        waitFor(() -> list.getAdapter() != null, 5000);
        assertEquals(List.of("sarah.okello"), rows(list, R.id.account_username));

        // by number, written with a leading 0: the row shows the number searched
        ListView byNumber = search(screen, 3, R.id.filter_msisdin_number, "0772300401", R.id.search_msisdn_btn);
        // This is the same ListView the name search filled. The wait therefore checks for this
        // search's own row (one item, username user1) rather than for any adapter.
        waitFor(() -> byNumber.getAdapter().getCount() == 1 && byNumber.getAdapter().getItem(0) != null
                && rows(byNumber, R.id.account_username).get(0).equals("user1"), 5000);
        // The number row shows the number as typed, leading 0 included.
        assertEquals(List.of("0772300401"), rows(byNumber, R.id.account_msisdn));

        // a mobile money agent is not a consumer
        ListView none = search(screen, 4, R.id.filter_text, "CF77001122KLMN", R.id.search_filtertype_button);
        // Filter position 4 with an agent identifier ends in an empty-data toast, and the list is
        // hidden altogether.
        waitFor(() -> "EMPTY DATA".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(View.GONE, none.getVisibility());
    }

    @Test
    public void mobileMoneyAgentSearchNeedsThreeCharactersAndFindsAgents() {
        loggedInAs("reseller1");
        MobileMoneyAgentRegistration screen = Robolectric.buildActivity(MobileMoneyAgentRegistration.class).setup().get();
        // Two characters bring up no dialog and leave the list without an adapter, so nothing is
        // searched.
        ListView list = search(screen, 1, R.id.filter_text, "mm", R.id.search_filtertype_button);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(list.getAdapter());

        // The same list fills once the text is long enough. Each agent row shows a TIN or a COI
        // label in its identity field.
        search(screen, 1, R.id.filter_text, "mmagent", R.id.search_filtertype_button);
        waitFor(() -> list.getAdapter() != null, 5000);
        assertEquals(List.of("Kampala Money Point Ltd", "Gulu Cash Agents"), rows(list, R.id.account_name));
        assertEquals(List.of("TIN Number : 1000234567", "COI Number : COI-80091"), rows(list, R.id.account_identity));
    }
}
