/*
 * Shows one row per Product with its lot information, available count, serial range and an
 * editable order quantity. Each keystroke writes the typed quantity back into the same Product
 * held in listProducts, so callers read the orders from that public list. Giving every position
 * its own view type ties each row's EditText to a single product.
 */
package com.norvabex.tangerine.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.norvabex.R;
import com.norvabex.data.ListViewHolder;
import com.norvabex.data.Product;

import java.util.ArrayList;

public class StockAvailabilityDetailAdapter extends BaseAdapter {


    private Context context;
    /**
     * The list passed by the caller; quantity edits change its Product objects in place.
     */
    public ArrayList<Product> listProducts;
    String[] placeOrderCount;

    public StockAvailabilityDetailAdapter(Context context,ArrayList<Product> listProducts) {
        this.context = context;
        this.listProducts = listProducts;
        placeOrderCount = new String[listProducts.size()];
    }

    public void onTrimMemory(int i) {
        System.gc();
    }

    /**
     * Each position is its own view type, so the list only reuses a row view for the same
     * position. This keeps each EditText tied to one product. The list reads this count when the
     * adapter is set, so it must not grow later; it is at least 1, as the list requires.
     */
    @Override
    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

    @Override
    public int getItemViewType(int position) {

        // Pairs with getViewTypeCount: position 3 is type 3, so only a view first built for
        // position 3 is reused there.
        return position;
    }

    @Override
    public int getCount() {
        return listProducts.size();
    }

    @Override
    public Product getItem(int position) {
        return listProducts.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        final ListViewHolder listViewHolder;

        // New rows cache their child views in a ListViewHolder on the view's tag, so a reused row
        // skips the findViewById lookups.
        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.item_list_for_stock_availabilty_detail, parent, false);
            listViewHolder = new ListViewHolder();

            listViewHolder.productInformation = convertView.findViewById(R.id.lot_details_text);
            listViewHolder.serialNumber = convertView.findViewById(R.id.serial_range_text);
            listViewHolder.availableCount = convertView.findViewById(R.id.available_text);
            listViewHolder.eTextOrderQuantity = convertView.findViewById(R.id.order_count_etext);
            convertView.setTag(listViewHolder);
        }

        else{
            listViewHolder = (ListViewHolder)convertView.getTag();
        }

        Product product = getItem(position);

        if (product.productInformation != null) {
            listViewHolder.productInformation.setText(product.productInformation);
        } else {
            listViewHolder.productInformation.setText("N/A");
        }

        if (product.availableCount != null) {
            listViewHolder.availableCount.setText(product.availableCount.toString());
        } else {
            listViewHolder.availableCount.setText(" - ");
        }
        // Shows only the part after the first hyphen of each serial, for example "AB-1000" and
        // "AB-1999" become "1000 To 1999". Serials with no hyphen have no index 1 and are shown
        // whole.
        if (product.availableStartSerialNumber != null && product.availableEndSerialNumber != null ) {
            String[] startSerialNum = product.availableStartSerialNumber.split("-");
            String[] endSerialNum = product.availableEndSerialNumber.split("-");
            try {
                listViewHolder.serialNumber.setText(startSerialNum[1] + " To " + endSerialNum[1]);
            } catch (ArrayIndexOutOfBoundsException e) {
                listViewHolder.serialNumber.setText(product.availableStartSerialNumber + " To " + product.availableEndSerialNumber);
            }
        }else{
            // When either serial is null, string concatenation prints it as "null".
            listViewHolder.serialNumber.setText(product.availableStartSerialNumber + " To " + product.availableEndSerialNumber);
        }
        // Setting the text also fires any watchers added on earlier binds. Because this view is
        // only reused for the same position, those watchers all write to this same product.
        listViewHolder.eTextOrderQuantity.setText(String.valueOf(listProducts.get(position).getRequestQuantity()));


        // A watcher is added on each bind and none is removed, so one view can carry several
        // watchers, all bound to this position.
        listViewHolder.eTextOrderQuantity.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // An empty field stores 0. Other text goes through Integer.parseInt, which throws
                // on anything that is not a whole number within int range.
                if(!listViewHolder.eTextOrderQuantity.getText().toString().isEmpty()){
                    listProducts.get(position).setRequestQuantity(Integer.parseInt(listViewHolder.eTextOrderQuantity.getText().toString()));
                }else{
                    listProducts.get(position).setRequestQuantity(0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

        });



        return convertView;



    }

    private void updateQuantity(int position, EditText eTextOrderQuantity) {
        Product order = getItem(position);
        if (!eTextOrderQuantity.getText().toString().isEmpty()) {
            order.cartQuantity = Integer.parseInt(eTextOrderQuantity.getText().toString());
        } else {
            order.cartQuantity = 0;
        }
    }
}
