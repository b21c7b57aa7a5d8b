/*
 * Keeps one process-wide copy of each value in static fields, so every screen sees what the
 * previous screen stored until it is overwritten or the process ends. Nothing here copies, checks
 * or locks anything. Each setter replaces the stored reference and each getter returns that same
 * object. A caller that changes a returned list or map therefore changes the shared one, and a
 * caller still holding an old object no longer sees what is shared after a setter has run.
 */
package com.norvabex.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the screens of one registration or verification hand on to each other while the app runs: the
 * device's place, the reseller's login data, the profile being edited, the fingerprints captured and the
 * outcome of each fingerprint check.
 */
public class RegistrationData {

    private static String ipAddressOfMobileDevice;
    private static boolean dontShowAlert;
    /**
     * The post and current coordinates are separate pairs. Both are 0.0 until set, which cannot be
     * told apart from a real point at 0, 0.
     */
    private static double postLatitude;
    private static double postLongitude;
    private static double currentLatitude;
    private static double currentLongitude;
    private static String resellerTempToken;
    /**
     * Starts as null and stays null until setNavigationData is called.
     */
    private static UserRegistration navigationData;
    /**
     * This starts as an empty list that callers may append to. setVpnNumbersList swaps in the list
     * object it is given.
     */
    private static List<String> vpnNumbersList = new ArrayList<>();
    /**
     * This starts as a new, empty UserRegistration, so getEditUserProfile returns an object that
     * can be edited before any profile has been set.
     */
    private static UserRegistration editUserProfile = new UserRegistration();
    private static String msisdn;
    private static String userName;
    /**
     * All of these flags start as false and change only through their setters. A flag left true by
     * one flow stays true for the next flow until it is reset.
     */
    private static boolean isVerificationForReuploadAndFingerprint;
    private static boolean isForeignerOrCompanyFingerprintMatched;
    private static boolean isFingerprintMatchedForExistingAccount;
    private static boolean forReupload;
    private static boolean ismatched;
    private static boolean isRefugeeMatched;
    private static boolean isResellerAccess;
    private static boolean isScanICCID;
    private static boolean isUpdatedUserScanData;
    private static boolean isTopupReVerificationDone;
    private static boolean isVoucherReVerificationDone;
    private static boolean cmsnReVerificationDone;
    private static boolean verifyNINforExistingCustomertoMobileMoney;
    private static String passportIDVerification;
    private static String registerDeviceIdentity;
    private static String refugeeThumbEncodedData;
    /**
     * byteData holds the caller's array itself, so later writes into that array show up here.
     */
    private static byte[] byteData;
    /**
     * The Drawable fields keep the objects they were given for as long as the process runs, or
     * until they are replaced.
     */
    private static Drawable imageDrawable;
    private static Drawable capturedFingerprintDrawable;
    private static Drawable refugeeThumbImageDrawable;
    private static Drawable subscriberThumbImageDrawable;
    private static Drawable subscriberIndexImageDrawable;
    private static Drawable userThumbImageDrawable;
    private static Drawable userIndexImageDrawable;
    /**
     * Documents are keyed by String in a HashMap. Putting a second document under the same key
     * replaces the first one, and iteration order is not fixed.
     */
    private static Map<String, UserRegistration.UserDocCommand> documentsMapList = new HashMap<>();

    public static void setIpAddressOfMobileDevice(String ipAddressOfMobileDevice) {
        RegistrationData.ipAddressOfMobileDevice = ipAddressOfMobileDevice;
    }

    public static void setDontShowAlert(boolean dontShowAlert) {
        RegistrationData.dontShowAlert = dontShowAlert;
    }

    public static void setPostLatitude(double postLatitude) {
        RegistrationData.postLatitude = postLatitude;
    }

    public static void setPostLongitude(double postLongitude) {
        RegistrationData.postLongitude = postLongitude;
    }

    public static void setCurrentLatitude(double currentLatitude) {
        RegistrationData.currentLatitude = currentLatitude;
    }

    public static void setCurrentLongitude(double currentLongitude) {
        RegistrationData.currentLongitude = currentLongitude;
    }

    public static void setResellerTempToken(String resellerTempToken) {
        RegistrationData.resellerTempToken = resellerTempToken;
    }

    /**
     * The UserRegistration passed in is shared as it is, so later edits to it are seen by every
     * screen that reads navigationData.
     */
    public static void setNavigationData(UserRegistration navigationData) {
        RegistrationData.navigationData = navigationData;
    }

    /** Never null: empty until a login that reached the reseller's info. */
    public static List<String> getVpnNumbersList() {
        // The live list is returned, so adding to it changes what every other caller sees.
        return vpnNumbersList;
    }

    public static void setVpnNumbersList(List<String> vpnNumbersList) {
        // Passing null stores null, and getVpnNumbersList then returns null.
        RegistrationData.vpnNumbersList = vpnNumbersList;
    }

    public static UserRegistration getEditUserProfile() {
        // The same object is returned every time, so edits made through it are shared edits.
        return editUserProfile;
    }

    public static void setEditUserProfile(UserRegistration editUserProfile) {
        RegistrationData.editUserProfile = editUserProfile;
    }

