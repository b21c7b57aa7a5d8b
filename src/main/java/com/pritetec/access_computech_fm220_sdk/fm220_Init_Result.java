package com.pritetec.access_computech_fm220_sdk;

/**
 * The outcome of InitScannerFM220: whether the reader is ready, its serial number, and on failure
 * the error text with its code ("104 :- DeviceKey does not match!!").
 */
public class fm220_Init_Result {

    private boolean result;
    private String error = "";
    private String serialNo = "";

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
