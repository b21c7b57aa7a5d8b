/*
 * Enumerates three fingerprint device models, each carrying a name string, and builds a static
 * lookup from that string back to the constant.
 */
package com.rentevan.morfinauth.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * <h1> DeviceModel </h1>
 * <p> This enum is used to enumerate fingerprint device models</p>
 */
public enum DeviceModel {

    MFS500("MFS500"),

    MELO31("MELO31"),

    MARC10("MARC10"),
    ;

    private String deviceModel;

    private static final Map<String, DeviceModel> map = new HashMap<>();

    static {
        for (DeviceModel en : values()) {
            map.put(en.deviceModel, en);
        }
    }

    DeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceName() {
        return deviceModel;
    }

    /**
     * Exact, case-sensitive match on the stored name; any other string, including null, yields
     * null.
     */
    public static DeviceModel valueFor(String deviceModel) {
        return map.get(deviceModel);
    }

}
