/*
 * A geographic rectangle, the type of MapLayer.getExtent and of the extent a layer may be drawn in.
 */
package com.qualelin.types;

public class RectD {
}
