package com.pritetec.access_computech_fm220_sdk;

import android.graphics.Bitmap;

/**
 * The outcome of a capture, enroll or match: whether it succeeded, the error text with its code
 * otherwise, the image of the finger, its ISO template and quality, and the reader's serial.
 */
public class fm220_Capture_Result {

    private boolean result;
    private String error = "";
    private String serialNo = "";
    private int NFIQ;
    private Bitmap scanImage;
    private byte[] ISO_Template;
    private byte[] FPArray;
    private boolean enroll;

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

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setNFIQ(int NFIQ) {
        this.NFIQ = NFIQ;
    }

    public Bitmap getScanImage() {
        return scanImage;
    }

    public void setScanImage(Bitmap scanImage) {
        this.scanImage = scanImage;
    }

    public byte[] getISO_Template() {
        return ISO_Template;
    }

    public void setISO_Template(byte[] ISO_Template) {
        this.ISO_Template = ISO_Template;
    }

    public void setFPArray(byte[] FPArray) {
        this.FPArray = FPArray;
    }

    public boolean isEnroll() {
        return enroll;
    }

    public void setEnroll(boolean enroll) {
        this.enroll = enroll;
    }
}
