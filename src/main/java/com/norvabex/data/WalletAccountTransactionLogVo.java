package com.norvabex.data;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * A wallet answer and its entries: the status with the e-balance transactions or the requests addressed to the
 * reseller, and the fields of one transaction or one request.
 */
public class WalletAccountTransactionLogVo implements DataModel, Serializable {
    public String status;
    public List<WalletAccountTransactionLogVo> eBalanceTransactionVo;
    public List<WalletAccountTransactionLogVo> walletRequests;
    public Long transactionId;
    public String transactionType;
    public double transactionAmount;
    public String transactedOn;
    public Double currentBalance;
    public Double previousBalance;
    public Long requestId;
    public String requestedBy;
    public String requestedOn;
    public String requestStatus;
    public List<MovementRequest> movementRequests;

    /** What a request asks for: a quantity of one product listing. */
    public static class MovementRequest implements Serializable {
        public Long productListingId;
        public String productName;
        public Integer inwardQuantity;
    }

    public static List<DataModel> walletTransactionLogJSONResponse(String response) throws IOException {
        return JsonModel.readResponse(response, WalletAccountTransactionLogVo.class);
    }

    @Override
    public DataType getDataType() {
        return DataType.WalletAccountTransactionLogVo;
    }
}
