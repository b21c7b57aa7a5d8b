/*
 * Lets the user look up accounts for mobile money agent registration. Two spinners pick the access
 * type and the search field, a text box takes the search value, and a search button sends both to
 * RestServiceHandler. onItemSelected turns the chosen field label into the filterType code that
 * the button handler later reads, so a selection must be recorded before a search sends a
 * meaningful filter. The callback shows matches in a list through
 * SearchedMobileMoneyAccountsListAdapter, sends a rejected session to login, and reports failures
 * with a toast and a bug report.
 */
package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.Account;
import com.norvabex.data.DataModel;
import com.norvabex.data.NewOrderCommand;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.tangerine.adapters.SearchedMobileMoneyAccountsListAdapter;
import com.norvabex.util.BugReport;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.ReDirectToParentActivity;

import java.io.IOException;
import java.util.List;

public class MobileMoneyAgentRegistration extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Kept as a field so the anonymous listeners and the REST callback can pass the activity as a
     * Context without qualifying this.
     */
    Activity activity = this;

    Spinner accessTypeSpinner, accountSearchSpinner;
    TextInputEditText filterTypeText;
    ImageButton backBtn, searchFilterTypeButton;
    ListView searchedAccountsList;
    ProgressDialog progressDialog;

    /**
     * Only one access type is offered, and its label matches the role string that the search
     * button passes to the request.
     */
    String[] isResellerAccessOptions = {"Mobile Money Agent"};
    /**
     * Display labels that onItemSelected maps to server filter codes by exact text, so renaming a
     * label here needs the same change there.
     */
    String[] filterOptions = {"Document Id", "UserName", "FirstName", "Surname", "Existing Number(MSISDN)"};
    String filterType, userValue;
    /**
     * Holds the latest non-empty search result; it is replaced on each search that returns matches
     * and is also handed to NewOrderCommand.
     */
    Account[] accounts;
    /**
     * Always true on this screen; it is passed unchanged into the search request.
     */
    Boolean isMobileMoneyAgent = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_money_agent_registration);

        accessTypeSpinner = findViewById(R.id.reseller_access_type_spinner);
        accountSearchSpinner = findViewById(R.id.account_search_spinner);
        searchFilterTypeButton = findViewById(R.id.search_filtertype_button);
        searchedAccountsList = findViewById(R.id.accounts_search_list);
        filterTypeText = findViewById(R.id.filter_text);
        backBtn = findViewById(R.id.back_imgbtn);

        backBtn .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Initializing an ArrayAdapter
        ArrayAdapter<String> accessTypeAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, isResellerAccessOptions);
        accessTypeAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        accessTypeSpinner.setAdapter(accessTypeAdapter);
        // Both spinners share this activity as listener; onItemSelected tells them apart by view
        // id and ignores the access type spinner.
        accessTypeSpinner.setOnItemSelectedListener(this);

        ArrayAdapter<String> filterOptionsAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, filterOptions);
        filterOptionsAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        accountSearchSpinner.setAdapter(filterOptionsAdapter);
        accountSearchSpinner.setOnItemSelectedListener(this);

        searchFilterTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A search starts only when the raw text has at least three characters. Length is
                // checked before trimming, so "  ab" passes and is sent as "ab"; shorter input
                // does nothing.
                if (!filterTypeText.getText().toString().isEmpty() && filterTypeText.getText().toString().length() >= 3) {
                    userValue = filterTypeText.getText().toString().trim();
                    // filterType is whatever onItemSelected last stored, and stays null if no
                    // selection has been reported yet.
                    getAccountDetailsBySearch(isMobileMoneyAgent, filterType, userValue, "Mobile Money Agent");
                }
            }
        });

    }  //onCreate() method closed

    /**
     * Shows a progress dialog, starts the search request and handles its outcome; every branch of
     * the callback and the exception path stops the dialog.
     */
    private void getAccountDetailsBySearch(Boolean isMobileMoneyAgent, String filterType, String value, String userRole) {

        progressDialog = ProgressDialogUtil.startProgressDialog(activity, "Fetching user information...");
        RestServiceHandler serviceHandler = new RestServiceHandler();
        try {
            // Staff SIM accounts are searched under the Consumer role
            String searchRole = (userRole.equals("Staff SIM")) ? "Consumer" : userRole;
            // The only caller passes "Mobile Money Agent", so searchRole equals userRole for every
            // search started from this screen.
            serviceHandler.getAccountDetailsBySearch(isMobileMoneyAgent, filterType, value.trim(), searchRole, new RestServiceHandler.Callback() {

                @Override
                public void success(DataModel.DataType type, List<DataModel> data) {
                    if (data != null) {
                        // Only the first element is read; it carries the overall status and the
                        // list of matching accounts.
                        Account account = (Account) data.get(0);
                        if (account != null && account.status != null) {
                            if (account.status.equals("success")) {
                                if (account.accountList != null) {
                                    if (account.accountList.size() != 0) {
                                        // Copies the list into a fresh array of the same size,
                                        // e.g. three matches give a three-element array, which
                                        // both the adapter and NewOrderCommand receive.
                                        accounts = new Account[account.accountList.size()];
                                        account.accountList.toArray(accounts);
                                        NewOrderCommand.setAccount(accounts);
                                        searchedAccountsList.setVisibility(View.VISIBLE);
                                        ArrayAdapter adapter = new SearchedMobileMoneyAccountsListAdapter(activity, accounts);
                                        searchedAccountsList.setAdapter(adapter);
                                        // The dialog for this case is closed by the shared stop
                                        // call after the list checks.
                                        searchedAccountsList.deferNotifyDataSetChanged();
                                    } else {
                                        ProgressDialogUtil.stopProgressDialog(progressDialog);
                                        searchedAccountsList.setVisibility(View.GONE);
                                        MyToast.makeMyToast(activity, "EMPTY DATA", Toast.LENGTH_SHORT);
                                    }
                                } else {
                                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                                    searchedAccountsList.setVisibility(View.GONE);
                                    MyToast.makeMyToast(activity, "EMPTY DATA", Toast.LENGTH_SHORT);
                                }
                                // Runs for all three outcomes of a success status: it closes the
                                // dialog for the list-shown case, and the empty cases reach it
                                // after their own stop call.
                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                            } else if (account.status.equals("INVALID_SESSION")) {
                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                                // A session the server rejects sends the user back to login
                                // instead of showing results.
                                ReDirectToParentActivity.callLoginActivity(activity);
                            } else {
                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                                // Any other status text is shown to the user as it came from the
                                // server.
                                MyToast.makeMyToast(activity, "Status: " + account.status, Toast.LENGTH_SHORT);
                            }
                        } else {
                            ProgressDialogUtil.stopProgressDialog(progressDialog);
                            MyToast.makeMyToast(activity, "EMPTY DATA", Toast.LENGTH_SHORT);
                        }
                    } else {
                        ProgressDialogUtil.stopProgressDialog(progressDialog);
                        searchedAccountsList.setVisibility(View.GONE);
                        MyToast.makeMyToast(activity, "EMPTY DATA", Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode error, String status) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                    // Only the unknown IO cause gets a user-facing network message; every failure,
                    // shown or not, is posted as a bug report.
                    if (status.contains("Unknown IO Exception Cause")) {
                        MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);
                    }
                    BugReport.postBugReport(activity, "bugreports@app-support.example",
                            "ERROR: " + error + "\t STATUS: " + status, "Getting Accounts List using Search: Failed.", false);
                }
            });
        } catch (IOException e) {
            // An IOException raised while starting the request closes the dialog, is shown to the
            // user, and is logged and reported.
            ProgressDialogUtil.stopProgressDialog(progressDialog);
            MyToast.makeMyToast(activity, e.toString(), Toast.LENGTH_LONG);
            e.printStackTrace();
            BugReport.postBugReport(activity,
                    "bugreports@app-support.example",
                    "Message: " + e.getMessage() + "Error: " + e.getCause(), "Getting Accounts List using Search: Exception", false);
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // Filter codes sent to the server: UserName to username, FirstName to fullname, Surname to
        // surname, Existing Number(MSISDN) to msisdn, Document Id to docid. A label outside this
        // chain leaves filterType unchanged.
        if (adapterView.getId() == R.id.account_search_spinner) {
            String searchitem = adapterView.getItemAtPosition(position).toString();
            if (searchitem.equals("UserName")) {
                filterType = "username";                        //Based on selection, values are sent
            } else if (searchitem.equals("FirstName")) {
                filterType = "fullname";
            } else if (searchitem.equals("Surname")) {
                filterType = "surname";
            } else if (searchitem.equals("Existing Number(MSISDN)")) {
                filterType = "msisdn";
            } else if (searchitem.equals("Document Id")) {
                filterType = "docid";
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
