// Stands in for the spreadsheet engine's public API (com.selnotia.ChartFormat): the format of a chart
// part (a series or the title); only the attributes set on it are applied when the chart is drawn.
package com.selnotia;

public class ChartFormat {
	Short dataLabelType; // bit 0x1 shows values, bit 0x4 shows percentages
	Integer fontSize; // in twentieths of a point
	Boolean fontUnderline;

	public void setDataLabelType(short dataLabelType) {
		this.dataLabelType = dataLabelType;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public void setFontUnderline(boolean fontUnderline) {
		this.fontUnderline = fontUnderline;
	}
}
