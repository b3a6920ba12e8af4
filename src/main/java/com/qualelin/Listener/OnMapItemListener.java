/*
 * The app's listener on tracking items (MapControl.setOnMapElementListener): a tap that selects a
 * checkable item, and a tap on the selected item's label.
 */
package com.qualelin.Listener;

import com.qualelin.tracking.TrackingItem;

public interface OnMapItemListener {
	void ItemClicked(TrackingItem item);
	void ItemLabelClicked(TrackingItem item);
}
