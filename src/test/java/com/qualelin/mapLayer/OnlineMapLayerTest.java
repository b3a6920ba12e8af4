/*
 * Robolectric tests for online mode: onlineView builds a MapView set to OnLineType with a cache
 * directory, makes a vector or satellite layer current at lon 116, lat 40, zoom 5, and lays it out
 * at 480 by 800. Drawing queues each missing tile in the layer's _DownVector under an
 * "x-y-zoom-maptype" key. Once setMapDataType starts the download thread against a local
 * TileServer, the fetched tiles land in MapData.db under the cache directory, where a later layer
 * on the same directory finds them. Mode refusals for SetMap and the zoom range 0 to 17 at dpi
 * scale two are also checked.
 */
package com.qualelin.mapLayer;

import static com.qualelin.TestMaps.*;
import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Looper;

import com.qualelin.map.utils.ControlBtn;
import com.qualelin.mapLayer.MapLayer.LayerType;
import com.qualelin.mapLayer.MapView.QualelinType;
import com.qualelin.types.PointD;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import tileserver.TileServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineMapLayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Setcomponent runs before SetMap so the control has its mode, and SetVisableLayer makes the
	 * layer current before the centre is set and the view is laid out.
	 */
	private MapView onlineView(MapControl control, LayerType type, String cacheDir) throws Exception {
		MapView view = new MapView(RuntimeEnvironment.getApplication());
		view.Setcomponent(control, QualelinType.OnLineType, "no-licence-key");
		control.SetMap(type, cacheDir);
		control.SetVisableLayer(type);
		control.setMiddlePoint(116.0, 40.0, 5);
		view.layout(0, 0, 480, 800);
		return view;
	}

	@Test
	public void downloadsTheQueuedTilesIntoMapDataDbAndShowsThem() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the tile URL is built.
		HttpServer server = TileServer.start(0);
		MapControl control = new MapControl();
		String cacheDir = tmp.getRoot() + "/cache";
		MapView view = onlineView(control, LayerType.Qualelin_Vector_HDF, cacheDir);
		QualelinOnlineMapLayer layer = (QualelinOnlineMapLayer) control.getCurMapLayer();
		Point pt = control.toPixels(new PointD(116.0, 40.0)); // tile 52-23 at zoom 5
		// Before any download the tile shows NO_MAP, but drawing has already set _bDownStart and
		// queued the tile's key.
		assertTrue(near(NO_MAP, draw(view).getPixel(pt.x, pt.y)));
		assertTrue(layer._bDownStart);
		assertTrue(layer._DownVector.contains("52-23-5-map"));
		// Kept to compare with the rows stored in the database afterwards.
		int queued = layer._DownVector.size();

		// the licence server can't be had, so Setcomponent started no download; the app starts it
		view.setTileServerUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/MapService/GetMapTile/?");
		view.setMapDataType(QualelinType.OnLineType);
		// Polls every 100 ms for at most 30 s until the layer clears _bDownStart.
		for (int i = 0; i < 300 && layer._bDownStart; i++)
			Thread.sleep(100);
		assertFalse(layer._ImagesBuffer.isEmpty());
		// clean must end the download thread within the 5 s join and empty _ImagesBuffer.
		view.clean();
		view.th.join(5000);
		assertFalse(view.th.isAlive());
		assertTrue(layer._ImagesBuffer.isEmpty());
		server.stop(0);
		// _bDownStart is checked only after the main looper has run its pending tasks.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertFalse(layer._bDownStart);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(cacheDir + "/MapData.db", null, SQLiteDatabase.OPEN_READONLY);
		// Counts the stored tiles of type "9990" that have data joined by id; each queued tile
		// must have exactly one.
		Cursor cursor = db.rawQuery("select count(*) from Tiles join TilesData using (id) where Type = ?", new String[] { "9990" });
		cursor.moveToFirst();
		assertEquals(queued, cursor.getInt(0));
		cursor.close();
		db.close();

		// a new layer on the same cache reads them from MapData.db
		control = new MapControl();
		// A fresh control and view on the same cacheDir, so the tile can only come from
		// MapData.db.
		view = onlineView(control, LayerType.Qualelin_Vector_HDF, cacheDir);
		layer = (QualelinOnlineMapLayer) control.getCurMapLayer();
		assertTrue(layer.isContainsBmp("52-23-5-map"));
		// The pixel must match the colour the stub server made for tile 52-23 at zoom 5, and
		// nothing is queued because the cache held it.
		assertTrue(near(TileServer.colorOf(52, 23, 5, "map"), draw(view).getPixel(pt.x, pt.y)));
		assertTrue(layer._DownVector.isEmpty());

		// overlay tiles not in the cache are queued once, however often the view is drawn
		control.showImglayer(true);
		draw(view);
		// Size after the first draw with the overlay shown; the second draw must not add
		// duplicates.
		queued = layer._DownVector.size();
		assertTrue(layer._DownVector.contains("52-23-5-imagelayer"));
		draw(view);
		assertEquals(queued, layer._DownVector.size());
	}

	@Test
	public void satelliteTilesAreQueuedUnderTheirOwnKey() throws Exception {
		MapControl control = new MapControl();
		MapView view = onlineView(control, LayerType.Qualelin_Satellite_HDF, tmp.getRoot() + "/sat");
		draw(view);
		// The satellite layer queues its tile under the sat suffix, unlike the map key used by the
		// vector layer.
		assertTrue(((QualelinOnlineMapLayer) control.getCurMapLayer())._DownVector.contains("52-23-5-sat"));
	}

	@Test
	public void eachSetMapFormIsRefusedInTheOtherMode() throws Exception {
		MapControl control = new MapControl();
		control.setQualelinMapType(QualelinType.OnLineType);
		// The three-argument SetMap, which takes store folders, is refused in online mode, so no
		// layer becomes current.
		control.SetMap(LayerType.Qualelin_Vector_HDF, VECTOR, OVERLAY);
		control.SetVisableLayer(LayerType.Qualelin_Vector_HDF);
		assertNull(control.getCurMapLayer());

		control.setQualelinMapType(QualelinType.OffLineType);
		// The two-argument SetMap, which takes a cache directory, is refused in offline mode and
		// must not create that directory.
		control.SetMap(LayerType.Qualelin_Vector_HDF, tmp.getRoot() + "/cache");
		control.SetVisableLayer(LayerType.Qualelin_Vector_HDF);
		assertNull(control.getCurMapLayer());
		assertFalse(new File(tmp.getRoot(), "cache").exists());
	}

	@Test
	public void zoomReachesBothBoundsAndTheCentreStaysInTheMiddleAtDpiScaleTwo() throws Exception {
		MapControl control = new MapControl();
		onlineView(control, LayerType.Qualelin_Vector_HDF, tmp.getRoot() + "/cache");
		// At scale two the centre must still map to (240, 400).
		control.setDpiScale(320, 320);
		assertEquals(new Point(240, 400), control.toPixels(control.getCenter()));
		control.setMiddlePoint(new PointD(116.0, 40.0), 17);
		assertEquals(17, control.getZoom());
		// From 16, zoomIn reaches 17, the upper bound, and the ZOOMIN button is disabled there.
		control.setZoom(16);
		control.zoomIn();
		assertEquals(17, control.getZoom());
		assertEquals(ControlBtn.OperationMode.disable, control.getBtnByTag("ZOOMIN").getOperationMode());
		control.setMiddlePoint(new PointD(116.0, 40.0), 1);
		// From zoom 1, zoomOut reaches the lower bound 0.
		control.zoomOut();
		assertEquals(0, control.getZoom());
	}
}
