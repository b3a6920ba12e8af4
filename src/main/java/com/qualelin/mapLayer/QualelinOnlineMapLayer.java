/*
 * Renders a tiled map layer on an Android Canvas, reading each tile as a bitmap from a local
 * SQLite cache. A center point and zoom level define the view, and fromPixels/toPixels turn it
 * into the grid of tiles the Draw method paints. Tiles are looked up first in an in-memory FIFO
 * buffer and then in the database. Tiles missing from both are queued in _DownVector, and
 * _bDownStart is raised so other code can fetch them. Fetched tiles come back through
 * addImageBuffer, which can also store them in the database.
 */
package com.qualelin.mapLayer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.qualelin.map.utils.CommonUtils;
import com.qualelin.types.PointD;
import com.qualelin.types.RectD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;

public class QualelinOnlineMapLayer extends MapLayer{

	// degrees covered by one tile at each zoom level, halved per level
	private double[] _aryLonSteps=new double[18];
	/**
	 * Current view center in degrees, used by fromPixels and toPixels as the point at the middle
	 * of the display.
	 */
	private double _dCenterLon,_dCenterLat;
	private  int _zoomLev;	
	String _datapath;
	/**
	 * Type suffix of every tile key ("map" or "sat"); any layer type other than satellite keeps
	 * "map".
	 */
	private String curTypeKey="map";
	
	String _ImageLayerPath;
	int _maxZoomlev=17;
	int _minZoomlev=0;
	Bitmap noImage=null;
	/**
	 * Largest number of keys kept in _ImageQueue before addImageBuffer evicts the oldest one.
	 */
	public int BUFSIZE=20;
	/**
	 * Decoded tiles keyed "X-Y-Zoom-TypeKey"; _ImageQueue records their insertion order for
	 * eviction.
	 */
	public Map<String, Bitmap> _ImagesBuffer;
	public double SizeDegrees=180;
	public boolean _bDownStart;
	protected Queue<String> _ImageQueue;
	/**
	 * Keys of tiles found neither in the buffer nor in the database during the last Draw.
	 */
	public Vector<String> _DownVector;
	
	private SQLiteDatabase database; 
	
