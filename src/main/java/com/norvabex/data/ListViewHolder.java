package com.norvabex.data;

import android.widget.EditText;
import android.widget.TextView;

/** The views of one stock row, kept in the row's tag. */
public class ListViewHolder {
    public TextView productInformation, serialNumber, availableCount;
    public EditText eTextOrderQuantity;
}
