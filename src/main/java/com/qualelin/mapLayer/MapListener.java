/*
 * Callbacks a map view fires on movement, clicks, zooming and repaints.
 */
package com.qualelin.mapLayer;

import com.qualelin.types.PointD;

public interface MapListener {
	void mapMoved();
	void mapClicked(PointD pt);
	void needRepaint(boolean bZoomed);
	void mapZoomIn();
	void mapZoomOut();
}
