/*
 * Fills list rows with a device's serial number, device info and product info, taken from an array
 * of InvoiceInfoDetails.DeviceInfo. The constructor hands that array to ArrayAdapter as its
 * backing list and keeps the activity for inflating rows. getView reuses a recycled row or
 * inflates item_scan_result_list, then writes the three fields into the row's text views.
 */
package com.norvabex.tangerine.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.data.InvoiceInfoDetails;
import com.norvabex.data.UserRegistration;

public class deviceViewAdapter extends ArrayAdapter{

    ImageButton backImageButton1;
    public Activity activity=null;
    UserRegistration[] userRegistrations;
    InvoiceInfoDetails invoiceInfoDetails=new InvoiceInfoDetails();
    InvoiceInfoDetails.DeviceInfo deviceInfos[];

    /**
     * The array becomes the adapter's item list, so getItem(position) returns its elements; the
     * activity must be non-null because getView inflates rows through it.
     */
    public deviceViewAdapter(Activity deviceInfoPage, InvoiceInfoDetails.DeviceInfo[] deviceInfo) {
        super(deviceInfoPage,R.layout.item_scan_result_list,deviceInfo);
        activity=deviceInfoPage;
        deviceInfos=deviceInfo;
    }

    public void onTrimMemory(int level) {
        System.gc();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final View rowView;
        if(convertView!=null){
            rowView=convertView;
        }else{
            final LayoutInflater inflater=activity.getLayoutInflater();
            rowView=inflater.inflate(R.layout.item_scan_result_list,null,true);
        }
            // The cast holds because the constructor supplies a DeviceInfo array as the items.
            InvoiceInfoDetails.DeviceInfo rowItem=(InvoiceInfoDetails.DeviceInfo)getItem(position);
            if (rowItem != null) {
                TextView serialNumber = rowView.findViewById(R.id.serial_number);
                TextView deviceInfo = rowView.findViewById(R.id.device_info);
                TextView productInfo = rowView.findViewById(R.id.product_info);
                // A null field is written as an empty string so that a recycled row does not keep
                // the previous device's text.
                if (rowItem.serialNumber != null) {
                    serialNumber.setText(rowItem.serialNumber.toString());
                } else {
                    serialNumber.setText("");
                }
                if (rowItem.deviceInfo != null) {
                    deviceInfo.setText(rowItem.deviceInfo.toString());
                } else {
                    deviceInfo.setText("");
                }
                if (rowItem.productInfo != null) {
                    productInfo.setText(rowItem.productInfo.toString());
                } else {
                    productInfo.setText("");
                }
            }
        return rowView;
    }
}
