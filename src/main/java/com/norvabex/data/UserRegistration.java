/*
 * Serves as the profile the server keeps and as the body of profile calls. RestServiceHandler
 * posts it for resetPasswordV1, postMMExistingUserData and postRefugeeVerification, and
 * ChangePrimaryUserListingActivity lists the one in ResellerLoginInfo.userInfo. Serializing an
 * instance fails at runtime if one of its lists holds an object that is not Serializable.
 */
package com.norvabex.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/** A user's profile as the server keeps it, and the profile changes the app sends. */
public class UserRegistration implements DataModel, Serializable {
    public String status;
    public String userId;
    public String userName;
    public String password;
    public String nonEncriptedPwd;
    public String userGroup;
    public String company;
    public String roleName;
    public String resellerId;
    public String resellerCode;
    public String tempUserToken;
    public String fingerPrint;
    public String docBaseUrl;
    public Double resellerLatitude;
    public Double resellerLongitude;
    public Integer allowedActivationRadius;
    public Boolean internalHelpdeskRegistration;
    /**
     * These two start false, while the other Booleans start null, so code that tests them without
     * a null check sees false when they are never set.
     */
    public Boolean isKycUpdated = false;
    public Boolean retailerKycDocumentAcceptPending = false;
    public Boolean isActive;
    public String nationalIdentity;
    public String identityNumber;
    public String registrationType;
    public String primaryNumber;
    public String email;
    public String fullName;
    public String servedMsisdn;
    public String alternatePhoneNumber;
    public String occupation;
    public String parish;
    public String village;
    /**
     * postRefugeeVerification sends the print here as Base64 WSQ; fingerPrint above is a separate
     * field whose name differs only in case.
     */
    public String fingerprint;
    public Boolean isMobileMoneyEnable;
    public List<Subscription> userSubscriptions;
    public List<UserDocCommand> userDocs;

    /**
     * The body of updateDocument: tempUserToken names the shards already sent, and docId names the
     * document being replaced.
     */
    public static class UserDocCommand implements Serializable {
        public String userId;
        public String docType;
        public String reviewStatus;
        public String docId;
        public String docFiles;
        public String docFormat;
        public String tempUserToken;
        public String imageData;
        public byte[] imageEncodedBytes;
    }

    public static List<DataModel> userRegistrationJSONResponse(String response) throws IOException {
        return JsonModel.readResponse(response, UserRegistration.class);
    }

    @Override
    public DataType getDataType() {
        return DataType.UserRegistration;
    }
}
