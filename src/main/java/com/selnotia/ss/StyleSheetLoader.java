/*
 * Parses a bundled styles.xml resource into differential cell formats and table style definitions
 * for the workbook held by the context, and keeps an in-memory list of table models. loadStyles
 * drives the parse: it walks the root's children and hands dxfs to parseDxfs, which builds one
 * CellFormat per dxf, and tableStyles to parseTableStyles, which turns each style element into a
 * TableStyle stored on the workbook. Table style elements refer to formats by their position in
 * the shared dxfs list, so the dxfs section has to be parsed before tableStyles. parseColor and
 * the small lookup helpers turn attribute strings into palette indexes, pattern codes and border
 * codes.
 */
package com.selnotia.ss;

import com.selnotia.TableColumn;
import com.selnotia.j.ColorRef;
import com.selnotia.j.ThemeColor;
import com.selnotia.m.NamespaceMap;
import com.selnotia.m.ParseState;
import com.selnotia.m.XmlParser;
import com.selnotia.m.XmlReader;
import com.selnotia.n.XmlReadUtil;
import com.selnotia.util.FormatExpr;
import com.selnotia.util.FormatSpec;
import com.selnotia.util.ParseException;
import com.selnotia.util.StringValue;
import com.selnotia.util.StyleKey;
import com.selnotia.util.TextUtil;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class StyleSheetLoader {

	/**
	 * Table models in the order they were added; addTable derives each table's id from this list's
	 * size.
	 */
	private ArrayList tables = new ArrayList();
	BookHolder context;
	/**
	 * Element vocabulary passed to the XML parser; reader.children() yields these constants, and
	 * the switch statements below dispatch on them.
	 */
	public static enum StyleTag {
		styleSheet,numFmts,numFmt,borders,border,top,left,
		right,bottom,horizontal,vertical,diagonal,color,
		fills,fill,patternFill,bgColor,fgColor,fonts,
		font,b,charset,condense,extend,family,name,i,
		outline,scheme,shadow,strike,sz,u,vertAlign,
		cellStyleXfs,xf,alignment,protection,
		cellStyles,cellStyle,cellXfs,colors,indexedColors,
		rgbColor,dxfs,dxf,extLst,rFont,gradientFill,stop,
		tableStyles,tableStyle,tableStyleElement};
	/**
	 * Attribute vocabulary passed to the parser; after an iterator yields one of these,
	 * reader.value() or intValue() reads that attribute's value.
	 */
	public static enum StyleAttr { 
		numFmtId,formatCode,count,diagonalDown,diagonalUp,outline,
		style,patternType,val,applyAlignment,applyBorder,applyFill,
		applyFont,applyNumberFormat,applyProtection,borderId,fillId,
		fontId,pivotButton,quotePrefix,xfId,name,builtinId,iLevel,
		hidden,customBuiltin,horizontal,indent,justifyLastLine,
		readingOrder,relativeIndent,shrinkToFit,textRotation,
		vertical,wrapText,locked,rgb,type,top,bottom,left,right,degree,
		defaultTableStyle,defaultPivotStyle,pivot,dxfId,size,auto,indexed,theme,tint};


	public StyleSheetLoader(BookHolder context) {
		this.context = context;
	}

	/**
	 * The id is computed before the add, so the first table gets 2, the second 3, and so on.
	 */
	public TableModel addTable(String tableName, TableSpec spec){
		TableModel table = new TableModel(tableName,spec,tables.size()+2);
		table.setName(tableName);
		table.setSpec(spec);
		tables.add(table);
		return table;
	}

	public int getTableCount(){
		return tables.size();
	}
	public TableModel getTable(int index){
		return (TableModel)tables.get(index);
	}

	/**
	 * Matches a table only by the top-left row and column of its range, not by containment, and
	 * returns the first match in list order, or null.
	 */
	public TableModel findTable(int row, int col){
		for(int i=0;i<tables.size();i++){
			TableModel table = (TableModel)tables.get(i);
			CellRange range = table.getRange();
			if(range.getRow()==row&&range.getCol()==col)
				return table;
		}
		return null;
	}

	/**
	 * Fills both collections in list order; if two tables share a name, both appear in the list
	 * but the map keeps only the later table.
	 */
	public void fillTableNames(ArrayList<String> names, HashMap<String, TableModel> map){
		for(int i=0;i<tables.size();i++){
			TableModel table = (TableModel)tables.get(i);
			String name = table.getName();
			names.add(name);
			map.put(name, table);
		}
	}

	/**
	 * Each column must be a ColumnEntry; columns with a null or empty name are left alone, and the
	 * others have their name text replaced with an empty string.
	 */
	public void clearColumnNames(Workbook2 book) {
		for(int i=0;i<tables.size();i++){
			TableModel tableModel = (TableModel)tables.get(i);
			TableColumn[] columns = tableModel.getColumns();
			for(TableColumn col : columns){
				ColumnEntry column = (ColumnEntry)col;
				String colName = column.getName();
				if(colName!=null&&colName.length()>0){
					column.replaceText(colName, "");
				}
			}
		}
	}

	/**
	 * Reads the auto, indexed, rgb, theme and tint attributes of the current color element and
	 * returns the first case that applies: auto equal to "1" gives index 0, indexed gives a
	 * decoded palette index, and otherwise rgb and theme give an RGB value with its nearest
	 * palette index, adjusted by tint when present.
	 */
	ColorRef parseColor(XmlReader reader) throws ParseState {
		String type=null, index=null, rgb=null, theme=null, tint=null;
		Iterator it = reader.attributes().iterator();
		while(it.hasNext())	{
			Enum attr = (Enum)it.next();
			switch ((StyleAttr)attr) {
			case auto:
				type =  reader.value();
				break;
			case indexed:
				index =  reader.value();
				break;
			case rgb:
				rgb =  reader.value();
				break;
			case theme:
				theme =  reader.value();
				break;
			case tint:
				tint =  reader.value();
				break;
			}
		}
	
		// Palette index found so far; it is also what the NumberFormatException fallback returns.
		int color = 0;
		try{
			// Only the string "1" (ignoring case) counts; auto="true" falls through to the other
			// attributes.
			if(type!=null&&type.equalsIgnoreCase("1"))
				return new ColorRef(0);
			if(index!=null){
				// Index 64 maps to 0 and 65 to 1; any index above 65 falls back to 0.
				int tmp = decodeColorIndex(Integer.parseInt(index), 0);
				return new ColorRef(tmp);
			}
			int rgbInt = -1;
			if(rgb!= null){
				// Parsed as a long because eight hex digits can exceed int range; the cast keeps
				// the low 32 bits, so "FF0000FF" becomes 0xFF0000FF, which is -16776961 as an int.
				rgbInt = (int)Long.parseLong(rgb, 16);
				color = context.getBook().getPalette().getColorIndex(rgbInt,8);
			}
			// Theme is read after rgb, so when both are present the theme color replaces both
			// rgbInt and the palette index.
			if(theme!= null){
				rgbInt = ThemeColor.colorOf(Integer.parseInt(theme)).getRGB();
				color = context.getBook().getPalette().getColorIndex(rgbInt,8);
			}
			// The palette slot is reset before its RGB is read so the tint starts from the slot's
			// base color; if rgb or theme supplied a value, that value is used as the base
			// instead.
			if(tint!= null){
				double d1 = Double.parseDouble(tint);
				double d2  = 1-d1;
				context.getBook().getPalette().resetCustomColor16(color);
				context.getBook().getPalette().resetCustomColor24(color);
				context.getBook().getPalette().resetAutoColor(color);
				int crgb = context.getBook().getPalette().getColorRGB(color);
				if(rgbInt!=-1){
					crgb = rgbInt;
				}
				Color c = ColorUtil.applyTint(new Color(crgb),d1);
				color = context.getBook().getPalette().getColorIndex(c.getRGB(),8); 
				ColorRef ref = new ColorRef(c.getRGB(),color);
				// A theme color keeps its theme number, untinted RGB and tint next to the tinted
				// result.
				if(theme!= null){
					ref = new ThemeColor(ref, Integer.parseInt(theme), rgbInt, Double.parseDouble(tint));
				}
				return ref;
			}
			// With neither rgb nor theme this returns RGB -1 and palette index 0.
			return new ColorRef(rgbInt,color);
		}catch(NumberFormatException ex){
			ex.printStackTrace();
			return new ColorRef(color);
		}
	}

	/**
	 * Indexes up to 63 pass through unchanged (negative values included), 64 and 65 become 0 and
	 * 1, and anything larger returns defaultColor.
	 */
	public static int decodeColorIndex(int index, int defaultColor){
		if(index<=63)
			return index; // excel color index
		if(index<=65)
			return (int)index-64; //0x40-0x41
		return defaultColor;
	}

	/**
	 * A missing resource leaves both collections empty without any error. Any parse exception is
	 * printed and swallowed, so formats and styles read before the failure remain, and the stream
	 * is closed in every case.
	 */
	public void loadStyles() {
		InputStream in = null;
		try{
			in = getClass().getResourceAsStream("/com/selnotia/styles.xml");
			if(in!=null){
				XmlParser parser = new XmlParser();
				// The main spreadsheet namespace is the default, with the r and mc prefixes added
				// so qualified names in the resource resolve.
				NamespaceMap map = new NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
				map.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				map.put("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
				XmlReader reader = parser.parse(map, StyleTag.class, StyleAttr.class, in, null);


				// Only dxfs and tableStyles are handled; other top-level sections are skipped. The
				// dxfs section must come first, because parseTableStyle looks up formats by their
				// position in the dxfs list.
				Iterator it =  reader.children().iterator();
				while(it.hasNext()){
					StyleTag tag = (StyleTag)it.next();
					switch (tag) {
					case dxfs:
						parseDxfs(reader,context);
						break;
					case tableStyles:
						parseTableStyles(reader);
						break;
					}//end switch
				}//end loop
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if(in!=null){
				try{
					in.close();
				}catch(Exception e){}
			}
		}

	}


	/**
	 * Differential formats in document order; a table style element's dxfId is a zero-based index
	 * into this list.
	 */
	private ArrayList dxfs = new ArrayList();

	/**
	 * The list grows by one entry per dxf child, whatever the count attribute says.
	 */
	private void parseDxfs(XmlReader reader,BookHolder context) throws ParseException, ParseState{
		XmlReadUtil.readAttr(reader, StyleAttr.count);

		Iterator dxfs = reader.children(StyleTag.dxf).iterator();
		while(dxfs.hasNext()){
			// Each dxf gets a fresh CellFormat that is appended only after it has been parsed,
			// which keeps list position equal to dxf order.
			CellFormat format = new CellFormat(context);
			StyleTag tag = (StyleTag)dxfs.next();
			parseDxf(reader, format);
			this.dxfs.add(format);
		}// end dxf
	}

	/**
	 * Every property found also sets its matching Specified flag, so the format records exactly
	 * which properties it overrides and leaves the rest unset.
	 */
	private void parseDxf(XmlReader reader, CellFormat format) throws ParseException, ParseState{
		Iterator childrenIt = reader.children().iterator();
		while(childrenIt.hasNext()){
			StyleTag tag = (StyleTag)childrenIt.next();
			switch (tag) {
			case font:
				{
				format.setFontSpecified(true);
				Iterator fontIt = reader.children().iterator();
				while(fontIt.hasNext()){
					StyleTag fontTag = (StyleTag)fontIt.next();
					switch (fontTag) {
					// Bold, italic and underline are switched on by the element's presence; their
					// val attribute is not read, and underline is always set to 1.
					case b:
						format.setFontStyleSpecified(true);
						format.setBoldSpecified(true);
						format.setBold(true);
						break;
					case i:
						format.setFontStyleSpecified(true);
						format.setItalicSpecified(true);
						format.setItalic(true);
						break;
					case u:
						format.setUnderlineSpecified(true);
						format.setUnderline((short)1);
						break;
					case strike:{
							// Strike reads its val attribute and defaults to true when the
							// attribute is missing.
							boolean strike = readBooleanAttr(reader, StyleAttr.val,true);
							format.setStrikeoutSpecified(true);
							format.setStrikeout(strike);
							break;
						}
					case color:
						format.setFontColorSpecified(true);
						ColorRef color = parseColor(reader);
						format.setFontColor(color);
						break;
					}//end switch
				}//end font children
				}
				break;
			case fill:
				format.setFillSpecified(true);
				Iterator fillsIt = reader.children().iterator();
				while(fillsIt.hasNext()){
					tag = (StyleTag)fillsIt.next();
					switch (tag) {
					case patternFill:
						format.setPatternSpecified(true);
						String patternType = XmlReadUtil.readAttr(reader, StyleAttr.patternType);
						// A patternFill with no patternType is treated as pattern 1, the code
						// getPatternIndex gives for "solid".
						if(patternType != null)
							format.setPattern((byte)getPatternIndex(patternType));
						else
							format.setPattern((byte)1);

						ColorRef fgColor = null;
						ColorRef bgColor = null;
						// Both colors are collected before anything is applied, because the solid
						// case below needs to know whether each one was present.
						for(Iterator itTmp=reader.children().iterator();itTmp.hasNext();){
							StyleTag tagTmp = (StyleTag)itTmp.next();
							switch (tagTmp) {
							case fgColor:
								fgColor = parseColor(reader);
								break;
							case bgColor:
								bgColor = parseColor(reader);
								break;
							}//end switch fgColor
						}//end patternFill children
						if(fgColor!=null){
							format.setFgColorSpecified(true);
							format.setFgColor(fgColor);
						}
						if(bgColor!=null){
							// For a solid pattern the two colors trade places: with fgColor red
							// and bgColor blue, the foreground ends up blue and the background
							// red. With only fgColor present, it stays the foreground.
							if(format.getPattern()==1){
								format.setFgColorSpecified(true);
								format.setFgColor(bgColor);
								if(fgColor!=null){
									format.setBgColorSpecified(true);
									format.setBgColor(fgColor);
								}
							}else{
								format.setBgColorSpecified(true);
								format.setBgColor(bgColor);
							}
						}//end bgColor
						break;
					}//end switch
				}//end fills
				break;
			case border:
				{
				format.setBorderSpecified(true);
				// Declared outside the loop, so a side with no style attribute inherits the
				// previous side's style: for left style="thin" followed by a bare right, both get
				// 1. A first side with no style gets 0.
				String style = null;
				for(Iterator it = reader.children().iterator();it.hasNext();){
					StyleTag borderTag = (StyleTag)it.next();
					// The current side's style attribute is read before the switch below, because
					// the switch uses it right away.
					for(Iterator it2 = reader.attributes().iterator();it2.hasNext();){
						Enum attrEnum = (Enum)it2.next();
						switch ((StyleAttr)attrEnum) {
						case style:
							style = reader.value();
							break;
						}
					}
					switch (borderTag) {
					case left:
						format.setLeftBorderSpecified(true);
						// Each side reads its own color children for a color element; sides
						// without one keep their existing color.
						format.getBorders().leftStyle = (byte) getBorderIndex(style);
						for(Iterator colorIt = reader.children().iterator();colorIt.hasNext();){
							StyleTag colorTag = (StyleTag)colorIt.next();
							switch (colorTag) {
							case color:
								format.getBorders().leftColor = parseColor(reader);
								break;
							}
						}
						break;
					case right:
						format.setRightBorderSpecified(true);
						format.getBorders().rightStyle = (byte) getBorderIndex(style);
						for(Iterator colorIt = reader.children().iterator();colorIt.hasNext();){
							StyleTag colorTag = (StyleTag)colorIt.next();
							switch (colorTag) {
							case color:
								format.getBorders().rightColor = parseColor(reader);
								break;
							}
						}
						break;
					case top:
						format.setTopBorderSpecified(true);
						format.getBorders().topStyle = (byte) getBorderIndex(style);
						for(Iterator colorIt = reader.children().iterator();colorIt.hasNext();){
							StyleTag colorTag = (StyleTag)colorIt.next();
							switch (colorTag) {
							case color:
								format.getBorders().topColor = parseColor(reader);
								break;
							}
						}
						break;
					case bottom:
						format.setBottomBorderSpecified(true);
						format.getBorders().bottomStyle = (byte) getBorderIndex(style);
						for(Iterator colorIt = reader.children().iterator();colorIt.hasNext();){
							StyleTag colorTag = (StyleTag)colorIt.next();
							switch (colorTag) {
							case color:
								format.getBorders().bottomColor = parseColor(reader);
								break;
							}
						}
						break;
					case vertical:
						format.setVerticalBorderSpecified(true);
						format.getBorders().verticalStyle = (byte) getBorderIndex(style);
						for(Iterator colorIt = reader.children().iterator();colorIt.hasNext();){
							StyleTag colorTag = (StyleTag)colorIt.next();
							switch (colorTag) {
							case color:
								format.getBorders().verticalColor = parseColor(reader);
								break;
							}
						}
						break;
					case horizontal:
						format.setHorizontalBorderSpecified(true);
						format.getBorders().horizontalStyle = (byte) getBorderIndex(style);
						for(Iterator colorIt = reader.children().iterator();colorIt.hasNext();){
							StyleTag colorTag = (StyleTag)colorIt.next();
							switch (colorTag) {
							case color:
								format.getBorders().horizontalColor = parseColor(reader);
								break;
							}
						}
						break;
					}//end switch
				}//end borders children
				}
				break;
			case alignment:
				{
				format.setAlignmentSpecified(true);
				String horizontal = null;
				String vertical = null;
				String indent = null;
				String wrapText = null;
				String justifyLastLine = null;
				String rotationStr = null;
				String relativeIndent = null;
				// All alignment attributes are collected first and converted afterwards.
				for(Iterator it = reader.attributes().iterator();it.hasNext();){
					Enum attrEnum = (Enum)it.next();
					switch ((StyleAttr)attrEnum) {
					case vertical:
						vertical = reader.value();
						break;
					case horizontal:
						horizontal = reader.value();
						break;
					case indent:
						indent = reader.value();
						break;
					case wrapText:
						wrapText = reader.value();
						break;
					case textRotation:
						rotationStr = reader.value();
						break;
					case justifyLastLine:
						justifyLastLine = reader.value();
						break;
					case relativeIndent:
						relativeIndent = reader.value();
						break;
					}
				}
				// An unrecognised vertical value still sets the Specified flag but leaves the
				// alignment value unchanged; the same holds for horizontal below.
				if(vertical!=null){
					format.setVerticalAlignmentSpecified(true);
					if(vertical.equalsIgnoreCase("Top"))
						format.setVerticalAlignment(0);
					else if(vertical.equalsIgnoreCase("Center"))
						format.setVerticalAlignment(1);
					else if(vertical.equalsIgnoreCase("Bottom"))
						format.setVerticalAlignment(2);
					else if(vertical.equalsIgnoreCase("justify"))
						format.setVerticalAlignment(3);
					else if(vertical.equalsIgnoreCase("distributed"))
						format.setVerticalAlignment(4);
				}
				if(horizontal!=null){
					format.setHorizontalAlignmentSpecified(true);
					if(horizontal.equalsIgnoreCase("General"))
						format.setHorizontalAlignment(0);
					else if(horizontal.equalsIgnoreCase("Left"))
						format.setHorizontalAlignment(1);
					else if(horizontal.equalsIgnoreCase("Center"))
						format.setHorizontalAlignment(2);
					else if(horizontal.equalsIgnoreCase("Right"))
						format.setHorizontalAlignment(3);
					else if(horizontal.equalsIgnoreCase("Fill"))
						format.setHorizontalAlignment(4);
					else if(horizontal.equalsIgnoreCase("Justify"))
						format.setHorizontalAlignment(5);
					else if(horizontal.equalsIgnoreCase("Across")
							||horizontal.equalsIgnoreCase("centerContinuous"))
						format.setHorizontalAlignment(6);
					else if(horizontal.equalsIgnoreCase("distributed"))
						format.setHorizontalAlignment(7);
				}
				// The attribute's presence alone turns wrapping on, so wrapText="0" also sets it
				// to true.
				if(wrapText!=null){
					format.setWrapTextSpecified(true);
					format.setWrapText(true);
				}
				if(rotationStr!=null){
					format.setRotationSpecified(true);
					// convertRotation maps the stored value, for example 135 to -45 and 255 to 91.
					int rot = Integer.parseInt(rotationStr);
					format.setRotation((short)convertRotation(rot));
				}
				if(indent!=null){
					format.setIndentSpecified(true);
					int indentVal = Integer.parseInt(indent);
					format.setIndent(indentVal);
				}
				if(relativeIndent!=null){
					format.setRelativeIndentSpecified(true);
					// The cast to short wraps values outside 16 bits: 70000 becomes 4464.
					int rindentVal = (int)(short)Integer.parseInt(relativeIndent);
					format.setRelativeIndent(rindentVal);
				}
				}
				break;
			case numFmt:
				{
					format.setNumberFormatSpecified(true);
					String codeStr = null;
					String formatCode = null;
					for( Iterator it = reader.attributes().iterator();it.hasNext();){
						Enum attr = (Enum)it.next();
						switch ((StyleAttr)attr) {
						case numFmtId:
							codeStr = reader.value();
							break;
						case formatCode:
							formatCode = TextUtil.unescape(reader.value());
							break;
						}
					}
					// A missing or non-numeric numFmtId leaves -1, because the
					// NumberFormatException from parseInt is caught.
					int formatIndex = -1;
					try{
						formatIndex = Integer.parseInt(codeStr);
					}catch(Exception e){}
					String specStr = formatCode;
					FormatSpec spec = resolveFormat(formatIndex,specStr);
					format.setNumberFormat(spec);
				}
				break;
			}//end switch
		}//end dxf children
	}

	/**
	 * The default table and pivot style names are read here but are not stored anywhere else; each
	 * tableStyle child is handed to parseTableStyle.
	 */
	private void parseTableStyles(XmlReader reader) throws ParseException, ParseState{
		String name = "";
		int c = -1;
		String defaultTableStyle = "";
		String defaultPivotStyle = "";
		for(Iterator it = reader.attributes().iterator();it.hasNext();){
			Enum attrEnum = (Enum)it.next();
			switch ((StyleAttr)attrEnum) {
			case count:{
				int count = reader.intValue();
				break;
			}
			case defaultTableStyle:{
				defaultTableStyle = reader.value();
				break;
			}
			case defaultPivotStyle:{
				defaultPivotStyle = reader.value();
				break;
			}
			}
		}
		for(Iterator i = reader.children(StyleTag.tableStyle).iterator();i.hasNext();){
			StyleTag styleTag = (StyleTag)i.next();
			parseTableStyle(reader);
		}
	}

	/**
	 * Builds one TableStyle from the name, count and pivot attributes, then adds its elements
	 * numbered 0, 1, 2 and so on in document order.
	 */
	private void parseTableStyle(XmlReader reader) throws ParseException, ParseState{
		Workbook2 book = ((Workbook2)context.getBook());
		String name = "";
		boolean pivot = false;
		int c = -1;
		for(Iterator it = reader.attributes().iterator();it.hasNext();){
			Enum attrEnum = (Enum)it.next();
			switch ((StyleAttr)attrEnum) {
			case count:{
				c = reader.intValue();
				break;
			}
			case name:{
				name = reader.value();
				break;
			}
			case pivot:{
				pivot = reader.boolValue();
				break;
			}
			}
		}
		TableStyle tds = new TableStyle();
		tds.setName(name);
		tds.setCount(c);
		tds.setPivot(pivot);
		int i = 0;
		for(Iterator j = reader.children(StyleTag.tableStyleElement).iterator();j.hasNext();){
			StyleTag t = (StyleTag)j.next();
			String type = "";
			int dxfId = -1;
			int size = -1;
			for(Iterator k = reader.attributes().iterator();k.hasNext();){
				Enum attrEnum = (Enum)k.next();
				switch ((StyleAttr)attrEnum) {
				case type:{
					type = reader.value();
					break;
				}
				case dxfId:{
					dxfId = reader.intValue();
					break;
				}
				case size:{
					size = reader.intValue();
					break;
				}
				}
			}
			// dxfId keeps -1 when the attribute is absent, and dxfs.get(-1) then throws an
			// IndexOutOfBoundsException, which loadStyles catches and prints.
			tds.setElement(i++, type, (CellFormat)dxfs.get(dxfId), size);
		}
		// Stored on the workbook's tableStyles by name; a later style with the same name is passed
		// to the same put.
		book.tableStyles.put(name, tds);
	}
	
	/**
	 * Asks the reader for just this attribute: absent returns defaultVal, and present returns the
	 * attribute's boolean value. Any other attribute coming back from the filtered iterator raises
	 * an AssertionError.
	 */
	protected static boolean readBooleanAttr(XmlReader reader, Enum attr, boolean defaultVal)throws ParseState  {
		Iterator it = reader.attributes(attr).iterator();
		if(it.hasNext()){
			Enum zeroEnum = (Enum)it.next();
			if(zeroEnum != attr){
				throw new AssertionError();
			}
			return reader.boolValue();
		}
		return defaultVal;
	}

	/**
	 * Case-sensitive lookup, so "Solid" is not found, and null returns 0. A name missing from the
	 * map makes Integer.parseInt(null) throw NumberFormatException. The map is rebuilt on every
	 * call.
	 */
	public int getPatternIndex(String patternName){
		if(patternName==null)
			return 0;
		HashMap map = new HashMap();
		map.put("none", "0");
		map.put("solid", "1");
		map.put("mediumGray", "2");
		map.put("darkGray", "3");
		map.put("lightGray", "4");
		map.put("darkHorizontal", "5");
		map.put("darkVertical", "6");
		map.put("darkDown", "7");
		map.put("darkUp", "8");
		map.put("darkGrid", "9");
		map.put("darkTrellis", "10");
		map.put("lightHorizontal", "11");
		map.put("lightVertical", "12");
		map.put("lightDown", "13");
		map.put("lightUp", "14");
		map.put("lightGrid", "15");
		map.put("lightTrellis", "16");
		map.put("gray125", "17");
		map.put("gray0625", "18");
		/*

		solid             000001
		none              000000
		darkGray          000011
		mediumGray        000010
		lightGray         000100
		darkHorizontal    000101
		darkVertical      000110
		darkDown          000111
		darkUp            001000
		darkGrid          001001
		darkTrellis       001010
		lightHorizontal   001011
		lightVertical     001100
		lightDown         001101
		lightUp           001110
		lightGrid         001111
		lightTrellis      010000
		gray125           010001
		gray0625          010010
		*/
		return Integer.parseInt((String)map.get(patternName));
	}

	/**
	 * Null or "none" (any case) returns 0. Other names are lowercased before the lookup, so
	 * "mediumDashed" gives 8. An unknown name makes parseInt(null) throw NumberFormatException.
	 */
	private static int getBorderIndex(String borderName){
		HashMap map = new HashMap();
		
		int results = 0;
		if (borderName == null || borderName.equalsIgnoreCase("none")){
			return results;
		}

		map.put("none", "0");
		map.put("thin", "1");
		map.put("medium", "2");
		map.put("dashed", "3");
		map.put("dotted", "4");
		map.put("thick", "5");
		map.put("double", "6");
		map.put("hair", "7");
		map.put("mediumdashed", "8");
		map.put("dashdot", "9");		
		map.put("mediumdashdot", "10");
		map.put("dashdotdot", "11");
		map.put("mediumdashdotdot", "12");
		map.put("slantdashdot", "13");

		results = Integer.parseInt((String)map.get(borderName.toLowerCase()));

		return results;
	}
	/**
	 * Values 0 to 90 pass through unchanged, 91 to 180 become 90 minus the value (135 gives -45,
	 * 180 gives -90), 255 becomes 91, and any other value above 180 becomes 0.
	 */
	private int convertRotation(int rotation){
		int rot = rotation;
		if(rotation>90){
			if(rotation>180){
				rot = 0;
				if(rotation==255)
					rot = 91;
			}else{
				rot = 90-rotation;
			}
		}
		return rot;

	}

	/**
	 * When both an id and a format code are present, a new spec is built from the code and
	 * registered with the workbook, and the registered instance is returned. Otherwise the
	 * workbook's format for formatIndex is returned, which includes the case where formatIndex is
	 * -1.
	 */
	public FormatSpec resolveFormat(int formatIndex, String specStr){
		FormatSpec spec = null;
		Workbook2 book = (Workbook2)context.getBook();
		if(spec!=null){
			return spec;
		}
		if(formatIndex!=-1&&specStr!=null){
			spec = new FormatSpec();
			StyleKey styleKey = book.getFormatManager().getStyleKey(1073741825);
			FormatExpr expr = new FormatExpr(book.getFormatManager(),new StringValue(specStr));
			spec.init(book.getFormatManager(),expr,null,styleKey);
			spec = book.registerFormat(spec);
		}else{
			return book.getFormat(formatIndex);
		}
		return spec;
	}
}
