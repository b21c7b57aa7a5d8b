/*
 * Covers reseller1's incoming requests: it reaches the request list from the home menu, opens a
 * request, fills per-row pick quantities and reads the answer dialog. The field requestsScreen
 * ties the helpers together. listShown sets it, and fulfil reads the next started activity from
 * it, so a list must be shown before fulfil is called. The answer dialog is awaited past any
 * progress dialog. Dialog state from Robolectric's shadows carries across calls within a test
 * unless it is reset.
 */
package com.norvabex.tangerine;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvabex.AppTestBase;
import com.norvabex.R;
import com.norvabex.data.WalletAccountTransactionLogVo;
import com.norvabex.tangerine.activities.NavigationMainActivity;
import com.norvabex.tangerine.activities.ResellerETopupRequestsActivity;
import com.norvabex.tangerine.activities.ResellerProductRequestsActivity;
import com.norvabex.tangerine.activities.StartFulfilmentRequestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The requests addressed to reseller1 and their fulfilment from its stock, opened from home. */
public class FulfilmentTest extends AppTestBase {

    /**
     * Holds the list screen built most recently; fulfil reads the fulfilment intent from it, so it
     * must be set by listShown first.
     */
    private ResellerETopupRequestsActivity requestsScreen;

    private ListView requests() {
        NavigationMainActivity home = Robolectric.buildActivity(NavigationMainActivity.class).setup().get();
        LinearLayout entries = home.findViewById(R.id.menu_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            View entry = entries.getChildAt(i);
            // Every menu child is cast to TextView, and each entry whose text equals the e-topup
            // label is clicked.
            if (home.getString(R.string.etopup_requests).contentEquals(((TextView) entry).getText())) entry.performClick();
        }
        // getNextStartedActivity takes the intent started by the menu click, and the list screen
        // is built from it.
        return listShown(ResellerETopupRequestsActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /**
     * The bound accepts subclasses, so the same helper also shows the product request list reached
     * after a fulfilment.
     */
    private ListView listShown(Class<? extends ResellerETopupRequestsActivity> screen, Intent next) {
        requestsScreen = Robolectric.buildActivity(screen, next).setup().get();
        ListView list = requestsScreen.findViewById(R.id.etopup_listview);
        // The adapter is set only after the requests load, hence the wait of up to 5000 ms before
        // the list is returned.
        waitFor(() -> list.getAdapter() != null, 5000);
        return list;
    }

    private static String status(ListView list, int position) {
        // Passing null as the convertView makes the adapter build a fresh row. Its status is
        // therefore read whether or not the row is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.request_status)).getText().toString();
    }

    /** Taps the request row and starts the fulfilment screen it asks for, with its stock rows loaded. */
    private StartFulfilmentRequestActivity fulfil(ListView list, int position) {
        // Clicks a freshly built row for that position; the click must start the fulfilment
        // screen, which the next lines check.
        list.getAdapter().getView(position, null, list).performClick();
        Intent next = shadowOf(requestsScreen).getNextStartedActivity();
        assertEquals(StartFulfilmentRequestActivity.class.getName(), next.getComponent().getClassName());
        StartFulfilmentRequestActivity screen = Robolectric.buildActivity(StartFulfilmentRequestActivity.class, next).setup().get();
        ListView stock = screen.findViewById(R.id.stock_details_listview);
        // Waits until every stock item has a child view, because pick addresses rows through
        // getChildAt by index.
        waitFor(() -> stock.getAdapter() != null && stock.getChildCount() == stock.getAdapter().getCount(), 5000);
        return screen;
    }

    /** The dialog that answers the submit (not the progress dialog before it). */
    private static AlertDialog answer() {
        // ProgressDialog is a subclass of AlertDialog, so it would otherwise be taken as the
        // answer while the submit is still running.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Quantities go to stock rows in order, so a call with fewer quantities than rows leaves the
     * later rows as they were.
     */
    private static void pick(StartFulfilmentRequestActivity screen, String... quantities) {
        ListView stock = screen.findViewById(R.id.stock_details_listview);
        for (int i = 0; i < quantities.length; i++) {
            ((EditText) stock.getChildAt(i).findViewById(R.id.order_count_etext)).setText(quantities[i]);
        }
        screen.findViewById(R.id.submit_btn).performClick();
    }

    @Test
    public void aRequestIsFulfilledWhenThePickedQuantitiesAddUp() {
        loggedInAs("reseller1");
        ListView list = requests();
        assertEquals(3, list.getAdapter().getCount());
        WalletAccountTransactionLogVo first = (WalletAccountTransactionLogVo) list.getAdapter().getItem(0);
        assertEquals(7001L, (long) first.requestId);
        assertEquals("Pending", status(list, 0));

        StartFulfilmentRequestActivity screen = fulfil(list, 0);
        ListView stock = screen.findViewById(R.id.stock_details_listview);
        assertEquals(2, stock.getChildCount());
        assertEquals("8925601000100 To 8925601000105",
                ((TextView) stock.getChildAt(0).findViewById(R.id.serial_range_text)).getText().toString());

        // The picks 4 and 5 add up to 9 and are refused, while 4 and 6 add up to 10 and are
        // accepted. The two amounts must sum to what the request asks for.
        pick(screen, "4", "5");
        assertEquals("Requested Quantity & Pickup Quantity Mismatch.", ShadowToast.getTextOfLatestToast());

        pick(screen, "4", "6");
        AlertDialog done = answer();
        assertEquals("Request Fulfilled Successfully.", message(done));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        // A one-slot array carries the intent out of the lambda, since a lambda can only capture
        // effectively final locals.
        waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null, 2000);
        assertEquals(ResellerProductRequestsActivity.class.getName(), next[0].getComponent().getClassName());

        // OK shows the request list again, the request fulfilled, and the stock taken off, lowest serials first
        ListView again = listShown(ResellerProductRequestsActivity.class, next[0]);
        assertEquals("Fulfilled", status(again, 0));
        // The first range covered serials 100 to 105 (six serials). Picking 4 from it, lowest
        // first, takes 100 to 103 and leaves 104 to 105.
        ListView left = fulfil(again, 2).findViewById(R.id.stock_details_listview);
        assertEquals("8925601000104 To 8925601000105",
                ((TextView) left.getChildAt(0).findViewById(R.id.serial_range_text)).getText().toString());
        assertEquals("2", ((TextView) left.getChildAt(1).findViewById(R.id.available_text)).getText().toString());
    }

    @Test
    public void theBackendRefusesMoreThanABinHoldsAndAFulfilledRequest() {
        loggedInAs("reseller1");
        ListView list = requests();
        StartFulfilmentRequestActivity screen = fulfil(list, 1);
        pick(screen, "4");
        // The backend rejects picking 4 from a bin that holds 3, and its reason is shown after the
        // "Status:failure" prefix.
        assertEquals("Status:failure\n Reason: Bin 14 lot 601 holds 3, 4 picked", message(answer()));

        // Without the reset, answer() would return the failure dialog above at once instead of the
        // one for the next submit.
        ShadowAlertDialog.reset();
        // fulfil still reads from the original list screen, because requestsScreen was not
        // replaced since requests() ran.
        screen = fulfil(list, 2);
        pick(screen, "3");
        assertEquals("Status:failure\n Reason: Request already fulfilled", message(answer()));
    }
}
