/*
 * Draws a geographic map from square image tiles kept in BigMap stores: a base store under the
 * data path and an optional overlay store set by setImageLayer. The constructor reads the center,
 * zoom limits, level-zero tile span and tile pixel size from MapConfig.xml, then builds a table
 * that halves the span at each level. fromPixels and toPixels map linearly between screen pixels
 * and lon/lat around the center, and Draw uses them to find the visible tiles, decode them and
 * paint them scaled onto the canvas. Decoded tiles of both stores share one first-in-first-out
 * cache whose bitmaps are recycled on eviction or clearing.
 */
package com.qualelin.mapLayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.qualelin.map.BigMap;
import com.qualelin.map.utils.CommonUtils;
import com.qualelin.types.PointD;
import com.qualelin.types.RectD;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class QualelinMapLayer extends MapLayer {
	private int _zoomLev;
	private double _dCenterLon;
	private double _dCenterLat;
	/**
	 * Degrees one tile spans at each level 0 to 17; the zoom level indexes this table directly, so
	 * levels must stay below 18.
	 */
	private double[] _aryLonSteps = new double[18];
	String _datapath;
	BigMap _hdfMap;
	BigMap _hdfImgMap;
	/**
	 * Passed to every BigMap call and appended to cache keys, so base and overlay tiles get
	 * separate cache entries as long as the two keys differ.
	 */
	int _hdfKey = 0;
	int _hdfImgKey = 0;
	int _maxZoomlev;
	int _minZoomlev;
	Bitmap noImage = null;
	/**
	 * Eviction starts once the queue holds more than this many keys, so up to BUFSIZE + 1 bitmaps
	 * stay cached.
	 */
	public int BUFSIZE = 20;
	public Map<String, Bitmap> _ImagesBuffer = new HashMap<String, Bitmap>();
	public double SizeDegrees = 180;
	/**
	 * Cache keys in insertion order; the head is the next one evicted.
	 */
	protected Queue<String> _ImageQueue = new LinkedList<String>();

	public QualelinMapLayer(LayerType Type, String dataPath) {
		super(Type);
		// Field initializers have already run, so the SizeDegrees read here replaces the 180
		// default before the step table below is built from it.
		setDataSource(dataPath);
		_datapath = dataPath;
		_hdfMap = new BigMap();
		_hdfKey = getOntHdfkey();
		_hdfImgKey = getOntHdfkey();
		InitHDFMap();
		// Each level halves the one before: with SizeDegrees 36, levels 0 to 3 span 36, 18, 9 and
		// 4.5 degrees.
		_aryLonSteps[0] = SizeDegrees;
		for (int i = 1; i < 18; i++) {
			_aryLonSteps[i] = _aryLonSteps[i - 1] / 2;
		}
		noImage = CommonUtils.createImage("/drawImage/noMap.PNG").getBitmap();
	}

	/**
	 * Reads MapConfig.xml at dataPath; a layer in another tiling, with no such file, overrides it.
	 */
	void setDataSource(String dataPath) {
		// The file name is appended with no separator, so dataPath must end with one.
		File datasource = new File(dataPath + "MapConfig.xml");
		if (!datasource.exists())
			throw new Error("MapConfig.xml配置文件不存在！");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Keep external entities from being resolved where the parser supports it
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// parser does not support these features
		}
		DocumentBuilder db = null;
		Document doc = null;
		String value = "";
		// Parser and I/O failures are only printed, leaving the fields at their defaults.
		try {
			db = dbf.newDocumentBuilder();
			doc = db.parse(datasource);
			Element rootElement = doc.getDocumentElement();

			Node newNode = rootElement.getElementsByTagName("Centor_Lon").item(
					0);
			// Each value is the text of the first child of the first element with that tag.
			value = newNode.getChildNodes().item(0).getNodeValue();
			this._dCenterLon = Double.parseDouble(value);

			newNode = rootElement.getElementsByTagName("Centor_Lat").item(0);
			value = newNode.getChildNodes().item(0).getNodeValue();
			this._dCenterLat = Double.parseDouble(value);

			newNode = rootElement.getElementsByTagName("LevelZeroTileSizeDegrees").item(0);
			value = newNode.getChildNodes().item(0).getNodeValue();
			this.SizeDegrees = Double.parseDouble(value);

			newNode = rootElement.getElementsByTagName("MaxZoomLevel").item(0);
			value = newNode.getChildNodes().item(0).getNodeValue();
			this._zoomMax = Integer.parseInt(value);

			newNode = rootElement.getElementsByTagName("MinZoomLevel").item(0);
			value = newNode.getChildNodes().item(0).getNodeValue();
			this._zoomMin = Integer.parseInt(value);

			newNode = rootElement.getElementsByTagName("CurrentLevel").item(0);
			value = newNode.getChildNodes().item(0).getNodeValue();
			this._zoomLev = Integer.parseInt(value);

			newNode = rootElement.getElementsByTagName("ImageSize").item(0);
			value = newNode.getChildNodes().item(0).getNodeValue();
			this._ImageSize = Integer.parseInt(value);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			doc = null;
			db = null;
			dbf = null;
		}
	}

	private boolean InitHDFMap() {
		_hdfImgMap = new BigMap();
		_hdfImgMap.ReleaseData(_hdfKey);
		// Returns whatever BigMap.Initialize reports for the index.dat and data.dat files under
		// the data path.
		return _hdfMap.Initialize(this._datapath + "index.dat",
				this._datapath + "data.dat", _hdfKey);
	}

	@Override
	public void setImageLayer(String LayerPath) {
		// LayerPath must end with a separator. Null turns the overlay store off, but overlay tiles
		// already cached are still drawn until the cache is cleared.
		if (LayerPath != null) {
			_hdfImgMap = new BigMap();
			_hdfImgMap.ReleaseData(_hdfImgKey);
			_hdfImgMap.Initialize(LayerPath + "index.dat", LayerPath
					+ "data.dat", _hdfImgKey);
		} else {
			_hdfImgMap = null;
		}
	}

	@Override
	public void showImglayer(boolean bshow) {
		this.bShowImgLayer = bshow;
	}

	@Override
	public boolean isShowImglayer() {
		return bShowImgLayer;
	}

	/**
	 * The tiles the view shows, x from left to right and y from bottom to top, or null when the
	 * view has no valid step.
	 */
	Rect tileRange() {
		// 得到屏幕左上角和右下角的地理坐标
		PointD lefttop = fromPixels(0, 0);
		PointD rightbottom = fromPixels(disPlayWidth, disPlayHeight);
		// 得到当前比例尺
		double step = getCurStep();
		// The corner points are null only when the zoom is outside its limits, which is also when
		// getCurStep falls back to 1.0.
		if (step == 0 || lefttop == null || rightbottom == null)
			return null;
		// 将屏幕范围转换成瓦片起始范围
		int tileminx = (int) Math.floor((lefttop.getLon() + 180.0) / step);
		// Indices count from lon -180 and lat -90: with step 45, lon -10 gives floor(170/45) = 3
		// and lat 30 gives floor(120/45) = 2. The south row lands in top and the north row in
		// bottom, so top <= bottom.
		int tileminy = (int) Math.floor((rightbottom.getLat() + 90.0) / step);
		int tilemaxx = (int) Math.floor((rightbottom.getLon() + 180.0) / step);
		int tilemaxy = (int) Math.floor((lefttop.getLat() + 90.0) / step);
		return new Rect(tileminx, tileminy, tilemaxx, tilemaxy);
	}

	/** Where tile (x, y) is drawn on screen. */
	Rect tileRect(int x, int y) {
		double step = getCurStep();
		// 得到瓦片所在位置的经纬度
		PointD TilePosLatLon = new PointD(x * step - 180.0, y * step - 90.0);
		// 将经纬度转换成屏幕坐标
		Point pt = toPixels(TilePosLatLon);
		// The projected point is the tile's southwest corner, its bottom-left on screen, so moving
		// up one scaled tile gives the top edge; width and height both use dpiScaleX.
		pt.y = (int) (pt.y - _ImageSize * dpiScaleX);
		return new Rect(pt.x, pt.y, pt.x + (int) (_ImageSize * dpiScaleX), pt.y + (int) (_ImageSize * dpiScaleX));
	}

	@Override
	public void Draw(Canvas Painter) {
		Rect range = tileRange();
		if (range == null)
			return;
		// Rows run south to north and columns west to east, both bounds inclusive; a non-null
		// range means the zoom is in range, so toPixels inside tileRect returns a point.
		for (int y = range.top; y <= range.bottom; y++) {
			for (int x = range.left; x <= range.right; x++) {
				// 组建瓦片标志
				String tilekey = x + "-" + y + "-" + _zoomLev + "-" + _hdfKey;
				Rect drRect = tileRect(x, y);
				// The whole tile at its native size is the source, scaled into drRect.
				Rect rRect = new Rect(0, 0, _ImageSize, _ImageSize);
				if (_ImagesBuffer.containsKey(tilekey)) {
					Bitmap img = _ImagesBuffer.get(tilekey);
					if (img != null)
						Painter.drawBitmap(img, rRect, drRect, null);
					else if (noImage != null)
						Painter.drawBitmap(noImage, rRect, drRect, null);
				} else {
					// An offset of -1 means the store has no tile for these coordinates and this
					// zoom.
					int offSet = _hdfMap.PositionImgsByTileXY(x, y, _zoomLev,
							_hdfKey);
					if (offSet != -1) {
						int size = _hdfMap.GetImgSize(offSet, _hdfKey);
						byte[] imgData = _hdfMap.GetImgData(offSet, _hdfKey);
						Bitmap img = BitmapFactory.decodeByteArray(imgData, 0,
								size);
						if (img != null) {
							Painter.drawBitmap(img, rRect, drRect, null);
							// Only decoded bitmaps are cached; missing or undecodable tiles get
							// the placeholder and are looked up again on every Draw.
							addImageBuffer(tilekey, img);
						} else if (noImage != null) {
							Painter.drawBitmap(noImage, rRect, drRect, null);
						}
					} else if (noImage != null) {
						Painter.drawBitmap(noImage, rRect, drRect, null);
					}
				}
				// The overlay reuses drRect and is painted after the base tile, so it lands on
				// top, with no placeholder when absent.
				if (!bShowImgLayer)
					continue;
				// 组建瓦片标志
				tilekey = x + "-" + y + "-" + _zoomLev + "-" + _hdfImgKey;
				if (_ImagesBuffer.containsKey(tilekey)) {
					Bitmap img = _ImagesBuffer.get(tilekey);
					if (img != null)
						Painter.drawBitmap(img, rRect, drRect, null);
				} else {
					// With no image store, only this cell's overlay is skipped.
					if (_hdfImgMap == null)
						continue;
					int offSet = _hdfImgMap.PositionImgsByTileXY(x, y,
							_zoomLev, _hdfImgKey);
					if (offSet != -1) {
						int size = _hdfImgMap.GetImgSize(offSet, _hdfImgKey);
						byte[] imgData = _hdfImgMap.GetImgData(offSet, _hdfImgKey);
						Bitmap img = BitmapFactory.decodeByteArray(imgData, 0,
								size);

						if (img != null) {
							Painter.drawBitmap(img, rRect, drRect, null);
							addImageBuffer(tilekey, img);
						}
					}
				}
			}
		}
	}

	public void Draw(Canvas Painter, RectD oldextorlayer) {
	}

	private void addImageBuffer(String tilekey, Bitmap img) {
		// Eviction runs before the add: with BUFSIZE 20 and 21 keys the oldest goes, and the new
		// key makes 21 again. The evicted bitmap is recycled, so nothing may draw it afterwards.
		if (_ImageQueue.size() > BUFSIZE) {
			String rKey = _ImageQueue.poll();
			if (rKey != null) {
				Bitmap bitmap = _ImagesBuffer.get(rKey);
				_ImagesBuffer.remove(rKey);
				bitmap.recycle();
			}
		}
		_ImageQueue.offer(tilekey);
		_ImagesBuffer.put(tilekey, img);
	}

	@Override
	public void ClearMyTypeCache() {
		// 清空我的所有缓存
		_ImageQueue.clear();
		Set<String> key = _ImagesBuffer.keySet();
		try {
			// Keys are copied first because removing entries while iterating the map's key set
			// would break the iterator.
			ArrayList<String> keyList = new ArrayList<String>();

			for (Iterator<String> it = key.iterator(); it.hasNext();) {
				String s = it.next();
				keyList.add(s);
			}

			for (int index = 0; index < keyList.size(); index++) {
				Bitmap img = _ImagesBuffer.get(keyList.get(index));
				_ImagesBuffer.remove(keyList.get(index));
				if (img != null)
					img.recycle();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public PointD fromPixels(Point PointP) {
		return fromPixels(PointP.x, PointP.y);
	}

	@Override
	public PointD fromPixels(int x, int y) {
		if (_zoomLev>_zoomMax||_zoomLev<_zoomMin) return null;
		// One tile of _ImageSize * dpiScaleX pixels spans the level's step on both axes, and
		// screen y grows downward while latitude grows upward. With width 800, size 256, scale 1,
		// step 45 and center lon 0, x = 656 gives (656 - 400) / 256 * 45 = 45.
		return new PointD(_dCenterLon + ((x - disPlayWidth / 2.0) / (_ImageSize * dpiScaleX)) * _aryLonSteps[_zoomLev],
				_dCenterLat - ((y - disPlayHeight / 2.0) / (_ImageSize * dpiScaleX)) * _aryLonSteps[_zoomLev]);
	}

	@Override
	public  Point toPixels(double lon, double lat) {
		if (_zoomLev>_zoomMax||_zoomLev<_zoomMin) return null;
		// The inverse of fromPixels: lon 45 from center 0 at step 45 gives 400 + 256 = 656. x is
		// truncated toward zero while y is floored, so negative offsets round differently.
		return new Point((int) (disPlayWidth / 2.0) + (int) (((lon - _dCenterLon) / _aryLonSteps[_zoomLev]) * (_ImageSize * dpiScaleX)),
				(int) Math.floor((disPlayHeight / 2.0) - ((lat - _dCenterLat) / _aryLonSteps[_zoomLev]) * (_ImageSize * dpiScaleX)));
	}

	@Override
	public Point toPixels(PointD PointLonLat) {
		return toPixels(PointLonLat.getLon(), PointLonLat.getLat());
	}
	@Override
	public double getCurStep() {
		// Out-of-range zoom yields 1.0 rather than 0.
		if (_zoomLev>_zoomMax||_zoomLev<_zoomMin) return 1.0;
		return _aryLonSteps[_zoomLev];
	}
	@Override
	public void setCenter(double lon, double lat) {
		_dCenterLon = lon;
		_dCenterLat = lat;
	}

	@Override
	public void setCenter(PointD lonlat) {
		_dCenterLon = lonlat.getLon();
		_dCenterLat = lonlat.getLat();
	}

	@Override
	public void setCenter(double lon, double lat, int lev) {
		_dCenterLon = lon;
		_dCenterLat = lat;
		// The center is always taken; an out-of-range level is ignored.
		if (lev<=_zoomMax&&lev>=_zoomMin){
			_zoomLev = lev;
		}
		
	}

	@Override
	public void setCenter(PointD lonlat, int lev) {
		setCenter(lonlat.lon, lonlat.lat, lev);
		
	}

	@Override
	public PointD getCenter() {
		// A new PointD on each call, so changing it does not move the layer.
		return new PointD(_dCenterLon,_dCenterLat);
	}

	@Override
	public void zoomIn() {
		// Capped at _zoomMax; each step in halves the degrees per tile.
		if (_zoomLev<_zoomMax)_zoomLev++;
		
	}

	@Override
	public void zoomOut() {
		if (_zoomLev>_zoomMin)_zoomLev--;
	}

	@Override
	public void setZoom(int lev) {
		if (lev<=_zoomMax&&lev>=_zoomMin){
			_zoomLev=lev;
		}
	}

	@Override
	public int getZoom() {
		return _zoomLev;
	}
}
