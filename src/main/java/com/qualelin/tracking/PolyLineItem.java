/*
 * A line through lon/lat points, in the app's colour, placed through MapToPixel.
 */
package com.qualelin.tracking;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.qualelin.lcdui.Font;
import com.qualelin.mapLayer.MapToPixel;
import com.qualelin.types.PointD;

import java.util.List;

/**
 * It overrides none of TrackingItem's hit tests, so a line is never hit by a tap and has no label.
 */
public class PolyLineItem extends TrackingItem {
	private final List<PointD> points;
	private final Paint paint = new Paint(Font.getDefaultFont().getTypefacePaint());

	public PolyLineItem(String idKey, List<PointD> points, int color) {
		super(idKey, TrackingType.polyLine);
		this.points = points;
		paint.setAntiAlias(true);
		paint.setColor(color);
		// Every segment is drawn 4 px wide.
		paint.setStrokeWidth(4);
	}

	public void draw(Canvas canvas) {
		Point last = null;
		for (PointD lonLat : points) {
			// Each point is projected again on every draw, and each segment joins a point to the
			// one before it. With fewer than two points nothing is drawn.
			Point pt = MapToPixel.toPixels(lonLat);
			if (last != null)
				canvas.drawLine(last.x, last.y, pt.x, pt.y, paint);
			last = pt;
		}
	}
}
