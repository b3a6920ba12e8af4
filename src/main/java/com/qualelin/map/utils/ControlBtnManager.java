/*
 * Holds the map's on-screen buttons, lays them out inside the view, finds the one under a tap and
 * draws the shown ones. Built with bDefaultBtns true it makes the map's own buttons: ZOOMIN and
 * ZOOMOUT stacked at the bottom right, and MENIMG (shows the image overlay) and MENNOIMG (hides it),
 * which take turns in one place at the top left, MENIMG showing first. An app's own buttons stand
 * in a column at the top right, in the order they were added.
 */
package com.qualelin.map.utils;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.qualelin.lcdui.Font;

import java.util.ArrayList;

public class ControlBtnManager {
	public static final String MENIMG = "MENIMG";

	private static final int BTN_WIDTH = 100;
	private static final int BTN_HEIGHT = 48;
	private static final int MARGIN = 10;

	private final ArrayList<ControlBtn> buttons = new ArrayList<ControlBtn>();

	public ControlBtnManager(boolean bDefaultBtns, int viewWidth, int viewHeight) {
		if (bDefaultBtns) {
			buttons.add(new ControlBtn("ZOOMIN", "Zoom in"));
			buttons.add(new ControlBtn("ZOOMOUT", "Zoom out"));
			buttons.add(new ControlBtn(MENIMG, "Image on"));
			ControlBtn noImg = new ControlBtn("MENNOIMG", "Image off");
			noImg.setShowMode(ControlBtn.ShowMode.HIDE);
			buttons.add(noImg);
		}
		setLayOut(viewWidth, viewHeight);
	}

	public void setLayOut(int viewWidth, int viewHeight) {
		int appBtnTop = MARGIN;
		for (ControlBtn btn : buttons) {
			int left = viewWidth - MARGIN - BTN_WIDTH;
			int top;
			if (btn.tag.equals("ZOOMIN")) {
				top = viewHeight - 2 * (MARGIN + BTN_HEIGHT);
			} else if (btn.tag.equals("ZOOMOUT")) {
				top = viewHeight - MARGIN - BTN_HEIGHT;
			} else if (btn.tag.equals(MENIMG) || btn.tag.equals("MENNOIMG")) {
				left = MARGIN;
				top = MARGIN;
			} else {
				top = appBtnTop;
				appBtnTop += BTN_HEIGHT + MARGIN;
			}
			btn.getDstRect().set(left, top, left + BTN_WIDTH, top + BTN_HEIGHT);
		}
	}

	/**
	 * The tag of the shown button under (x, y), disabled ones included, or null.
	 */
	public String getControlAction(int x, int y) {
		for (int i = buttons.size() - 1; i >= 0; i--) {
			ControlBtn btn = buttons.get(i);
			if (btn.showMode == ControlBtn.ShowMode.SHOW && btn.getDstRect().contains(x, y))
				return btn.tag;
		}
		return null;
	}

	public ControlBtn getBtnByTag(String tag) {
		for (ControlBtn btn : buttons) {
			if (btn.tag.equals(tag))
				return btn;
		}
		return null;
	}

	public void addControlBtn(ControlBtn btn) {
		buttons.add(btn);
	}

	public void rmoveControlBtn(String tag) {
		buttons.remove(getBtnByTag(tag));
	}

	public void setControlVisable(String tag, boolean bshow) {
		ControlBtn btn = getBtnByTag(tag);
		if (btn != null)
			btn.setShowMode(bshow ? ControlBtn.ShowMode.SHOW : ControlBtn.ShowMode.HIDE);
	}

	/** Lets go of a pressed button; disabled ones stay disabled. */
	public void setAllBtnRelease() {
		for (ControlBtn btn : buttons) {
			if (btn.getOperationMode() == ControlBtn.OperationMode.press)
				btn.setOperationMode(ControlBtn.OperationMode.normal);
		}
	}

	public void drawToCanvas(Canvas canvas) {
		Paint paint = new Paint(Font.getDefaultFont().getTypefacePaint());
		paint.setAntiAlias(true);
		paint.setTextSize(20);
		paint.setTextAlign(Paint.Align.CENTER);
		for (ControlBtn btn : buttons) {
			if (btn.showMode == ControlBtn.ShowMode.SHOW)
				btn.draw(canvas, paint);
		}
	}
}
