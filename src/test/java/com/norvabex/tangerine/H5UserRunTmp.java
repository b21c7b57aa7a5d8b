package com.norvabex.tangerine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.tangerine.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

public class H5UserRunTmp extends FingerprintTestBase {
    Context app = RuntimeEnvironment.getApplication();

    static Intent next(Activity a) {
        Intent[] n = new Intent[1];
        waitFor(() -> (n[0] = shadowOf(a).getNextStartedActivity()) != null, 20000);
        return n[0];
    }
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent i) throws Exception {
        T a = (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
        System.out.println("== screen " + a.getClass().getSimpleName() + " title=" + a.getTitle());
        return a;
    }
    static Activity entry(Activity home, int label) throws Exception {
        String text = home.getString(label);
        for (View v : home.getWindow().getDecorView().getTouchables())
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) { v.performClick(); return open(next(home)); }
        throw new AssertionError(text);
    }
    static AlertDialog answer(AlertDialog previous) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage());
        return d;
    }
    static void rows(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View r = list.getAdapter().getView(i, null, list);
            StringBuilder b = new StringBuilder("  row:");
            for (int id : new int[]{R.id.account_name, R.id.account_username, R.id.account_identity, R.id.account_msisdn})
                b.append(" | ").append(((TextView) r.findViewById(id)).getText());
            System.out.println(b);
        }
    }

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(0.3476); here.setLongitude(32.5825); here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = open(launcher);
        ((EditText) login.findViewById(R.id.msisdin_number)).setText("reseller1");
        ((EditText) login.findViewById(R.id.signInPassword)).setText("Reseller@123");
        ((CheckBox) login.findViewById(R.id.check_box)).setChecked(true);
        login.findViewById(R.id.loginButton).performClick();
        Activity home = open(next(login));

        // device order
        Activity order = entry(home, R.string.device_order);
        ((Spinner) order.findViewById(R.id.account_search_spinner)).setSelection(2);
        waitFor(() -> true, 0);
        ((EditText) order.findViewById(R.id.filter_text)).setText("Okello");
        order.findViewById(R.id.search_filtertype_button).performClick();
        ListView list = order.findViewById(R.id.accounts_search_list);
        waitFor(() -> list.getAdapter() != null, 10000);
        System.out.println("device order, surname Okello:"); rows(list);
        ((CheckBox) order.findViewById(R.id.acc_verified_user_id)).setChecked(true);
        order.findViewById(R.id.save_and_continue).performClick();
        Intent products = next(order);
        System.out.println("position extra=" + products.getIntExtra("position", 99));
        open(products);

        // mobile money agents
        Activity mm = entry(home, R.string.mobile_money_agent_registration);
        ((Spinner) mm.findViewById(R.id.account_search_spinner)).setSelection(1);
        waitFor(() -> true, 0);
        ((EditText) mm.findViewById(R.id.filter_text)).setText("mm");
        mm.findViewById(R.id.search_filtertype_button).performClick();
        waitFor(() -> true, 0);
        ListView mmList = mm.findViewById(R.id.accounts_search_list);
        System.out.println("mobile money 'mm': adapter=" + mmList.getAdapter() + " dialog=" + ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) mm.findViewById(R.id.filter_text)).setText("mmagent");
        mm.findViewById(R.id.search_filtertype_button).performClick();
        waitFor(() -> mmList.getAdapter() != null, 10000);
        System.out.println("mobile money 'mmagent':"); rows(mmList);

        // missing details
        Activity info = entry(home, R.string.missing_info_for_mm_existing_customer);
        Spinner occ = info.findViewById(R.id.select_occupation_spinner);
        waitFor(() -> occ.getCount() > 0, 10000);
        occ.setSelection(1);
        ((EditText) info.findViewById(R.id.mobile_money_parish)).setText("Nakasero");
        ((EditText) info.findViewById(R.id.mobile_money_village)).setText("Kagugube");
        ((EditText) info.findViewById(R.id.mobile_money_alternate_phone_no)).setText("772123456");
        info.findViewById(R.id.submit_button).performClick();
        AlertDialog onboarded = answer(null);
        System.out.println("stored profile: " + backend.store.user("reseller1").getAsJsonObject("profile").get("occupation") + " "
                + backend.store.user("reseller1").getAsJsonObject("profile").get("alternatePhoneNumber"));
        onboarded.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true, 0);

        // commission transfer with the Futronic reader picked on the screen
        org.robolectric.android.controller.ActivityController<com.norvabex.tangerine.activities.CommissionTransferActivity> c = null;
        String title = home.getString(R.string.commission_transfer);
        for (View v : home.getWindow().getDecorView().getTouchables())
            if (v instanceof Button && title.contentEquals(((Button) v).getText())) v.performClick();
        Intent ct = next(home);
        for (String amount : new String[]{"1000", "5000"}) {
            c = Robolectric.buildActivity(com.norvabex.tangerine.activities.CommissionTransferActivity.class, ct).setup();
            Activity cs = c.get();
            TextView bal = cs.findViewById(R.id.cmsn_value);
            waitFor(() -> bal.getText().length() > 0, 10000);
            System.out.println("commission balance: " + bal.getText());
            cs.findViewById(R.id.logo).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            System.out.println("device label: " + ((TextView) cs.findViewById(R.id.finger_device_text)).getText());
            ((EditText) cs.findViewById(R.id.e_balance_amount)).setText(amount);
            cs.findViewById(R.id.place_order_device).performClick();
            Intent scan = next(cs);
            c.pause().stop();
            scanTheStoredFinger(scan);
            System.out.println("scanner toast: " + ShadowToast.getTextOfLatestToast());
            c.restart().start().resume();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + shadowOf(confirm).getMessage());
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AlertDialog result = answer(confirm);
            result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            waitFor(() -> true, 0);
        }
        System.out.println("wallets: " + backend.store.data.get("commissionWallets"));

        // change of primary number
        Activity listing = entry(home, R.string.change_primary_number);
        ListView users = listing.findViewById(R.id.user_list);
        waitFor(() -> users.getAdapter() != null, 10000);
        View row = users.getAdapter().getView(0, null, users);
        System.out.println("primary: " + ((TextView) row.findViewById(R.id.primary_num)).getText() + " subs: " + ((TextView) row.findViewById(R.id.subscriptions_value)).getText());
        row.findViewById(R.id.edit_button).performClick();
        AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(verify).getMessage());
        verify.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true, 0);
        Intent scan = next(listing);
        Activity change = open(next(scanTheStoredFinger(scan)));
        System.out.println("candidate: " + ((Spinner) change.findViewById(R.id.primary_number_spinner)).getSelectedItem());
        change.findViewById(R.id.change_prim_button).performClick();
        AlertDialog done = answer(verify);
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> true, 0);
        Activity home2 = open(next(change));
        Activity listing2 = entry(home2, R.string.change_primary_number);
        ListView users2 = listing2.findViewById(R.id.user_list);
        waitFor(() -> users2.getAdapter() != null, 10000);
        System.out.println("primary now: " + ((TextView) users2.getAdapter().getView(0, null, users2).findViewById(R.id.primary_num)).getText());
        System.out.println("backend log: " + backend.log);
    }
}
