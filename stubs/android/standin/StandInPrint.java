/*
 * Part of the fingerprint reader stand-ins (com.rentevan.mfs100.MFS100, com.rentevan.morfinauth.MorfinAuth): the
 * finger on a stand-in reader is the print image that a setting (a system property) names.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StandInPrint {

    /** The print image the setting names, or null when it names no readable image. */
    public static Bitmap read(String setting) {
        try {
            byte[] file = Files.readAllBytes(Paths.get(String.valueOf(System.getProperty(setting))));
            return BitmapFactory.decodeByteArray(file, 0, file.length);
        } catch (IOException e) {
            return null;
        }
    }
}
