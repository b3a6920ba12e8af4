/*
 * The library's font: a Paint on Android's default typeface, from which MapView's lines and text
 * start.
 */
package com.qualelin.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

public class Font {
	private final Paint typefacePaint = new Paint();

	private Font(Typeface typeface) {
		typefacePaint.setTypeface(typeface);
	}

	public static Font getDefaultFont() {
		return new Font(Typeface.DEFAULT);
	}

	public Paint getTypefacePaint() {
		return typefacePaint;
	}
}
