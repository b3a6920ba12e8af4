/*
 * Tests GoogleMapLayer through MapControl and on its own. Switching from the vector sample keeps
 * centre 116,40 and zoom 2. Mercator rows pick the expected tile colours, and the hybrid's label
 * store draws only while the overlay is shown. fromPixels undoes toPixels. The colours come from
 * paint, so they are exact.
 */
package com.qualelin.mapLayer;

import static com.qualelin.TestMaps.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.qualelin.mapLayer.MapLayer.LayerType;
import com.qualelin.types.PointD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleMapLayerTest {

	@Test
	public void switchingToGoogleKeepsCentreAndZoomAndDrawsItsTilesInPlace() throws Exception {
		MapControl control = new MapControl();
		vectorView(control);
		control.SetMap(LayerType.GoogleMapChina, GOOGLE, null);
		control.SetVisableLayer(LayerType.GoogleMapChina);
		assertEquals(LayerType.GoogleMapChina, control.getLayerType());
		assertEquals(2, control.getZoom());
		assertEquals(116.0, control.getCenter().lon, 0);
		assertEquals(40.0, control.getCenter().lat, 0);
		// The centre sits at the middle of the 480x800 view.
		assertEquals(new Point(240, 400), control.toPixels(control.getCenter()));
		// At zoom 2 there are 4 tiles a side: (116+180)/360*4 = 3.29 gives column 3. For latitude
		// 40, (1 - ln(tan+sec)/π)/2*4 = (1 - 0.763/π)/2*4 ≈ 1.51 gives row 1.
		assertEquals(0xFF69C3B2, at(paint(control), control, 116.0, 40.0)); // tile 3-1 at zoom 2

		// At zoom 3, 0.379*8 ≈ 3.03 gives row 3, while (90-40)/180*8 ≈ 2.2 would give row 2.
		control.zoomIn(); // Mercator puts latitude 40 in row 3 of 8, where plain degrees give row 2
		assertEquals(0xFF5B8488, at(paint(control), control, 116.0, 40.0));
		// Latitude 72 gives (1 - 1.843/π)/2*8 ≈ 1.65, which is row 1.
		assertEquals(NO_MAP, at(paint(control), control, 116.0, 72.0)); // row 1 is not in the store

		control.setZoom(9);
		control.SetVisableLayer(LayerType.Qualelin_Vector_HDF);
		assertEquals(5, control.getZoom()); // clamped to the sample map's MaxZoomLevel
	}

	@Test
	public void hybridDrawsItsLabelsOverTheMapWhileShown() throws Exception {
		MapControl control = new MapControl();
		vectorView(control);
		control.SetMap(LayerType.GoogleHybridChina, GOOGLE, LABELS);
		control.SetVisableLayer(LayerType.GoogleHybridChina);
		// At zoom 2, row 1's middle is y = 1.5/4, and n = π(1 - 2*0.375) = π/4.
		double labelLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI / 4))); // middle of row 1 of 4
		assertEquals(0xFF69C3B2, at(paint(control), control, 135.0, labelLat));
		control.showImglayer(true);
		assertEquals(0xFF3EB7AA, at(paint(control), control, 135.0, labelLat));
		// Longitude 100 and latitude ≈ 56 also fall in tile 3-1, yet keep the map's colour, so the
		// label tile does not cover the whole map tile.
		assertEquals(0xFF69C3B2, at(paint(control), control, 100.0, labelLat + 15));
	}

	@Test
	public void fromPixelsUndoesToPixelsAndTheNorthEdgeIsMercators() {
		// The layer is made alone, without a control; the checks below show it starts at zoom 0.
		GoogleMapLayer layer = new GoogleMapLayer("Google", false, LayerType.GoogleMapChina, GOOGLE + "/");
		layer.setLayerSize(480, 800);
		// At zoom 0 a single 256 px tile is centred in the view, so 128 px up is the north edge:
		// Mercator's limit, atan(sinh π) ≈ 85.0511.
		assertEquals(85.0511, layer.fromPixels(240, 400 - 128).lat, 1e-4); // zoom 0: one 256 px tile
		// And 128 px to the left is 180 degrees west.
		assertEquals(-180.0, layer.fromPixels(240 - 128, 400).lon, 1e-9);
		for (double lat : new double[] { 40.0, 80.0, -60.0 }) {
			layer.setCenter(116.0, lat, 12);
			// toPixels floors to whole pixels. At zoom 12 a 256 px tile gives about 0.0003 degrees
			// of longitude a pixel, well within the 1e-3 tolerance, and the latitudes 80 and -60
			// test far from the equator.
			PointD back = layer.fromPixels(layer.toPixels(116.3, lat + 0.1));
			assertEquals(116.3, back.lon, 1e-3);
			assertEquals(lat + 0.1, back.lat, 1e-3);
		}
	}
}
