package com.norvabex.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Turns captured pictures into the JPEG forms the uploads send, and shows stored pictures from the server.
 */
public class PictureUtility {

	/** The drawable's bitmap, or the drawable drawn into a new one. */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = Math.max(drawable.getIntrinsicWidth(), 1);
		int height = Math.max(drawable.getIntrinsicHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/** The picture as a JPEG, in Base64 text. */
	public static String encodePicutreBitmap(Bitmap bitmap) {
		return Base64.encodeToString(jpeg(bitmap), Base64.NO_WRAP);
	}

	/** The picture as a JPEG, in Base64 text's bytes (the shard uploads send them marked base64encoded). */
	public static byte[] encodePicutreBitmapToBytes(Bitmap bitmap) {
		return Base64.encode(jpeg(bitmap), Base64.NO_WRAP);
	}

	private static byte[] jpeg(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Shows the picture the server keeps at path (relative to the server, e.g. "docs/U1001/thumb.bmp") in the
	 * view, once it has arrived; a picture that can't be had leaves the view as it is. The last argument is
	 * false at every call in this app and changes nothing.
	 */
	public static void loadImage(final Activity activity, final String path, final ImageView imageView, boolean unused) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(
							"http://" + Constants.serverAddress("203.0.113.10") + "/" + path).openConnection();
					try (InputStream in = connection.getInputStream()) {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						connection.disconnect();
					}
				} catch (IOException e) {
					return;
				}
				if (bitmap == null) return;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						imageView.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
					}
				});
			}
		}).start();
	}
}
