/*
 * Binds DeviceLicenseInfoVo items to rows of item_finger_device_list, each row showing a device
 * name, a device type and an allowed quantity. getView reuses the recycled row when one is given,
 * or else inflates a new one. It then fills the three text views from the item at that position.
 * Values are turned into text with toString, and null values become an empty string.
 */
package com.norvabex.tangerine.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.data.DeviceLicenseInfoVo;

public class AllFingerPrintDeviceAdapter  extends ArrayAdapter {
    public Activity activity = null;
    DeviceLicenseInfoVo[] fingerprintDevicesList;

    public AllFingerPrintDeviceAdapter(Activity context, DeviceLicenseInfoVo[] fingerprintDevicesList) {
        super(context, R.layout.item_finger_device_list, fingerprintDevicesList);
        this.fingerprintDevicesList = fingerprintDevicesList;
        this.activity = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_finger_device_list, null, true);
        }


        TextView device_name = rowView.findViewById(R.id.device_name);
        TextView device_type = rowView.findViewById(R.id.device_type);
        TextView allowed_quantity = rowView.findViewById(R.id.allowed_quantity);


        // The position indexes the array given to the constructor, which ArrayAdapter stores and
        // serves through getItem.
        final DeviceLicenseInfoVo rowItem = (DeviceLicenseInfoVo) getItem(position);
        if (rowItem != null) {

            // Using toString lets non-text values, such as a number for the allowed quantity, be
            // shown; an empty string for null clears text that a recycled row carried from another
            // device.
            if (rowItem.deviceName != null)
                device_name.setText(rowItem.deviceName.toString());
            else
                device_name.setText("");

            if (rowItem.deviceType != null)
                device_type.setText(rowItem.deviceType.toString());
            else
                device_type.setText("");

            if (rowItem.allowedQuantity != null)
                allowed_quantity.setText(rowItem.allowedQuantity.toString());
            else
                allowed_quantity.setText("");

        }

        return rowView;
    }
}
