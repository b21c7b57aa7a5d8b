package com.norvabex.data;

/**
 * What a RestServiceHandler call hands to its callback: each answer is a list of models of one type.
 */
public interface DataModel {

    enum DataType {
        UserLogin,
        ResellerLoginInfo,
        UserRegistration,
        Account,
        WalletAccountVo,
        WalletAccountTransactionLogVo,
        StockAvailabilityDetailVo,
        DeviceLicenseInfoVo,
        RecentOrdersVo,
        VoucherRechargeReportVo,
        PlanGroupDetailVo,
        SimSwapValidation,
        userMobileMoneyDetail,
    }

    DataType getDataType();
}
