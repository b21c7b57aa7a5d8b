/*
 * Checks row adapters and reply models in isolation, under the Robolectric runner alone, without
 * the shared base class or a backend. Each adapter is given items built in the test and asked for
 * row views, sometimes with a recycled row, to check both a fresh bind and a reused one. The reply
 * models are parsed from JSON strings to check the fields they read.
 */
package com.norvabex.tangerine;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.data.ActiveVoucher;
import com.norvabex.data.ConsumerReturns;
import com.norvabex.data.InvoiceInfoDetails;
import com.norvabex.data.PlanGroupDetailVo;
import com.norvabex.data.SimSwapValidation;
import com.norvabex.tangerine.activities.ResellerProductRequestsActivity;
import com.norvabex.tangerine.adapters.ActiveVoucherAdapter;
import com.norvabex.tangerine.adapters.ConsumerReturnsAdapter;
import com.norvabex.tangerine.adapters.deviceViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The row adapters and reply models no screen of the app uses yet: each row shows the item it is handed, each
 * model what its reply holds.
 */
@RunWith(RobolectricTestRunner.class)
public class RowAdaptersTest {

    private static String text(ArrayAdapter<?> adapter, int position, View recycled, int id) {
        // A new ListView is used as the parent on every call, and the recycled row passed in shows
        // whether a reused row gets rebound.
        View row = adapter.getView(position, recycled, new ListView(adapter.getContext()));
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheItemsTheyAreHanded() {
        // The activity only supplies a themed context for inflating rows.
        Activity host = Robolectric.buildActivity(ResellerProductRequestsActivity.class).setup().get();

        ActiveVoucher daily = new ActiveVoucher();
        daily.entityName = "Daily 1GB";
        daily.count = "12";
        ActiveVoucherAdapter vouchers = new ActiveVoucherAdapter(host, new ActiveVoucher[]{daily, new ActiveVoucher()});
        View row = vouchers.getView(0, null, new ListView(host));
        assertEquals("Daily 1GB", ((TextView) row.findViewById(R.id.entityName)).getText().toString());
        assertEquals("12", ((TextView) row.findViewById(R.id.count)).getText().toString());
        // An item without a count shows N/A even in a row that showed 12 just before.
        assertEquals("N/A", text(vouchers, 1, row, R.id.count));

        ConsumerReturns broken = new ConsumerReturns();
        broken.userName = "kato.john";
        broken.requestDate = "2025-05-03";
        broken.uraInvoiceNo = "URA-55012";
        broken.deviceSerialNumber = "RTR-4410000031";
        broken.damagedGoods = true;
        ConsumerReturns unused = new ConsumerReturns();
        unused.damagedGoods = false;
        ConsumerReturnsAdapter returns = new ConsumerReturnsAdapter(host, new ConsumerReturns[]{broken, unused, new ConsumerReturns()});
        assertEquals("kato.john", text(returns, 0, null, R.id.user_name));
        assertEquals("URA-55012", text(returns, 0, null, R.id.invoice_no));
        assertEquals("RTR-4410000031", text(returns, 0, null, R.id.device_serail_no));
        assertEquals("YES", text(returns, 0, null, R.id.damage_goods));
        assertEquals("NO", text(returns, 1, null, R.id.damage_goods));
        // a return without the flag, bound into the row that showed YES
        assertEquals("", text(returns, 2, returns.getView(0, null, new ListView(host)), R.id.damage_goods));

        InvoiceInfoDetails.DeviceInfo router = new InvoiceInfoDetails.DeviceInfo();
        router.serialNumber = "RTR-4410000030";
        router.deviceInfo = "MF920 v2";
        router.productInfo = "Data Router MF920";
        // The device adapter shows the serial number, device info and product info of the entry it
        // is handed.
        deviceViewAdapter devices = new deviceViewAdapter(host, new InvoiceInfoDetails.DeviceInfo[]{router});
        assertEquals("RTR-4410000030", text(devices, 0, null, R.id.serial_number));
        assertEquals("MF920 v2", text(devices, 0, null, R.id.device_info));
        assertEquals("Data Router MF920", text(devices, 0, null, R.id.product_info));
    }

    @Test
    public void repliesKeepTheirStatus() throws IOException {
        // An empty plan list still yields one model, and that model carries the status.
        PlanGroupDetailVo plans = (PlanGroupDetailVo) PlanGroupDetailVo.parseJSONResponseArray(
                "{\"status\":\"success\",\"bundlePlans\":[]}").get(0);
        assertEquals("success", plans.status);
        SimSwapValidation swap = (SimSwapValidation) SimSwapValidation.validationJSONResponse(
                "{\"status\":\"success\",\"simSwapConfig\":{\"skipValidation\":true}}").get(0);
        assertEquals("success", swap.status);
        assertTrue(swap.skipValidation);
    }
}
