/*
 * Base of the items MapControl keeps by idKey, draws above the map and hit-tests. MapControl's tap
 * handling sets the flags: bUseRect marks the selected item, bLabelRectPress its label while
 * pressed, and bshowSelectRc asks for a selection rectangle; bcheckPoint, set by the app, lets a
 * tap select the item. An item with no area on screen is never hit and has no label.
 */
package com.qualelin.tracking;

import android.graphics.Point;
import android.graphics.Rect;

public abstract class TrackingItem {

	public enum TrackingType {
		PicturePoint, polyLine
	}

	public String idKey;
	public TrackingType m_TrackingType;
	public boolean bUseRect = false;
	public boolean bLabelRectPress = false;
	public boolean bshowSelectRc = false;
	public boolean bcheckPoint = false;

	protected TrackingItem(String idKey, TrackingType type) {
		this.idKey = idKey;
		this.m_TrackingType = type;
	}

	/** Whether the screen point hits the item. */
	public boolean contains(Point pt) {
		return false;
	}

	/** Whether the item lies in the screen rectangle. */
	public boolean contains(Rect rc) {
		return false;
	}

	/** The label's rectangle on screen, or null. */
	public Rect getLabelRect() {
		return null;
	}
}
