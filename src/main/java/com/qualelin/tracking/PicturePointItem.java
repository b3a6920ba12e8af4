/*
 * A picture the app gives, centred at a lon/lat and placed through MapToPixel, with a label name.
 * While selected it draws its label above the picture (white, orange while pressed), and while
 * bshowSelectRc a red rectangle round the picture.
 */
package com.qualelin.tracking;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.qualelin.lcdui.Font;
import com.qualelin.mapLayer.MapToPixel;
import com.qualelin.types.PointD;

/**
 * Unlike the base class, it overrides both hit tests and the label rectangle, so it can be tapped
 * and selected. Each call works out its rectangles again from MapToPixel, so they follow the map
 * as it moves or zooms.
 */
public class PicturePointItem extends TrackingItem {
	/**
	 * The gap in pixels between the label's edge and its text on every side; it counts twice in
	 * both the label's width and its height.
	 */
	private static final int LABEL_PADDING = 6;

	private final PointD lonLat;
	private final Bitmap picture;
	private final String labelName;
	/**
	 * One Paint both measures the label and draws it. draw changes its style and colour on every
	 * call, but the text size stays the 18 set in the constructor, so the measurements hold.
	 */
	private final Paint paint = new Paint(Font.getDefaultFont().getTypefacePaint());

	public PicturePointItem(String idKey, PointD lonLat, Bitmap picture, String labelName) {
		super(idKey, TrackingType.PicturePoint);
		this.lonLat = lonLat;
		this.picture = picture;
		this.labelName = labelName;
		paint.setAntiAlias(true);
		paint.setTextSize(18);
	}

	public String getLabelName() {
		return labelName;
	}

	private Rect pictureRect() {
		Point pt = MapToPixel.toPixels(lonLat);
		// The picture is centred on the point's screen position: a 24x24 picture at (240, 400)
		// spans 228 to 252 across and 388 to 412 down.
		int left = pt.x - picture.getWidth() / 2;
		int top = pt.y - picture.getHeight() / 2;
		return new Rect(left, top, left + picture.getWidth(), top + picture.getHeight());
	}

	@Override
	public boolean contains(Point pt) {
		// Only the picture counts as a hit; a tap on the label is tested apart, through
		// labelContains.
		return pictureRect().contains(pt.x, pt.y);
	}

	@Override
	public boolean contains(Rect rc) {
		// Only the anchor point is tested, so a picture that sticks into rc counts only when its
		// centre lies inside.
		Point pt = MapToPixel.toPixels(lonLat);
		return rc.contains(pt.x, pt.y);
	}

	@Override
	public Rect getLabelRect() {
		Rect pic = pictureRect();
		// The text width is rounded up, then padded on both sides: text 50.3 px wide gives 51 + 12
		// = 63.
		int width = (int) Math.ceil(paint.measureText(labelName)) + 2 * LABEL_PADDING;
		int height = (int) Math.ceil(paint.descent() - paint.ascent()) + 2 * LABEL_PADDING;
		int left = pic.centerX() - width / 2;
		// The label is centred over the picture, and its bottom edge sits on the picture's top
		// edge.
		return new Rect(left, pic.top - height, left + width, pic.top);
	}

	public boolean labelContains(Point pt) {
		return getLabelRect().contains(pt.x, pt.y);
	}

	public void draw(Canvas canvas) {
		Rect pic = pictureRect();
		canvas.drawBitmap(picture, pic.left, pic.top, null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xFFE53935);
		if (bshowSelectRc)
			canvas.drawRect(pic, paint);
		// Only the selected item draws its label.
		if (!bUseRect)
			return;
		Rect label = getLabelRect();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(bLabelRectPress ? 0xFFFFB74D : 0xFFFFFFFF);
		canvas.drawRect(label, paint);
		paint.setColor(0xFF000000);
		// The baseline sits one padding plus the descent above the label's bottom, so descenders
		// stay inside the padding.
		canvas.drawText(labelName, label.left + LABEL_PADDING, label.bottom - LABEL_PADDING - paint.descent(), paint);
	}
}
