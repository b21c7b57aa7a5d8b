package com.norvabex.tangerine.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvabex.R;

/**
 * A screen a recent order's "Reupload Rejected Docs" link opens whose content is not part of this app's code
 * yet: it shows its title.
 */
public class ReuploadOnlyMissingUserDocsMainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.reupload_rejected_user_docs);
    }
}
