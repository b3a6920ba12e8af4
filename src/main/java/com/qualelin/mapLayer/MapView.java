/*
 * Shows a map from a MapControl component as an Android view: it renders into a cached bitmap,
 * lays it over a tiled background image, and draws control buttons, a cross and the centre
 * coordinates on top. Touch events are turned into drags, double-tap zoom, two-finger pinch zoom
 * and a delayed long press. Drags and pinches first move or scale the cached bitmap, and the map
 * is rendered again once the gesture ends. Component callbacks arrive through MapViewListener and
 * are passed on to the MapActiveListener. In online mode a background thread downloads the tiles
 * the current layer queues and asks the UI thread to repaint through a Handler.
 */
package com.qualelin.mapLayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qualelin.Listener.MapActiveListener;
import com.qualelin.Listener.MapViewListener;
import com.qualelin.lcdui.Font;
import com.qualelin.map.utils.CommonUtils;
import com.qualelin.map.utils.ControlBtn;
import com.qualelin.map.utils.ControlBtnManager;
import com.qualelin.types.PointD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MapView extends View implements MapViewListener, Runnable {

	/**
	 * Selects the data mode; only OnLineType makes setMapDataType or the three-argument
	 * Setcomponent start the tile download thread.
	 */
	public enum QualelinType {
		OnLineType, OffLineType
	}

	private QualelinType curMapType = QualelinType.OffLineType;

	private MapControl mapComponent; // 数据内核类

	 public MapView(Context context, MapControl component) {
		super(context);
		Setcomponent(component);
	}

	private MapViewListener appMapListener; // 程序方面的监听
	private MapActiveListener mapActiveClickListener; // 地图点击监听
	private Canvas wrapped; // 包含画布的粘接类

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context) {
		super(context);

	}

	public void setMapDataType(QualelinType maptype) {
		curMapType = maptype;

		if (curMapType == QualelinType.OnLineType) {
			MapThreadStart();
		}
	}

	/**
	 * Latest download thread; each start replaces the reference, so MapThreadStop interrupts only
	 * the most recently started one.
	 */
	Thread th = null;

	private void MapThreadStart() {
		th = new Thread(this);
		if (th != null) {
			th.start();
		}
	}

	private void MapThreadStop() {
		if (th != null) {
			th.interrupt();
		}
	}

	/**
	 * Binds the component and registers this view as its listener. For OnLineType it also hands
	 * the type to the component, loads the background tile image, and starts downloading only when
	 * the key check returns true.
	 */
	public void Setcomponent(MapControl component, QualelinType maptype,
			String urlKey) {
		mapComponent = component;
		mapComponent.setMapListener(this);
		MapToPixel.SetMapControl(component);
		curMapType = maptype;
		if (curMapType == QualelinType.OnLineType) {
			mapComponent.setQualelinMapType(curMapType);
			noImage = CommonUtils.createImage("/drawImage/mapback.png")
					.getBitmap();
			// VerificationKey makes a blocking network request, so this call waits until the
			// request finishes or fails.
			if (VerificationKey(urlKey))
				MapThreadStart();
		}
		int nLineColor = Color.BLUE;
		int nLineWidth = 2;
		int nLineAlpha = 200;

		// One paint, built from the default font's paint, draws both the cross lines and the
		// coordinate text.
		paint = new Paint(Font.getDefaultFont().getTypefacePaint());

		paint.setAntiAlias(true);
		paint.setColor(nLineColor);
		paint.setStrokeWidth(nLineWidth);
		paint.setAntiAlias(true);
		paint.setAlpha(nLineAlpha);
		// 长按事件
		if (mLongPressRunnable == null) {
			// Created once and reused by every postDelayed from ACTION_DOWN, so the same instance
			// may be queued several times.
			mLongPressRunnable = new Runnable() {

				public void run() {
					// mCounter counts pending posts; for example, two presses inside two seconds
					// raise it to 2, the first run drops it to 1 and returns, and only the last
					// run can fire, and only if the finger is still down and has not moved.
					mCounter--;
					if ((mCounter > 0) || isReleased || isMoved)
						return;
					if (mapActiveClickListener != null) {
						mapActiveClickListener.mapLongPress(longPressPt);
					}
					performLongClick();
				}
			};

		}
	}

	/**
	 * Same binding as the three-argument form without a type or key check; it always loads the
	 * background tile image and never starts the download thread.
	 */
	public void Setcomponent(MapControl component) {
		mapComponent = component;
		mapComponent.setMapListener(this);
		MapToPixel.SetMapControl(component);
		int nLineColor = Color.BLUE;
		int nLineWidth = 2;
		int nLineAlpha = 200;

		paint = new Paint(Font.getDefaultFont().getTypefacePaint());

		paint.setAntiAlias(true);
		paint.setColor(nLineColor);
		paint.setStrokeWidth(nLineWidth);
		paint.setAntiAlias(true);
		paint.setAlpha(nLineAlpha);
		noImage = CommonUtils.createImage("/drawImage/mapback.png").getBitmap();
		if (mLongPressRunnable == null) {
			mLongPressRunnable = new Runnable() {

				public void run() {
					mCounter--;
					if ((mCounter > 0) || isReleased || isMoved)
						return;
					if (mapActiveClickListener != null) {
						mapActiveClickListener.mapLongPress(longPressPt);
						// Set only when a listener received the long press, so the following
						// ACTION_UP skips the normal click and drag-release handling.
						bLongCheck=true;
					}
					performLongClick();
				}
			};

		}
	}

	public void SetMapClickListener(MapActiveListener mapListener) {
		mapActiveClickListener = mapListener;
	}

	/*
	 * Called by View when its size has changed.
	 */
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The component must know the new pixel size before the next onDraw renders into a bitmap
		// of that size.
		if (mapComponent != null)
			mapComponent.resize(getWidth(), getHeight());
		invalidate();
	}

	private boolean bTwoMove = false;

	/**
	 * Scale factors for pinch preview; index 9 is 1.0, and the index moves by 2 per detected pinch
	 * step within 0..18.
	 */
	private double[] zoomStep = { 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9,
			1.0, 1.1, 1.2, 1.3, 1.4, 1.5, 1.6, 1.7, 1.8, 1.9, };
	private double _MapScale = 1;

	/**
	 * Cached rendering of the map, reused while dragging or pinching and replaced on every full
	 * redraw.
	 */
	Bitmap memBm = null;

	/**
	 * Both mode values route to OnlineDraw.
	 */
	protected void onDraw(Canvas paramCanvas) {
		if (curMapType == QualelinType.OffLineType)
			OnlineDraw(paramCanvas);
		else
			OnlineDraw(paramCanvas);
	}

	/**
	 * Like OnlineDraw, except that when not pinching it renders the map again on every frame
	 * instead of offsetting the cached bitmap during a drag.
	 */
	private void OffLineDraw(Canvas paramCanvas) {

		if (mapComponent == null)
			return;
		int width = getWidth();
		int height = getHeight();

		Rect srcRect = new Rect(0, 0, width, height);
		Rect disRect = new Rect(0, 0, width, height);
		if (bTwoMove) {
			_MapScale = zoomStep[zoomStepIndex];
			if (_MapScale > 1) {
				disRect = new Rect((width - (int) (width * _MapScale)) / 2,
						(height - (int) (height * _MapScale)) / 2,
						(width + (int) (width * _MapScale)) / 2,
						(height + (int) (height * _MapScale)) / 2);
			} else {
				// When shrinking, the bottom 50 source pixels are left out of the scaled copy.
				srcRect = new Rect(0, 0, width, height - 50);
				disRect = new Rect((width - (int) (width * _MapScale)) / 2,
						(height - (int) (height * _MapScale)) / 2,
						(width + (int) (width * _MapScale)) / 2,
						(height + (int) (height * _MapScale)) / 2);
			}
		} else {

			// The old bitmap is recycled before a new one is allocated so that two full-size
			// buffers are not held at once.
			if (memBm != null) {
				memBm.recycle();
				memBm = null;
			}
			memBm = Bitmap.createBitmap(width, height, Config.RGB_565);

			// The component is resized only when a different Canvas object arrives.
			if (wrapped != paramCanvas) {
				wrapped = paramCanvas;
				mapComponent.resize(getWidth(), getHeight());
			}

			Canvas c = new Canvas(memBm);

			mapComponent.paint(c);
			mapComponent.DrawTrackingLayer(c);

		}
		bZoom = false;
		// The background tiles go first so the map bitmap covers them, and the buttons, cross and
		// coordinates go last so they stay on top.
		drawNoImg(paramCanvas);// 绘制底图
		paramCanvas.drawBitmap(memBm, srcRect, disRect, null);

		if (mapComponent.BtnManager != null)
			mapComponent.BtnManager.drawToCanvas(paramCanvas);
		drawCross(paramCanvas);
		drawJW(paramCanvas);

	}

	// 测试放大画面Graphis
	private void OffLineDrawTest(Canvas paramCanvas) {
		// Variant that renders into a bitmap twice the view's width and height and shows a
		// view-sized window from its middle, so a drag can reveal up to half a view of
		// already-rendered map on each side.
		int width = getWidth();
		int height = getHeight();

		// Window from (w/2, h/2) to (3w/2, 3h/2), the centre of the double-size bitmap.
		Rect srcRect = new Rect(width / 2, height / 2, width * 3 / 2, height
				* 3 / 2);
		Rect disRect = new Rect(0, 0, width, height);
		if (bTwoMove) {
			_MapScale = zoomStep[zoomStepIndex];
			if (_MapScale > 1) {
				disRect = new Rect((width - (int) (width * _MapScale)) / 2,
						(height - (int) (height * _MapScale)) / 2,
						(width + (int) (width * _MapScale)) / 2,
						(height + (int) (height * _MapScale)) / 2);
			} else {
				srcRect = new Rect(0, 0, width, height);
				disRect = new Rect((width - (int) (width * _MapScale)) / 2,
						(height - (int) (height * _MapScale)) / 2,
						(width + (int) (width * _MapScale)) / 2,
						(height + (int) (height * _MapScale)) / 2);
			}
		} else {
			if (!brDraw) {
				srcRect = new Rect(width / 2 + ptMove.x, height / 2 + ptMove.y,
						width * 3 / 2 + ptMove.x, height * 3 / 2 + ptMove.y);
			} else {

				if (memBm != null) {
					memBm.recycle();
					memBm = null;
				}
				memBm = Bitmap
						.createBitmap(2 * width, 2 * height, Config.RGB_565);

				if (wrapped != paramCanvas) {
					wrapped = paramCanvas;
					mapComponent.resize(2 * width, 2 * height);
				}

				Canvas c = new Canvas(memBm);

				mapComponent.paint(c);
				mapComponent.DrawTrackingLayer(c);

			}
		}
		bZoom = false;
		drawNoImg(paramCanvas);// 绘制底图
		paramCanvas.drawBitmap(memBm, srcRect, disRect, null);

		if (mapComponent.BtnManager != null)
			mapComponent.BtnManager.drawToCanvas(paramCanvas);
		drawCross(paramCanvas);
		drawJW(paramCanvas);

	}

	/**
	 * Pixel offset from the press point to the current finger, used to shift the cached bitmap
	 * while dragging.
	 */
	private Point ptMove = new Point(0, 0);
	/**
	 * True means the next draw renders the map again; mouseMove clears it during a drag and
	 * mouseUp sets it back.
	 */
	private boolean brDraw = true;
	private Bitmap noImage;

	/**
	 * Picks one of three paths: pinching scales the cached bitmap about the view centre, dragging
	 * shifts its source window by ptMove, and otherwise the component renders the map and tracking
	 * layer into a new view-sized RGB_565 bitmap.
	 */
	private void OnlineDraw(Canvas paramCanvas) {
		if (mapComponent == null)
			return;
		int width = getWidth();
		int height = getHeight();

		Rect srcRect = new Rect(0, 0, width, height);
		Rect disRect = new Rect(0, 0, width, height);
		if (bTwoMove) {
			_MapScale = zoomStep[zoomStepIndex];
			if (_MapScale > 1) {
				// Example: width 1000 and scale 1.4 give left (1000-1400)/2 = -200 and right
				// (1000+1400)/2 = 1200, so the image spreads past both edges evenly.
				disRect = new Rect((width - (int) (width * _MapScale)) / 2,
						(height - (int) (height * _MapScale)) / 2,
						(width + (int) (width * _MapScale)) / 2,
						(height + (int) (height * _MapScale)) / 2);
			} else {
				srcRect = new Rect(0, 0, width, height - 50);
				disRect = new Rect((width - (int) (width * _MapScale)) / 2,
						(height - (int) (height * _MapScale)) / 2,
						(width + (int) (width * _MapScale)) / 2,
						(height + (int) (height * _MapScale)) / 2);
			}
		} else {
			// Example: press at (100,100) and finger at (130,110) give ptMove (-30,-10), so the
			// source window moves up-left and the picture follows the finger right and down.
			if (!brDraw) {
				srcRect = new Rect(ptMove.x, ptMove
						.y, width + ptMove.x, height + ptMove.y);
			} else {

				if (memBm != null) {
					memBm.recycle();
					memBm = null;
				}
				memBm = Bitmap.createBitmap(width, height, Config.RGB_565);

				if (wrapped != paramCanvas) {
					wrapped = paramCanvas;
					mapComponent.resize(getWidth(), getHeight());
				}

				Canvas c = new Canvas(memBm);

				mapComponent.paint(c);
				mapComponent.DrawTrackingLayer(c);

			}
		}
		bZoom = false;
		// Background tiles first, map bitmap next, overlays last, so that later layers cover
		// earlier ones.
		drawNoImg(paramCanvas);// 绘制底图
		paramCanvas.drawBitmap(memBm, srcRect, disRect, null);

		if (mapComponent.BtnManager != null)
			mapComponent.BtnManager.drawToCanvas(paramCanvas);
		drawCross(paramCanvas);
		drawJW(paramCanvas);

	}

	// / <summary>
	// / 绘制没有图片的默认图片
	// / </summary>
	private void drawNoImg(Canvas c) {
		if (noImage == null)
			return;

		int w = c.getWidth(), h = c.getHeight();
		int imgW = noImage.getWidth(), imgH = noImage.getHeight();

		// Counts columns by rounding up, for example canvas width 1080 with a 256-pixel image
		// gives 4 remainder 56, so 5 columns and the last one is clipped.
		int dw = w / imgW, kw = w % imgW;
		if (kw != 0)
			dw++;

		int dh = h / imgH, kh = h % imgH;
		if (kh != 0)
			dh++;

		int posX = 0, posY = 0;
		for (int i = 0; i < dw; ++i) {
			for (int j = 0; j < dh; ++j) {
				c.drawBitmap(noImage, posX, posY, null);
				posY += imgH;
			}
			posX += imgW;
			posY = 0;
		}
	}

	/**
	 * When false, two-finger moves still mark the touch as moved but neither scale the preview nor
	 * zoom on release.
	 */
	private boolean bOpenMove = true;

	private Paint paint;// 线条的画笔对象

	/*
	 * 是否开启缩放功能
	 */
	public void EnableMapZoomByMove(boolean bOpen) {
		bOpenMove = bOpen;
	}

	/*
	 * 绘制十字交叉线
	 */
	protected void drawCross(Canvas paramCanvas) {
		if (!bshowCross)
			return;
		int width = getWidth();
		int height = getHeight();
		// Two 20-pixel lines crossing at the view centre.
		float s1_x = width / 2 - 10, s1_y = height / 2, t1_x = width / 2 + 10, t1_y = height / 2;
		paramCanvas.drawLine(s1_x, s1_y, t1_x, t1_y, paint);
		float s2_x = width / 2, s2_y = height / 2 - 10, t2_x = width / 2, t2_y = height / 2 + 10;
		paramCanvas.drawLine(s2_x, s2_y, t2_x, t2_y, paint);
	}

	private boolean bshowCross = false;

	/*
	 * 绘制十字交叉线
	 */
	public void showCross(boolean bshow) {
		bshowCross = bshow;
	}

	// 绘制经纬度坐标
	public void drawJW(Canvas paramCanvas) {
		if (!bshowJW)
			return;

		// Places the text 5 pixels right of the button tagged MENIMG, at its vertical middle; this
		// assumes the component returns that button.
		ControlBtn btn = mapComponent.getBtnByTag(ControlBtnManager.MENIMG);
		Rect rc = btn.getDstRect();
		int x = rc.right + 5;// 位置
		int y = rc.top + rc.height() / 2;
		PointD pt = mapComponent.getCenter();
		// Longitude first, then latitude, each with four decimals.
		String JWstr = String.format("%.4f,%.4f", pt.lon, pt.lat);

		paramCanvas.drawText(JWstr, x, y, paint);// 绘制经纬度

	}

	private boolean bshowJW = false;

	public void showJW(boolean bshow) {// 绘制经纬度坐标
		bshowJW = bshow;
	}

	private Point _downPt; // 鼠标摁下的位置(pixels)
	private Point _upPt; // 鼠标弹起的位置(pixels)

	private PointD _downPtD; // 鼠标摁下的位置(地理坐标)
	private PointD _upPtD; // 鼠标弹起的位置(地理坐标)

	private boolean _bMouseDown; // 鼠标是否摁下

	/**
	 * Stores the press in both pixel and geographic form so that mouseMove can measure the drag in
	 * both spaces.
	 */
	public void mouseDown(int x, int y) {
		_downPt = new Point(x, y);// 记录鼠标摁下的点(pixels)
		_downPtD = mapComponent.fromPixels(_downPt);// 转换成(地理坐标)

		_bMouseDown = true;// 鼠标摁下为真
	}

	public void mouseMove(int x, int y) {

		_upPt = new Point(x, y);
		_upPtD = mapComponent.fromPixels(_upPt);

		// 如果摁下鼠标为真
		if (_bMouseDown) {
			int dxSquared = (_upPt.x - _downPt.x) * (_upPt.x - _downPt.x);
			int dySquared = (_upPt.y - _downPt.y) * (_upPt.y - _downPt.y);
			// Squared distance over 100 means the finger moved more than 10 pixels from the press
			// before the map is shifted.
			if ((dxSquared + dySquared) > 100) {
				// The new centre is the old centre minus the geographic distance the finger moved,
				// so the map point under the press follows the finger.
				PointD mapCenter = mapComponent.getCenter();

				// 地图的中心点重新设置
				mapComponent.setCenter(mapCenter.getLon() - _upPtD.getLon()
						+ _downPtD.getLon(), mapCenter.getLat()
						- _upPtD.getLat() + _downPtD.getLat());
				ptMove = new Point(_downPt.x - _upPt.x, _downPt.y - _upPt.y);
				brDraw = false;
				invalidate();
			}
		}
	}

	public void mouseUp(int x, int y) {

		// 鼠标弹起时,把按下的标记还原
		_bMouseDown = false;// 鼠标没有按下
		// Ends the drag preview so the next draw renders the map at its new centre.
		brDraw = true;
		invalidate();// 更新界面

	}

	/*
	 * 缩放(鼠标)
	 */

	private float altPointerStartDist = 0;
	/**
	 * Index into zoomStep; 9 is the neutral scale, and it is reset to 9 after each pinch ends.
	 */
	private int zoomStepIndex = 9;
	/**
	 * Set when a second finger touches down; while set, ACTION_UP skips the click and drag-release
	 * path. OnlineDraw and mouseUp clear it.
	 */
	private boolean bZoom = false;

	/**
	 * Direction of the last detected pinch step: 1 spreading, -1 closing, 0 none; read when a
	 * finger lifts to pick zoomIn or zoomOut.
	 */
	private int zoomInOrOut = 0;
	/**
	 * Finger positions at the last detected pinch step, used to measure how far the fingers
	 * travelled since then.
	 */
	private Point pt1, pt2;
	public static final long DOUBLE_TIME = 400;// 双击的间隔
	/**
	 * Time of the last single press; -1 means the first press can never count as a double tap.
	 */
	protected long lastDown = -1;// 记录上次按下的时间

	/*
	 * 处理事件(触屏) 1.双击, 2.多点放大或者缩小, 3.鼠标按下,移动和弹起
	 */
	private int mLastMotionX;
	private int mLastMotionY;
	private boolean isMoved; // 是否发生移动
	private boolean isReleased; // 是否抬起
	private int mCounter; // 长按事件计数
	private Runnable mLongPressRunnable = null; // 弹出长按事件的菜单
	/**
	 * Pixels a single finger may move on either axis before a pending long press is dropped.
	 */
	private static final int TOUCH_SLOP = 20;
	private PointD longPressPt;
	private boolean bLongCheck=false;
	
	/**
	 * Always consumes the event. A press the component claims (non-null rect) skips map gestures,
	 * and two presses within 400 ms and 15 pixels zoom in. Other presses arm a drag and a 2-second
	 * long press. Two-finger moves drive the pinch preview, and lifting a finger applies one zoom
	 * step.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (mapComponent == null)
			return true;

		int x = (int) event.getX();
		int y = (int) event.getY();

		int pointCount = event.getPointerCount(); // 判断触屏个数
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: // 有一个点按下
			{
				bLongCheck=false;
				CommonUtils.LogShow("ACTION_DOWN_001");
				long nowDown = System.currentTimeMillis();

				// A non-null rect means the component handled the press itself; only that area is
				// redrawn and the drag is not armed.
				Rect retDown = mapComponent.pointerDown(x, y);
				if (retDown != null) {
					CommonUtils.LogShow("ACTION_DOWN_002");
					_bMouseDown = false;
					invalidate(retDown);

				} else {
					// The distance is measured from the previous press point, which mouseDown
					// stored.
					if ((nowDown - lastDown) < DOUBLE_TIME
							&& CommonUtils.distanceByScreenPt(_downPt,
									new Point(x, y)) < 15) {// 双击
						CommonUtils.LogShow("ACTION_DOWN_DOUBLE");
						_bMouseDown = false;
						mapComponent.bMove = true;
						int MaxZoom = mapComponent.getCurMapLayer()._zoomMax;
						int curZoom = mapComponent.getZoom();
						if (curZoom < MaxZoom) {
							PointD ptDown = mapComponent.fromPixels(x, y);
							PointD cen = mapComponent.getCenter();
							// Moving the centre halfway towards the tapped point before zooming
							// keeps that point drifting towards the middle; this is skipped at the
							// layer's maximum zoom.
							PointD newCen = new PointD((ptDown.lon + cen.lon)
									/ 2, (ptDown.lat + cen.lat) / 2);
							mapComponent.setCenter(newCen.lon, newCen.lat);
						}

						zoomIn();

					} else {
						// lastDown is updated only for single presses, so a double tap does not
						// chain into a third.
						lastDown = nowDown;
						CommonUtils.LogShow("ACTION_DOWN_003");
						mouseDown(x, y);
						CommonUtils.LogShow("ACTION_DOWN_004_"
								+ String.valueOf(_bMouseDown));

						mLastMotionX = x;
						mLastMotionY = y;
						// Paired with the decrement in mLongPressRunnable so that only the newest
						// pending post can fire.
						mCounter++;
						isReleased = false; // 未抬起
						isMoved = false; // 未移动
						{
							longPressPt = mapComponent.fromPixels(
									mLastMotionX, mLastMotionY);
							postDelayed(mLongPressRunnable, 2000);

						}

					}

				}
			}
			break;
		case MotionEvent.ACTION_UP: // 有一个点抬起
		{
			isReleased = true; // 抬起
			// After a long press was delivered, release only sets the component's move flag and
			// skips click and drag handling.
			if(bLongCheck){
				mapComponent.bMove = true;
				break;
			}
			if ((pointCount == 2 || bZoom) )// 判断触屏个数
			{
				break;
			}

			CommonUtils.LogShow("ACTION_UP_005");
			// The component first gets a chance to handle the release; only if it returns null
			// does the drag end.
			Rect retUp = mapComponent.pointerUp(x, y);
			if (retUp != null) {
				CommonUtils.LogShow("ACTION_UP_006");
				invalidate();
			} else {
				CommonUtils.LogShow("ACTION_UP_007");
				mouseUp(x, y);
				bZoom = false;
			}
		}
			break;
		case MotionEvent.ACTION_MOVE:
			mapComponent.pointerMove(x, y);
			// The component receives every move first, whatever the finger count.
			if (pointCount == 2) {
				isMoved = true; // 已经发生移动
				if (!bOpenMove)
					break;
				int x2 = (int) event.getX(0);
				int y2 = (int) event.getY(0);
				int x3 = (int) event.getX(1);
				int y3 = (int) event.getY(1);

				// How far each finger has moved since the last detected pinch step; their sum must
				// exceed 50 pixels to count as a new step.
				int dis1 = (int) Math.sqrt((pt1.x - x2) * (pt1.x - x2)
						+ (pt1.y - y2) * (pt1.y - y2));
				int dis2 = (int) Math.sqrt((pt2.x - x3) * (pt2.x - x3)
						+ (pt2.y - y3) * (pt2.y - y3));

				// Squared spacing of the two fingers, compared with the squared spacing recorded
				// when the second finger touched down.
				float tempPointerDist = (x2 - x3) * (x2 - x3) + (y2 - y3)
						* (y2 - y3);

				bTwoMove = true;

				// Wider than at the start means spreading, so the preview scale goes up two steps,
				// for example from index 9 (1.0) to 11 (1.2).
				if (tempPointerDist > altPointerStartDist
						&& (dis1 + dis2) > 50) {
					zoomStepIndex += 2;
					if (zoomStepIndex > 18)
						zoomStepIndex = 18;
					pt1 = new Point(x2, y2);
					pt2 = new Point(x3, y3);

					zoomInOrOut = 1;

					invalidate();
				} else if (tempPointerDist < altPointerStartDist
						&& (dis1 + dis2) > 50) {

					zoomStepIndex -= 2;
					if (zoomStepIndex < 0)
						zoomStepIndex = 0;
					pt1 = new Point(x2, y2);
					pt2 = new Point(x3, y3);
					zoomInOrOut = -1;

					invalidate();
				} else
					bTwoMove = false;
			} else {
				mouseMove(x, y);
				CommonUtils.LogShow("ACTION_MOVE_004_"
						+ String.valueOf(_bMouseDown));
				if (isMoved) {
					break;
				}
				if (Math.abs((mLastMotionX - x)) > TOUCH_SLOP
						|| Math.abs((mLastMotionY - y)) > TOUCH_SLOP) {
					isMoved = true;
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_POINTER_2_DOWN: // 配合MotionEvent.ACTION_DOWN使用
			// 多点触屏
			{
				if (pointCount == 2) {
					int x0 = (int) event.getX(0);
					int y0 = (int) event.getY(0);
					int x1 = (int) event.getX(1);
					int y1 = (int) event.getY(1);

					pt1 = new Point(x0, y0);
					pt2 = new Point(x1, y1);

					// Squared spacing is kept, not the distance, and compared with tempPointerDist
					// only, so no square root is needed.
					altPointerStartDist = (x0 - x1) * (x0 - x1) + (y0 - y1)
							* (y0 - y1);

					zoomInOrOut = 0;
					bZoom = true;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:// 多点触屏
			// Falls through to the second-pointer-up case after cancelling the single-finger drag.
			_bMouseDown = false;
		case MotionEvent.ACTION_POINTER_2_UP:

			{
				if (bOpenMove) {
					if (pointCount == 2) {

						// Only one zoom level is applied per pinch, in the last detected
						// direction, however many preview steps were taken.
						if (zoomInOrOut == 1) {
							zoomIn();
							if (mapActiveClickListener != null)
								mapActiveClickListener.mapZoomIn();
						} else if (zoomInOrOut == -1) {
							zoomOut();
							if (mapActiveClickListener != null)
								mapActiveClickListener.mapZoomOut();
						}
						// Resetting here makes the next pinch start from scale 1.0.
						zoomStepIndex = 9;
						bTwoMove = false;
					}
				}
			}
			break;

		default:
			return true;
		}

		return true;
	}

	/**************** 地图监听 *****************/

	public void mapClicked(PointD p) {
		// 程序方面的事件监听
		if (appMapListener != null)
			appMapListener.mapClicked(p);
		// Both the application listener and the map listener get the click, in that order.
		if (mapActiveClickListener != null) {
			System.out.println("MapView:mapClicked" + p.toString());
			mapActiveClickListener.mapClicked(p);
		}

	}

	/**
	 * Called by the component after its zoom changed; repaints, then notifies the map listener.
	 */
	public void mapZoomIn() {
		this.invalidate();

		if (mapActiveClickListener != null) {
			mapActiveClickListener.mapZoomIn();
		}

	}

	public void mapZoomOut() {
		this.invalidate();
		if (mapActiveClickListener != null) {
			mapActiveClickListener.mapZoomOut();
		}

	}

	/**
	 * Only the application listener is told of moves; the map listener is not.
	 */
	public void mapMoved() {
		// 程序方面的事件监听
		if (appMapListener != null)
			appMapListener.mapMoved();

	}

	/**
	 * Interrupts the download thread, then asks the component to release its map buffers.
	 */
	public void clean() {
		// 线程停止
		MapThreadStop();
		// 内存回收
		if (mapComponent != null)
			mapComponent.cleanMapBuffer();
	}

	public void needRepaint() {
		this.invalidate();
	}

	// 放大
	public void zoomIn() {

		// The component changes its zoom level; the view only schedules a redraw.
		mapComponent.zoomIn();
		invalidate();

	}

	// 缩小
	public void zoomOut() {

		mapComponent.zoomOut();
		invalidate();

	}

	@Override
	public void mapImageLayerShow() {
		// Repaints and forwards only when a map listener is registered.
		if (mapActiveClickListener != null) {
			invalidate();
			mapActiveClickListener.mapImageLayerShow();
		}

	}

	@Override
	public void mapImageLayerHide() {
		if (mapActiveClickListener != null) {
			invalidate();
			mapActiveClickListener.mapImageLayerHide();
		}
	}

	@Override
	public void mapButtonCheck(ControlBtn botton) {
		// Forwards to the listener's differently spelled mapBottonCheck method.
		if (mapActiveClickListener != null)
			mapActiveClickListener.mapBottonCheck(botton);
	}

	// 鉴权(默认传入userkey)
	/*
	 * 返回结果在 jsonObject01["Status"] 代表密钥是否正确 ,返回true或者false
	 */
	public boolean VerificationKey(String keyUrl) {
		// Appends the key and a mobile type to the validation address, reads the whole response
		// and parses it as JSON. It returns true only when the Status field is the string "true";
		// a malformed URL, an I/O failure or a JSON error all give false. The connect timeout is
		// 5000 ms.
		boolean rb = false;
		// 请求地址
		String resultUrl = "http://validate.maps.example/Validate/Operate.aspx?userkey=";

		resultUrl = resultUrl + keyUrl + "&type=mobile";
		URL url = null;
		// 设置URL
		try {
			url = new URL(resultUrl);
		} catch (MalformedURLException e) {
			return rb;
		}

		HttpURLConnection urlConn = null;

		// 打开URL连接
		try {
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(5000);
			// 获得连接输入流
			InputStreamReader in = null;
			in = new InputStreamReader(urlConn.getInputStream());
			// 将输入内容存入缓冲区buffer
			BufferedReader buffer = new BufferedReader(in);

			String resultData = "";
			String inputLine = "";

			// Lines are joined with newlines; JSONObject ignores that whitespace.
			while (((inputLine = buffer.readLine()) != null)) {
				resultData += inputLine + "\n";
			}
			// 关闭输入流，断开连接
			in.close();
			urlConn.disconnect();

			// 解析Json数据
			JSONObject jsonObject01 = null;
			try {
				jsonObject01 = new JSONObject(resultData);
				String Status = jsonObject01.getString("Status");
				if (Status.equals("true")) {
					rb = true;
				}
			} catch (JSONException e) {
			}

		} catch (IOException e) {
		}

		return rb;
	}

	/********************** 自获取服务 ************************/
	// 根据瓦片ID获得请求url
	private String getUrlByTile(String ServeUrl, String tile) {
		// The tile id holds row, column, zoom and map type separated by hyphens, for example
		// "12-34-5-1" gives clienttype=2&row=12&col=34&zoom=5&maptype=1; fewer than four parts
		// throws ArrayIndexOutOfBoundsException.
		String[] tileValue = tile.split("-");
		String AppendUrl = "clienttype=2";
		AppendUrl += "&row=" + tileValue[0];
		AppendUrl += "&col=" + tileValue[1];
		AppendUrl += "&zoom=" + tileValue[2];
		AppendUrl += "&maptype=" + tileValue[3];

		return ServeUrl + AppendUrl;
	}

	// 获取影像图片
	private Bitmap resultBitmapData(String urlHttp) {
		// Returns the decoded bitmap, or null when the request times out, fails or the body does
		// not decode.
		Bitmap bmImg = null;

		URL url = null;
		// 设置URL
		try {
			url = new URL(urlHttp);
		} catch (MalformedURLException e) {
		}

		HttpURLConnection urlConn = null; // 打开URL连接
		InputStream is;
		try {
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(5000);
			urlConn.setDoInput(true);
			urlConn.connect();
			is = urlConn.getInputStream();
			bmImg = BitmapFactory.decodeStream(is);

			is.close();
			urlConn.disconnect();
			urlConn = null;

		} catch (SocketTimeoutException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Still non-null only when an exception skipped the disconnect in the try block.
		if (urlConn != null)
			urlConn.disconnect();
		return bmImg;
	}

	/**
	 * Created on the thread that builds the view and bound to that thread's Looper, so the repaint
	 * requested by the download thread runs there.
	 */
	public Handler DownLoadHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 110:
				MapView.this.invalidate();

				break;
			}
		}
	};

	/**
	 * The tile server's address, to which run() appends each tile's query; read when the download
	 * thread starts.
	 */
	private String tileServerUrl = "http://203.0.113.39:8008/MapService/GetMapTile/?";

	public void setTileServerUrl(String url) {
		tileServerUrl = url;
	}

	/**
	 * Loops until interrupted. When the current layer has a download pending, it walks the queued
	 * tile ids from last to first, fetches each one not cached yet, stores it and posts message
	 * 110 so the UI repaints. It then clears the queue and the start flag. The current layer is
	 * cast to QualelinOnlineMapLayer.
	 */
	public void run() {
		String serveUrl = tileServerUrl;
		while (!Thread.currentThread().isInterrupted()) {

			if (mapComponent == null)
				continue;
			QualelinOnlineMapLayer layer = (QualelinOnlineMapLayer) mapComponent
					.getCurMapLayer();
			if ((layer != null) && layer._bDownStart) {

				// Walking from the end of the vector means the most recently queued tiles are
				// fetched first.
				for (int i = layer._DownVector.size(); i > 0; i--) {

					String downTile = layer._DownVector.get(i - 1);
					boolean bexist = layer.isContainsBmp(downTile);
					CommonUtils.LogShow("download " + String.valueOf(bexist));

					if (downTile != null && !bexist) {
						String downUrl = getUrlByTile(serveUrl, downTile);

						CommonUtils.LogShow("download start");
						Bitmap bmp = resultBitmapData(downUrl);
						CommonUtils.LogShow("download end");
						if (bmp != null) {
							layer.addImageBuffer(downTile, bmp, true);
							// Code 110 is the only case the handler acts on; it triggers
							// invalidate on the UI thread.
							Message msg = DownLoadHandler
									.obtainMessage(110, null);
							DownLoadHandler.sendMessage(msg);

						}

					}
				}
				// Tiles that failed to download are dropped too; they are fetched only if the
				// layer queues them again.
				layer._DownVector.clear();
				layer._bDownStart = false;

			}
		}
	}

}
