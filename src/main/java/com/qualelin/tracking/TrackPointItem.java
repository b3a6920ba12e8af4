package com.qualelin.tracking;

/**
 * 轨迹点 
 */
public class TrackPointItem {
}
