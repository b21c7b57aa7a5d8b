package com.norvabex.tangerine.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.Toast;

import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;
import com.norvabex.data.RegistrationData;
import com.norvabex.util.PictureUtility;
import com.norvabex.util.UserSession;

import java.io.ByteArrayOutputStream;

/**
 * What the Startek and Mantra scanner screens do with a captured print, by the "ScanningType" their caller sends:
 * the same outcomes the Futronic screen gives (RegistrationData flags and images, result, next screen). The 1:1
 * checks match the print against the stored prints the "fingerPrintUrl" extra names (up to two, ';'-separated),
 * loaded into two ImageViews when the screen opens.
 */
final class ScanningOutcomes {

    /** The SourceAFIS score from which two prints count as one finger, as on the Futronic screen. */
    static final double MATCH_SCORE = 30;

    private ScanningOutcomes() {
    }

    /** Starts loading the stored prints that the "fingerPrintUrl" extra names into the two views. */
    static void loadStoredPrints(Activity activity, ImageView first, ImageView second) {
        String urls = activity.getIntent().getStringExtra("fingerPrintUrl");
        if (urls == null) return;
        String[] url = urls.split(";");
        PictureUtility.loadImage(activity, url[0], first, false);
        if (url.length >= 2) PictureUtility.loadImage(activity, url[1], second, false);
    }

    /** Serves the caller's ScanningType with the captured print, then finishes the scanner screen. */
    static void deliver(Activity activity, Bitmap print, ImageView first, ImageView second) {
        Intent intent = activity.getIntent();
        String type = String.valueOf(intent.getStringExtra("ScanningType"));
        String verifyType = intent.getStringExtra("verifyType");
        Drawable image = new BitmapDrawable(activity.getResources(), print);
        Intent next = null;
        switch (type) {
            case "Thumb":
                RegistrationData.setSubscriberThumbImageDrawable(image);
                finish(activity, null);
                return;
            case "Index":
                RegistrationData.setSubscriberIndexImageDrawable(image);
                finish(activity, null);
                return;
            case "loginVerification":
                if (!matches(print, first, second)) break;
                UserSession.setKeepLoginUser(activity, true);
                if (UserSession.getResellerLatitude(activity) != null && UserSession.getResellerLongititude(activity) != null) {
                    UserSession.setFirstTimeLoginDate(activity, LoginActivity.getCurrentDateTime());
                    UserSession.setIsFirstTimeLoginWithVerification(activity, true);
                    if (Float.parseFloat(UserSession.getResellerLatitude(activity)) != 0.0f
                            && Float.parseFloat(UserSession.getResellerLongititude(activity)) != 0.0f) {
                        next = new Intent(activity, NavigationMainActivity.class);
                    } else {
                        next = new Intent(activity, GetAccurateGPSLocation.class)
                                .putExtra("Activity", "logedin_staff")
                                .putExtra("resellerId", UserSession.getResellerId(activity));
                    }
                }
                toast(activity, true);
                finish(activity, next);
                return;
            case "resetPasswordVerify":
            case "changePrimaryNumberfingerVerify":
            case "rechargeValidation":
                boolean matched = matches(print, first, second);
                RegistrationData.setIsForeignerOrCompanyFingerprintMatched(matched);
                if (!matched) break;
                if (type.equals("resetPasswordVerify")) {
                    next = new Intent(activity, RecoveryPasswordActivity.class).putExtra("isPasswordEnabled", true);
                } else if (type.equals("changePrimaryNumberfingerVerify")) {
                    next = new Intent(activity, ChangePrimaryNumber.class);
                } else if ("eTopup".equals(verifyType)) {
                    RegistrationData.setIsTopupReVerificationDone(true);
                } else if ("eVoucher".equals(verifyType)) {
                    RegistrationData.setIsVoucherReVerificationDone(true);
                } else if ("cmsnstransfer".equals(verifyType)) {
                    RegistrationData.setCmsnReVerificationDone(true);
                }
                toast(activity, true);
                finish(activity, next);
                return;
            default:
                return;
        }
        toast(activity, false);
        finish(activity, null);
    }

    /** True when the print is of the finger of either stored print. */
    static boolean matches(Bitmap print, ImageView first, ImageView second) {
        FingerprintMatcher matcher = new FingerprintMatcher().index(template(print));
        for (ImageView stored : new ImageView[]{first, second}) {
            Drawable drawable = stored.getDrawable();
            if (drawable instanceof BitmapDrawable
                    && matcher.match(template(((BitmapDrawable) drawable).getBitmap())) >= MATCH_SCORE) {
                return true;
            }
        }
        return false;
    }

    private static FingerprintTemplate template(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return new FingerprintTemplate().create(png.toByteArray());
    }

    private static void toast(Activity activity, boolean matched) {
        Toast.makeText(activity, matched ? "Success: Fingerprint matched successfully." : "Failed: Fingerprint not matched.",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns OK to the caller and opens the next screen, if any. A caller that cleared the task before opening the
     * scanner is no longer there to return to: with no next screen, that caller is opened again.
     */
    private static void finish(Activity activity, Intent next) {
        activity.setResult(Activity.RESULT_OK, new Intent());
        activity.finish();
        if (next == null && (activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            next = callerScreen(activity);
        }
        if (next != null) activity.startActivity(next);
    }

    private static Intent callerScreen(Activity activity) {
        switch (String.valueOf(activity.getIntent().getStringExtra("ScanningType"))) {
            case "loginVerification":
                return new Intent(activity, LoginActivity.class);
            case "resetPasswordVerify":
                return new Intent(activity, RecoveryPasswordActivity.class);
            case "changePrimaryNumberfingerVerify":
                return new Intent(activity, ChangePrimaryUserListingActivity.class);
            case "rechargeValidation":
                return "cmsnstransfer".equals(activity.getIntent().getStringExtra("verifyType"))
                        ? new Intent(activity, CommissionTransferActivity.class) : null;
            default:
                return null;
        }
    }
}
