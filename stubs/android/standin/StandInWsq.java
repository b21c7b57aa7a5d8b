/*
 * Part of the WSQ stand-ins (com.gemalto.wsq.WSQEncoder, com.garvilia.ftrWsqAndroidHelper): no served library encodes
 * WSQ, so both write this WSQ-framed form instead: start marker FFA0; a comment segment (FFA8) saying
 * "STAND-IN WSQ <width> <height> <bitrate> deflate"; the 8-bit grey pixels, row by row, deflate-compressed
 * (java.util.zip), in further comment segments; end marker FFA1. Real WSQ readers can't decode it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public class StandInWsq {

    /** The stand-in WSQ form of the first width*height grey bytes. */
    public static byte[] encode(byte[] grey, int width, int height, float bitrate) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xA0);
        segment(out, ("STAND-IN WSQ " + width + " " + height + " " + bitrate + " deflate").getBytes(), 0, -1);
        byte[] packed = deflate(grey, width * height);
        for (int at = 0; at < packed.length; at += 65000) segment(out, packed, at, Math.min(65000, packed.length - at));
        out.write(0xFF);
        out.write(0xA1);
        return out.toByteArray();
    }

    private static void segment(ByteArrayOutputStream out, byte[] data, int from, int length) {
        if (length < 0) length = data.length;
        out.write(0xFF);
        out.write(0xA8);
        out.write((length + 2) >> 8);
        out.write((length + 2) & 0xFF);
        out.write(data, from, length);
    }

    private static byte[] deflate(byte[] data, int length) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data, 0, length);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        return out.toByteArray();
    }
}
