package com.norvabex.tangerine.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norvabex.R;

/**
 * The device order's products step, which the account screen opens with the chosen account's position; its
 * content is not part of this app's code yet: it shows its title.
 */
public class DeviceOrderAddProductsActivity extends AppCompatActivity {

    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.device_order_add_products);
        position = getIntent().getIntExtra("position", -1);
    }
}
