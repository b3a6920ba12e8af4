/*
 * Base map layer: it holds the layer type, zoom bounds, DPI scale, tile size and display size
 * shared by concrete layers. Its coordinate, center and zoom methods do nothing or return null, -1
 * or Double.MIN_VALUE until a subclass overrides them.
 */
package com.qualelin.mapLayer;

import android.graphics.Canvas;
import android.graphics.Point;

import com.qualelin.types.PointD;
import com.qualelin.types.RectD;

public class MapLayer {
	
	public enum LayerType{
		Qualelin_Vector_HDF,
		Qualelin_Satellite_HDF,
		GoogleMap,
		GoogleSatellite,
		GoogleLabels,
		GoogleTerrain,
		GoogleHybrid,
		GoogleMapChina,
		GoogleSatelliteChina,
		GoogleLabelsChina,
		GoogleTerrainChina,
		GoogleHybridChina,
		layerPlot,
		layerTracking,
		layerUnKnown
	}
	
	public LayerType _layerType;
	public int _zoomMax=17;
	public int _zoomMin=0;
	
	public double dpiScaleX=1;
	public double dpiScaleY=1;
	public int _ImageSize=256;
	public int disPlayWidth,disPlayHeight;
		
	/**
	 * Package-visible so subclasses can toggle the overlay through showImglayer.
	 */
	boolean bShowImgLayer=false;
	
	public MapLayer(LayerType type){
		_layerType=type;
	}
	
	/**
	 * Unlike the typed constructor, this one raises _zoomMax to 18.
	 */
	public MapLayer()
	{
		_layerType=LayerType.layerUnKnown;
		_zoomMin=0;
		_zoomMax=18;
	}
	
	
	public LayerType getLayerType(){
		return _layerType;
	}
	
	public void Draw(Canvas Painter){
		
	}
	
	public void ClearMyTypeCache(){
		
	}
	
	public RectD getExtent(){
		return null;
	}
	
	/**
	 * Concrete layers use these sizes to place the view center at the middle of the display.
	 */
	public void setLayerSize(int width,int height){
		disPlayWidth=width;
		disPlayHeight=height;
	}
	
	public  PointD fromPixels(Point pt){
		return null;
	}
	
	public  PointD fromPixels(int x,int y){
		return null;
	}
	
	public Point toPixels(double lon,double lat){
		return null;
	}
	
	public Point toPixels(PointD PtD){
		return null;
	}
	
	public double getCurStep(){
		return Double.MIN_VALUE;
	}
	
	public void setCenter(double lon,double lat){
		
	}
	public void setCenter(PointD ptd){
		
	}
	public void setCenter(double lon,double lat,int zoomlev){
		
	}
	public void setCenter(PointD ptd,int zoomlev){
		
	}
	public PointD getCenter(){
		
		return null;
	}

	public void setZoom(int lev){
		
	}
	
	public int getZoom(){
		return -1;
	}
	
	public void zoomIn(){
		
	}
	
	public void zoomOut(){
		
	}
	
	public void setDpiScale(double scaleX,double scaleY){
		dpiScaleX=scaleX;
		dpiScaleY=scaleY;
	}
	
	public void showImglayer(boolean isShow){
		
	}
	
	public boolean isShowImglayer(){
		return false;
	}
	
	public void setImageLayer(String layerPath){
		
	}
	
	/**
	 * Shared by every layer instance, so successive calls from any layer yield 0 to 9 and then
	 * wrap to 0.
	 */
	private static int hdfKey=0;
	public int getOntHdfkey(){
		if(hdfKey>9){
			hdfKey=0;
		}
		
		int key=hdfKey;
		hdfKey++;
		return key;
	}
	
	public boolean isContainsBmp(String key){
		return false;
	}
}
