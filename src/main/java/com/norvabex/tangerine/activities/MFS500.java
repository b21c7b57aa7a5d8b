package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.R;
import com.rentevan.morfinauth.MorfinAuth;
import com.rentevan.morfinauth.enums.DeviceModel;

/**
 * The Mantra MFS500 scanner screen. Scan opens the reader through MorfinAuth as DeviceModel.MFS500 and captures a
 * print, which then serves the caller's "ScanningType" as ScanningOutcomes says.
 */
public class MFS500 extends AppCompatActivity {

    Activity activity = this;
    MorfinAuth morfinAuth;
    Button scanButton;
    TextView message;
    ImageView fingerImage, storedPrint1, storedPrint2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fingerprint_scanner);
        setTitle(R.string.fingerprint_scanner_mfs500);

        scanButton = (Button) findViewById(R.id.btnScan);
        message = (TextView) findViewById(R.id.tvMessage);
        fingerImage = (ImageView) findViewById(R.id.imageFinger);
        storedPrint1 = (ImageView) findViewById(R.id.imageView1);
        storedPrint2 = (ImageView) findViewById(R.id.imageView2);
        ScanningOutcomes.loadStoredPrints(activity, storedPrint1, storedPrint2);

        morfinAuth = new MorfinAuth(activity);

        ((ImageButton) findViewById(R.id.back_imgbtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (morfinAuth.Init(DeviceModel.MFS500) != MorfinAuth.SUCCESS) {
                    message.setText(R.string.scanner_not_connected);
                    return;
                }
                scanButton.setEnabled(false);
                new Thread() {
                    @Override
                    public void run() {
                        final Bitmap print = morfinAuth.AutoCapture(10000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                captured(print);
                            }
                        });
                    }
                }.start();
            }
        });
    }

    private void captured(Bitmap print) {
        scanButton.setEnabled(true);
        if (print == null) {
            message.setText(R.string.scanner_capture_failed);
            return;
        }
        fingerImage.setImageBitmap(print);
        ScanningOutcomes.deliver(activity, print, storedPrint1, storedPrint2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        morfinAuth.Uninit();
    }
}
