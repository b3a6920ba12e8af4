/*
 * Small helpers the map classes share: class-path images, logging and screen distances.
 */
package com.qualelin.map.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class CommonUtils {
	private static final String TAG = "QualelinMap";

	/**
	 * Loads the class-path image at path, such as "/drawImage/noMap.PNG"; getBitmap() of the result
	 * is null when there is none.
	 */
	public static BitmapDrawable createImage(String path) {
		Bitmap bitmap = null;
		try (InputStream in = CommonUtils.class.getResourceAsStream(path)) {
			if (in != null)
				bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			// only closing failed; the image was read by then
		}
		return new BitmapDrawable((Resources) null, bitmap);
	}

	public static void LogShow(String msg) {
		Log.d(TAG, msg);
	}

	/** The distance in pixels between two points on screen. */
	public static double distanceByScreenPt(Point pt0, Point pt1) {
		return Math.hypot(pt0.x - pt1.x, pt0.y - pt1.y);
	}
}
