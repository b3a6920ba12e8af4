/*
 * What MapControl tells the view that shows it: moves, clicks, zooms, overlay changes, button taps
 * and repaint requests. MapView implements it.
 */
package com.qualelin.Listener;

import com.qualelin.map.utils.ControlBtn;
import com.qualelin.types.PointD;

public interface MapViewListener {
	void mapMoved();
	void mapClicked(PointD pt);
	void needRepaint();
	void mapZoomIn();
	void mapZoomOut();
	void mapImageLayerShow();
	void mapImageLayerHide();
	void mapButtonCheck(ControlBtn btn);
}
