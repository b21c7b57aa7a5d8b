/*
 * Robolectric tests of the home screen, run after the base class has logged in reseller1. One test
 * waits for the two counter views to fill in from the backend's answer. The other ends the user's
 * sessions before the screen is built and checks that the screen starts the login screen instead
 * of showing data.
 */
package com.norvabex.tangerine;

import android.content.Intent;
import android.widget.TextView;

import com.norvabex.AppTestBase;
import com.norvabex.R;
import com.norvabex.tangerine.activities.LoginActivity;
import com.norvabex.tangerine.activities.NavigationMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NavigationMainActivityTest extends AppTestBase {

    @Test
    public void homeShowsTheResellersCounters() {
        loggedInAs("reseller1");
        NavigationMainActivity home = Robolectric.buildActivity(NavigationMainActivity.class).setup().get();
        TextView simSales = home.findViewById(R.id.sim_sales);
        TextView simswapStock = home.findViewById(R.id.simswap_stock);
        // The counters arrive after an asynchronous request, so asserting straight after setup
        // would see empty text; the sales view turning non-empty is taken as the sign that both
        // have been filled.
        waitFor(() -> simSales.getText().length() > 0, 10000);
        assertEquals("42", simSales.getText().toString());
        assertEquals("7", simswapStock.getText().toString());
    }

    @Test
    public void anExpiredSessionGoesBackToLogin() {
        loggedInAs("reseller1");
        // The sessions end before the activity is built, so the very first request the screen
        // makes already meets an expired session.
        backend.store.endSessions(backend.store.user("reseller1"));
        NavigationMainActivity home = Robolectric.buildActivity(NavigationMainActivity.class).setup().get();
        // A one-slot array lets the lambda both poll for the started intent and keep it, since a
        // lambda may only capture effectively final locals.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null, 10000);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
