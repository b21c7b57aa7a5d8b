/*
 * Stand-in for the Futronic SDK's WSQ helper (com.garvilia.ftrWsqAndroidHelper), which can't be had here, and no
 * served library encodes WSQ: it writes the WSQ-framed form of standin.StandInWsq, as
 * com.gemalto.wsq.WSQEncoder's stand-in does. Real WSQ readers can't decode it.
 */
package com.garvilia;

import standin.StandInWsq;

public class ftrWsqAndroidHelper {

    /** How many bytes of the output array ConvertRawToWsq filled. */
    public int mWSQ_size = 0;

    public ftrWsqAndroidHelper() {
    }

    /** Encodes raw (width*height grey) into outWsq; false when the device is not opened or outWsq is too small. */
    public boolean ConvertRawToWsq(long hDevice, int width, int height, float bitrate, byte[] raw, byte[] outWsq) {
        mWSQ_size = 0;
        if (hDevice == 0 || raw == null || raw.length < width * height) return false;
        byte[] wsq = StandInWsq.encode(raw, width, height, bitrate);
        if (wsq.length > outWsq.length) return false;
        System.arraycopy(wsq, 0, outWsq, 0, wsq.length);
        mWSQ_size = wsq.length;
        return true;
    }
}
