/*
 * An on-screen map button: a tag, a word, a place on screen (set by ControlBtnManager's layout), a
 * state and whether it shows. It draws itself as a solid rectangle whose colour tells its state
 * (normal blue, pressed orange, disabled grey) with its word on it.
 */
package com.qualelin.map.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ControlBtn {

	public enum OperationMode {
		normal, press, disable
	}

	public enum ShowMode {
		SHOW, HIDE
	}

	/** The button's name, the very String that ControlBtnManager.getControlAction returns. */
	public final String tag;
	private final String text;
	private final Rect dstRect = new Rect();
	private OperationMode operationMode = OperationMode.normal;
	ShowMode showMode = ShowMode.SHOW;

	/**
	 * A button with the given tag and the word shown on it; addControlBtn and then btnReLayOut put
	 * it on the map.
	 */
	public ControlBtn(String tag, String text) {
		this.tag = tag;
		this.text = text;
	}

	public Rect getDstRect() {
		return dstRect;
	}

	public OperationMode getOperationMode() {
		return operationMode;
	}

	public void setOperationMode(OperationMode mode) {
		operationMode = mode;
	}

	public void setShowMode(ShowMode mode) {
		showMode = mode;
	}

	void draw(Canvas canvas, Paint paint) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(operationMode == OperationMode.press ? 0xFFFF9800
				: operationMode == OperationMode.disable ? 0xFFB0B0B0 : 0xFF1565C0);
		canvas.drawRect(dstRect, paint);
		paint.setColor(operationMode == OperationMode.normal ? 0xFFFFFFFF : 0xFF202020);
		canvas.drawText(text, dstRect.exactCenterX(), dstRect.exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
	}
}
