package com.norvabex.tangerine.activities;

import android.os.Bundle;

import com.norvabex.R;
import com.rentevan.morfinauth.MorfinAuth;
import com.rentevan.morfinauth.enums.DeviceModel;

/**
 * The Mantra MFS500 scanner screen. Scan opens the reader through MorfinAuth as DeviceModel.MFS500 and captures a
 * print, which then serves the caller's "ScanningType" as ScanningOutcomes says.
 */
public class MFS500 extends ScannerScreen {

    MorfinAuth morfinAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.string.fingerprint_scanner_mfs500);
        morfinAuth = new MorfinAuth(activity);
    }

    @Override
    void scan() {
        if (morfinAuth.Init(DeviceModel.MFS500) != MorfinAuth.SUCCESS) {
            message.setText(R.string.scanner_not_connected);
            return;
        }
        captureOffUiThread(() -> morfinAuth.AutoCapture(10000));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        morfinAuth.Uninit();
    }
}
