/*
 * Holds an integer width and height with value equality, so equal sizes hash alike and work as map
 * keys.
 */
package com.qualelin.types;

public class SizeD {
	public int width;
	public int height;

	public SizeD(int w, int h) {
		this.width = w;
		this.height = h;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SizeD)) return false;
		SizeD s = (SizeD)obj;
		if (width == s.width && height == s.height) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Scaling width keeps swapped sizes apart: 1x2 gives 32715, 2x1 gives 65427.
		return width * 32713 + height;
	}
}
