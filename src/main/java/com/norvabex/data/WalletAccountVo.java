/*
 * Holds the answer to getCmsnWalletbalance; walletBalance is a boxed Float, so unboxing it while
 * it is null throws NullPointerException.
 */
package com.norvabex.data;

import java.io.IOException;
import java.util.List;

/** A wallet of the reseller's and its balance. */
public class WalletAccountVo implements DataModel {
    public Float walletBalance;

    public static List<DataModel> walletAccountJSONResponse(String response) throws IOException {
        return JsonModel.readResponse(response, WalletAccountVo.class);
    }

    @Override
    public DataType getDataType() {
        return DataType.WalletAccountVo;
    }
}
