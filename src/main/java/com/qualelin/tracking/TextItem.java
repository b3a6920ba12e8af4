package com.qualelin.tracking;

/**
 * 文本
 */
public class TextItem {
}
