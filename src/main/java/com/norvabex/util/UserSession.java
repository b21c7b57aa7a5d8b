/*
 * Stores each session value under its own key in one private SharedPreferences file, with a static
 * getter and setter per key and no cached state, so every call opens the preferences again through
 * the given context. String getters return null for a key never written and boolean getters return
 * false. getAppVersion, getFpDevice and getEnableMobileMoneyReg have their own defaults. Writes
 * use apply, so they reach memory at once and disk later. ReDirectToParentActivity ends a session
 * by writing false to the keep-login flag and null to the session key.
 */
package com.norvabex.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The logged-in user's session, kept in the app's SharedPreferences so that it outlives the process
 * ("stay logged in"). Every value is read and written through the context the caller hands in.
 */
public class UserSession {

    /**
     * Changing this file name leaves every value stored under the old name unread, so the saved
     * session is lost.
     */
    private static final String PREFERENCES = "UserSession";

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    private static void setString(Context context, String key, String value) {
        // apply updates the in-memory copy at once and the file in the background, so a read
        // straight after it returns the new value. A null value removes the key.
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * A key never written reads as false.
     */
    private static boolean getBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    private static void setBoolean(Context context, String key, Boolean value) {
        // Null removes the key, so a later getBoolean reads false again.
        // setAllowedtoEBalanceRecharge is the only setter here that takes a Boolean and so can
        // pass null.
        if (value == null) preferences(context).edit().remove(key).apply();
        else preferences(context).edit().putBoolean(key, value).apply();
    }

    /** Never null: "" until a login stores the app version. */
    public static String getAppVersion(Context context) {
        // Reads with its own "" default instead of going through getString, so unlike the other
        // string getters it never gives null.
        return preferences(context).getString("appVersion", "");
    }

    public static void setAppVersion(Context context, String appVersion) {
        setString(context, "appVersion", appVersion);
    }

    /** Never null: the scanner model the login screen starts with until one is chosen. */
    public static String getFpDevice(Context context) {
        // Unlike the other string getters, this returns a fixed model name when nothing is stored.
        return preferences(context).getString("fpDevice", "MantraMFS100");
    }

    public static void setFpDevice(Context context, String fpDevice) {
        setString(context, "fpDevice", fpDevice);
    }

    public static String getDeviceIP(Context context) {
        return getString(context, "deviceIP");
    }

    public static void setDeviceIP(Context context, String deviceIP) {
        setString(context, "deviceIP", deviceIP);
    }

    public static String getSessionKey(Context context) {
        return getString(context, "sessionKey");
    }

    /**
     * Passing null removes the key, so getSessionKey then returns null, as it does after a session
     * expiry.
     */
    public static void setSessionKey(Context context, String sessionKey) {
        setString(context, "sessionKey", sessionKey);
    }

    public static String getUserId(Context context) {
        return getString(context, "userId");
    }

    public static void setUserId(Context context, String userId) {
        setString(context, "userId", userId);
    }

    public static String getResellerId(Context context) {
        return getString(context, "resellerId");
    }

    public static void setResellerId(Context context, String resellerId) {
        setString(context, "resellerId", resellerId);
    }

    public static String getResellerName(Context context) {
        return getString(context, "resellerName");
    }

    public static void setResellerName(Context context, String resellerName) {
        setString(context, "resellerName", resellerName);
    }

    public static void setResellerCode(Context context, String resellerCode) {
        setString(context, "resellerCode", resellerCode);
    }

    public static void setServedMSISDN(Context context, String servedMSISDN) {
        setString(context, "servedMSISDN", servedMSISDN);
    }

    public static String getServedMSISDN(Context context) {
        return getString(context, "servedMSISDN");
    }

    public static void setUserGroup(Context context, String userGroup) {
        setString(context, "userGroup", userGroup);
    }

    public static void setSubcriptionId(Context context, String subcriptionId) {
        setString(context, "subcriptionId", subcriptionId);
    }

    public static String getResellerFingerprintUrl(Context context) {
        return getString(context, "resellerFingerprintUrl");
    }

    public static void setResellerFingerprintUrl(Context context, String resellerFingerprintUrl) {
        setString(context, "resellerFingerprintUrl", resellerFingerprintUrl);
    }

    public static String getResellerLatitude(Context context) {
        return getString(context, "resellerLatitude");
    }

    public static void setResellerLatitude(Context context, String resellerLatitude) {
        setString(context, "resellerLatitude", resellerLatitude);
    }

    /**
     * The stored key uses the same spelling as the method, so changing it leaves values saved
     * under the old spelling unread.
     */
    public static String getResellerLongititude(Context context) {
        return getString(context, "resellerLongititude");
    }

    public static void setResellerLongititude(Context context, String resellerLongititude) {
        setString(context, "resellerLongititude", resellerLongititude);
    }

    public static void setDocBaseUrl(Context context, String docBaseUrl) {
        setString(context, "docBaseUrl", docBaseUrl);
    }

    public static void setAllowedActivationRadius(Context context, String allowedActivationRadius) {
        setString(context, "allowedActivationRadius", allowedActivationRadius);
    }

    public static void setAggregator(Context context, String aggregator) {
        setString(context, "aggregator", aggregator);
    }

    public static String getFirstTimeLoginDate(Context context) {
        return getString(context, "firstTimeLoginDate");
    }

    public static void setFirstTimeLoginDate(Context context, String firstTimeLoginDate) {
        setString(context, "firstTimeLoginDate", firstTimeLoginDate);
    }

    /**
     * Stored under "imei", not under the method's name.
     */
    public static String getSetIMEI(Context context) {
        return getString(context, "imei");
    }

    public static void setSetIMEI(Context context, String imei) {
        setString(context, "imei", imei);
    }

    /**
     * Stays false until a login stores true; callLoginActivity sets it back to false.
     */
    public static boolean getKeepLoginUser(Context context) {
        return getBoolean(context, "keepLoginUser");
    }

    public static void setKeepLoginUser(Context context, boolean keepLoginUser) {
        setBoolean(context, "keepLoginUser", keepLoginUser);
    }

    public static boolean getEnableFingerprintDevice(Context context) {
        return getBoolean(context, "enableFingerprintDevice");
    }

    public static void setEnableFingerprintDevice(Context context, boolean enableFingerprintDevice) {
        setBoolean(context, "enableFingerprintDevice", enableFingerprintDevice);
    }

    public static boolean getIsFirstTimeLoginWithVerification(Context context) {
        return getBoolean(context, "isFirstTimeLoginWithVerification");
    }

    public static void setIsFirstTimeLoginWithVerification(Context context, boolean isFirstTimeLoginWithVerification) {
        setBoolean(context, "isFirstTimeLoginWithVerification", isFirstTimeLoginWithVerification);
    }

    public static boolean getInternalHelpdeskRegistration(Context context) {
        return getBoolean(context, "internalHelpdeskRegistration");
    }

    public static void setInternalHelpdeskRegistration(Context context, boolean internalHelpdeskRegistration) {
        setBoolean(context, "internalHelpdeskRegistration", internalHelpdeskRegistration);
    }

    public static boolean getUpdateVisaValidity(Context context) {
        return getBoolean(context, "updateVisaValidity");
    }

    public static void setUpdateVisaValidity(Context context, boolean updateVisaValidity) {
        setBoolean(context, "updateVisaValidity", updateVisaValidity);
    }

    public static boolean getReuploadMissingActivationForm(Context context) {
        return getBoolean(context, "reuploadMissingActivationForm");
    }

    public static void setReuploadMissingActivationForm(Context context, boolean reuploadMissingActivationForm) {
        setBoolean(context, "reuploadMissingActivationForm", reuploadMissingActivationForm);
    }

    public static void setEnableSpecialNumberSale(Context context, boolean enableSpecialNumberSale) {
        setBoolean(context, "enableSpecialNumberSale", enableSpecialNumberSale);
    }

    /**
     * Takes a Boolean, so null clears the stored flag instead of storing false.
     */
    public static void setAllowedtoEBalanceRecharge(Context context, Boolean allowedtoEBalanceRecharge) {
        setBoolean(context, "allowedtoEBalanceRecharge", allowedtoEBalanceRecharge);
    }

    /** Null until a login says whether mobile money registration is enabled. */
    public static Boolean getEnableMobileMoneyReg(Context context) {
        SharedPreferences preferences = preferences(context);
        // contains tells a stored false apart from no value. A key never written gives null, and
        // one written false gives false.
        return preferences.contains("enableMobileMoneyReg") ? preferences.getBoolean("enableMobileMoneyReg", false) : null;
    }
}
