package com.qualelin.tracking;

/**
 * 多边形
 */
public class PolygonItem {
}
