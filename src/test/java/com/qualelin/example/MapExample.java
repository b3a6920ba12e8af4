/*
 * Sets up a map the way an app would, then writes one frame to a PNG. A MapControl gets the vector
 * sample with its overlay, a centre and zoom, two pictures and a line running between them. A
 * MapView on it gets a listener, the cross and the lon/lat readout, and is laid out at 480x800. A
 * tap on MENIMG is sent as raw touch events, and the listener answers mapImageLayerShow with
 * showImglayer(true). Nothing is asserted; the run prints what the listener hears and the final
 * centre and zoom.
 */
package com.qualelin.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.qualelin.Listener.MapActiveListener;
import com.qualelin.map.utils.ControlBtn;
import com.qualelin.mapLayer.MapControl;
import com.qualelin.mapLayer.MapLayer.LayerType;
import com.qualelin.mapLayer.MapView;
import com.qualelin.tracking.PicturePointItem;
import com.qualelin.tracking.PolyLineItem;
import com.qualelin.types.PointD;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * What an app does with the library, under Robolectric: the sample map with its overlay, two
 * pictures and a line, a listener, the cross and the lon/lat, a tap on the overlay button, and the
 * view drawn to a PNG (-Dexample.png, target/map-example.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapExample {

	private static Bitmap marker(int color) {
		// A plain square of one colour stands as a picture; PicturePointItem centres it on its
		// point.
		Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	@Test
	public void run() throws Exception {
		final MapControl control = new MapControl();
		MapView view = new MapView(RuntimeEnvironment.getApplication(), control);
		control.SetMap(LayerType.Qualelin_Vector_HDF, "samples/qualelin/vector", "samples/qualelin/overlay");
		control.SetVisableLayer(LayerType.Qualelin_Vector_HDF);
		// Centre 116,40 at zoom 2.
		control.setMiddlePoint(116.0, 40.0, 2);

		PicturePointItem office = new PicturePointItem("office", new PointD(116.4, 39.9), marker(Color.RED), "Office");
		// Setting bUseRect marks this item as selected, so its "Office" label is drawn above it;
		// the depot shows no label.
		office.bUseRect = true;
		control.AddItem(office);
		control.AddItem(new PicturePointItem("depot", new PointD(112.0, 44.0), marker(Color.YELLOW), "Depot"));
		// The route starts at the depot, passes 114,38 and ends at the office, so it joins both
		// pictures.
		control.AddItem(new PolyLineItem("route", Arrays.asList(new PointD(112.0, 44.0), new PointD(114.0, 38.0),
				new PointD(116.4, 39.9)), Color.MAGENTA));

		// control is final so that this anonymous class can use it.
		view.SetMapClickListener(new MapActiveListener() {
			public void mapLongPress(PointD pt) { System.out.println("long press at " + pt.lon + "," + pt.lat); }
			public void mapClicked(PointD pt) { System.out.println("clicked at " + pt.lon + "," + pt.lat); }
			public void mapZoomIn() { System.out.println("zoomed in"); }
			public void mapZoomOut() { System.out.println("zoomed out"); }
			public void mapImageLayerShow() {
				System.out.println("overlay shown");
				// The button only reports the tap; turning the overlay on is done here.
				control.showImglayer(true);
			}
			public void mapImageLayerHide() {
				System.out.println("overlay hidden");
				control.showImglayer(false);
			}
			public void mapBottonCheck(ControlBtn btn) { System.out.println("button " + btn.tag); }
		});
		view.showCross(true);
		view.showJW(true);
		// The view is laid out before the tap, so the button rectangle read next holds its place
		// within 480x800.
		view.layout(0, 0, 480, 800);

		Rect overlayButton = control.getBtnByTag("MENIMG").getDstRect();
		long now = SystemClock.uptimeMillis();
		// Down and up come at the same point with no move between them, 80 ms apart, and meta
		// state 0.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, overlayButton.centerX(), overlayButton.centerY(), 0));
		view.onTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, overlayButton.centerX(), overlayButton.centerY(), 0));

		Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// FileOutputStream throws if the parent folder of this path doesn't exist.
		String png = System.getProperty("example.png", "target/map-example.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 is ignored.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		PointD center = control.getCenter();
		System.out.println("wrote " + png + "; centre " + center.lon + "," + center.lat + ", zoom " + control.getZoom());
	}
}
