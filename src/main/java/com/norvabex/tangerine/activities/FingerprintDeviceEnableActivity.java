/*
 * Lets the user pick which fingerprint reader is in use and stores that choice in UserSession. On
 * create, the key returned by getFpDevice is matched against four known keys to set the status
 * text, and the button opens showOptionDialog. The dialog lists the same four keys. Choosing one
 * stores it with setFpDevice, updates the status text and shows a toast, so the next start of this
 * screen shows the matching text.
 */
package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvabex.R;
import com.norvabex.util.UserSession;

public class FingerprintDeviceEnableActivity extends AppCompatActivity {
    Button enabledDeviceButton;
    ImageButton backImageButton;
    TextView enabledDeviceText;
    int clickcount = 0;
    Activity activity = this;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_setting);
        enabledDeviceButton = findViewById(R.id.enable_fingerprint_device);
        enabledDeviceText = findViewById(R.id.setting_text);
        backImageButton = findViewById(R.id.back_imgbtn);
        // Prints a separate UserSession flag to standard output; it has no effect on which text is
        // shown.
        System.out.println("First Time Device Enabled-----" + UserSession.getEnableFingerprintDevice(activity));
        // The stored key must match one of these strings exactly, case included; any other value
        // falls to default and leaves the layout's own text in place.
        switch (UserSession.getFpDevice(activity)) {
            case "MantraMFS100":
                enabledDeviceText.setText("Mantra Fingerprint Device Enabled");
                break;
            case "StartekFM":
                enabledDeviceText.setText("FM Fingerprint Device Enabled");
                break;
            case "Futronic":
                enabledDeviceText.setText("Futronic Fingerprint Device Enabled");
                break;
            case "MantraMFS500":
                enabledDeviceText.setText("Mantra MFS500 Fingerprint Device Enabled");
                break;
            default:
                break;
        }
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes this screen; unlike the e-balance screen it does not start the
                // navigation activity.
                activity.finish();
            }
        });
        enabledDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog();
            }
        });
    }

    private void showOptionDialog() {
        TextView titleTextView = new TextView(activity);
        titleTextView.setText("Select Device");
        // Padding is in pixels, given as left, top, right and bottom.
        titleTextView.setPadding(20, 30, 20, 30);
        titleTextView.setTextSize(20F);
        titleTextView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorlycagreen));
        titleTextView.setTextColor(Color.WHITE);
        // The array order is the row order in the dialog and must stay aligned with the case
        // indexes in the click handler.
        final String[] device = {"MantraMFS100", "StartekFM","Futronic","MantraMFS500"};
        AlertDialog.Builder builder = new AlertDialog.Builder(FingerprintDeviceEnableActivity.this);
        builder.setCustomTitle(titleTextView);
        builder.setItems(device, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position, 0 to 3; tapping the third row gives 2 and
                // stores the third key of the array.
                switch (which) {
                    case 0:
                        // Stores the same string the onCreate switch matches, so the text set here
                        // is also what the screen shows on its next start.
                        UserSession.setFpDevice(activity,"MantraMFS100");
                        enabledDeviceText.setText("Mantra Fingerprint Device Enabled");
                        Toast.makeText(FingerprintDeviceEnableActivity.this, "Mantra device clicked", Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        UserSession.setFpDevice(activity,"StartekFM");
                        enabledDeviceText.setText("FM Fingerprint Device Enabled");
                        Toast.makeText(FingerprintDeviceEnableActivity.this, "StartekFM device clicked", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        UserSession.setFpDevice(activity,"Futronic");
                        enabledDeviceText.setText("Futronic Fingerprint Device Enabled");
                        Toast.makeText(FingerprintDeviceEnableActivity.this, "Futronic device clicked", Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        UserSession.setFpDevice(activity,"MantraMFS500");
                        enabledDeviceText.setText("Mantra MFS500 Fingerprint Device Enabled");
                        Toast.makeText(FingerprintDeviceEnableActivity.this, "Mantra MFS500 device clicked", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
                 // Dismissed after every tap, including an index outside 0 to 3.
                 dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        activity.finish();
    }
}
