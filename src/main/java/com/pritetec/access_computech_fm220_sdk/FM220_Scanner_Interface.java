package com.pritetec.access_computech_fm220_sdk;

import android.graphics.Bitmap;

/**
 * What acpl_FM220_SDK reports back. Every call comes from the SDK's own scan thread, not the main
 * thread.
 */
public interface FM220_Scanner_Interface {

    /**
     * Progress of a capture, enroll or match: the live frame (null when none, or when no preview
     * was asked for) and the hint text for the user.
     */
    void ScannerProgressFM220(boolean DisplayImage, Bitmap ScanImage, boolean DisplayText, String statusMessage);

    /**
     * The end of a capture or an enroll, and the 501/502 rejections of a match.
     */
    void ScanCompleteFM220(fm220_Capture_Result result);

    /**
     * The end of a live match started with MatchFM220(int, boolean, boolean, byte[]).
     */
    void ScanMatchFM220(fm220_Capture_Result result);
}
