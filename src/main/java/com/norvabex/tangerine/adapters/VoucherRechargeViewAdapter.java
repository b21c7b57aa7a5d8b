/*
 * Shows one row per BundleRechargeInfo in the scan-result row layout, filling only the
 * serial-number text view, with the bundle's group name.
 */
package com.norvabex.tangerine.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.data.InvoiceInfoDetails;
import com.norvabex.data.UserRegistration;
import com.norvabex.data.VoucherRechargeReportVo;

public class VoucherRechargeViewAdapter extends ArrayAdapter {

	public Activity activity = null;
	ImageButton backImageButton1;
	InvoiceInfoDetails invoiceInfoDetails = new InvoiceInfoDetails();
	UserRegistration[] userRegistrations;
	VoucherRechargeReportVo.BundleRechargeInfo [] bundleRecharges ;

	public VoucherRechargeViewAdapter(Activity context, VoucherRechargeReportVo.BundleRechargeInfo [] bundleRecharges) {
		// Passing the array lets ArrayAdapter serve getItem and the row count from it.
		super(context, R.layout.item_scan_result_list, bundleRecharges);
		this.activity = context;
		this.bundleRecharges = bundleRecharges;
	}

	public void onTrimMemory(int i) {
		System.gc();
	}

	@NonNull
	@Override
	public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		View rowView;
		// Reuses a recycled row when one is given, and inflates a new one otherwise.
		if (convertView != null) {
			rowView = convertView;
		} else {
			rowView = activity.getLayoutInflater().inflate(
					R.layout.item_scan_result_list, null, true);
		}

		final VoucherRechargeReportVo.BundleRechargeInfo rowItem = (VoucherRechargeReportVo.BundleRechargeInfo) getItem(position);
		if (rowItem != null) {
			TextView serialNumberTxt = rowView.findViewById(R.id.serial_number);
			// A null group name sets empty text, so a reused row does not keep the previous
			// bundle's name.
			if (rowItem.groupName != null) {
				serialNumberTxt.setText(rowItem.groupName.toString());
			} else {
				serialNumberTxt.setText("");
			}
		}
		return rowView;
	}

}
