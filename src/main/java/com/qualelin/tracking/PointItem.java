package com.qualelin.tracking;

/**
 * 点
 */
public class PointItem {
}
