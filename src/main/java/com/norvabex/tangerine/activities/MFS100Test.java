package com.norvabex.tangerine.activities;

import android.os.Bundle;

import com.norvabex.R;
import com.rentevan.mfs100.MFS100;

/**
 * The Mantra MFS100 scanner screen. Scan opens the reader and captures a print, which then serves the caller's
 * "ScanningType" as ScanningOutcomes says.
 */
public class MFS100Test extends ScannerScreen {

    MFS100 mfs100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen(R.string.fingerprint_scanner_mfs100);
        mfs100 = new MFS100(activity);
    }

    @Override
    void scan() {
        if (mfs100.Init() != MFS100.SUCCESS) {
            message.setText(R.string.scanner_not_connected);
            return;
        }
        captureOffUiThread(() -> mfs100.AutoCapture(10000));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mfs100.UnInit();
    }
}
