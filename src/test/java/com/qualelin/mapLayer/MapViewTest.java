/*
 * Robolectric tests that drive a MapView over a MapControl built by vectorView, checking pixel and
 * lon/lat conversion, zoom limits, what gets drawn, and how touch gestures turn into panning,
 * zooming, clicks and long presses. setUp gives each test a fresh control and view and registers a
 * Recorder as the map click listener, and the tests read its events list. Gestures are made by
 * touch, which feeds synthetic multi-pointer MotionEvents straight to the view, so each test's
 * sequence of touch calls must form a valid DOWN to UP gesture.
 */
package com.qualelin.mapLayer;

import static com.qualelin.TestMaps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.qualelin.TestMaps.Recorder;
import com.qualelin.mapLayer.MapLayer.LayerType;
import com.qualelin.types.PointD;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
	private MapControl control;
	private MapView view;
	/**
	 * Collects listener callbacks as strings in events, plus the last reported point, so tests can
	 * compare exact event sequences.
	 */
	private final Recorder app = new Recorder();
	/**
	 * Base pointer id for touch; the pinch test raises it so a later gesture carries ids that
	 * differ from the earlier one.
	 */
	private int firstPointerId = 0;

	@Before
	public void setUp() throws Exception {
		control = new MapControl();
		view = vectorView(control);
		view.SetMapClickListener(app);
	}

	/**
	 * xy holds one x,y pair per pointer, so count is half its length and a trailing odd value is
	 * ignored; pointer i gets id firstPointerId + i.
	 */
	private void touch(int action, int... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = firstPointerId + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// downTime and eventTime are both now, and the remaining arguments set no meta state,
		// buttons, device, edge flags, source or flags; calling onTouchEvent directly skips the
		// view's dispatch path.
		view.onTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void navigationAndConversionFollowTheActiveLayer() {
		// At zoom 3 one 256-pixel step spans 4.5 degrees, so the next asserts expect lon 114.5 at
		// 256 px right of centre and lat 30.5 at 256 px below it, because latitude falls as y
		// grows.
		control.setMiddlePoint(110.0, 35.0, 3);
		assertEquals(LayerType.Qualelin_Vector_HDF, control.getLayerType());
		assertEquals(3, control.getZoom());
		assertEquals(new Point(240, 400), control.toPixels(control.getCenter()));
		assertEquals(110.0 + 4.5, control.fromPixels(240 + 256, 400).lon, 1e-9);
		assertEquals(35.0 - 4.5, control.fromPixels(new Point(240, 400 + 256)).lat, 1e-9);
		// The static MapToPixel must give the same pixel as the control, which shows it follows
		// the active layer.
		assertEquals(control.toPixels(new PointD(111.0, 36.0)), MapToPixel.toPixels(new PointD(111.0, 36.0)));
		assertTrue(MapToPixel.isInMapScreen(new Point(240, 400)));
		// The test expects the left edge and the bottom edge (y 800) to count as outside the map
		// screen.
		assertFalse(MapToPixel.isInMapScreen(new Point(0, 400)));
		assertFalse(MapToPixel.isInMapScreen(new Point(240, 800)));
		control.setZoom(9); // past MaxZoomLevel 5: ignored
		assertEquals(3, control.getZoom());
		// From zoom 3 the third zoomIn is ignored at the maximum of 5.
		control.zoomIn();
		control.zoomIn();
		control.zoomIn();
		assertEquals(5, control.getZoom());
		control.zoomOut();
		assertEquals(4, control.getZoom());
		control.setCenter(100.0, 20.0);
		assertEquals(100.0, control.getCenter().lon, 0);
		assertEquals(20.0, control.getCenter().lat, 0);
	}

	@Test
	public void drawsTheCrossAndTheCentresLonLatOverMapItemsAndButtons() {
		// Without the cross or lon/lat text, the centre pixel shows only the map tile's colour.
		Bitmap plain = draw(view);
		assertTrue(near(0xFF387B6E, plain.getPixel(240, 400)));
		view.showCross(true);
		view.showJW(true);
		Bitmap marked = draw(view);
		// Five pixels below the centre lies on the cross's vertical arm, so its blue channel must
		// rise by more than 60 over the plain render.
		int cross = marked.getPixel(240, 405);
		assertTrue(Color.blue(cross) > Color.blue(plain.getPixel(240, 405)) + 60);
		// The lon/lat text is looked for in a 145-pixel strip to the right of the MENIMG button,
		// spanning the button's height; more than 50 changed pixels count as text drawn.
		Rect jw = control.getBtnByTag("MENIMG").getDstRect();
		int changed = 0;
		for (int x = jw.right + 5; x < jw.right + 150; x++)
			for (int y = jw.top; y < jw.bottom; y++)
				changed += marked.getPixel(x, y) != plain.getPixel(x, y) ? 1 : 0;
		assertTrue(changed > 50);
	}

	@Test
	public void dragPansWithoutAClickAndDoubleTapZoomsTowardTheTap() {
		// A 100-pixel drag to the right moves the centre west: at the starting zoom 256 px span 9
		// degrees, so lon becomes 116 - 3.515625 = 112.484375, and no click is reported.
		touch(MotionEvent.ACTION_DOWN, 240, 400);
		touch(MotionEvent.ACTION_MOVE, 340, 400);
		touch(MotionEvent.ACTION_UP, 340, 400);
		assertEquals(116.0 - 100.0 / 256 * 9, control.getCenter().lon, 1e-9);
		assertFalse(app.events.contains("clicked"));

		// Resets the centre so the double-tap arithmetic starts from 116 again.
		control.setCenter(116.0, 40.0);
		touch(MotionEvent.ACTION_DOWN, 340, 400);
		touch(MotionEvent.ACTION_UP, 340, 400);
		assertEquals(Arrays.asList("clicked"), app.events);
		// A second tap 2 px right and 1 px down counts as a double tap: zoom goes from 2 to 3 and
		// the centre moves halfway toward the tapped point, (116 + 119.5859375) / 2 =
		// 117.79296875, and it adds zoomIn, not a second clicked.
		touch(MotionEvent.ACTION_DOWN, 342, 401);
		touch(MotionEvent.ACTION_UP, 342, 401);
		assertEquals(3, control.getZoom());
		assertEquals((116.0 + 116.0 + 102.0 / 256 * 9) / 2, control.getCenter().lon, 1e-9);
		assertEquals(Arrays.asList("clicked", "zoomIn"), app.events);
	}

	@Test
	public void pinchZoomsWhenEnabledShowingTheBackgroundMeanwhile() {
		// With zoom-by-move off, spreading the fingers from 80 to 280 px apart must leave the zoom
		// at 2.
		view.EnableMapZoomByMove(false);
		touch(MotionEvent.ACTION_DOWN, 200, 400);
		touch(MotionEvent.ACTION_POINTER_2_DOWN, 200, 400, 280, 400);
		touch(MotionEvent.ACTION_MOVE, 100, 400, 380, 400);
		touch(MotionEvent.ACTION_POINTER_2_UP, 100, 400, 380, 400);
		touch(MotionEvent.ACTION_UP, 100, 400);
		assertEquals(2, control.getZoom());

		view.EnableMapZoomByMove(true);
		draw(view);
		touch(MotionEvent.ACTION_DOWN, 100, 400);
		touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 400, 380, 400);
		// Pinching from 280 to 80 px apart with zoom-by-move on; the draw in between shows the
		// scaled map, and the zoom drops to 1 with zoomOut and no click.
		touch(MotionEvent.ACTION_MOVE, 200, 400, 280, 400);
		assertTrue(near(0xFFDEEBF7, draw(view).getPixel(2, 2))); // the map shrinks over the background
		touch(MotionEvent.ACTION_POINTER_2_UP, 200, 400, 280, 400);
		touch(MotionEvent.ACTION_UP, 200, 400);
		assertEquals(1, control.getZoom());
		assertTrue(app.events.contains("zoomOut"));
		assertFalse(app.events.contains("clicked"));

		firstPointerId = 1; // fingers lifted and put down again get new pointer ids
		touch(MotionEvent.ACTION_DOWN, 200, 400);
		touch(MotionEvent.ACTION_POINTER_2_DOWN, 200, 400, 280, 400);
		touch(MotionEvent.ACTION_MOVE, 100, 400, 380, 400);
		touch(MotionEvent.ACTION_POINTER_2_UP, 100, 400, 380, 400);
		// Zoom is asserted after POINTER_2_UP with no ACTION_UP, so the spread of this gesture
		// takes effect when the second finger lifts.
		assertEquals(2, control.getZoom());
	}

	@Test
	public void aTwoSecondPressIsALongPress() {
		// Attaching the view to an activity lets work it posts to the main looper run under the
		// shadow looper's virtual clock.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// 1900 ms of pressing is not yet a long press; the further 200 ms pass the two-second mark
		// and report longPress at the pressed point's lon/lat.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertTrue(app.events.isEmpty());
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(Arrays.asList("longPress"), app.events);
		assertEquals(control.fromPixels(100, 100).lon, app.point.lon, 1e-9);
		// Lifting the finger after a long press must not add a click.
		touch(MotionEvent.ACTION_UP, 100, 100);
		assertEquals(Arrays.asList("longPress"), app.events);
	}
}
