package com.norvabex.tangerine.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvabex.R;

/**
 * The national ID card re-verification scan, which the user listing opens with the card's number; its content
 * is not part of this app's code yet: it shows its title.
 */
public class ReverificationNINScannerActivity extends AppCompatActivity {

    String documentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.reverification_nin_scanner);
        documentId = getIntent().getStringExtra("documentId");
    }
}
