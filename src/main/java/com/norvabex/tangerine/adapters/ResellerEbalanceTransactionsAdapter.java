/*
 * Binds an array of wallet transaction log records to list rows, one record per row, either
 * inflating the items_ebalance_transactions layout or reusing a recycled row. For each row,
 * getView reads six fields of the record and writes them as text into six TextViews. Any missing
 * value becomes "N/A", and the amount and both balances get a " UGX" suffix.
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
import com.norvabex.data.WalletAccountTransactionLogVo;

public class ResellerEbalanceTransactionsAdapter extends ArrayAdapter
{
    public Activity activity = null;
    /**
     * This is the same array handed to the superclass; getView reads rows through getItem, which
     * is backed by that array, not through this field.
     */
    WalletAccountTransactionLogVo[] walletAccountTransactionLogVos;


    /**
     * The superclass keeps the array, which drives the row count and getItem. The activity is kept
     * only to obtain a LayoutInflater for new rows.
     */
    public ResellerEbalanceTransactionsAdapter(@NonNull Activity activity, WalletAccountTransactionLogVo[] transactionsArray)
    {
        super(activity, R.layout.items_ebalance_transactions, transactionsArray);
        this.walletAccountTransactionLogVos = transactionsArray;
        this.activity = activity;
    }

    public void onTrimMemory(int level)
    {
        // Only requests garbage collection; the level argument is ignored.
        System.gc();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {

        View rowView = null;
        // A recycled row still shows the previous record's text. That is why every branch below,
        // including the null-item branch, writes all six views.
        if (convertView != null)
        {
            rowView = convertView;
        } else
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            // The root is null, so the true attachToRoot flag has no effect and the inflated view
            // is returned unattached.
            rowView = inflater.inflate(R.layout.items_ebalance_transactions, null, true);
        }
        // The cast is needed because the raw ArrayAdapter returns Object.
        WalletAccountTransactionLogVo rowItem = (WalletAccountTransactionLogVo) getItem(position);

        TextView transactionID, txtEbalanceWalletRequestedToName, txtEbalanceWalletRequestedOn, txtresellerWalletCurrentBalance, txtresellerWalletPriviousBalance,transactionType,amount;
        transactionID = rowView.findViewById(R.id.transaction_id);
        transactionType = rowView.findViewById(R.id.transaction_type);
        txtEbalanceWalletRequestedToName = (TextView) rowView
                .findViewById(R.id.wallet_name);
        txtEbalanceWalletRequestedOn = (TextView) rowView
                .findViewById(R.id.requested_on);
        amount = (TextView) rowView
                .findViewById(R.id.amount);
        txtresellerWalletCurrentBalance = (TextView) rowView
                .findViewById(R.id.current_balance);
        txtresellerWalletPriviousBalance = (TextView) rowView
                .findViewById(R.id.previous_balance);


        if (rowItem != null)
        {
            if (rowItem.transactionId != null)
            {
                transactionID.setText(rowItem.transactionId.toString());
            } else
            {
                transactionID.setText("N/A");
            }
            if (rowItem.transactionType != null)
            {
                transactionType.setText(rowItem.transactionType.toString());
            } else
            {
                transactionType.setText("N/A");
            }

            // The amount is read as a number and never null-checked, so values within 0.0001 of
            // zero, on either side, count as missing. For example, 0.00005 shows "N/A", while -250
            // is shown in its string form followed by " UGX".
            if (Math.abs(rowItem.transactionAmount) > 0.0001)
            {
                amount.setText(  rowItem.transactionAmount + " UGX");
            } else
            {
                amount.setText("N/A");
            }

            if (rowItem.transactedOn != null)
            {
                txtEbalanceWalletRequestedOn.setText(rowItem.transactedOn
                        .toString());
            } else
            {
                txtEbalanceWalletRequestedOn.setText("N/A");
            }


            // The two balances are objects, so null alone decides "N/A"; a zero balance is still
            // printed with the currency suffix.
            if (rowItem.currentBalance != null)
            {
                txtresellerWalletCurrentBalance.setText(rowItem.currentBalance.toString() + " UGX");
            } else
            {
                txtresellerWalletCurrentBalance.setText("N/A");
            }
            if (rowItem.previousBalance != null)
            {
                txtresellerWalletPriviousBalance.setText(rowItem.previousBalance
                        .toString() + " UGX");
            } else
            {
                txtresellerWalletPriviousBalance.setText("N/A");
            }
        } else
        {
            // For a null item the date field says so and the other fields show "N/A".
            txtEbalanceWalletRequestedOn.setText("DATA NOT FOUND");
            transactionID.setText("N/A");
            transactionType.setText("N/A");
            amount.setText("N/A");
            txtresellerWalletCurrentBalance.setText("N/A");
            txtresellerWalletPriviousBalance.setText("N/A");
        }

        // The same view is returned whether it was inflated or recycled.
        return rowView;

    }
}
