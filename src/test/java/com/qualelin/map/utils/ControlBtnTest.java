/*
 * Tests the map's own buttons and an app's button on a MapControl that shows the vector sample at
 * 480x800. It checks the colour each state paints, that the zoom buttons stop at the layer's range
 * of 0 to 5 and turn disabled there, that MENIMG and MENNOIMG swap in one place, and that a hidden
 * or removed button lets a tap through to the map. A tap is pointerDown then pointerUp at a
 * button's centre, and app.events collects the listener's callbacks.
 */
package com.qualelin.map.utils;

import static com.qualelin.TestMaps.*;
import static org.junit.Assert.*;

import android.graphics.Rect;

import com.qualelin.TestMaps.Recorder;
import com.qualelin.map.utils.ControlBtn.OperationMode;
import com.qualelin.mapLayer.MapControl;
import com.qualelin.mapLayer.MapView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlBtnTest {
	private MapControl control;
	private MapView view;
	private Recorder app;

	@Before
	public void setUp() throws Exception {
		control = new MapControl();
		// No buttons exist before the view is made and laid out.
		assertNull(control.getBtnByTag("ZOOMIN"));
		view = vectorView(control);
		app = new Recorder();
		view.SetMapClickListener(app);
	}

	private Rect tap(String tag) {
		// A copy, so later layout changes can't alter the rectangle the caller compares with.
		Rect rc = new Rect(control.getBtnByTag(tag).getDstRect());
		control.pointerDown(rc.centerX(), rc.centerY());
		control.pointerUp(rc.centerX(), rc.centerY());
		return rc;
	}

	private int colourOf(String tag) {
		Rect rc = control.getBtnByTag(tag).getDstRect();
		// The pixel 3 px inside the top-left corner lies in the fill, clear of the centred word.
		// The view's RGB_565 buffer shifts colours, so the tests read them with near.
		return draw(view).getPixel(rc.left + 3, rc.top + 3);
	}

	@Test
	public void defaultButtonsDrawWithTheirStateAfterTheFirstResize() {
		for (String tag : Arrays.asList("ZOOMIN", "ZOOMOUT", "MENIMG", "MENNOIMG"))
			assertNotNull(tag, control.getBtnByTag(tag));
		assertTrue(near(0xFF1565C0, colourOf("ZOOMIN")));
		Rect rc = control.getBtnByTag("ZOOMIN").getDstRect();
		// pointerDown returns the rectangle of the button it pressed.
		assertEquals(rc, control.pointerDown(rc.centerX(), rc.centerY()));
		assertTrue(near(0xFFFF9800, colourOf("ZOOMIN")));
		control.pointerUp(rc.centerX(), rc.centerY());
		control.setZoom(5);
		control.zoomIn();
		// Zoom 5 is the sample's top level, so zoomIn leaves ZOOMIN disabled, which draws grey.
		assertTrue(near(0xFFB0B0B0, colourOf("ZOOMIN")));
		// Both overlay buttons share the top-left rectangle that setLayOut gives them.
		assertEquals(control.getBtnByTag("MENIMG").getDstRect(), control.getBtnByTag("MENNOIMG").getDstRect());
		int menImg = colourOf("MENIMG");
		control.setControlVisable("MENIMG", false);
		// With MENIMG hidden and MENNOIMG still hidden, no button draws at that spot, and its
		// colour changes.
		assertNotEquals(menImg, colourOf("MENIMG"));
	}

	@Test
	public void zoomButtonsStopAndShowDisabledAtTheLayerBounds() {
		control.setZoom(4);
		tap("ZOOMIN");
		assertEquals(5, control.getZoom());
		assertTrue(app.events.contains("zoomIn"));
		assertEquals(OperationMode.disable, control.getBtnByTag("ZOOMIN").getOperationMode());
		app.events.clear();
		// A tap at the top level neither changes the zoom nor reaches the listener.
		tap("ZOOMIN");
		assertEquals(5, control.getZoom());
		assertEquals(OperationMode.disable, control.getBtnByTag("ZOOMIN").getOperationMode());
		assertTrue(app.events.isEmpty());

		control.setZoom(1);
		tap("ZOOMOUT");
		assertEquals(0, control.getZoom());
		assertTrue(app.events.contains("zoomOut"));
		assertEquals(OperationMode.disable, control.getBtnByTag("ZOOMOUT").getOperationMode());
		// Leaving the top level puts ZOOMIN back to normal.
		assertEquals(OperationMode.normal, control.getBtnByTag("ZOOMIN").getOperationMode());
		tap("ZOOMOUT");
		assertEquals(0, control.getZoom());
	}

	@Test
	public void overlayButtonsTakeTurnsInOnePlace() {
		Rect rc = tap("MENIMG");
		assertEquals(Arrays.asList("imageShow"), app.events);
		// Only shown buttons answer, so the same spot now reports MENNOIMG.
		assertEquals("MENNOIMG", control.getBtnManager().getControlAction(rc.centerX(), rc.centerY()));
		tap("MENNOIMG");
		assertEquals(Arrays.asList("imageShow", "imageHide"), app.events);
		assertEquals("MENIMG", control.getBtnManager().getControlAction(rc.centerX(), rc.centerY()));
	}

	@Test
	public void appButtonsAreHitOnlyWhileShownAndDisabledOnesAreNotPressed() {
		control.addControlBtn(new ControlBtn("MINE", "Mine"));
		// A new button's rectangle stays empty until btnReLayOut. At width 480 the first app
		// button lands at 370,10 to 470,58, at the top right.
		control.btnReLayOut();
		Rect rc = tap("MINE");
		assertEquals(Arrays.asList("button MINE"), app.events);
		assertTrue(new Rect(0, 0, 480, 800).contains(rc));

		control.setControlVisable("MINE", false);
		assertNull(control.getBtnManager().getControlAction(rc.centerX(), rc.centerY()));
		control.pointerDown(rc.centerX(), rc.centerY());
		control.pointerUp(rc.centerX(), rc.centerY());
		// Index 1, because entry 0 is the earlier "button MINE".
		assertEquals("clicked", app.events.get(1)); // the tap reaches the map
		// It is shown again before removal, so the null that follows shows removal and not hiding.
		control.setControlVisable("MINE", true);
		control.removeBtnByTag("MINE");
		assertNull(control.getBtnByTag("MINE"));
		assertNull(control.getBtnManager().getControlAction(rc.centerX(), rc.centerY()));

		ControlBtn zoomIn = control.getBtnByTag("ZOOMIN");
		zoomIn.setOperationMode(OperationMode.disable);
		// getControlAction still finds a disabled button, so pointerDown returns its rectangle,
		// yet the button stays disabled instead of turning pressed.
		assertEquals(zoomIn.getDstRect(), control.pointerDown(zoomIn.getDstRect().centerX(), zoomIn.getDstRect().centerY()));
		assertEquals(OperationMode.disable, zoomIn.getOperationMode());
	}
}
