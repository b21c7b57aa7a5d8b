package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.R;

import java.util.function.Supplier;

/**
 * What the Startek and Mantra scanner screens share: their views, Back, Scan, and handing a captured print to
 * ScanningOutcomes. Each screen drives its own reader in scan().
 */
abstract class ScannerScreen extends AppCompatActivity {

    Activity activity = this;
    Button scanButton;
    TextView message;
    ImageView fingerImage, storedPrint1, storedPrint2;

    /** Shows the scanner layout under the given title and starts loading the stored prints. */
    void setUpScreen(int title) {
        setContentView(R.layout.fingerprint_scanner);
        setTitle(title);

        scanButton = findViewById(R.id.btnScan);
        message = findViewById(R.id.tvMessage);
        fingerImage = findViewById(R.id.imageFinger);
        storedPrint1 = findViewById(R.id.imageView1);
        storedPrint2 = findViewById(R.id.imageView2);
        ScanningOutcomes.loadStoredPrints(activity, storedPrint1, storedPrint2);

        findViewById(R.id.back_imgbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });
    }

    /** Opens the reader if need be and starts a capture that ends in captured(). */
    abstract void scan();

    /** Runs the reader's blocking capture off the UI thread, then hands its print to captured(). */
    void captureOffUiThread(final Supplier<Bitmap> capture) {
        scanButton.setEnabled(false);
        new Thread() {
            @Override
            public void run() {
                final Bitmap captured = capture.get();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        captured(captured);
                    }
                });
            }
        }.start();
    }

    /** Shows the captured print and serves the caller's ScanningType with it; null means the capture failed. */
    void captured(Bitmap print) {
        scanButton.setEnabled(true);
        if (print == null) {
            message.setText(R.string.scanner_capture_failed);
            return;
        }
        fingerImage.setImageBitmap(print);
        ScanningOutcomes.deliver(activity, print, storedPrint1, storedPrint2);
    }
}
