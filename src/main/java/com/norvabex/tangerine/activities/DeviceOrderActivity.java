/*
 * Lets a user find an existing account for a device order and carry it into the next order screen.
 * A filter spinner picks the field to search. A search button sends that field, the typed text, a
 * mobile-money flag and the chosen role to RestServiceHandler, and the matching accounts fill both
 * a list and a searchable account spinner. Picking an account in that spinner shows its name and
 * identity details. Ticking the verify checkbox reveals the save button, which hands a
 * NewOrderCommand over and opens DeviceOrderAddProductsActivity. At creation the activity also
 * asks to turn on GPS and records the device's latitude and longitude in RegistrationData.
 */
package com.norvabex.tangerine.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.data.Account;
import com.norvabex.data.DataModel;
import com.norvabex.data.NewOrderCommand;
import com.norvabex.data.RegistrationData;
import com.norvabex.restapis.RestServiceHandler;
import com.norvabex.tangerine.adapters.SearchedAccountsListForDeviceOrderAdapter;
import com.norvabex.util.BugReport;
import com.norvabex.util.CheckNetworkConnection;
import com.norvabex.util.GpsUtils;
import com.norvabex.util.MyToast;
import com.norvabex.util.ProgressDialogUtil;
import com.norvabex.util.ReDirectToParentActivity;
import com.norvabex.util.UserSession;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the item-selection listener only for the search-filter spinner; the account spinner
 * gets its own anonymous listener in onCreate.
 */