	/**
	 * The data path must have at least three "/" segments. For "/sdcard/a/b" the split gives ["",
	 * "sdcard", "a", "b"]. The first three form "/sdcard/a", and each further segment is created
	 * as a directory, so the database opens at "/sdcard/a/b/MapData.db". A shorter path returns
	 * early and leaves database null.
	 */
	public QualelinOnlineMapLayer(LayerType type,String dataPath)
	{
		super(type);
		if(type == LayerType.Qualelin_Vector_HDF){
			curTypeKey="map";
		}else if(type == LayerType.Qualelin_Satellite_HDF){
			curTypeKey="sat";
		}
		
		_ImagesBuffer=new HashMap<String, Bitmap>();
		_ImageQueue=new LinkedList<String>();
		_DownVector=new Vector<String>();
		_datapath=dataPath;
		
		_aryLonSteps[0]=SizeDegrees;
		_bDownStart=false;
		
		for(int i=1;i<18;i++)
		{
			_aryLonSteps[i]=_aryLonSteps[i-1]/2;
		}
		
		noImage=CommonUtils.createImage("/drawImage/noMap.PNG").getBitmap();
		
		String dataMapPath="";
		String[] pathSegments=dataPath.split("/");
		if(pathSegments.length<3){
			try {
				throw new Exception("缓存数据路径不正确");
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
		
		dataMapPath=pathSegments[0]+"/"+pathSegments[1]+"/"+pathSegments[2];
		
		for(int ii=3;ii<pathSegments.length;ii++){
			dataMapPath+="/"+pathSegments[ii];
			
			File f=new File(dataMapPath);
			if(!f.exists()){
				f.mkdirs();
			}
		}
		
		dataMapPath+="/MapData.db";
		
		database=SQLiteDatabase.openOrCreateDatabase(dataMapPath, null);  
		if(database != null){
			String titleName="Tiles";
			// Tiles holds tile coordinates and TilesData holds the image bytes; Draw pairs the two
			// tables by equal id.
			String chSql="CREATE TABLE IF NOT EXISTS "+titleName+"( id INTEGER PRIMARY KEY, X INTEGER,Y INTEGER,Zoom INTEGER,Type INTEGER)";
			database.execSQL(chSql);
			
			String dataName="TilesData";
			chSql="CREATE TABLE IF NOT EXISTS "+dataName+"( id INTEGER PRIMARY KEY, Tile BLOB)";
			database.execSQL(chSql);
		}else{
			try {
				throw new Exception("创建或打开数据库失败");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public void setImageLayer(String LayerPath) {
		_ImageLayerPath=LayerPath;
	};
	
	@Override
	public void showImglayer(boolean bshow) {
		bShowImgLayer=bshow;
	}

	@Override
	public boolean isShowImglayer(){
		return bShowImgLayer;
	}
	@Override
	public void Draw(Canvas Painter) {		
		
		PointD lt=fromPixels(0, 0);
		int w=Painter.getWidth();
		int h=Painter.getHeight();
		PointD rb=fromPixels(w,h);
		// Zoom 0 spans 180 degrees per tile and each level halves it. At zoom 1 (step 90), a view
		// edge at longitude 10 gives tile X floor((10+180)/90) = 2.
		double step=getCurStep();
		if(step==0 || lt==null || rb==null){
			return;
		}
		
		int tileMinX=(int)Math.floor((lt.getLon()+180)/step);
		int tileMinY=(int)Math.floor((rb.getLat()+90)/step);
		int tileMaxX=(int)Math.floor((rb.getLon()+180)/step);
		int tileMaxY=(int)Math.floor((lt.getLat()+90)/step);
		// Reset on every frame and raised at the end only if any tile is still waiting in
		// _DownVector.
		_bDownStart=false;
		for(int i=tileMinY;i<= tileMaxY;i++)
		{
			for(int j=tileMinX;j<=tileMaxX;j++)
			{
				// Bottom-left corner of tile (j, i) in degrees.
				PointD pointd=new PointD((j*step-180),i*step-90);
				String tileStr=String.valueOf(j)+ "-" +String.valueOf(i)+ "-"+String.valueOf(_zoomLev)+ "-"+curTypeKey;
				
				Point point=toPixels(pointd);				
								
				// toPixels placed the tile's bottom edge, so moving up one scaled tile height
				// gives the top-left corner for the destination rectangle.
				point.y=(int)(point.y-_ImageSize*dpiScaleX);
				Rect disRect=new Rect(point.x,point.y,point.x + (int)(_ImageSize*dpiScaleX),point.y + (int)(_ImageSize*dpiScaleX));
				Rect srcRect=new Rect(0,0,_ImageSize,_ImageSize);
				
				if(_ImagesBuffer.containsKey(tileStr)){
					
					Bitmap bmp=_ImagesBuffer.get(tileStr);
					if(bmp!=null)
						Painter.drawBitmap(bmp,srcRect,disRect,null);
					else{
						if(noImage!=null)
							Painter.drawBitmap(noImage,srcRect,disRect,null);
					}
				}else{
					CommonUtils.LogShow("read DB start");
					
					String chSql="";
					int type=-1;
					if(curTypeKey.equals("map")){
						type=9990;
					}else if(curTypeKey.equals("sat")){
						type=9991;
					}else{
						break;
					}
					
					chSql="select Tile from TilesData where id in (select id from tiles where X = "+String.valueOf(j)+" and Y = " +
							String.valueOf(i)+" And Zoom =" +String.valueOf(_zoomLev)+" And Type = "+ String.valueOf(type)+")";
					
					Cursor cur=database.rawQuery(chSql, null);
					if(cur.getCount() <=0)
					{
						if(noImage!=null)
							Painter.drawBitmap(noImage,srcRect,disRect,null);
						
						// Removes entries from index size-19 down to 0. A vector of 20 loses its
						// first two entries, so after the add below it holds at most 19 keys.
						int len=_DownVector.size()-19;
						
						for(;len>=0;len--){
							_DownVector.remove(len);
						}
						
						if(!_DownVector.contains(tileStr)){
							_DownVector.add(tileStr);
						}
					}
					else{
						cur.moveToFirst();
						int dataIdx=cur.getColumnIndex("Tile");
											
						byte[] databyte=cur.getBlob(dataIdx);
						
						Bitmap bmp=BitmapFactory.decodeByteArray(databyte, 0, databyte.length);
						
						CommonUtils.LogShow("read DB end");
						
						if(bmp!=null){
							Painter.drawBitmap(bmp,srcRect,disRect,null);
							// Buffered without writing, since the tile came from the database.
							addImageBuffer(tileStr, bmp,false);
						}
						else{
							Painter.drawBitmap(noImage,srcRect,disRect,null);
						}
					}
					
					cur.close();
									
				}
				
				// The overlay tile for the same cell uses key suffix "imagelayer" and type 9992,
				// and is drawn over the base tile.
				if(bShowImgLayer){
					
					String imgLayerKey="imagelayer";
					
					String imgTileStr=String.valueOf(j)+ "-" +String.valueOf(i)+ "-"+String.valueOf(_zoomLev)+ "-"+imgLayerKey;
				    
				    if(_ImagesBuffer.containsKey(imgTileStr)){
				    	Bitmap bmp=_ImagesBuffer.get(imgTileStr);
				    	
				    	if(bmp!=null){
				    		Painter.drawBitmap(bmp,srcRect,disRect,null);
				    	}
				    }
				    else{
				    	CommonUtils.LogShow("read DB start");
					    	
						String chSql="";
						
						int type=9992;
					    
						chSql="select Tile from TilesData where id in (select id from tiles where X = "+String.valueOf(j)+" and Y = " +
									String.valueOf(i)+" And Zoom =" +String.valueOf(_zoomLev)+" And Type = "+ String.valueOf(type)+")";
						
					
						Cursor cur=database.rawQuery(chSql, null);
						if(cur.getCount() > 0)
						{
							cur.moveToFirst();
							int dataIdx=cur.getColumnIndex("Tile");
												
							byte[] databyte=cur.getBlob(dataIdx);
							
							Bitmap bmp=BitmapFactory.decodeByteArray(databyte, 0, databyte.length);
							
							CommonUtils.LogShow("read DB end");
							
							if(bmp!=null){
								Painter.drawBitmap(bmp,srcRect,disRect,null);
								addImageBuffer(imgTileStr, bmp,false);
							}
							else{
								Painter.drawBitmap(noImage,srcRect,disRect,null);
							}
					    }
						else{
							// Appended once, without the trimming used for base tiles.
							if(!_DownVector.contains(imgTileStr)){
								_DownVector.add(imgTileStr);
							}
						}
						
						cur.close();
					}
			  }
			}			 
		}
		
		if(_DownVector.size()>0)
		 {
			 _bDownStart=true;
		 }
	}
	
	public void Draw(Canvas Painter,RectD srcRect) {
	}
	
	/**
	 * The Tiles.Type number stored for a key's type word; an unknown word gives 0.
	 */
	private static int tileType(String typeKey){
		int type=0;
		if(typeKey.equals("map")){
			type=9990;
		}else if(typeKey.equals("sat")){
			type=9991;
		}else if(typeKey.equals("imagelayer")){
			type=9992;
		}
		return type;
	}
	
	/**
	 * The key must be "X-Y-Zoom-TypeKey" with integer X, Y and Zoom when bInsertDB is true. An
	 * unknown TypeKey is stored as type 0.
	 */
	public void addImageBuffer(String key,Bitmap bmp,boolean bInsertDB){
		
		if(bInsertDB){
			CommonUtils.LogShow("Save DB start");
			String[] val=key.split("-");
			ContentValues cv=new ContentValues(); 
			cv.put("X", Integer.parseInt(val[0]));
			cv.put("Y", Integer.parseInt(val[1]));
			cv.put("Zoom", Integer.parseInt(val[2]));
			
			cv.put("Type", tileType(val[3]));
			
			// Draw matches TilesData.id to Tiles.id, so rows pair up only while every insert
			// writes both tables in this order.
			database.insert("Tiles", null, cv);
			cv.clear();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
			
			cv.put("Tile", baos.toByteArray());
			
			database.insert("TilesData", null, cv);
			
			CommonUtils.LogShow("Save DB end");
		}
		
		// FIFO eviction: once the queue exceeds BUFSIZE, the oldest key is dropped before the new
		// one is added, so the queue peaks at BUFSIZE+1. Re-adding an existing key queues it twice
		// but replaces the map entry.
		if(_ImageQueue.size()>BUFSIZE){
			String rKey=_ImageQueue.poll();
			if(rKey != null){
				_ImagesBuffer.remove(rKey);
			}
		}
		_ImageQueue.offer(key);
		_ImagesBuffer.put(key, bmp);
	}
	
	@Override
	public void ClearMyTypeCache(){
		if(database!=null){
			database.close();
		}
		
		// Keys are copied to a list first so that removing entries does not disturb iteration over
		// the live key set. Any exception ends the clearing silently.
		Set<String> key=_ImagesBuffer.keySet();
		try{
			ArrayList<String> keyList=new ArrayList<String>();
			
			Iterator<String> it=key.iterator();
			while(it.hasNext()){
				String rKey=it.next();
				keyList.add(rKey);
			}
			
			for (int i = 0; i < keyList.size(); i++) {
				Bitmap bmp=_ImagesBuffer.get(keyList.get(i));
				_ImagesBuffer.remove(keyList.get(i));
				if(bmp!=null)
					bmp.recycle();
			}
		}catch(Exception e){
			
		}
	}
	
	@Override
	public  PointD fromPixels(Point pt)
	{
		return fromPixels(pt.x,pt.y);		
	}
	
	@Override
	public  PointD fromPixels(int x,int y)
	{
		if(_zoomLev>_zoomMax || _zoomLev<_zoomMin)
		{
			return null;
		}
		
		// For a width of 480, scale 1, tile size 256 and zoom 1 (step 90), x=480 gives the center
		// longitude plus 240/256*90 = 84.375 degrees. Latitude grows upward, so y is subtracted,
		// and vertical offsets also use dpiScaleX, which keeps pixels square.
		return new PointD(_dCenterLon+(x - disPlayWidth / 2.0)/(_ImageSize*dpiScaleX)*_aryLonSteps[_zoomLev],
						  _dCenterLat-(y - disPlayHeight / 2.0)/(_ImageSize*dpiScaleX)*_aryLonSteps[_zoomLev]);
		
	}
	@Override
	public Point toPixels(double lon,double lat)
	{
		if(_zoomLev>_zoomMax || _zoomLev <_zoomMin)
			return null;
		
		// Inverse of fromPixels: degrees from the center divided by the step give tiles, and
		// multiplying by the scaled tile size gives pixels.
		return new Point((int)(disPlayWidth / 2.0)+(int)((lon-_dCenterLon)/_aryLonSteps[_zoomLev]*(_ImageSize*dpiScaleX)),
				         (int)Math.floor(disPlayHeight / 2.0-(lat-_dCenterLat)/_aryLonSteps[_zoomLev]*(_ImageSize*dpiScaleX)));
	}
	
	@Override
	public Point toPixels(PointD PtD)
	{
		return toPixels(PtD.getLon(),PtD.getLat());
	}
	
	@Override
	public double getCurStep()
	{
		// Returns 1 rather than a real step when the zoom is outside the allowed range.
		if(_zoomLev>_zoomMax || _zoomLev <_zoomMin)
			return 1;
		return _aryLonSteps[_zoomLev];
	}
	
	@Override
	public void setCenter(double lon,double lat)
	{
		_dCenterLon=lon;
		_dCenterLat=lat;
	}
	
	@Override
	public void setCenter(PointD ptd){
		_dCenterLon=ptd.getLon();
		_dCenterLat=ptd.getLat();
	}
	
	@Override
	public void setCenter(double lon,double lat,int zoomlev)
	{
		_dCenterLon=lon;
		_dCenterLat=lat;
		// Out-of-range levels are ignored, as in setZoom, but the center is still updated.
		if(zoomlev <= _zoomMax && zoomlev >= _zoomMin){
			_zoomLev=zoomlev;
		}
	}
	
	@Override
	public void setCenter(PointD ptd,int zoomlev)
	{
		setCenter(ptd.lon, ptd.lat, zoomlev);
	}
	
	@Override
	public PointD getCenter(){
		return new PointD(_dCenterLon,_dCenterLat);
	}
	
	@Override
	public void zoomIn()
	{
		// With the defaults 0..17, zoomIn stops at 17 and zoomOut at 0, the bounds setZoom takes.
		if(_zoomLev<_zoomMax){
			_zoomLev++;
		}

	}
	
	@Override
	public void zoomOut()
	{
		if(_zoomLev>_zoomMin){
			_zoomLev--;
		}
	}
	
	@Override
	public void setZoom(int lev)
	{
	   if(lev<=_zoomMax && lev>=_zoomMin){
		   _zoomLev=lev;
	   }
	}
	
	@Override
	public int getZoom()
	{
		return _zoomLev;
	}
	
	@Override
	public boolean isContainsBmp(String tilekey){
		if(tilekey==null || tilekey.equals("")){
			return false;
		}
		
		if(_ImagesBuffer.containsKey(tilekey)){
			return true;
		}else{
			// key format: X-Y-Zoom-TypeKey
			String[] tileValue=tilekey.split("-");
			
			if(tileValue.length != 4){
				return false;
			}
			
			String type=String.valueOf(tileType(tileValue[3]));
			String chSql="";
			chSql="select Tile from TilesData where id in (select id from tiles where X = ? and Y = ? And Zoom = ? And Type = ?)";
			
			Cursor cur=database.rawQuery(chSql, new String[]{tileValue[0],tileValue[1],tileValue[2],type});
			boolean bFound=cur.getCount() >0;
			cur.close();
			
			return bFound;
		}
	}	
	
}
