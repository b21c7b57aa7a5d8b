/*
 * Binds an array of ActiveVoucher items to rows built from item_active_voucher_list, each row
 * showing an entity name and a count. The list view calls getView for each visible position. A
 * recycled row is reused, or a new one is inflated, and its two text views are filled from the
 * item at that position. A null count or name is shown as "N/A".
 */
package com.norvabex.tangerine.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.data.ActiveVoucher;

public class ActiveVoucherAdapter  extends ArrayAdapter {
    public Activity activity = null;
    ActiveVoucher[] activeVoucherLists;

    public ActiveVoucherAdapter(Activity context, ActiveVoucher[] actVoucherLists) {
        super(context, R.layout.item_active_voucher_list, actVoucherLists);
        activeVoucherLists = actVoucherLists;
        this.activity = context;
    }

    public void onTrimMemory(int level) {
        System.gc();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_active_voucher_list, null, true);
        }
        TextView entityName = rowView.findViewById(R.id.entityName);
        TextView count = rowView.findViewById(R.id.count);

        // getItem reads from the array passed to the constructor, so the position indexes that
        // array directly.
        final ActiveVoucher rowItem = (ActiveVoucher) getItem(position);
         if(rowItem != null) {
             // Each field is written on every call, with "N/A" for null, so a recycled row shows
             // no text left from its previous item.
             if (rowItem.count != null)
                 count.setText(rowItem.count);
             else
                 count.setText("N/A");
             if (rowItem.entityName != null)
                 entityName.setText(rowItem.entityName);
             else
                 entityName.setText("N/A");

         }
        return rowView;
    }
}
