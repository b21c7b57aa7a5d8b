/*
 * Fills rows of the item_consumer_list layout from an array of ConsumerReturns records, showing
 * the user name, request date, invoice number, device serial and a damaged-goods flag; null values
 * become empty text.
 */
package com.norvabex.tangerine.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.data.ConsumerReturns;

/**
 * List adapter that only displays data; its rows carry no click handlers.
 */
public class ConsumerReturnsAdapter extends ArrayAdapter {
    public Activity activity = null;
    ConsumerReturns[] consumerReturnsList;
    /**
     * The array becomes the adapter's data, so position n shows consumerReturnsList[n], and the
     * layout id matches the one inflated in getView.
     */
    public ConsumerReturnsAdapter(Activity context, ConsumerReturns[] consumerReturnsList) {
        super(context, R.layout.item_consumer_list, consumerReturnsList);
        this.consumerReturnsList = consumerReturnsList;
        this.activity = context;


    }
    /**
     * Reuses convertView when one is given and inflates a row only otherwise; the five text views
     * are looked up on every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if(rowView == null)
        {
            LayoutInflater  inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_consumer_list, null, true);

        }

        TextView userName = rowView.findViewById(R.id.user_name);
        TextView requestDate = rowView.findViewById(R.id.return_request_date);
        TextView invoiceNo = rowView.findViewById(R.id.invoice_no);
        TextView deviceSerialNo = rowView.findViewById(R.id.device_serail_no);
        TextView damageGoods = rowView.findViewById(R.id.damage_goods);

        // A null item leaves the recycled row's previous text in place.
        ConsumerReturns rowItem = (ConsumerReturns) getItem(position);
        if(rowItem != null) {
            // Each field is set even when null, so that a recycled row does not keep another
            // return's values.
            if(rowItem.userName != null){
                userName.setText(rowItem.userName.toString());
            }else{
                userName.setText("");
            }
            if(rowItem.requestDate != null){
                requestDate.setText(rowItem.requestDate.toString());
            }else{
                requestDate.setText("");
            }
            if(rowItem.uraInvoiceNo != null){
                invoiceNo.setText(rowItem.uraInvoiceNo.toString());
            }else{
                invoiceNo.setText("");
            }
            if(rowItem.deviceSerialNumber != null){
                deviceSerialNo.setText(rowItem.deviceSerialNumber.toString());
            }else{
                deviceSerialNo.setText("");
            }
            if(rowItem.damagedGoods != null){
                // Shown as YES or NO; a null flag shows empty text.
                if(rowItem.damagedGoods == true){
                    damageGoods.setText("YES");
                }else{
                    damageGoods.setText("NO");
                }
            }else{
                damageGoods.setText("");
            }
        }
        return rowView;
    }
}