    public static String getMsisdn() {
        return msisdn;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setIsVerificationForReuploadAndFingerprint(boolean isVerificationForReuploadAndFingerprint) {
        RegistrationData.isVerificationForReuploadAndFingerprint = isVerificationForReuploadAndFingerprint;
    }

    public static void setIsForeignerOrCompanyFingerprintMatched(boolean isForeignerOrCompanyFingerprintMatched) {
        RegistrationData.isForeignerOrCompanyFingerprintMatched = isForeignerOrCompanyFingerprintMatched;
    }

    public static void setIsFingerprintMatchedForExistingAccount(boolean isFingerprintMatchedForExistingAccount) {
        RegistrationData.isFingerprintMatchedForExistingAccount = isFingerprintMatchedForExistingAccount;
    }

    public static void setForReupload(boolean forReupload) {
        RegistrationData.forReupload = forReupload;
    }

    public static void setIsmatched(boolean ismatched) {
        RegistrationData.ismatched = ismatched;
    }

    public static void setIsRefugeeMatched(boolean isRefugeeMatched) {
        RegistrationData.isRefugeeMatched = isRefugeeMatched;
    }

    public static void setIsResellerAccess(boolean isResellerAccess) {
        RegistrationData.isResellerAccess = isResellerAccess;
    }

    public static void setIsScanICCID(boolean isScanICCID) {
        RegistrationData.isScanICCID = isScanICCID;
    }

    public static void setIsUpdatedUserScanData(boolean isUpdatedUserScanData) {
        RegistrationData.isUpdatedUserScanData = isUpdatedUserScanData;
    }

    public static void setIsTopupReVerificationDone(boolean isTopupReVerificationDone) {
        RegistrationData.isTopupReVerificationDone = isTopupReVerificationDone;
    }

    public static void setIsVoucherReVerificationDone(boolean isVoucherReVerificationDone) {
        RegistrationData.isVoucherReVerificationDone = isVoucherReVerificationDone;
    }

    /**
     * This is false until setCmsnReVerificationDone(true) is called, and it stays true until it is
     * set back to false.
     */
    public static boolean getCmsnReVerificationDone() {
        return cmsnReVerificationDone;
    }

    public static void setCmsnReVerificationDone(boolean cmsnReVerificationDone) {
        RegistrationData.cmsnReVerificationDone = cmsnReVerificationDone;
    }

    public static void setVerifyNINforExistingCustomertoMobileMoney(boolean verifyNINforExistingCustomertoMobileMoney) {
        RegistrationData.verifyNINforExistingCustomertoMobileMoney = verifyNINforExistingCustomertoMobileMoney;
    }

    public static void setPassportIDVerification(String passportIDVerification) {
        RegistrationData.passportIDVerification = passportIDVerification;
    }

    public static void setRegisterDeviceIdentity(String registerDeviceIdentity) {
        RegistrationData.registerDeviceIdentity = registerDeviceIdentity;
    }

    /**
     * Returns null until setRefugeeThumbEncodedData has been called.
     */
    public static String getRefugeeThumbEncodedData() {
        return refugeeThumbEncodedData;
    }

    public static void setRefugeeThumbEncodedData(String refugeeThumbEncodedData) {
        RegistrationData.refugeeThumbEncodedData = refugeeThumbEncodedData;
    }

    public static void setByteData(byte[] byteData) {
        RegistrationData.byteData = byteData;
    }

    public static void setImageDrawable(Drawable imageDrawable) {
        RegistrationData.imageDrawable = imageDrawable;
    }

    public static void setCapturedFingerprintDrawable(Drawable capturedFingerprintDrawable) {
        RegistrationData.capturedFingerprintDrawable = capturedFingerprintDrawable;
    }

    /**
     * The thumb and index drawables are null until their setters run, so callers of these getters
     * must handle null.
     */
    public static Drawable getRefugeeThumbImageDrawable() {
        return refugeeThumbImageDrawable;
    }

    public static void setRefugeeThumbImageDrawable(Drawable refugeeThumbImageDrawable) {
        RegistrationData.refugeeThumbImageDrawable = refugeeThumbImageDrawable;
    }

    public static Drawable getSubscriberThumbImageDrawable() {
        return subscriberThumbImageDrawable;
    }

    public static void setSubscriberThumbImageDrawable(Drawable subscriberThumbImageDrawable) {
        RegistrationData.subscriberThumbImageDrawable = subscriberThumbImageDrawable;
    }

    public static Drawable getSubscriberIndexImageDrawable() {
        return subscriberIndexImageDrawable;
    }

    public static void setSubscriberIndexImageDrawable(Drawable subscriberIndexImageDrawable) {
        RegistrationData.subscriberIndexImageDrawable = subscriberIndexImageDrawable;
    }

    public static void setUserThumbImageDrawable(Drawable userThumbImageDrawable) {
        RegistrationData.userThumbImageDrawable = userThumbImageDrawable;
    }

    public static void setUserIndexImageDrawable(Drawable userIndexImageDrawable) {
        RegistrationData.userIndexImageDrawable = userIndexImageDrawable;
    }

    public static Map<String, UserRegistration.UserDocCommand> getDocumentsMapList() {
        // The live map is returned, so documents put into it through this getter are shared.
        return documentsMapList;
    }

    public static void setDocumentsMapList(Map<String, UserRegistration.UserDocCommand> documentsMapList) {
        // Replaces the whole map. Entries put into the previous map are no longer seen through
        // getDocumentsMapList.
        RegistrationData.documentsMapList = documentsMapList;
    }
}
