/*
 * The app's listener on a MapView (SetMapClickListener): long presses, map clicks with their
 * lon/lat, zooms, the overlay on/off buttons and taps on the app's own buttons.
 */
package com.qualelin.Listener;

import com.qualelin.map.utils.ControlBtn;
import com.qualelin.types.PointD;

public interface MapActiveListener {
	void mapLongPress(PointD pt);
	void mapClicked(PointD pt);
	void mapZoomIn();
	void mapZoomOut();
	void mapImageLayerShow();
	void mapImageLayerHide();
	void mapBottonCheck(ControlBtn btn);
}
