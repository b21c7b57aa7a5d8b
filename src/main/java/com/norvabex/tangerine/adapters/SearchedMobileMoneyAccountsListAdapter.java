/*
 * Fills each row of a search-result list with one Account's details, reusing recycled rows and
 * taking every value from the account's userInfo. A missing value shows as blank text instead of
 * "null".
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
 * Lists the mobile money agents a search found: company or holder's name, username, and the agent's user type
 * with its TIN or COI number.
 */
public class SearchedMobileMoneyAccountsListAdapter extends ArrayAdapter {
    public Activity activity = null;

    public SearchedMobileMoneyAccountsListAdapter(Activity context, Account[] accounts) {
        super(context, R.layout.item_searched_account, accounts);
        this.activity = context;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A row is inflated only when the list has no recycled view to hand back.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.item_searched_account, null, true);
        }
        TextView name = rowView.findViewById(R.id.account_name);
        TextView userName = rowView.findViewById(R.id.account_username);
        TextView identity = rowView.findViewById(R.id.account_identity);
        // The view with id account_msisdn holds the user type, not a number.
        TextView userType = rowView.findViewById(R.id.account_msisdn);

        Account rowItem = (Account) getItem(position);
        Account.UserInfo info = rowItem == null ? null : rowItem.userInfo;
        // A null account or a null userInfo leaves the row's views as they are.
        if (info != null) {
            // Company wins over the person's name. For example, fullName "Ana" with surname "Lee"
            // and no company gives "Ana Lee", and a surname alone gives " Lee".
            name.setText(info.company != null ? info.company
                    : (info.fullName != null ? info.fullName : "") + (info.surname != null ? " " + info.surname : ""));
            userName.setText(info.userName != null ? info.userName : "");
            // TIN is shown in preference to COI; with neither, the field is blank.
            identity.setText(info.tinNumber != null ? "TIN Number : " + info.tinNumber
                    : info.coiNumber != null ? "COI Number : " + info.coiNumber : "");
            userType.setText(info.mobileMoneyUserType != null ? "UserType : " + info.mobileMoneyUserType : "");
        }
        return rowView;
    }
}
