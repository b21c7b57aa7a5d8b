package com.norvabex.data;

/**
 * What the barcode scanner read from an ID document: the holder's fingerprint minutiae (5 bytes each), kept for
 * the fingerprint screen that checks the holder against them.
 */
public class ScanData {
    private static ScanData scannedBarcodeData;

    private final byte[] scannedFingerData;

    public ScanData(byte[] scannedFingerData) {
        this.scannedFingerData = scannedFingerData;
    }

    public static ScanData getScannedBarcodeData() {
        return scannedBarcodeData;
    }

    public static void setScannedBarcodeData(ScanData scanData) {
        scannedBarcodeData = scanData;
    }

    public byte[] getScannedFingerData() {
        return scannedFingerData;
    }
}
