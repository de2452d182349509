// Stands in for the spreadsheet engine's public API (com.selnotia.RangeStyle): the format of a cell
// range; only the attributes set on it are applied by WorkBook.setRangeStyle.
package com.selnotia;

public class RangeStyle {
	Boolean fontBold;
	Boolean wordWrap;

	public void setFontBold(boolean fontBold) {
		this.fontBold = fontBold;
	}

	public void setWordWrap(boolean wordWrap) {
		this.wordWrap = wordWrap;
	}
}
