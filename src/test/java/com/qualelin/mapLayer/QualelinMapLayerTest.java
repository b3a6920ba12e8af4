/*
 * Robolectric tests for offline layers read from the TestMaps stores VECTOR, SATELLITE and
 * OVERLAY. paint renders the control to a bitmap and at reads the pixel where toPixels places a
 * lon/lat. The tests check tile placement, the overlay toggle, tile scaling at dpi scale two,
 * moving between the vector and satellite layers with SetVisableLayer and toOtherCity, and
 * BigMap's index and data lookup, whose numbered slots are shared across instances.
 */
package com.qualelin.mapLayer;

import static com.qualelin.TestMaps.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.qualelin.map.BigMap;
import com.qualelin.mapLayer.MapLayer.LayerType;
import com.qualelin.types.PointD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QualelinMapLayerTest {

	@Test
	public void paintsTheStoreTilesWhereToPixelsPutsThemAndNoMapWhereItHasNone() throws Exception {
		MapControl control = new MapControl();
		vectorView(control);
		Bitmap bitmap = paint(control);
		assertEquals(0xFF387B6E, at(bitmap, control, 116.0, 40.0)); // tile 32-14 at zoom 2
		assertEquals(0xFF9A678E, at(bitmap, control, 107.8, 35.5)); // tile 31-13
		assertEquals(NO_MAP, at(bitmap, control, 116.0, 26.5)); // row 12 is not in the store
		assertEquals(0xFF387B6E, at(bitmap, control, 112.5, 40.5)); // overlay hidden

		control.showImglayer(true);
		bitmap = paint(control);
		assertEquals(0xFF5C6B3E, at(bitmap, control, 112.5, 40.5)); // the overlay's square over 32-14
		assertEquals(0xFF387B6E, at(bitmap, control, 108.5, 44.5)); // the base round it

		control.showImglayer(false);
		// zoomIn goes from zoom 2 to 3, where a different tile covers the point.
		control.zoomIn();
		assertEquals(0xFF438033, at(paint(control), control, 114.0, 37.0)); // tile 65-28 at zoom 3

		control.getCurMapLayer().setImageLayer(null); // no overlay store: the base still draws
		control.showImglayer(true);
		assertEquals(0xFF438033, at(paint(control), control, 114.0, 37.0));
	}

	@Test
	public void atDpiScaleTwoTheCentreStaysInTheMiddleAndTilesScale() throws Exception {
		MapControl control = new MapControl();
		vectorView(control);
		// At scale two a tile is drawn 512 px wide, so the left edge lies 240 px from the centre:
		// lon 116 - 240/512 × 9 = 111.78125.
		control.setDpiScale(320, 320);
		assertEquals(new Point(240, 400), control.toPixels(control.getCenter()));
		PointD corner = control.fromPixels(0, 0);
		assertEquals(116.0 - 240.0 / 512 * 9, corner.lon, 1e-9);
		Bitmap bitmap = paint(control);
		assertEquals(0xFF387B6E, at(bitmap, control, 116.0, 40.0));
		assertEquals(0xFF4D5F64, at(bitmap, control, 116.0, 34.0)); // 32-13, a 512 px tile below
		assertEquals(0xFF648247, at(bitmap, control, 118.0, 40.0)); // 33-14, right of it
	}

	@Test
	public void satelliteLayerTakesOverCentreZoomAndOverlayFlag() throws Exception {
		MapControl control = new MapControl();
		vectorView(control);
		// Centre, zoom and overlay flag are set on the current vector layer before switching, and
		// the satellite layer must take all three over.
		control.SetMap(LayerType.Qualelin_Satellite_HDF, SATELLITE, OVERLAY);
		control.setMiddlePoint(112.0, 39.0, 3);
		control.showImglayer(true);
		control.SetVisableLayer(LayerType.Qualelin_Satellite_HDF);
		assertEquals(LayerType.Qualelin_Satellite_HDF, control.getLayerType());
		assertEquals(3, control.getZoom());
		assertEquals(112.0, control.getCenter().lon, 0);
		assertTrue(control.getCurMapLayer().isShowImglayer());
		control.SetVisableLayer(LayerType.GoogleMapChina); // never set: the satellite stays
		assertEquals(LayerType.Qualelin_Satellite_HDF, control.getLayerType());
		control.setZoom(2);
		control.showImglayer(false);
		assertEquals(0xFF55587F, at(paint(control), control, 116.0, 40.0));
		// toOtherCity to a type that was never set keeps the satellite layer current.
		control.toOtherCity(LayerType.GoogleHybridChina);
		assertEquals(LayerType.Qualelin_Satellite_HDF, control.getLayerType());
		// The vector layer still holds zoom 3 from the earlier setMiddlePoint.
		control.toOtherCity(LayerType.Qualelin_Vector_HDF); // back, without carrying centre or zoom
		assertEquals(LayerType.Qualelin_Vector_HDF, control.getLayerType());
		assertEquals(3, control.getZoom());
	}

	@Test
	public void toOtherCityActivatesALayerWhenNoneIsActive() throws Exception {
		MapControl control = new MapControl();
		control.SetMap(LayerType.Qualelin_Vector_HDF, VECTOR, OVERLAY);
		// Even with no layer current, toOtherCity makes the set layer active.
		control.toOtherCity(LayerType.Qualelin_Vector_HDF);
		assertEquals(LayerType.Qualelin_Vector_HDF, control.getLayerType());
	}

	@Test(expected = Error.class)
	public void aFolderWithoutMapConfigIsRefused() throws Exception {
		// The OVERLAY folder has no map config, so SetMap must throw an Error.
		new MapControl().SetMap(LayerType.Qualelin_Vector_HDF, OVERLAY, null);
	}

	@Test
	public void bigMapFindsOnlyWhatTheStoreInItsKeyHolds() {
		BigMap store = new BigMap();
		// The third argument is the slot number; lookups and ReleaseData use the same slot.
		assertTrue(store.Initialize(VECTOR + "/index.dat", VECTOR + "/data.dat", 9));
		int offset = store.PositionImgsByTileXY(32, 14, 2, 9);
		assertTrue(offset >= 0);
		// The size reported at the offset must equal the length of the data read there.
		assertEquals(store.GetImgSize(offset, 9), store.GetImgData(offset, 9).length);
		// Both a zoom the index lacks and a row it lacks give -1.
		assertEquals(-1, store.PositionImgsByTileXY(32, 14, 4, 9));
		assertEquals(-1, store.PositionImgsByTileXY(32, 12, 2, 9));
		// A missing index or data file makes Initialize return false.
		assertFalse(store.Initialize(VECTOR + "/missing.dat", VECTOR + "/data.dat", 8));
		assertFalse(store.Initialize(VECTOR + "/index.dat", VECTOR + "/missing.dat", 8));
		new BigMap().ReleaseData(9); // slots are shared by every instance
		assertEquals(-1, store.PositionImgsByTileXY(32, 14, 2, 9));
	}
}
