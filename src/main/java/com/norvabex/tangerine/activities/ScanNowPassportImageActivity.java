package com.norvabex.tangerine.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvabex.R;

/**
 * The passport scan, which the user listing opens saying which scan it asks for; its content is not part of
 * this app's code yet: it shows its title.
 */
public class ScanNowPassportImageActivity extends AppCompatActivity {

    String onDemandScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.scan_now_passport_image);
        onDemandScan = getIntent().getStringExtra("onDemandScan");
    }
}
