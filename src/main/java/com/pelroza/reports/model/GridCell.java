package com.pelroza.reports.model;

/**
 * One cell of a Grid: v is the value, s the space-separated style classes, w the column span.
 */
public class GridCell {
	Object v;
	String s;
	int w = 1;

	public GridCell() {
	}

	public GridCell(Object v) {
		this.v = v;
	}

	public Object getV() {
		return v;
	}

	public void setV(Object v) {
		this.v = v;
	}

	public String getS() {
		return s;
	}

	public void setS(String s) {
		this.s = s;
	}

	public int getW() {
		return w;
	}

	public void setW(int w) {
		this.w = w;
	}

	@Override
	public String toString() {
		return "GridCell [v=" + v + ", s=" + s + ", w=" + w + "]";
	}
}
