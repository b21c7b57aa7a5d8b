/*
 * Binds UserLogin.AllTransactions records to items_commission_rewards rows: each row gets the
 * transaction id, type, amount with a UGX suffix, status and request date, with "N/A" for any
 * missing value.
 */
package com.norvabex.tangerine.adapters;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.data.UserLogin;

/**
 * Shows one commission reward per row: its id, type, amount, status and date.
 */
public class ResellerCommissionRewardsAdapter extends ArrayAdapter
{
    /**
     * Supplies the layout inflater for new rows.
     */
    public Activity activity = null;

    public ResellerCommissionRewardsAdapter(@NonNull Activity activity, UserLogin.AllTransactions[] rewardsArray)
    {
        super(activity, R.layout.items_commission_rewards, rewardsArray);
        this.activity = activity;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        // A recycled row is reused as it is; a new one is inflated only when the list offers none.
        View rowView = convertView;
        if (rowView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.items_commission_rewards, null, true);
        }
        // The adapter is raw, so each item is cast back to the record type the constructor was
        // given.
        UserLogin.AllTransactions rowItem = (UserLogin.AllTransactions) getItem(position);

        TextView transactionID = rowView.findViewById(R.id.transaction_id);
        TextView transactionType = rowView.findViewById(R.id.transaction_type);
        TextView amount = rowView.findViewById(R.id.amount);
        TextView status = rowView.findViewById(R.id.reward_status);
        TextView requestedOn = rowView.findViewById(R.id.requested_on);

        // Every field is written on each bind, so a recycled row never keeps the previous reward's text.
        transactionID.setText(rowItem.transactionId != null ? rowItem.transactionId.toString() : "N/A");
        transactionType.setText(rowItem.transactionType != null ? rowItem.transactionType : "N/A");
        // The amount is joined to the currency text, so 5000 shows as "5000 UGX"; a null amount
        // shows "N/A" with no suffix.
        amount.setText(rowItem.amount != null ? rowItem.amount + " UGX" : "N/A");
        status.setText(rowItem.status != null ? rowItem.status : "N/A");
        requestedOn.setText(rowItem.requestedOn != null ? rowItem.requestedOn : "N/A");
        return rowView;
    }
}
