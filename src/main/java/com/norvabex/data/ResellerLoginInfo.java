/*
 * Carries the reseller's profile answer, read through JsonModel into one model that getDataType
 * tags as ResellerLoginInfo.
 */
package com.norvabex.data;

import java.io.IOException;
import java.util.List;

/** The logged-in reseller's profile, fetched after a successful login. */
public class ResellerLoginInfo implements DataModel {
    public String status;
    public String aggregator;
    public UserRegistration userInfo;

    public static List<DataModel> resellerLoginInfoJSONResponse(String response) throws IOException {
        // Answer names with no matching public field are skipped, and userInfo is read as a nested
        // UserRegistration.
        return JsonModel.readResponse(response, ResellerLoginInfo.class);
    }

    @Override
    public DataType getDataType() {
        return DataType.ResellerLoginInfo;
    }
}
