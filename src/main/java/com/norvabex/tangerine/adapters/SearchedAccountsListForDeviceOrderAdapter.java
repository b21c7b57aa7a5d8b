/*
 * Fills item_searched_account rows from Account records, showing the holder's name, username and
 * identity, plus one number given at construction that appears either on every row or on none.
 */
package com.norvabex.tangerine.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norvabex.R;
import com.norvabex.data.Account;

/**
 * Lists the accounts a device-order search found: holder's name, username and identity document, and the
 * searched number when the search was by MSISDN.
 */
public class SearchedAccountsListForDeviceOrderAdapter extends ArrayAdapter {
    public Activity activity = null;
    /**
     * Shared by all rows; null hides the number field on each of them.
     */
    String msisdn;

    public SearchedAccountsListForDeviceOrderAdapter(Activity context, Account[] accounts, String msisdn) {
        super(context, R.layout.item_searched_account, accounts);
        this.activity = context;
        this.msisdn = msisdn;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_searched_account, null, true);
        }
        TextView name = rowView.findViewById(R.id.account_name);
        TextView userName = rowView.findViewById(R.id.account_username);
        TextView identity = rowView.findViewById(R.id.account_identity);
        TextView number = rowView.findViewById(R.id.account_msisdn);

        Account rowItem = (Account) getItem(position);
        // A null account, or one without userInfo, skips the name, username and identity fields,
        // leaving them as they were set before.
        Account.UserInfo info = rowItem == null ? null : rowItem.userInfo;
        if (info != null) {
            // A company registration with a company name shows that name; any other joins fullName
            // and surname, so "Ann" with no surname shows "Ann", and a surname "Lee" alone shows "
            // Lee" with its leading space.
            name.setText(info.company != null && "company".equals(info.registrationType) ? info.company
                    : (info.fullName != null ? info.fullName : "") + (info.surname != null ? " " + info.surname : ""));
            userName.setText(info.userName != null ? info.userName : "");
            // Both parts must be present, giving "X : Y" for document type X and number Y;
            // otherwise the field is blank.
            identity.setText(info.nationalIdentity != null && info.identityNumber != null
                    ? info.nationalIdentity + " : " + info.identityNumber : "");
        }
        if (msisdn != null) {
            number.setVisibility(View.VISIBLE);
            number.setText(msisdn);
        } else {
            number.setVisibility(View.GONE);
        }
        return rowView;
    }
}
