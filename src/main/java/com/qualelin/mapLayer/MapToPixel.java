/*
 * Static bridge that forwards coordinate conversion and screen size to one MapControl.
 * SetMapControl must be called first. isInMapScreen uses strict bounds, so points on the edges
 * count as outside.
 */
package com.qualelin.mapLayer;

import android.graphics.Point;

import com.qualelin.types.PointD;

public class MapToPixel {
	public static MapControl mapControl;
	
	public static void SetMapControl(MapControl map)
	{
		mapControl=map;
	}
	
	public static PointD fromPixels(Point _upPt){
		return mapControl.fromPixels(_upPt);
	}
	public static Point toPixels(PointD PtD){
		return mapControl.toPixels(PtD);
	}
	
	public static int getdisplayWidth(){
		return mapControl.getWidth();
	}
	
	public static int getdisplayHeight(){
		return mapControl.getHeight();
	}
	
	public static boolean isInMapScreen(Point pt){

		if (pt.x > 0 && pt.x < getdisplayWidth() && pt.y > 0 && pt.y < getdisplayHeight()) {
			return true;
		} else {
			return false;
		}
	}
}