public class DeviceOrderActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Gives anonymous listeners a Context to use, since inside them `this` refers to the listener,
     * not the activity.
     */
    Activity activity = this;
    LinearLayout accountSetupLayout;
    LinearLayout accountSetupSearchLayout;
    LinearLayout accountListTextLayout;
    LinearLayout userNameLayout;
    Button cancel;
    Button saveAndContinue;
    SearchableSpinner accountSpinner;
    String[] accountList1;
    List<String> accountList;
    /**
     * Results of the latest successful search. The account spinner is built from this array in the
     * same order, so a spinner position is also an index into it.
     */
    Account[] accounts;
    /**
     * The order being built. It is created in onCreate as neither postpaid nor a new account, and
     * handed to NewOrderCommand when the user continues.
     */
    NewOrderCommand newOrderCommandData;
    Spinner accountSearchSpinner;
    ImageButton searchFilterTypeButton;
    TextInputEditText filterTypeText;
    /**
     * Server-side name of the search field: "username", "fullname", "surname", "msisdn" or
     * "docid". It is set when the filter spinner reports a selection and read by both search
     * buttons.
     */
    String filterType;
    /**
     * The last value sent as a search term; the text search URL-encodes its spaces, while the
     * MSISDN search only trims.
     */
    String userValue;
    ListView searchedAccountsList;
    LinearLayout accountDetailsLayout;
    TextView firstName, surName, identity;
    /**
     * First argument of every search. Only searchMobileMoneyRegCheckbox changes it, and onCreate
     * hides and unchecks that box, so it stays false unless the box is made usable.
     */
    Boolean isMobileMoneyAgent = false;
    Boolean isResellerAccess = false;
    CheckBox resellerAccessCheckBox;
    Spinner accessTypeSpinner;
    String [] roleNamesArray;
    ProgressDialog progressDialog;
    CheckBox mobileMoneyRegCheckbox, searchMobileMoneyRegCheckbox, verifyUserId;
    TextInputEditText msisdnFilterType;
    ImageButton searchMSISDNButton;

    LinearLayout msisdnLayout;
    /**
     * Labels of the search spinner. onItemSelected maps each label to a filterType by exact string
     * match, so a label renamed here must also be renamed there.
     */
    String []filterOptions={"UserName","FirstName","Surname","MSISDN","Document Id"};
    List<String> roleNames = new ArrayList<>();
    /**
     * Only role offered to sessions without internal helpdesk registration; "Consumer" is also the
     * one role the search buttons treat as non-reseller.
     */
    String []consumerOption={"Consumer"};
    /**
     * Full role list for internal helpdesk sessions; choosing any entry except "Consumer" marks
     * the search as reseller access.
     */
    String []isResellerAccessOptions = {"Consumer","Reseller Aggregator","Reseller Distributor", "Reseller Retailer"};

    FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * While false, location is taken once: the last known fix, or updates that are removed after
     * their first result.
     */
    private boolean isContinue = false;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Holds the GPS on/off result reported asynchronously by GpsUtils; it starts as true before
     * that report arrives.
     */
    Boolean isGPS = true;

    /**
     * MSISDN passed to the results adapter; it is set only after a search by MSISDN and is null
     * after any other search.
     */
    String msisdn;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_order);

        // Created before any listener is attached, because the save button's listener writes into
        // this object.
        newOrderCommandData = new NewOrderCommand();
        newOrderCommandData.isPostpaid = false;

        accountSetupLayout = findViewById(R.id.existing_account_container1);
        accountSetupSearchLayout = findViewById(R.id.existing_account_search_container);
        accountSpinner = findViewById(R.id.item_one_spinner);
        accountSpinner.setTitle("Select Account");
        accountSearchSpinner = findViewById(R.id.account_search_spinner);
        accountListTextLayout = findViewById(R.id.account_list_text);
        cancel = findViewById(R.id.cancel_btn);
        saveAndContinue = findViewById(R.id.save_and_continue);

        userNameLayout = findViewById(R.id.username_layout);

        msisdnLayout=findViewById(R.id.msisdn_layout);
        // Hidden at start; onItemSelected shows it only when "MSISDN" is chosen and shows the
        // username input otherwise.
        msisdnLayout.setVisibility(View.GONE);

        searchFilterTypeButton = findViewById(R.id.search_filtertype_button);
        searchMSISDNButton = findViewById(R.id.search_msisdn_btn);
        filterTypeText = findViewById(R.id.filter_text);
        msisdnFilterType = findViewById(R.id.filter_msisdin_number);
        searchedAccountsList = findViewById(R.id.accounts_search_list);

        firstName = findViewById(R.id.acc_first_name);
        surName = findViewById(R.id.acc_last_name);
        identity = findViewById(R.id.acc_user_identity);
        verifyUserId = findViewById(R.id.acc_verified_user_id);
        accountDetailsLayout = findViewById(R.id.account_details);
        mobileMoneyRegCheckbox= findViewById(R.id.enableMobileMoneyReg);
        searchMobileMoneyRegCheckbox =findViewById(R.id.enable_mobile_money_reg);
        resellerAccessCheckBox = findViewById(R.id.reseller_access_check_box);
        accessTypeSpinner = findViewById(R.id.reseller_access_type_spinner);

        newOrderCommandData.isNewAccount = false;
        saveAndContinue.setText(getString(R.string.save_and_continue));
        // INVISIBLE rather than GONE keeps the button's space in the layout; only the verify
        // checkbox shows it.
        saveAndContinue.setVisibility(View.INVISIBLE);

        accountSetupSearchLayout.setVisibility(View.VISIBLE);

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(DeviceOrderActivity.this);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(DeviceOrderActivity.this);
        // High-accuracy updates every 10000 ms, accepted as often as every 5000 ms when other
        // clients produce fixes sooner.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);
        turnOnGpsLocation();
        getLocation();
        locationCallback();


        ArrayAdapter<String> filterOptionsAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, filterOptions);
        filterOptionsAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        accountSearchSpinner.setAdapter(filterOptionsAdapter);
        // A Spinner reports its initial selection once laid out, so filterType becomes "username"
        // from position 0 without any user action.
        accountSearchSpinner.setOnItemSelectedListener(this);

        // Whatever the session value, null included, the search mobile-money checkbox ends up
        // hidden and unchecked.
        if(UserSession.getEnableMobileMoneyReg(activity)!=null){

            if(UserSession.getEnableMobileMoneyReg(activity)){
                searchMobileMoneyRegCheckbox.setVisibility(View.GONE);
                searchMobileMoneyRegCheckbox.setChecked(false);

            }else {
                searchMobileMoneyRegCheckbox.setVisibility(View.GONE);
                searchMobileMoneyRegCheckbox.setChecked(false);
            }


        }else {

            searchMobileMoneyRegCheckbox.setVisibility(View.GONE);
            searchMobileMoneyRegCheckbox.setChecked(false);

        }

        // Internal helpdesk sessions get all four roles and other sessions only "Consumer". The
        // reseller checkbox is hidden either way, so the role spinner alone decides reseller
        // access at search time.
        if(UserSession.getInternalHelpdeskRegistration(activity)){

            resellerAccessCheckBox.setVisibility(View.GONE);
            resellerAccessCheckBox.setChecked(false);

            ArrayAdapter<String> allRolesAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, isResellerAccessOptions);
            allRolesAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            accessTypeSpinner.setAdapter(allRolesAdapter);

        }else {

            resellerAccessCheckBox.setVisibility(View.GONE);
            resellerAccessCheckBox.setChecked(false);

            ArrayAdapter<String> consumerRoleAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, consumerOption);
            consumerRoleAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            accessTypeSpinner.setAdapter(consumerRoleAdapter);

        }
        // Keeps isMobileMoneyAgent in step with the checkbox so the next search sends the current
        // state.
        searchMobileMoneyRegCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    isMobileMoneyAgent =true;
                    searchMobileMoneyRegCheckbox.setChecked(true);
                } else {
                    isMobileMoneyAgent = false;
                    searchMobileMoneyRegCheckbox.setChecked(false);
                }
            }
        });
        // Mirrors the checkbox into the RegistrationData flag; both search buttons overwrite that
        // flag from the role spinner before searching.
        resellerAccessCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    isResellerAccess = true;
                    resellerAccessCheckBox.setChecked(true);
                    RegistrationData.setIsResellerAccess(true);

                } else {
                    isResellerAccess = false;
                    resellerAccessCheckBox.setChecked(false);
                    RegistrationData.setIsResellerAccess(false);
                }
            }
        });

        // Finishes this screen first, then opens NavigationMainActivity.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                activity.finish();
                Intent i = new Intent(activity, NavigationMainActivity.class);
                startActivity(i);
            }
        });

        searchFilterTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-derives only the "UserName" case here; the other fields rely on the
                // filterType already set in onItemSelected.
                if (accountSearchSpinner.getSelectedItem().equals("UserName")) {
                    filterType="username";
                }
                // getSelectedItem is null only when the role spinner has no item selected, so the
                // search is refused until a role exists.
                if (accessTypeSpinner.getSelectedItem() != null) {
                    String userRole = accessTypeSpinner.getSelectedItem().toString();

                    // "Consumer" clears reseller access, and every other role sets it, before the
                    // request goes out.
                    if(userRole.equals("Consumer")){

                        RegistrationData.setIsResellerAccess(false);
                    }else {
                        RegistrationData.setIsResellerAccess(true);
                    }

                    if (!filterTypeText.getText().toString().isEmpty()) {
                        // spaces are URL-encoded for the search request
                        userValue = filterTypeText.getText().toString().replace(" ", "%20");
                        // For the text "Ann Lee" the value sent is "Ann%20Lee". The role sent is
                        // the spinner label as shown, for example "Reseller Retailer".
                        getAccountDetailsBySearch(isMobileMoneyAgent, filterType, userValue, userRole);

                    } else {
                        accountListTextLayout.setVisibility(View.GONE);
                        searchedAccountsList.setVisibility(View.GONE);
                        MyToast.makeMyToast(activity, "Please enter text.", Toast.LENGTH_SHORT);
                    }
                } else {
                    accountListTextLayout.setVisibility(View.GONE);
                    searchedAccountsList.setVisibility(View.GONE);
                    MyToast.makeMyToast(activity, "Please select user role.", Toast.LENGTH_SHORT);
                }
            }
        });


        // Searches by the MSISDN input. The filterType is "msisdn" only because the spinner
        // selection that made this layout visible set it.
        searchMSISDNButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (accessTypeSpinner.getSelectedItem()!=null) {

                    // An empty field stops the search and hides the results list, so stale results
                    // are not left on screen.
                    if (!msisdnFilterType.getText().toString().isEmpty()) {
                        userValue = msisdnFilterType.getText().toString().trim();
                        if(accessTypeSpinner.getSelectedItem().equals("Consumer")){

                            RegistrationData.setIsResellerAccess(false);
                        }else {
                            RegistrationData.setIsResellerAccess(true);
                        }

                        getAccountDetailsBySearch(isMobileMoneyAgent, filterType, userValue,accessTypeSpinner.getSelectedItem().toString());

                    } else {

                        accountListTextLayout.setVisibility(View.GONE);
                        searchedAccountsList.setVisibility(View.GONE);
                        MyToast.makeMyToast(activity, "Please enter MSISDN number.", Toast.LENGTH_SHORT);
                    }

                }else {

                    accountListTextLayout.setVisibility(View.GONE);
                    searchedAccountsList.setVisibility(View.GONE);
                    MyToast.makeMyToast(activity, "Please select user role.", Toast.LENGTH_SHORT);

                }

            }
        });

        // Leaves the order untouched and stays on this screen when CheckNetworkConnection reports
        // no network.
        saveAndContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!CheckNetworkConnection.checkNetworkStatus(activity)) {
                    return;
                }
                // Each press replaces the contract with a fresh, empty one and forces the order
                // back to an existing account.
                newOrderCommandData.contract = new NewOrderCommand.ContractCommand();
                newOrderCommandData.isNewAccount = false;
                // Hands the order to NewOrderCommand before the next screen starts, so it is in
                // place when that screen opens.
                NewOrderCommand.setOnDemandNewOrderCommand(newOrderCommandData);

                Intent i = new Intent(activity, DeviceOrderAddProductsActivity.class);
                // The position indexes the accounts array given to NewOrderCommand.setAccount by
                // the last search, because the spinner lists those accounts in the same order.
                i.putExtra("position", accountSpinner.getSelectedItemPosition());
                startActivity(i);
            }
        });

        // The verify checkbox alone gates saving; unticking hides the button again.
        verifyUserId.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    saveAndContinue.setVisibility(View.VISIBLE);
                } else {
                    saveAndContinue.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Fills the details panel from accounts[pos] each time an account is picked, including the
        // first item shown after a search.
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Guards against a selection before any search and against an index past the end
                // of the array.
                if (accounts != null && accounts.length > pos) {
                    Account accountInfo = accounts[pos];

                    if (accountInfo.userInfo != null) {

                        // A null registrationType hides the panel. "personal" and "company" fill
                        // it, and any other value shows the panel without changing its text.
                        if (accountInfo.userInfo.registrationType != null) {
                            accountDetailsLayout.setVisibility(View.VISIBLE);

                            if (accountInfo.userInfo.registrationType.equals("personal")) {
                                // The identity label depends on the document kind; an unrecognised
                                // kind leaves the identity text from the previous account. Names
                                // are filled only when nationalIdentity is not null.
                                if (accountInfo.userInfo.nationalIdentity != null) {
                                    if (accountInfo.userInfo.nationalIdentity.equals("Passport No")) {
                                        if (accountInfo.userInfo.identityNumber != null) {
                                            // For identityNumber "A123" this shows "Passport No :
                                            // A123".
                                            identity.setText("Passport No : " + accountInfo.userInfo.identityNumber);
                                        }else {
                                            identity.setVisibility(View.GONE);
                                        }
                                    } else if (accountInfo.userInfo.nationalIdentity.equals("Refugee")) {
                                        if (accountInfo.userInfo.identityNumber != null) {
                                            identity.setText("Refugee ID: " + accountInfo.userInfo.identityNumber);
                                        }else {
                                            identity.setVisibility(View.GONE);
                                        }
                                    } else if (accountInfo.userInfo.nationalIdentity.equals("Ugandan NationalID")) {


                                        if (accountInfo.userInfo.identityNumber != null) {
                                            identity.setText("Ugandan National ID : " + accountInfo.userInfo.identityNumber);
                                        }else {
                                            identity.setVisibility(View.GONE);
                                        }
                                    }

                                    if (accountInfo.userInfo.fullName != null) {
                                        firstName.setText("FirstName : " + accountInfo.userInfo.fullName);
                                    }else {
                                        firstName.setVisibility(View.GONE);
                                    }

                                    if (accountInfo.userInfo.surname != null) {
                                        // Made visible again because the non-agent company branch
                                        // hides it.
                                        surName.setVisibility(View.VISIBLE);
                                        surName.setText("Surname : " + accountInfo.userInfo.surname);
                                    }else {
                                        surName.setVisibility(View.GONE);
                                    }

                                }
                            } else if (accountInfo.userInfo.registrationType.equals("company")) {
                                // A company with a null userGroup leaves all three detail views as
                                // they were.
                                if(accountInfo.userInfo.userGroup!=null) {
                                    // A mobile money agent company shows its company name, its
                                    // mobile money user type and a registration number.
                                    if (accountInfo.userInfo.userGroup.equals("Mobile Money Agent")) {

                                        if (accountInfo.userInfo.company != null) {
                                            firstName.setText("Company Name : " + accountInfo.userInfo.company);
                                        }else {
                                            firstName.setVisibility(View.GONE);
                                        }

                                        if (accountInfo.userInfo.mobileMoneyUserType != null) {
                                            surName.setText("UserType : " + accountInfo.userInfo.mobileMoneyUserType);
                                        }else {
                                            surName.setText("UserType : Not Found");
                                        }

                                        // The TIN takes precedence over the COI. With neither
                                        // present, a "Not Found" placeholder is shown instead of
                                        // hiding the row.
                                        if (accountInfo.userInfo.tinNumber != null) {
                                            identity.setText("TIN Number : " + accountInfo.userInfo.tinNumber);
                                        }
                                        else if (accountInfo.userInfo.coiNumber != null){
                                            identity.setText("COI Number : " + accountInfo.userInfo.coiNumber);
                                        } else {
                                            identity.setText("TIN Number : Not Found");
                                        }



                                    }else {

                                        // Other companies have no user type, so the second row is
                                        // hidden and only the name and the TIN or COI are shown.
                                        surName.setVisibility(View.GONE);

                                        if (accountInfo.userInfo.company != null) {
                                            firstName.setText("Company Name : " + accountInfo.userInfo.company);
                                        }else {
                                            firstName.setVisibility(View.GONE);
                                        }

                                        if (accountInfo.userInfo.tinNumber != null) {
                                            identity.setText("TIN Number : " + accountInfo.userInfo.tinNumber);
                                        }else if (accountInfo.userInfo.coiNumber != null){
                                            identity.setText("COI Number : " + accountInfo.userInfo.coiNumber);
                                        } else {
                                            identity.setText("TIN Number : Identity Not Found");
                                        }

                                    }

                                }

                            }
                        } else {
                            accountDetailsLayout.setVisibility(View.GONE);

                        }
                    }
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

    }

    /**
     * Handles only the search spinner by matching its view id. The label picks the filterType,
     * which input is shown and the hint of the text input.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        switch (parent.getId()) {
            case R.id.account_search_spinner:
                String item =parent.getItemAtPosition(position).toString();
                if (item.equals("UserName")) {
                    filterType="username";
                    msisdnLayout.setVisibility(View.GONE);
                    userNameLayout.setVisibility(View.VISIBLE);
                    filterTypeText.setHint("Username");

                } else if (item.equals("FirstName")) {
                    filterType="fullname";
                    msisdnLayout.setVisibility(View.GONE);
                    userNameLayout.setVisibility(View.VISIBLE);
                    filterTypeText.setHint("Firstname");

                } else if (item.equals("Surname")) {
                    filterType="surname";
                    msisdnLayout.setVisibility(View.GONE);
                    userNameLayout.setVisibility(View.VISIBLE);
                    filterTypeText.setHint("Surname");

                }else if (item.equals("MSISDN")) {
                    // MSISDN uses its own input layout and search button, so no hint is set on the
                    // text field.
                    filterType="msisdn";
                    msisdnLayout.setVisibility(View.VISIBLE);
                    userNameLayout.setVisibility(View.GONE);


                }else if (item.equals("Document Id")) {
                    filterType="docid";
                    msisdnLayout.setVisibility(View.GONE);
                    userNameLayout.setVisibility(View.VISIBLE);
                    filterTypeText.setHint("Identity Number");


                }
                break;
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Shows a progress dialog, then runs the search through RestServiceHandler. On status
     * "success" with a non-empty list, it stores the accounts here and in NewOrderCommand and
     * fills both the list and the account spinner. "INVALID_SESSION" sends the user to login; any
     * other status is shown as a toast.
     */
    private void getAccountDetailsBySearch(Boolean isMobileMoneyAgent, String filterType,String value, String userRole) {
        progressDialog = ProgressDialogUtil.startProgressDialog(activity, "Please wait, fetching relative accounts...");
        RestServiceHandler serviceHandler = new RestServiceHandler();
        try {
            serviceHandler.getAccountDetailsBySearch(isMobileMoneyAgent,filterType,value.trim(),userRole,new RestServiceHandler.Callback() {
                @Override
                public void success(DataModel.DataType type, List<DataModel> data) {
                    if (data != null) {
                        // Only the first element is read; its status and accountList carry the
                        // whole result.
                        Account searchResult = (Account) data.get(0);

                        if (searchResult != null && searchResult.status != null) {

                            // Status strings are compared exactly, so "success" and
                            // "INVALID_SESSION" must match the server text character for
                            // character.
                            if (searchResult.status.equals("success")) {
                                if(searchResult.accountList!=null){
                                    if (searchResult.accountList.size() != 0) {

                                        accounts = new Account[searchResult.accountList.size()];
                                        searchResult.accountList.toArray(accounts);
                                        NewOrderCommand.setAccount(accounts);
                                        accountListTextLayout.setVisibility(View.VISIBLE);
                                        searchedAccountsList.setVisibility(View.VISIBLE);
                                        // Only a search by MSISDN passes that number to the
                                        // adapter; any other filter clears it.
                                        if(filterType.equals("msisdn")){
                                            msisdn=value.trim();
                                        } else {
                                            msisdn=null;

                                        }

                                        SearchedAccountsListForDeviceOrderAdapter adapter = new SearchedAccountsListForDeviceOrderAdapter(activity, accounts,msisdn);
                                        searchedAccountsList.setAdapter(adapter);
                                        searchedAccountsList.deferNotifyDataSetChanged();
                                        // The spinner labels are the usernames in array order,
                                        // which is what keeps spinner positions equal to indices
                                        // in accounts.
                                        List<String> accountNames = new ArrayList<>();
                                        for (Account account : accounts) {
                                            accountNames.add(account.userInfo.userName);
                                        }
                                        accountSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, accountNames));
                                        // The account selection area appears only after a
                                        // non-empty result.
                                        accountSetupLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        ProgressDialogUtil.stopProgressDialog(progressDialog);
                                        accountListTextLayout.setVisibility(View.GONE);
                                        searchedAccountsList.setVisibility(View.GONE);
                                        MyToast.makeMyToast(activity, "EMPTY DATA", Toast.LENGTH_SHORT);
                                    }
                                }else {

                                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                                    accountListTextLayout.setVisibility(View.GONE);
                                    searchedAccountsList.setVisibility(View.GONE);
                                    MyToast.makeMyToast(activity, "EMPTY DATA", Toast.LENGTH_SHORT);
                                }
                                // Reached after every "success" outcome, so the dialog is stopped
                                // whether or not accounts came back.
                                ProgressDialogUtil.stopProgressDialog(progressDialog);

                            } else if (searchResult.status.equals("INVALID_SESSION")) {
                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                                // An expired session ends the search by sending the user to the
                                // login screen.
                                ReDirectToParentActivity.callLoginActivity(activity);

                            } else {
                                ProgressDialogUtil.stopProgressDialog(progressDialog);
                                // Shows any other status, for example "Status: FAILED", without
                                // changing the current results.
                                MyToast.makeMyToast(activity, "Status: " + searchResult.status, Toast.LENGTH_SHORT);
                            }
                        } else {
                            ProgressDialogUtil.stopProgressDialog(progressDialog);
                            MyToast.makeMyToast(activity, "EMPTY DATA", Toast.LENGTH_SHORT);
                        }
                    } else {
                        ProgressDialogUtil.stopProgressDialog(progressDialog);
                        accountListTextLayout.setVisibility(View.GONE);
                        searchedAccountsList.setVisibility(View.GONE);
                        MyToast.makeMyToast(activity, "EMPTY DATA", Toast.LENGTH_SHORT);

                    }
                }

                @Override
                public void failure(RestServiceHandler.ErrorCode error, String status) {
                    ProgressDialogUtil.stopProgressDialog(progressDialog);
                    saveAndContinue.setVisibility(View.INVISIBLE);
                    if(status.contains("Unknown IO Exception Cause")){
                        MyToast.makeMyToast(activity, activity.getString(R.string.network_unreachable_msg), Toast.LENGTH_LONG);

                    }
                    // The report carries the error code and status, tab-separated, under a fixed
                    // subject line.
                    BugReport.postBugReport(activity, "reporter1@mail.example;reporter2@mail.example;reporter3@mail.example;reporter4@mail.example;reporter5@mail.example;reporter6@mail.example;reporter7@mail.example", "ERROR: " + error + "\t STATUS: " + status, "Getting Accounts List using Search: Failed.", false);
                }
            });
        } catch (IOException e) {
            // Handles an IOException raised while making the call itself: the dialog is stopped,
            // the exception text is toasted and a bug report is posted.
            ProgressDialogUtil.stopProgressDialog(progressDialog);
            MyToast.makeMyToast(activity, e.toString(), Toast.LENGTH_LONG);
            e.printStackTrace();
            BugReport.postBugReport(activity, "reporter1@mail.example;reporter2@mail.example;reporter3@mail.example;reporter4@mail.example;reporter5@mail.example;reporter6@mail.example;reporter7@mail.example", "Message: "+e.getMessage()+"Error: "+e.getCause(), "Getting Accounts List using Search: Exception", false);
        }
    }

    /**
     * GpsUtils asks for GPS to be enabled and later reports the outcome, which is stored in isGPS;
     * nothing here waits for that answer.
     */
    public void turnOnGpsLocation() {

        GpsUtils gpsUtils = new GpsUtils(this);
        gpsUtils.turnGPSOn(new GpsUtils.onGpsListener() {
            @Override
            public void gpsStatus(boolean isGPSEnable) {
                isGPS = isGPSEnable;
            }
        });
    }

    /**
     * With neither fine nor coarse location granted, asks for both under request code 1000, which
     * onRequestPermissionsResult checks. Otherwise it takes the last known fix, or requests
     * updates.
     */
    private void getLocation() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1000);
        } else {
            if (isContinue) {
                mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            } else {
                // Registered with the activity, so the Tasks API drops this listener when the
                // activity stops.
                mFusedLocationClient.getLastLocation().addOnSuccessListener(this, location -> {
                    // The last location can be null when the device has no recent fix; fresh
                    // updates are then requested, and locationCallback stores them.
                    if (location != null) {
                        RegistrationData.setCurrentLatitude(location.getLatitude());
                        RegistrationData.setCurrentLongitude(location.getLongitude());

                    } else {
                        //request location updates
                        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
                    }
                });
            }
        }
    }


    /**
     * Once the user grants fine or coarse location at the prompt getLocation asked for, the
     * location is fetched as getLocation does when the permission is already held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1000) {
            // One granted entry is enough, so fine denied but coarse granted still fetches a
            // location; if every entry is denied, nothing more happens.
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                    return;
                }
            }
        }
    }

    /**
     * Builds the callback that stores each non-null fix in RegistrationData. While isContinue is
     * false, it removes updates after the first such fix, so requesting updates yields a single
     * reading.
     */
    public void locationCallback() {


        locationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // A result can batch several locations; each one overwrites the coordinates, so
                // the last in the batch is what RegistrationData keeps.
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        RegistrationData.setCurrentLatitude(location.getLatitude());
                        RegistrationData.setCurrentLongitude(location.getLongitude());
                        if (!isContinue && mFusedLocationClient != null) {
                            mFusedLocationClient.removeLocationUpdates(locationCallback);

                        }

                    }
                }
            }

        };
    }

}
