package com.norvabex.data;

import java.io.IOException;
import java.util.List;

/**
 * An account found by an account search. The answer itself is read as one Account whose status tells the
 * outcome and whose accountList holds the accounts found.
 */
public class Account implements DataModel {
    public String status;
    public List<Account> accountList;
    public UserInfo userInfo;

    /** The account holder as the search shows it. */
    public static class UserInfo {
        public String userName;
        public String registrationType;
        public String nationalIdentity;
        public String identityNumber;
        public String fullName;
        public String surname;
        public String userGroup;
        public String company;
        public String mobileMoneyUserType;
        public String tinNumber;
        public String coiNumber;
    }

    public static List<DataModel> accountJSONResponse(String response) throws IOException {
        return JsonModel.readResponse(response, Account.class);
    }

    @Override
    public DataType getDataType() {
        return DataType.Account;
    }
}
