/*
 * Fixtures that the Robolectric tests share. They hold the sample store paths and the colour
 * expected where a tile is missing. vectorView builds a MapControl and MapView on the vector
 * sample. paint and draw render a control or a view into a 480x800 bitmap, and at reads that
 * bitmap under a lon/lat. Recorder keeps each listener callback, in order, as a word.
 */
package com.qualelin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import com.qualelin.Listener.MapActiveListener;
import com.qualelin.map.utils.ControlBtn;
import com.qualelin.mapLayer.MapControl;
import com.qualelin.mapLayer.MapLayer.LayerType;
import com.qualelin.mapLayer.MapView;
import com.qualelin.types.PointD;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** The sample maps, a view an app would make, and a listener that notes what it is told. */
public class TestMaps {
	public static final String VECTOR = "samples/qualelin/vector";
	public static final String SATELLITE = "samples/qualelin/satellite";
	public static final String OVERLAY = "samples/qualelin/overlay";
	public static final String GOOGLE = "samples/google/map";
	public static final String LABELS = "samples/google/labels";
	/**
	 * The colour the tests expect where the store has no tile and noMap is drawn in its place.
	 */
	public static final int NO_MAP = 0xFFC0C0C0;

	/** A MapView on a MapControl showing the sample vector map with its overlay, laid out 480x800. */
	public static MapView vectorView(MapControl control) throws Exception {
		MapView view = new MapView(RuntimeEnvironment.getApplication(), control);
		control.SetMap(LayerType.Qualelin_Vector_HDF, VECTOR, OVERLAY);
		control.SetVisableLayer(LayerType.Qualelin_Vector_HDF);
		// The layout comes last and gives the view the same 480x800 size that paint and draw
		// render at, so toPixels lands on the bitmaps' own pixels.
		view.layout(0, 0, 480, 800);
		return view;
	}

	public static Bitmap paint(MapControl control) {
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// The control paints straight into the bitmap, with no view buffer in between, so exact
		// colours can be compared.
		control.paint(new Canvas(bitmap));
		return bitmap;
	}

	public static Bitmap draw(MapView view) {
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The colour painted where toPixels puts lon/lat. */
	public static int at(Bitmap bitmap, MapControl control, double lon, double lat) {
		Point pt = control.toPixels(new PointD(lon, lat));
		// Bitmap.getPixel throws when the point falls outside 480x800, so the lon/lat must be on
		// screen.
		return bitmap.getPixel(pt.x, pt.y);
	}

	/** Whether two colours agree within the loss of MapView's RGB_565 buffer. */
	public static boolean near(int expected, int actual) {
		// RGB_565 keeps 5 bits of red and blue and 6 of green, so a channel can move by up to 8 or
		// 4 steps.
		return Math.abs(Color.red(expected) - Color.red(actual)) <= 8
				&& Math.abs(Color.green(expected) - Color.green(actual)) <= 4
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8;
	}

	public static class Recorder implements MapActiveListener {
		public final List<String> events = new ArrayList<String>();
		/**
		 * The lon/lat of the latest long press or click.
		 */
		public PointD point;

		public void mapLongPress(PointD pt) { events.add("longPress"); point = pt; }
		public void mapClicked(PointD pt) { events.add("clicked"); point = pt; }
		public void mapZoomIn() { events.add("zoomIn"); }
		public void mapZoomOut() { events.add("zoomOut"); }
		public void mapImageLayerShow() { events.add("imageShow"); }
		public void mapImageLayerHide() { events.add("imageHide"); }
		/**
		 * Button taps are noted as "button " plus the tag, the form ControlBtnTest compares
		 * against.
		 */
		public void mapBottonCheck(ControlBtn btn) { events.add("button " + btn.tag); }
	}
}
