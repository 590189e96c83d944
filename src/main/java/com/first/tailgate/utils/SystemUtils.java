package com.first.tailgate.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Helpers shared by the activities and fragments.
 */
public class SystemUtils {

	/**
	 * Makes the file at the given path known to the gallery.
	 * @param path path of the photo
	 * @param context Context to work.
	 */
	public static void galleryAddPic(String path, Context context) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(new File(path)));
		context.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Decodes the file sampled down to about the requested size and turned by the given degrees.
	 * @param path path of the image file
	 * @param reqWidth requested width
	 * @param reqHeight requested height
	 * @param degrees rotation to apply
	 * @return the decoded bitmap, null if the file can't be decoded
	 */
	public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight, int degrees) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// The largest power of two that keeps both sides at or above the requested size.
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null || degrees % 360 == 0)
			return bitmap;

		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Reads the feed at the URL as text.
	 * @param url address of the feed
	 * @param charsetName charset of the feed, null for UTF-8
	 * @return the feed's text, empty if it can't be read (its callers' JSON parsing then fails)
	 */
	public static String readJSONFeedString(String url, String charsetName) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
				return out.toString(charsetName == null ? "UTF-8" : charsetName);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
