package com.norvabex.data;

/** A consumer's request to return a device. */
public class ConsumerReturns {
    public String userName;
    public String requestDate;
    public String uraInvoiceNo;
    public String deviceSerialNumber;
    public Boolean damagedGoods;
}
