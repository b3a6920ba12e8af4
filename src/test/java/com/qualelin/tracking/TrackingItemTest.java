/*
 * Robolectric tests for map items on a MapControl: PicturePointItem pictures with labels and
 * PolyLineItem lines. They check draw order, with lines under pictures and the selected picture on
 * top, selection through bUseRect, and how pointerDown, pointerMove and pointerUp route taps to
 * the item listener or to the map click listener. They also check which keys
 * getTrackItemKeysByRect returns. setUp registers a listener that records "item id" and "label id"
 * strings in items.
 */
package com.qualelin.tracking;

import static com.qualelin.TestMaps.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.qualelin.Listener.OnMapItemListener;
import com.qualelin.TestMaps.Recorder;
import com.qualelin.mapLayer.MapControl;
import com.qualelin.mapLayer.MapView;
import com.qualelin.types.PointD;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackingItemTest {
	private MapControl control;
	private MapView view;
	private final List<String> items = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		control = new MapControl();
		view = vectorView(control);
		control.setOnMapElementListener(new OnMapItemListener() {
			public void ItemClicked(TrackingItem item) { items.add("item " + item.idKey); }
			public void ItemLabelClicked(TrackingItem item) { items.add("label " + item.idKey); }
		});
	}

	/**
	 * Builds a 24-by-24 solid-colour picture at the given point with the label "Label " plus its
	 * id.
	 */
	private static PicturePointItem picture(String id, double lon, double lat, int colour) {
		Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		return new PicturePointItem(id, new PointD(lon, lat), bitmap, "Label " + id);
	}

	@Test
	public void linesThenPicturesAreDrawnWithTheSelectedOneOnTopAndLabelled() {
		PicturePointItem red = picture("red", 116.0, 40.0, Color.RED);
		control.AddItem(red);
		control.AddItem(picture("green", 116.0, 40.0, Color.GREEN));
		control.AddItem(picture("lone", 113.0, 44.0, Color.GREEN));
		// The line runs along lat 40 through the point the red and green pictures share.
		control.AddItem(new PolyLineItem("line", Arrays.asList(new PointD(110.0, 40.0), new PointD(122.0, 40.0)), Color.MAGENTA));
		assertEquals(4, control.getItemCount());

		// Selecting red puts it on top even though green was added after it.
		red.bUseRect = true;
		Bitmap bitmap = draw(view);
		assertTrue(near(Color.RED, at(bitmap, control, 116.0, 40.0))); // over the green one and the line
		assertTrue(near(Color.GREEN, at(bitmap, control, 113.0, 44.0)));
		assertTrue(near(Color.MAGENTA, at(bitmap, control, 111.0, 40.0)));
		Rect label = red.getLabelRect();
		// The label's bottom sits 12 px above the item's point, half the 24-pixel picture height,
		// and its background is white.
		assertEquals(control.toPixels(new PointD(116.0, 40.0)).y - 12, label.bottom);
		assertTrue(near(Color.WHITE, bitmap.getPixel(label.left + 2, label.top + 2)));

		// After clearing every selection, selecting green must bring green to the top instead.
		control.setAllItemUnSelect();
		control.getItemByIndex("green").bUseRect = true;
		assertTrue(near(Color.GREEN, at(draw(view), control, 116.0, 40.0)));

		control.RemoveItem("green");
		assertNull(control.getItemByIndex("green"));
		// Clearing the flag first shows that RemoveAllItem itself invalidates the view.
		Shadows.shadowOf(view).clearWasInvalidated();
		control.RemoveAllItem();
		assertEquals(0, control.getItemCount());
		assertTrue(Shadows.shadowOf(view).wasInvalidated());
	}

	@Test
	public void tapsSelectCheckableItemsOpenLabelsAndOtherwiseReachTheMap() {
		Recorder app = new Recorder();
		view.SetMapClickListener(app);
		PicturePointItem a = picture("a", 116.0, 40.0, Color.RED);
		// bcheckPoint makes a tap select the item; b starts selected, so selecting a must deselect
		// b.
		a.bcheckPoint = true;
		PicturePointItem b = picture("b", 112.0, 44.0, Color.RED);
		b.bcheckPoint = true;
		b.bUseRect = true;
		PicturePointItem plain = picture("plain", 118.0, 36.0, Color.RED);
		control.AddItem(a);
		control.AddItem(b);
		control.AddItem(plain);

		Point pa = control.toPixels(new PointD(116.0, 40.0));
		// A tap 5 px inside a's picture returns no rect from pointerDown, selects a and reports
		// only the item click.
		assertNull(control.pointerDown(pa.x + 5, pa.y + 5));
		control.pointerUp(pa.x + 5, pa.y + 5);
		assertEquals(Arrays.asList("item a"), items);
		assertTrue(a.bUseRect);
		assertFalse(b.bUseRect);

		Rect label = a.getLabelRect();
		// pointerDown on the open label returns its rect and sets bLabelRectPress until pointerUp,
		// which reports the label click.
		assertEquals(label, control.pointerDown(label.centerX(), label.centerY()));
		assertTrue(a.bLabelRectPress);
		control.pointerUp(label.centerX(), label.centerY());
		assertEquals(Arrays.asList("item a", "label a"), items);
		assertFalse(a.bLabelRectPress);

		// plain has no bcheckPoint, so tapping it passes through to the map click listener with
		// the tap's lon/lat.
		Point pp = control.toPixels(new PointD(118.0, 36.0));
		control.pointerDown(pp.x, pp.y);
		control.pointerUp(pp.x, pp.y);
		assertEquals(Arrays.asList("clicked"), app.events);
		assertEquals(118.0, app.point.lon, 0.05);
		assertEquals(36.0, app.point.lat, 0.05);

		// A 40-pixel drag from a's point reports nothing to either listener.
		control.pointerDown(pa.x, pa.y);
		control.pointerMove(pa.x + 40, pa.y);
		control.pointerUp(pa.x + 40, pa.y);
		assertEquals(2, items.size());
		assertEquals(1, app.events.size());
		assertFalse(a.bUseRect); // a drag deselects
	}

	@Test
	public void keysByRectAreThePicturesWhosePointLiesInIt() {
		control.AddItem(picture("in", 116.0, 40.0, Color.RED));
		control.AddItem(picture("out", 112.0, 44.0, Color.RED));
		control.AddItem(new PolyLineItem("line", Arrays.asList(new PointD(110.0, 40.0), new PointD(122.0, 40.0)), Color.BLUE));
		Point pt = control.toPixels(new PointD(116.0, 40.0));
		// Only the picture whose point lies inside the 40-by-40 rect is returned; the line crosses
		// the rect but is not included.
		assertEquals(Arrays.asList("in"), control.getTrackItemKeysByRect(new Rect(pt.x - 20, pt.y - 20, pt.x + 20, pt.y + 20)));
	}
}
