package com.norvabex.data;

/** An invoice's details; each device on it is a DeviceInfo. */
public class InvoiceInfoDetails {

    public static class DeviceInfo {
        public String serialNumber;
        public String deviceInfo;
        public String productInfo;
    }
}
