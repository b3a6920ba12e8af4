/*
 * An offline map in Google's tiling: Web Mercator, 2^zoom tiles a side of _ImageSize pixels, x
 * counted east from 180 degrees west and y counted south from the north edge. It keeps
 * QualelinMapLayer's tile store (a BigMap store at the data path, with setImageLayer's store drawn
 * over it while shown, the hybrid's labels), its tile buffer, noMap for a missing tile, centre and
 * zoom, and replaces the projection. It reads no MapConfig.xml, so its zoom range is the typed
 * MapLayer constructor's. As in the other layers, the view centre is the middle of the view and a
 * tile spans _ImageSize * dpiScaleX pixels each way.
 */
package com.qualelin.mapLayer;

import android.graphics.Point;
import android.graphics.Rect;

import com.qualelin.types.PointD;

public class GoogleMapLayer extends QualelinMapLayer {

	/**
	 * mapName names the map's source and online tells whether its tiles are fetched; this layer
	 * reads the offline store at dataPath either way.
	 */
	public GoogleMapLayer(String mapName, boolean online, LayerType type, String dataPath) {
		super(type, dataPath);
	}

	@Override
	void setDataSource(String dataPath) {
		// Google's tiling is fixed: there is no MapConfig.xml to read.
	}

	/** The scaled size of the world in pixels at the current zoom. */
	private double worldSize() {
		return (1 << getZoom()) * _ImageSize * dpiScaleX;
	}

	private double worldX(double lon) {
		return (lon + 180.0) / 360.0 * worldSize();
	}

	private double worldY(double lat) {
		double phi = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * worldSize();
	}

	@Override
	public PointD fromPixels(int x, int y) {
		PointD center = getCenter();
		double wx = worldX(center.lon) + x - disPlayWidth / 2.0;
		double wy = worldY(center.lat) + y - disPlayHeight / 2.0;
		double n = Math.PI * (1 - 2 * wy / worldSize());
		return new PointD(wx / worldSize() * 360.0 - 180.0, Math.toDegrees(Math.atan(Math.sinh(n))));
	}

	@Override
	public Point toPixels(double lon, double lat) {
		PointD center = getCenter();
		return new Point((int) Math.floor(disPlayWidth / 2.0 + (worldX(lon) - worldX(center.lon))),
				(int) Math.floor(disPlayHeight / 2.0 + (worldY(lat) - worldY(center.lat))));
	}

	/** The degrees of longitude that one tile spans. */
	@Override
	public double getCurStep() {
		return 360.0 / (1 << getZoom());
	}

	/** The world's tiles in the view, x from left to right and y from top to bottom. */
	@Override
	Rect tileRange() {
		PointD center = getCenter();
		double tile = _ImageSize * dpiScaleX;
		double left = worldX(center.lon) - disPlayWidth / 2.0;
		double top = worldY(center.lat) - disPlayHeight / 2.0;
		int last = (1 << getZoom()) - 1;
		return new Rect(Math.max(0, (int) Math.floor(left / tile)), Math.max(0, (int) Math.floor(top / tile)),
				Math.min(last, (int) Math.floor((left + disPlayWidth) / tile)),
				Math.min(last, (int) Math.floor((top + disPlayHeight) / tile)));
	}

	@Override
	Rect tileRect(int x, int y) {
		PointD center = getCenter();
		int tile = (int) (_ImageSize * dpiScaleX);
		int left = (int) Math.floor(disPlayWidth / 2.0 + (x * _ImageSize * dpiScaleX - worldX(center.lon)));
		int top = (int) Math.floor(disPlayHeight / 2.0 + (y * _ImageSize * dpiScaleX - worldY(center.lat)));
		return new Rect(left, top, left + tile, top + tile);
	}
}
