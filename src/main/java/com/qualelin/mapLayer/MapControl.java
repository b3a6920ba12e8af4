/*
 * Holds one map layer per data source and tracks which one is active, then sends drawing, zoom,
 * centering and coordinate conversion to that active layer. Offline and online layers are built by
 * separate SetMap overloads, and the mode set by setQualelinMapType decides which overload and which
 * layer fields are used. Touch events arrive in the order pointerDown, pointerMove, pointerUp, and
 * are resolved against the on-screen control buttons first, then item labels, then items, and
 * finally the map itself. A keyed collection of tracking items is drawn above the map, and the
 * optional listeners are told when a repaint or a user action happens.
 */
package com.qualelin.mapLayer;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.qualelin.Listener.MapViewListener;
import com.qualelin.Listener.OnMapItemListener;
import com.qualelin.map.mapException;
import com.qualelin.map.utils.ControlBtn;
import com.qualelin.map.utils.ControlBtn.OperationMode;
import com.qualelin.map.utils.ControlBtnManager;
import com.qualelin.mapLayer.MapLayer.LayerType;
import com.qualelin.mapLayer.MapView.QualelinType;
import com.qualelin.tracking.PicturePointItem;
import com.qualelin.tracking.PolyLineItem;
import com.qualelin.tracking.TrackingItem;
import com.qualelin.types.PointD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MapControl
{
	
	/**
	 * Starts as offline. SetMap, toOtherCity and SetVisableLayer compare it with OnLineType, so it
	 * should be set before any layer is built.
	 */
	private MapView.QualelinType  curMapViewType = MapView.QualelinType.OffLineType;
	
	 /**
	  * Last size passed to resize. The layer-switching methods reuse it to size a newly activated
	  * layer, and btnReLayOut reuses it to lay out the buttons again.
	  */
	 public int displayWidth;
	 public int displayHeight;
  
	 private QualelinMapLayer  _ldVectorMap = null;
	 private QualelinMapLayer  _ldSatelliteMap = null;
	 /**
	  * Active layer, and the target of almost every delegating method here. It is assigned only by
	  * toOtherCity and SetVisableLayer, so until one of them succeeds, methods such as paint skip
	  * their work and the rest would dereference null.
	  */
	 private MapLayer _curMap = null;
	 
	 private GoogleMapLayer  _googleMapChina = null;
	 private GoogleMapLayer  _googleHybridChina = null;
	 private QualelinOnlineMapLayer  _OnlineVectorMap = null;
	 private QualelinOnlineMapLayer  _OnlineSatelliteMap = null;
	 
	 
	 /**
	  * Optional. Every notification first checks it for null, so leaving it unset only silences
	  * the callbacks.
	  */
	 private MapViewListener mapListener; //地图事件监听器
	 private OnMapItemListener mapItemListener; //Item事件监听器
	 
	 public  MapControl() {
		 _googleMapChina = null;
		 m_drawVector = new HashMap<String, TrackingItem>();
	}
	 
	 public void setQualelinMapType(QualelinType type){
		 curMapViewType = type;
	 }
	 
	 /**
	  * Offline overload: replaces the layer for the given type, clearing the old layer's cache
	  * first so stale tiles are dropped. A "/" is appended to both paths, so callers pass
	  * directories without a trailing separator. A null LayerPath skips the image layer. A type
	  * not handled below leaves every field unchanged.
	  */
	 public void SetMap(MapLayer.LayerType  maptype,String dataPath,String LayerPath) throws mapException
	 {
		if(curMapViewType != QualelinType.OnLineType)
		{
			if(maptype == LayerType.Qualelin_Vector_HDF) 
			{
				if(_ldVectorMap!= null)
					_ldVectorMap.ClearMyTypeCache();
				_ldVectorMap = new QualelinMapLayer(maptype,dataPath+"/");
				if(LayerPath!=null)
					_ldVectorMap.setImageLayer(LayerPath+"/");
			} 
			
			// This if is not chained to the vector branch above, but the types are distinct, so a
			// call still builds at most one layer.
			if(maptype == LayerType.Qualelin_Satellite_HDF)
			{
				if(_ldSatelliteMap!= null)
					_ldSatelliteMap.ClearMyTypeCache();
				_ldSatelliteMap = new QualelinMapLayer(maptype,dataPath+"/");
				if(LayerPath!=null)
					_ldSatelliteMap.setImageLayer(LayerPath+"/");
			}  
			else if(maptype == LayerType.GoogleMapChina)
			{
				if(_googleMapChina!= null)
					_googleMapChina.ClearMyTypeCache();
				_googleMapChina = new GoogleMapLayer("Google", false, maptype,dataPath+"/");
				if(LayerPath!=null)
					_googleMapChina.setImageLayer(LayerPath+"/");
			}
			else if(maptype == LayerType.GoogleHybridChina)
			{
				if(_googleHybridChina!= null)
					_googleHybridChina.ClearMyTypeCache();
				_googleHybridChina = new GoogleMapLayer("Google", false, maptype,dataPath+"/");
				if(LayerPath!=null)
					_googleHybridChina.setImageLayer(LayerPath+"/");
			}
		}
		else
		{
			// On a mode mismatch the exception is caught and only printed right here. The caller
			// gets a normal return and no layer is replaced.
			try {
				throw new Exception("访问数据与在线类型不匹配");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	 }
	 
	  /**
	   * Online overload: only the Qualelin vector and satellite types are handled, each backed by
	   * the cache directory given. No "/" is appended here, unlike the offline overload.
	   */
	  public void SetMap(MapLayer.LayerType maptype, String cachPath) throws mapException {
		if (curMapViewType == QualelinType.OnLineType)
		{
			if (maptype == LayerType.Qualelin_Vector_HDF)
			{
				if (_OnlineVectorMap != null)
					_OnlineVectorMap.ClearMyTypeCache();

				_OnlineVectorMap = new QualelinOnlineMapLayer(maptype, cachPath);
			}
			
			else if (maptype == LayerType.Qualelin_Satellite_HDF)
			{
				if ( _OnlineSatelliteMap != null)
				 _OnlineSatelliteMap.ClearMyTypeCache();

				_OnlineSatelliteMap = new QualelinOnlineMapLayer(maptype,cachPath);
			}
		}
		else
		{
			try {
				throw new Exception("访问数据在线类型不匹配");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	 }
	 

     /**
      * 
      * @param maptype 图层类型
      * @throws mapException 
      * @return 始终返回false
      */
	  public boolean toOtherCity(LayerType maptype) throws mapException {
		if (curMapViewType == QualelinType.OnLineType) 
		{
			if (maptype == LayerType.Qualelin_Vector_HDF)
			{
				if (_OnlineVectorMap != null)
				{
					if (_curMap != null) _OnlineVectorMap.showImglayer(_curMap.bShowImgLayer);
					_curMap = _OnlineVectorMap;
					resize(displayWidth, displayHeight);
				}
			} 
			else if (maptype == LayerType.Qualelin_Satellite_HDF)
			{
				if ( _OnlineSatelliteMap != null)
				{
					if (_curMap != null) _OnlineSatelliteMap.showImglayer(_curMap.bShowImgLayer);
					_curMap = _OnlineSatelliteMap;
					resize(displayWidth, displayHeight);
				}
			}  
		}
		else 
		{
			if (maptype == LayerType.Qualelin_Vector_HDF) 
			{
				if (_ldVectorMap != null)
				{
					if (_curMap != null) _ldVectorMap.showImglayer(_curMap.bShowImgLayer);
			        _curMap = _ldVectorMap;
			        resize(displayWidth, displayHeight);
				}
			} 
			
			else if (maptype == LayerType.Qualelin_Satellite_HDF) 
			{
				if (_ldSatelliteMap != null)
				{
					if (_curMap != null) _ldSatelliteMap.showImglayer(_curMap.bShowImgLayer);
		            _curMap = _ldSatelliteMap;
		            resize(displayWidth, displayHeight);
				}
			}  
			
			else if (maptype == LayerType.GoogleMapChina) 
			{
				if(_googleMapChina!= null)
				{
					if (_curMap != null) _googleMapChina.showImglayer(_curMap.bShowImgLayer);
					_curMap = _googleMapChina;
					resize(displayWidth, displayHeight);
				}

			}
			
			else if (maptype == LayerType.GoogleHybridChina) 
			{
				if (_googleHybridChina != null) {
					if (_curMap != null) _googleHybridChina.showImglayer(_curMap.bShowImgLayer);
					_curMap = _googleHybridChina;
					resize(displayWidth, displayHeight);
				}
			}
		}
      
      if (mapListener != null) {
            mapListener.needRepaint();
        }
        return false;
	  }
     /**
      *	图层类型转换
      * @param maptype  图层类型
      * @return 始终返回true
      * @throws mapException 
      */
     public  boolean SetVisableLayer(LayerType  maptype) throws mapException 
     {
    	if(curMapViewType == QualelinType.OnLineType)
    	{
    		if(maptype == LayerType.Qualelin_Vector_HDF){
    			if(_OnlineVectorMap != null){
    				if(_curMap!=null)
    				{
    					_OnlineVectorMap.setCenter(_curMap.getCenter());
    					
    					int curZoom = _curMap.getZoom();
    					if(curZoom < _OnlineVectorMap._zoomMin){
    						curZoom = _OnlineVectorMap._zoomMin;
    					}else if(curZoom > _OnlineVectorMap._zoomMax){
    						curZoom = _OnlineVectorMap._zoomMax;
    					}
    					_OnlineVectorMap.setZoom(curZoom);
    					_OnlineVectorMap.showImglayer(_curMap.bShowImgLayer);
    				}
    				_curMap = _OnlineVectorMap;
    				// The new layer has not been sized yet, so it takes the last known view size
    				// here.
    				resize(displayWidth, displayHeight);
    			}
    		}else if(maptype == LayerType.Qualelin_Satellite_HDF){
    			if(_OnlineSatelliteMap != null){
    				if(_curMap!=null)
    				{
    					_OnlineSatelliteMap.setCenter(_curMap.getCenter());
     					
     					int curZoom = _curMap.getZoom();
     					if(curZoom < _OnlineSatelliteMap._zoomMin){
     						curZoom = _OnlineSatelliteMap._zoomMin;
     					}else if(curZoom > _OnlineSatelliteMap._zoomMax){
     						curZoom = _OnlineSatelliteMap._zoomMax;
     					}
     					_OnlineSatelliteMap.setZoom(curZoom);
     					_OnlineSatelliteMap.showImglayer(_curMap.bShowImgLayer);
     				}
    				_curMap = _OnlineSatelliteMap;
    				resize(displayWidth, displayHeight);
    			}
    		} 
    	}		
    	else
    	{
    		if (maptype == LayerType.Qualelin_Vector_HDF)
    		{
    			 if (_ldVectorMap != null)
    			 {
    				 if(_curMap!=null)
    				 {
    					 _ldVectorMap.setCenter(_curMap.getCenter());
    					 
    					 int curZoom = _curMap.getZoom();
     					if(curZoom < _ldVectorMap._zoomMin){
     						curZoom = _ldVectorMap._zoomMin;
     					}else if(curZoom > _ldVectorMap._zoomMax){
     						curZoom = _ldVectorMap._zoomMax;
     					}
     					_ldVectorMap.setZoom(curZoom);
     					_ldVectorMap.showImglayer(_curMap.bShowImgLayer);
    				 }
    			   _curMap = _ldVectorMap;
    			   resize(displayWidth, displayHeight);
    			 }
    		}
    		else if (maptype == LayerType.Qualelin_Satellite_HDF) 
    		{
    			if ( _ldSatelliteMap != null)
    			{
    				 if(_curMap!=null)
    				 {
    					 _ldSatelliteMap.setCenter(_curMap.getCenter());
    					 int curZoom = _curMap.getZoom();
      					 if(curZoom < _ldSatelliteMap._zoomMin){
      						curZoom = _ldSatelliteMap._zoomMin;
      					}else if(curZoom > _ldSatelliteMap._zoomMax){
      						curZoom = _ldSatelliteMap._zoomMax;
      					}
      					_ldSatelliteMap.setZoom(curZoom);
      					_ldSatelliteMap.showImglayer(_curMap.bShowImgLayer);
    				 }
    				 
    				_curMap = _ldSatelliteMap;
    				resize(displayWidth, displayHeight);
    			 }
    		}
    		else if(maptype == LayerType.GoogleMapChina)
    		{
    			if (_googleMapChina != null) 
    			{
    				if(_curMap!=null)
    				{
    					_googleMapChina.setCenter(_curMap.getCenter());
    				
     					 int curZoom = _curMap.getZoom();
      					 if(curZoom < _googleMapChina._zoomMin){
      						curZoom = _googleMapChina._zoomMin;
      					}else if(curZoom > _googleMapChina._zoomMax){
      						curZoom = _googleMapChina._zoomMax;
      					}
      					_googleMapChina.setZoom(curZoom);
      					_googleMapChina.showImglayer(_curMap.bShowImgLayer);
    				}
    				_curMap = _googleMapChina;
    				resize(displayWidth, displayHeight);
    			}
    		}
    		else if (maptype == LayerType.GoogleHybridChina) 
    		{
    			if(_googleHybridChina != null)
    			{
    				if(_curMap!=null)
    				{
    					_googleHybridChina.setCenter(_curMap.getCenter());
    					
    					int curZoom = _curMap.getZoom();
      					if(curZoom < _googleHybridChina._zoomMin){
      						curZoom = _googleHybridChina._zoomMin;
      					}else if(curZoom > _googleHybridChina._zoomMax){
      						curZoom = _googleHybridChina._zoomMax;
      					}
      					_googleHybridChina.setZoom(curZoom);
      					_googleHybridChina.showImglayer(_curMap.bShowImgLayer);
    				}
    				_curMap = _googleHybridChina;
    				resize(displayWidth, displayHeight);
    			}
    		}
    	}
      // The repaint request is sent even when the target layer was missing and nothing changed.
      if (mapListener != null) {
         mapListener.needRepaint();
       }
        return true;
    }
     
     
     /**
      * 设置当前视图大小
      * @param width
      * @param height
      */
     public void resize(int width, int height) {
          if (_curMap != null) {
             _curMap.setLayerSize(width, height);
         }
         if (width != 0 && height != 0) {
             initBtnManager(width, height);
         }
         displayWidth = width;
         displayHeight = height;
     }
     
     /**
      * 获取当前视图宽度
      * @return displayWidth
      */
     public int getWidth() {
          return displayWidth;
     }
     
     /**
      * 获取当前视图高度
      * @return displayHeight
      */
    public int getHeight() {
         return displayHeight;
     }
    
    /**
     * 设置中心点
     * @param  double lon, double lat, int zoom
     */
    public void setMiddlePoint(double lon, double lat, int zoom) {
        // Wraps the coordinates as lon then lat, the order PointD is built with here.
        setMiddlePoint(new PointD(lon, lat), zoom);
    }
    
    /**
     * 设置地图监听器
     * @param MapViewListener paramMapListener
     */
    public void setMapListener(MapViewListener paramMapListener) {
          mapListener = paramMapListener;
     }
    
    /**
     * 设置Item监听器
     */
    public void setOnMapElementListener(OnMapItemListener ItemListener) {
		mapItemListener = ItemListener;
	}

    /**
     * 设置中心点
     * @param PointD point, int zoom
     */
    public void setMiddlePoint(PointD point, int zoom) {
          // Needs an active layer. There is no null check, unlike paint.
          _curMap.setCenter(point, zoom);
     }
    
    /**
     * 设置中心点
     * @param PointD Point
     */
     public void setMiddlePoint(PointD paramLonLatPoint) {
          _curMap.setCenter(paramLonLatPoint);
     }
     
     /** 
     * 地图当前视图绘制功能
     * @param Canvas
     */
     public void paint(Canvas Painter)
     {
    	if(_curMap!=null) 
    		_curMap.Draw(Painter);
    	
    }

     /** 
     * 地图放大
     */
    public void zoomIn() {
        _curMap.zoomIn();
        
        ControlBtn btn = BtnManager.getBtnByTag("ZOOMIN");
        btn.setOperationMode(OperationMode.normal);
        if (_curMap.getZoom() == _curMap._zoomMax)
        {
            btn.setOperationMode(OperationMode.disable);
        }
        else
        {
            if (mapListener != null)
                mapListener.mapZoomIn();

            ControlBtn btnOut = BtnManager.getBtnByTag("ZOOMOUT");
            btnOut.setOperationMode(OperationMode.normal);
        }
     }
     
    /**
     * 地图缩小
     */
    public void zoomOut() {
       // Mirror of zoomIn: ZOOMOUT is disabled at the minimum zoom, and otherwise ZOOMIN is
       // re-enabled.
       _curMap.zoomOut();
       
       ControlBtn btn = BtnManager.getBtnByTag("ZOOMOUT");
       btn.setOperationMode(OperationMode.normal);
       if (_curMap.getZoom() == _curMap._zoomMin)
       {
    	   btn.setOperationMode(OperationMode.disable);
       }
       else
       {
           if(mapListener != null)
           mapListener.mapZoomOut();

           ControlBtn btnIn = BtnManager.getBtnByTag("ZOOMIN");
           btnIn.setOperationMode(OperationMode.normal);
       }
    }
     /**
      * 清除地图缓存数据
      */
    public void cleanMapBuffer()
  	{
  		if(_ldVectorMap!= null)
  			_ldVectorMap.ClearMyTypeCache();
  		if(_ldSatelliteMap!= null)
  			_ldSatelliteMap.ClearMyTypeCache();
  		if(_googleMapChina!= null)	
  			_googleMapChina.ClearMyTypeCache();
  		if(_googleHybridChina!= null)	
  			_googleHybridChina.ClearMyTypeCache();
  		
  		if(_OnlineVectorMap!= null)
  			_OnlineVectorMap.ClearMyTypeCache();
  		if(_OnlineSatelliteMap!= null)
  			_OnlineSatelliteMap.ClearMyTypeCache();
  	}
    
    /**
     * Set by pointerMove once the finger leaves the tap radius. handleItemOrMapClick reads it so
     * that a drag is not reported as a map click.
     */
    public boolean bMove = false;
    private Point _DraggedPt;
    Point _PressPt;
    /**
     * Needs pointerDown to have set _PressPt first. Moving 10 pixels or more from the press point
     * counts as a drag: a move from (0,0) to (6,8) has distance exactly 10, which is not under 10,
     * so bMove becomes true and every item is deselected.
     */
    public void pointerMove(int x, int y)
    {
    	_DraggedPt=new Point(x, y);
    	if(!PointsContains(_PressPt, _DraggedPt, 10))
        {
    		bMove = true;
    		setAllItemUnSelect();
        }
    }
    
    
    /**
     * Starts a gesture: it records the press point and resets the drag flag. It returns the
     * rectangle the caller should redraw, or null. A disabled button returns its rectangle right
     * away, without the pressed look and without checking labels. Otherwise a hit on a selected
     * item's label overrides the return value with the label rectangle.
     */
    public Rect pointerDown(int x, int y) {
    	_PressPt=new Point(x, y);
    	bMove = false;
    	String keyStr = BtnManager.getControlAction(x, y);
    	Rect ret = null;
    	if(keyStr!=null)
        {
    		ControlBtn btn = BtnManager.getBtnByTag(keyStr);
    		ret = btn.getDstRect();
    		if(btn.getOperationMode() == OperationMode.disable)
    			return ret;
    		
    		btn.setOperationMode(OperationMode.press);
        }

     	 
    	 
    	 String itemKey = getTrackItemLabelByPt(x, y);
    	 if(itemKey != null)
    	 {
    		 // The cast holds because getTrackItemLabelByPt only returns keys of PicturePoint
    		 // items.
    		 PicturePointItem item =  (PicturePointItem)getItemByIndex(itemKey);
    		 item.bLabelRectPress = true;
    		 ret = item.getLabelRect();
    	 }
    	 
    	 return ret; 
    }
    
    

    /**
     * Ends a gesture. A button under the finger takes priority and returns right away. The two
     * zoom buttons and the image on/off pair are handled here, and any other tag is passed to
     * mapButtonCheck. Next, a selected item's label is treated as a label click. Only when neither
     * matches are all buttons released and the tap is resolved against items or the map.
     */
    public Rect pointerUp(int x, int y)
    {
    	Rect ret = null;
    	String keyStr = BtnManager.getControlAction(x, y);
        if(keyStr != null)
        {
        	ControlBtn btn = BtnManager.getBtnByTag(keyStr);
        	btn.setOperationMode(ControlBtn.OperationMode.normal);
        	ret = btn.getDstRect();
        	
        	// Tags are compared with ==, so this matches only when getControlAction returns the
        	// same String instances used as these literals.
        	if(keyStr == "ZOOMIN")
        	{
        		if (_curMap.getZoom() == _curMap._zoomMax)
        		{
        			btn.setOperationMode(ControlBtn.OperationMode.disable);
        		}
        		else
        		{
        			zoomIn();
        			if (mapListener != null)
        				mapListener.mapZoomIn();

        			ControlBtn btnOut = BtnManager.getBtnByTag("ZOOMOUT");
        			btnOut.setOperationMode(ControlBtn.OperationMode.normal);
        		}
        	}
        	else if(keyStr == "ZOOMOUT")
        	{
        		if (_curMap.getZoom() == _curMap._zoomMin)
        		{
        			btn.setOperationMode(ControlBtn.OperationMode.disable);
        		}
        		else
        		{

        			zoomOut();
        			if (mapListener != null)
        				mapListener.mapZoomOut();

        			ControlBtn btnIn = BtnManager.getBtnByTag("ZOOMIN");
        			btnIn.setOperationMode(ControlBtn.OperationMode.normal);
        		}
        	}
        	else if(keyStr == "MENIMG")
        	{
        		if (mapListener != null)
        			mapListener.mapImageLayerShow();

        		btn.setShowMode(ControlBtn.ShowMode.HIDE);
        		ControlBtn nImgBtn = BtnManager.getBtnByTag("MENNOIMG");
        		if (nImgBtn != null)
        			nImgBtn.setShowMode(ControlBtn.ShowMode.SHOW);
        	}
        	else if(keyStr == "MENNOIMG")
        	{
        		if (mapListener != null)
        			mapListener.mapImageLayerHide();

        		btn.setShowMode(ControlBtn.ShowMode.HIDE);
        		ControlBtn ImgBtn = BtnManager.getBtnByTag("MENIMG");
        		if (ImgBtn != null)
        			ImgBtn.setShowMode(ControlBtn.ShowMode.SHOW);
        	}
        	else
        	{
        		if (mapListener != null)
        			mapListener.mapButtonCheck(btn);
        	}
        	return ret;
        }
        
        String  itemKey = getTrackItemLabelByPt(x, y);
        if(itemKey != null)
        {
        	TrackingItem item = getItemByIndex(itemKey);
       	  	item.bLabelRectPress = false;
       	  	ret = item.getLabelRect();
     	  
       	  	// ItemLabelClicked fires only for the selected item, the one with bUseRect set.
       	  	if(mapItemListener != null && item.bUseRect)
       	  		mapItemListener.ItemLabelClicked(item);
        }
        else
        {
        	BtnManager.setAllBtnRelease();
        	handleItemOrMapClick(x, y);
        }
        return ret;
    }
    
    /**
     * A hit on an item with bcheckPoint set makes it the only selected item and reports it. A hit
     * on an item without that flag falls through and is treated as a map click. A map click is
     * reported only when the gesture was not a drag, converting the tap pixel to map coordinates.
     */
    private void handleItemOrMapClick(int x, int y)
    {
    	String keyId =  getTrackItemByPt(x, y);
        TrackingItem item = null;
    	boolean bcheck = false;
    	if(keyId != null)
      		{
      		item = getItemByIndex(keyId);
      		bcheck = item.bcheckPoint;
      		}
    	
    	if(keyId!= null && bcheck)
    	{
    		setAllItemUnSelect();
    		item.bUseRect = true;
    		
    		if(mapListener!=null)
    			mapListener.needRepaint();
    		if(mapItemListener!=null)
    			mapItemListener.ItemClicked(item);
    	}
    	else if(mapListener!=null && !bMove)
    	{
    		PointD ptD = _curMap.fromPixels(x, y);
    		mapListener.mapClicked(ptD);
    	}
    }

     /**
      * 两点距离小于阈值时视为同一点
      */
     public boolean PointsContains(Point pt0, Point pt1, int Threshold) {
            int sx = pt0.x - pt1.x;
            int sy = pt0.y - pt1.y;
            if (Math.sqrt(sx * sx + sy * sy) < Threshold) {
                return true;
            }
            return false;
    }
    
     /**
      * 获取地图当前点上点集
      * @param Point _upPt
      * @return PointD
      */
     public PointD fromPixels(Point _upPt){
    	return _curMap.fromPixels(_upPt);
     }
     
     /**
   	 * 获取地图当前点上点集
   	 * @param int x, int y
   	 * @return PointD
   	 */
     public PointD fromPixels(int x, int y){
        return _curMap.fromPixels(x, y);
     }
     
     /**
      * 
      * @param PointD PtD
      * @return Point
      */
     public Point toPixels(PointD PtD){
    	return _curMap.toPixels(PtD);
     }
     
     /** 
      * 获取地图当前中点
      * @return PointD
      */
     public PointD getCenter() { 
    	return _curMap.getCenter();
     }
    
     /**
      * 设置中点
      */
     public void setCenter(double lon, double lat) {
    	 _curMap.setCenter(lon,lat);
     }
     
     /**
      * 获取当前地图
      */
     public MapLayer getCurMapLayer()
     {
    	 return _curMap;
     }
     
     /**
     *  设置象素比例
     */
    public void setDpiScale(double dpix, double dpiy) {
        // Scales relative to Android's baseline density of 160 dpi, so a 320 dpi screen passes 2.0
        // to the layer.
        _curMap.setDpiScale(dpix / DisplayMetrics.DENSITY_DEFAULT, dpiy / DisplayMetrics.DENSITY_DEFAULT);
    }
    
    /** 
     * 显示地图图片
     */
     public void showImglayer(boolean bshow)
     {
        ControlBtn ImgBtn = BtnManager.getBtnByTag("MENIMG");
        ControlBtn noImgBtn = BtnManager.getBtnByTag("MENNOIMG");
        if (bshow)
        {
            if (ImgBtn != null)
                ImgBtn.setShowMode(ControlBtn.ShowMode.SHOW);
            if (noImgBtn != null)
                noImgBtn.setShowMode(ControlBtn.ShowMode.HIDE);
        }
        else
        {
            if (ImgBtn != null)
                ImgBtn.setShowMode(ControlBtn.ShowMode.HIDE);
            if (noImgBtn != null)
                noImgBtn.setShowMode(ControlBtn.ShowMode.SHOW);
        }
        _curMap.showImglayer(bshow);
         if (mapListener != null)
         {
           mapListener.needRepaint();
         }
    }
     
    /**
     * 获取当前图层类别
     */
     public LayerType getLayerType()
     {
    	return _curMap._layerType;
     }
     
     /**
      * 获取当前图层缩放度
      */
     public int getZoom()
     {
    	return _curMap.getZoom();
     }
     
     /*
      * 设置当前地图缩放等级
      */ 
    public void setZoom(int lev)
    {
    	_curMap.setZoom(lev);
    }


     
     
   	 /**
   	  * Keyed by the string form of each item's idKey. It is a HashMap, so iteration order, and
   	  * with it hit-test priority and draw order within a type, is unspecified.
   	  */
   	 private  Map<String,TrackingItem>  m_drawVector;
   	 
     /**
      * 添加TrackItem
      */
     public void AddItem(TrackingItem pItem) 
     {
    	
    	 m_drawVector.put(String.valueOf(pItem.idKey), pItem);
         if(mapListener != null)
           mapListener.needRepaint();
     }
     
     
     /**
      * 删除TrackItem
      */
     public void RemoveItem(String id)
     {
    	 // A missing id is ignored, but a repaint is still requested.
    	 if(m_drawVector.containsKey(id)){
    		 m_drawVector.remove(id);
    	 }
    	 	if(mapListener != null)
             mapListener.needRepaint();
     }
     
     
     /**
      * 删除所有TrackItem
      */
     public void RemoveAllItem()
     {
    	 m_drawVector.clear();
    	 if(mapListener != null)
             mapListener.needRepaint();
     }
   
     /**
      * 获取Item个数
      */
     public int getItemCount()
     {
    	return m_drawVector.size();
     }
     
     /**
      * 获取Item实例
      */
     public TrackingItem getItemByIndex(String id)
     {    	 
    	 TrackingItem item = null;
    	 if(m_drawVector.containsKey(id))
    		 item = m_drawVector.get(id);
    	  
         return item;
     }
     
     /**
      * Clears the selection, label-pressed and selection-box flags of every item. It runs before a
      * new item is selected so that at most one item keeps bUseRect set.
      */
     public void setAllItemUnSelect() {
         if (m_drawVector.size() <= 0) return;
         Set<String> key = m_drawVector.keySet(); 
         TrackingItem tempItem;
         String rKey;
         Iterator<String> it = key.iterator();
         
         while(it.hasNext()){
        	 rKey = it.next();
        	 tempItem = m_drawVector.get(rKey);
    	     tempItem.bUseRect = false;
    	     tempItem.bLabelRectPress = false;
    	     tempItem.bshowSelectRc = false;
    	 }
     }
     
     /**
      * Returns true when the collection holds at least one item.
      */
     boolean hasItems() {
    	 if(m_drawVector.size()!= 0)
    		 return true;
    	 
         return false;
     }

     /**
      * 判断点是否在Item的控制区域上
      * @param x
      * @param y
      * @return
      */
     public String getTrackItemByPt(int x, int y) {
    	 
         if (m_drawVector.size() <= 0) return null;
         Point pt = new Point(x, y);
         
         Set<String> key = m_drawVector.keySet(); 
         TrackingItem tempItem;
         String rKey;
         Iterator<String> it = key.iterator();
         
         while(it.hasNext()){
        	 rKey = it.next();
        	 tempItem = m_drawVector.get(rKey);
        	 if(tempItem != null){
        		 if(tempItem.contains(pt)){
        			 return tempItem.idKey;        			    	
        		 }
        	 }
    	 }

         return null;
     }

     /**
      * 判断点是否在Item的控制区域上
      * @param x
      * @param y
      * @return
      */
     public String getTrackItemLabelByPt(int x, int y)
     {
    	 String labelText;
    	 TrackingItem tempItem;
    	 CharSequence rKey;
    	 Iterator<String> it;
          
     	if (m_drawVector.size() <= 0)
     	    return null;
     
        Point pt = new Point(x, y);
        
        Set<String> key = m_drawVector.keySet(); 
        it = key.iterator();
        
        while(it.hasNext()){
       	 	rKey = it.next();
       	 	tempItem =  m_drawVector.get(rKey);
       	 	if (tempItem.m_TrackingType == TrackingItem.TrackingType.PicturePoint)
          	{
       	 		PicturePointItem item = (PicturePointItem)tempItem;
              	labelText = item.getLabelName();
              	if (item.labelContains(pt) && labelText != "" && item.bUseRect)
              	    return item.idKey;
       	 }
      }
        return null;
      }

     /**
      * 绘制所有Item
      * @param Painter
      */
     public void DrawTrackingLayer(Canvas Painter)
     {
         if (m_drawVector.size() <= 0) return;

         TrackingItem tempItem;
         String TopKey = "";
         Set<String> key = m_drawVector.keySet(); 
         Map<String,TrackingItem>  tempPictureItem = new HashMap<String,TrackingItem>();
         Iterator<String> it = key.iterator();
         String rKey;
         while(it.hasNext()){
        	rKey = it.next();
        	tempItem =  m_drawVector.get(rKey);
        	if (tempItem.m_TrackingType == TrackingItem.TrackingType.PicturePoint) 
			{
        		tempPictureItem.put(rKey, tempItem);
			}
			else if (tempItem.m_TrackingType == TrackingItem.TrackingType.polyLine) 
			{
				PolyLineItem Item = (PolyLineItem) tempItem;
				Item.draw(Painter);
			}
		}

		if (tempPictureItem.size() <= 0)
			return;

		PicturePointItem picItem;
		key = tempPictureItem.keySet();
		it = key.iterator();
		while (it.hasNext()) {
			rKey = it.next();
			tempItem = tempPictureItem.get(rKey);
			picItem = (PicturePointItem) tempItem;
			// Only the last selected item found is remembered here. The single-selection rule kept
			// by setAllItemUnSelect means normally only one exists.
			if (picItem.bUseRect) {
				TopKey = picItem.idKey;
				continue;
			}
			picItem.draw(Painter);
		}
		if (TopKey != "") {
			tempItem = tempPictureItem.get(TopKey);
			picItem = (PicturePointItem) tempItem;
			picItem.draw(Painter);
		} 
     }
     
     
     /**
      * 判断矩形区域包含的item
      * @param rc
      * @return
      */
     public ArrayList<String> getTrackItemKeysByRect(Rect rc)
     {
      	if (m_drawVector.size() <= 0)
      		return null;
     	
     	 ArrayList<String> keyList = new ArrayList<String>();
     	 TrackingItem tempItem;
         String rKey;
         
         Set<String> key = m_drawVector.keySet();
         Iterator<String> it = key.iterator();
         while(it.hasNext()){
        	rKey = it.next();
        	tempItem =  m_drawVector.get(rKey);
        	if ((tempItem.m_TrackingType == TrackingItem.TrackingType.PicturePoint ))
        	{
        		if(tempItem.contains(rc))
        		keyList.add(rKey);
        	}
         }
        return keyList;  
         
     }
     
     /**
      * Public and null until the first non-zero resize. The wrapper methods below null-check it,
      * but zoomIn, zoomOut, pointerDown, pointerUp and showImglayer do not.
      */
     public ControlBtnManager BtnManager;
     public ControlBtnManager getBtnManager()
     {
    	 return BtnManager;
     }
     
     
     /**
      * Builds the manager once, with its flag set to true, and afterwards only re-lays it out for
      * the new size, so any buttons already added are kept.
      */
     public void initBtnManager(int viewWidth, int viewHeight)
     {
    	 if (BtnManager == null)
    		 BtnManager = new ControlBtnManager(true, viewWidth, viewHeight);
    	 else
    		 BtnManager.setLayOut(viewWidth, viewHeight);
     }
     
     /**
      * 添加控制容器
      */
     public void addControlBtn(ControlBtn btn)
     {
    	 // Buttons added before the first non-zero resize are dropped silently.
    	 if (BtnManager == null ) return;
    	 BtnManager.addControlBtn(btn);
     }
     
     /**
      * The visibility change triggers a repaint request, because it alters what paint draws.
      */
     public void setControlVisable(String controlTag,boolean bshow)
     {
    	 if (BtnManager == null)
    		 
    		 return;
    	 BtnManager.setControlVisable(controlTag, bshow);
    	 
         if (mapListener != null)
         {
           mapListener.needRepaint();
         }
     }
     
     public void btnReLayOut()
     {
    	   if(BtnManager == null)
        	   return;
    	 
    	   // Uses the size stored by resize, for example after buttons are added or removed.
    	   BtnManager.setLayOut(getWidth(), getHeight());
     }
     
     public ControlBtn getBtnByTag(String BtnlTag)
     {
    	 if(BtnManager == null)
    		return null;
    	 
    	 return BtnManager.getBtnByTag(BtnlTag);   
     }


	/**
	 * Does nothing before the manager exists, and no repaint is requested.
	 */
	public void removeBtnByTag(String tag) {
		if(BtnManager == null)
	    		return ;
	    	 
	    	BtnManager.rmoveControlBtn(tag);  
		
	}
	

     
}
