package fakereader;

import com.jalravik.nfiqscore.Nfiq;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native NFIQ library MorphoNfiq behind Nfiq.getNfiq. As a Robolectric shadow
 * it lets Nfiq's own Java code run (its System.loadLibrary becomes a no-op and iGetNfiqValue,
 * with its activation and size checks, stays as written); only the native score is replaced. The
 * score is a plain one, not NFIQ: 1 (best) to 5 (worst) by the contrast of the pixels after the
 * 12-byte header, so an even image gets 5 and a ridge pattern with full contrast 1.
 */
@Implements(value = Nfiq.class, isInAndroidSdk = false)
public class ShadowNfiq
{
	@Implementation
	protected int getNfiq(byte[] image, int width, int height, int bitsPerPixel, int ppi)
	{
		double sum = 0, squares = 0;
		int count = width * height;
		for (int i = 12; i < 12 + count; i++) {
			int pixel = image[i] & 0xFF;
			sum += pixel;
			squares += pixel * pixel;
		}
		double mean = sum / count;
		double deviation = Math.sqrt(Math.max(0, squares / count - mean * mean));
		return 5 - (int) Math.min(4, deviation / 15);
	}
}
