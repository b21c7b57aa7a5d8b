/*
 * Carries the login request the app posts and also the answer that most server calls return.
 * RestServiceHandler reads the replies to login, OTP, password recovery, commission, upload and
 * device calls through userLoginJSONResponse, so each answer uses only some of these fields.
 */
package com.norvabex.data;

import java.io.IOException;
import java.util.List;

/**
 * A login request and the answer of most user calls: the request fields the app sends and the status
 * and values the server answers with.
 */
public class UserLogin implements DataModel {
    public String servedMSISDN;
    public String password;
    public Boolean explicitNewSessionLogin;
    public String status;
    public String reason;
    public String userId;
    public String userName;
    public String userGroup;
    public String sessionKey;
    public Boolean allowedToEbalanceRecharge;
    public Boolean enableSpecialNumberSale;
    public Boolean updateVisaValidity;
    public Boolean reuploadMissingActivationForm;
    public String mdn;
    public String updatePrimaryNumber;
    public String resellerId;
    public String deviceName;
    public String deviceSerialNumber;
    /**
     * getOccupation fills this list, getCommissionRewards fills allTransactions, and getLatestAPK
     * puts the file name in result.
     */
    public List<String> natureOfBussinessTypes;
    public List<AllTransactions> allTransactions;
    public List<String> result;
    public List<UserDetails> userDetails;

    public static class UserDetails {
        public String email;
        public String servedMsisdn;
        public String fingurePrintdocUrls;
    }

    /** One commission reward. */
    public static class AllTransactions {
        public Long transactionId;
        public String transactionType;
        public Double amount;
        public String status;
        public String requestedOn;
    }

    /**
     * RestServiceHandler catches an IOException or RuntimeException thrown here and reports it to
     * the callback as PARSE_ERROR.
     */
    public static List<DataModel> userLoginJSONResponse(String response) throws IOException {
        return JsonModel.readResponse(response, UserLogin.class);
    }

    @Override
    public DataType getDataType() {
        return DataType.UserLogin;
    }
}
