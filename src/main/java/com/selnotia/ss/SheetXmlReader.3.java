/*
 * Reads the styles part of a spreadsheet package and turns borders, cell formats (xf), alignment,
 * protection, differential formats (dxf) and table styles into the workbook's formatting objects.
 * Parsed pieces are kept in positional lists: BorderData in sheetList, FontFormat in columns,
 * FillData in cellStyles, RowAttribute in columnStyles and CellFormat in cellFormats. Later
 * records refer to earlier ones only by list position. Borders, fonts and fills must therefore be
 * loaded before readCellFormats, and dxfs must be loaded before readTableStyles. Finished table
 * styles are registered by name in both relationMap and the workbook's tableStyles map.
 */
package com.selnotia.ss;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;

import com.selnotia.format.ColorIndex;
import com.selnotia.format.FontFormat;
import com.selnotia.util.FormatTokenizer;
import com.selnotia.util.SheetException;
import com.selnotia.util.TextInput;
import com.selnotia.xml.XmlElementReader;

public class SheetXmlReader extends BaseSheetReader
{
	private Document document = null;
	/**
	 * Table styles are stored here by name, mirroring the workbook's own tableStyles map.
	 */
	private HashMap relationMap;
	private com.selnotia.ss.pivot.PivotCacheParser definedNameTable;
	private StyleTable styles = new StyleTable();
	/**
	 * One BorderData per border element, in document order, so a cell format's borderId is its
	 * index here.
	 */
	private ArrayList sheetList;
	/**
	 * FontFormat objects read by readCellFormat at the position given by an xf's fontId.
	 */
	private ArrayList columns;
	private ArrayList constants;
	/**
	 * One CellFormat per dxf element in document order; a table style element's dxfId indexes into
	 * this list.
	 */
	private ArrayList cellFormats;
	/**
	 * One RowAttribute per xf element in document order, so the list position matches the xf
	 * index.
	 */
	private ArrayList columnStyles;
	/**
	 * FillData objects read by readCellFormat at the position given by an xf's fillId.
	 */
	private ArrayList cellStyles;
	
	/**
	 * Maps a numFmtId string to a custom format code; an id with no entry is treated as a built-in
	 * workbook number format.
	 */
	private HashMap fontCache;
	private int currentIndex;
	private ItemEntry[] entries;
	private boolean finished = false;
	private FormatTokenizer formatTokenizer;
	private Workbook2 workbook;

	/**
	 * Couples an Item with the entry data it was found under, copying the EntryInfo fields through
	 * the superclass constructor.
	 */
	private static final class ItemEntry extends EntryInfo
	{
		final com.selnotia.core.Item item;

		ItemEntry(com.selnotia.core.Item item, EntryInfo entry)
		{
			super(entry);
			this.item = item;
		}
	}

	/**
	 * Records a name together with the sheet index, row and column it belongs to.
	 */
	private class NameEntry
	{
		int sheetIndex;
		int row;
		int column;
		String name;

		NameEntry(int sheetIndex, int row, int column, String name)
		{
			this.sheetIndex = sheetIndex;
			this.row = row;
			this.column = column;
			this.name = name;
		}
	}

	public static enum RelationshipElement
	{
		Relationship
	}

	public static enum RelationshipAttribute
	{
		Type, Id, Target, TargetMode
	}

	/**
	 * Constants that the switch statements match against XML element and attribute names.
	 */
	public static enum WorkbookElement
	{
		workbook, fileVersion, workbookPr, bookViews, workbookView, sheets, sheet, workbookProtection, definedNames, definedName, calcPr, externalReferences, externalReference, pivotCaches, pivotCache
	}

	public static enum WorkbookAttribute
	{
		appName, lastEdited, lowestEdited, rupBuild, codeName, name, sheetId, state, r_id, activeTab, firstSheet, minimized, showSheetTabs, tabRatio, windowHeight, windowWidth, xWindow, yWindow, lockStructure, lockWindows, workbookPassword, localSheetId, hidden, function, functionGroupId, vbProcedure, cacheId, calcId, calcMode, refMode, calcOnSave, concurrentCalc
	}

	public static enum StyleElement
	{
		styleSheet, numFmts, numFmt, borders, border, top, left, right, bottom, horizontal, vertical, diagonal, color, fills, fill, patternFill, bgColor, fgColor, fonts, font, b, charset, condense, extend, family, name, i, outline, scheme, shadow, strike, sz, u, vertAlign, cellStyleXfs, xf, alignment, protection, cellStyles, cellStyle, cellXfs, colors, indexedColors, rgbColor, dxfs, dxf, extLst, rFont, gradientFill, stop, tableStyles, tableStyle, tableStyleElement
	}

	public static enum StyleAttribute
	{
		numFmtId, formatCode, count, diagonalDown, diagonalUp, outline, style, patternType, val, applyAlignment, applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection, borderId, fillId, fontId, pivotButton, quotePrefix, xfId, name, builtinId, iLevel, hidden, customBuiltin, horizontal, indent, justifyLastLine, readingOrder, relativeIndent, shrinkToFit, textRotation, vertical, wrapText, locked, rgb, type, top, bottom, left, right, degree, dxfId, defaultPivotStyle, defaultTableStyle, pivot, size
	}

	public static enum DocPropsElement
	{
		cp_category, dcterms_created, dc_creator, dc_description, cp_keywords, cp_lastModifiedBy, cp_lastPrinted, dcterms_modified, dc_subject, dc_title, Properties, property, vt_lpwstr, vt_lpstr, vt_filetime, vt_r8, vt_i4, vt_int, vt_bool, Application, Characters, Company, Lines, Manager, MMClips, Notes, Pages, Paragraphs, PresentationFormat, Template, TotalTime, Words, HyperlinkBase, DocSecurity, ScaleCrop, HeadingPairs, TitlesOfParts, LinksUpToDate, SharedDoc, HyperlinksChanged, AppVersion
	}

	public static enum NameAttribute
	{
		name
	}

	/**
	 * Builds one BorderData per border child. Diagonal flags come from the border's attributes,
	 * and each side is read from a child element. Each result is appended to sheetList, so a
	 * border's position in the XML becomes its borderId.
	 */
	private void readBorders(XmlElementReader paramReader)
			throws com.selnotia.xml.XmlReadException
	{
		Iterator itrBorder = paramReader.children(StyleElement.border).iterator();
		BorderData bords = null;
		while (itrBorder.hasNext())
		{
			StyleElement eBorder = (StyleElement) itrBorder.next();
			bords = new BorderData();
			boolean diagonalDown = false;
			boolean diagonalUp = false;
			// Cleared by the mere presence of either diagonal attribute, so an explicit
			// diagonalDown="0" keeps both flags false instead of defaulting them to true.
			boolean clean_diagonal = true;

			Iterator attrs = paramReader.attributes().iterator();
			while (attrs.hasNext())
			{
				StyleAttribute attr = (StyleAttribute) attrs.next();
				switch (attr)
				{
				case diagonalDown:
					diagonalDown = paramReader.getBoolean();
					clean_diagonal = false;
					break;

				case diagonalUp:
					diagonalUp = paramReader.getBoolean();
					clean_diagonal = false;
					break;
					
				default:
					break;
				}
			}
			// Without explicit diagonal flags both diagonals are drawn
			if (clean_diagonal){
				diagonalDown = diagonalUp = true;
			}

			// Side slots in BorderData are fixed: top 0, bottom 1, left 2, right 3, and diagonal 4
			// (set in readDiagonalBorder); readCellFormat reads them back with the same indices.
			Iterator itrDetail = paramReader.elements().iterator();
			while (itrDetail.hasNext())
			{
				StyleElement element = (StyleElement) itrDetail.next();
				switch (element)
				{
				case left:
					readBorderSide(paramReader, bords, 2);
					break;

				case top:
					readBorderSide(paramReader, bords, 0);
					break;

				case right:
					readBorderSide(paramReader, bords, 3);
					break;

				case bottom:
					readBorderSide(paramReader, bords, 1);
					break;
					
				case diagonal:
					readDiagonalBorder(paramReader, bords, diagonalDown,diagonalUp);
					break;
					
				default:
					break;
				}
			}

			// Appended even when no side was given, which keeps later borderId positions aligned.
			sheetList.add(bords);
		}

	}

	/**
	 * Fills one side slot of bord. An absent style, or "none", leaves the slot at its existing
	 * value, which readCellFormat treats as no border when it is 0.
	 */
	private void readBorderSide(XmlElementReader paramReader,
			BorderData bord, int type)
			throws com.selnotia.xml.XmlReadException
	{
		String attr = com.selnotia.xmlutil.AttributeUtil.getValue(paramReader, StyleAttribute.style);
		if (attr != null
				&& !attr.equalsIgnoreCase("none"))
		{
			bord.styles[type] = parseBorderStyle(attr);
		}

		// If several color children appear, each overwrites the slot, so the last one wins.
		Iterator itrColor = paramReader.children(StyleElement.color).iterator();
		while (itrColor.hasNext())
		{
			StyleElement eColor = (StyleElement) itrColor.next();
			XmlElementReader colorReader = paramReader.openChild(null, GroupTag.class, ItemTag.class);
			bord.colors[type] = readColor(colorReader);
		}

	}
	/**
	 * Same as readBorderSide but always uses slot 4 and also stores the direction flags worked out
	 * in readBorders.
	 */
	private void readDiagonalBorder(XmlElementReader paramReader,
			BorderData bord,boolean diagonalDown,boolean diagonalUp)
			throws com.selnotia.xml.XmlReadException
	{
		String attr = com.selnotia.xmlutil.AttributeUtil.getValue(paramReader, StyleAttribute.style);
		if (attr != null
				&& !attr.equalsIgnoreCase("none"))
		{
			bord.styles[4] = parseBorderStyle(attr);
		}

		Iterator itrColor = paramReader.children(StyleElement.color).iterator();
		while (itrColor.hasNext())
		{
			StyleElement eColor = (StyleElement) itrColor.next();
			XmlElementReader colorReader = paramReader.openChild(null, GroupTag.class, ItemTag.class);
			bord.colors[4] = readColor(colorReader);
		}
		// The flags are stored even when no diagonal style was set, but readCellFormat copies them
		// only when styles[4] is non-zero.
		bord.diagonalDown=diagonalDown;
		bord.diagonalUp=diagonalUp;
	}
	/**
	 * Creates a RowAttribute for every xf child, seeds it with workbook defaults, lets
	 * readCellFormat override them, and appends it to columnStyles.
	 */
	private void readCellFormats(XmlElementReader reader)
			throws SheetException,
			com.selnotia.xml.XmlReadException
	{
		Workbook2 book = workbook;
		Iterator itrParent = reader.children(StyleElement.xf).iterator();
		while (itrParent.hasNext())
		{
			StyleElement xfElement = (StyleElement) itrParent.next();
			RowAttribute attr = new RowAttribute();
			// Defaults before the xf's own settings: verticalAlign 2 (the value readCellAlignment
			// uses for "Bottom"), locked, not hidden, and workbook font, number format and style
			// format 0.
			attr.verticalAlign = 2;
			attr.locked = true;
			attr.hidden = false;
			attr.setFont(book.getFont(0));
			attr.setNumberFormat(book.getNumberFormat(0));
			attr.setStyleFormat(book.getStyleFormat(0));
			readCellFormat(reader, attr);
			columnStyles.add(attr);
		}
	}

	/**
	 * Collects the xf attributes first and applies them afterwards, so attribute order does not
	 * matter. It then resolves the number format, font, fill and border ids against the lists
	 * filled earlier, reads the alignment and protection children, and returns the same attr it
	 * was given.
	 */
	private RowAttribute readCellFormat(XmlElementReader reader,
			RowAttribute attr)
			throws SheetException,
			com.selnotia.xml.XmlReadException
	{
		Workbook2 book = workbook;
		String numberFormatStr = null;
		String fontIdStr = null;
		String fillIdStr = null;
		String borderIdStr = null;
		String quotePrefixStr = null;
		Object localObject = reader.attributes().iterator();
		while (((Iterator) localObject).hasNext())
		{
			StyleAttribute attrName = (StyleAttribute) ((Iterator) localObject).next();
			switch (attrName)
			{
			case numFmtId:
				numberFormatStr = reader.getString();
				break;

			case fontId:
				fontIdStr = reader.getString();
				break;

			case fillId:
				fillIdStr = reader.getString();
				break;

			case borderId:
				borderIdStr = reader.getString();
				break;

			// xfId, pivotButton and the apply* attributes are read but their values are not kept;
			// the apply flags are instead set below from which ids are present.
			case xfId:
				reader.getString();
				break;

			case quotePrefix:
				quotePrefixStr = reader.getString();
				break;

			case pivotButton:
				reader.getString();
				break;

			case applyNumberFormat:
				reader.getString();
				break;

			case applyFont:
				reader.getString();
				break;

			case applyFill:
				reader.getBoolean();
				break;

			case applyBorder:
				reader.getString();
				break;

			default:
				break;
			}

		}
		// Assign number format
		if (numberFormatStr != null && !numberFormatStr.equalsIgnoreCase("0")) {
			// An id of "0" (or none) skips this block and keeps the format-0 default seeded by
			// readCellFormats.
			attr.applyNumberFormat = true;
			// A hit means a custom code: it is tokenized into a new NumberFormatInfo and added to
			// the workbook. For example, id "164" mapped to a code yields a new workbook format,
			// while an unmapped "14" is looked up directly as built-in format 14.
			String formatCode = (String)fontCache.get(numberFormatStr);
			if (formatCode != null) {
				// Create the custom number format in the workbook
				com.selnotia.util.NumberFormatInfo format = new com.selnotia.util.NumberFormatInfo(0,false);
				com.selnotia.util.LocaleInfo locale = book.getFormatContext().getLocale(1073741825);
				FormatTokenizer tokenizer = new FormatTokenizer(book.getFormatContext(), new TextInput(formatCode));
				format.init(book.getFormatContext(), tokenizer,null,locale);
				attr.setNumberFormat(book.addNumberFormat(format));
			} else {
				// A non-numeric id throws NumberFormatException here.
				attr.setNumberFormat(book.getNumberFormat(Integer.parseInt(numberFormatStr)));
			}
		} 

		// The font is passed through book.addFont and the returned instance is stored.
		if (fontIdStr != null)
		{
			attr.applyFont = true;
			int pos = Integer.parseInt(fontIdStr);
			FontFormat font = book.addFont((FontFormat)columns.get(pos));
			attr.setFont(font);
			// For a font whose color kind is 4, the cell's font color is set to ColorIndex 0.
			if (font.getColor().getKind() == 4)
			{
				attr.fontColor.set(new ColorIndex((int)0));
			}
		}
		// Copies gradient degree and type, pattern and both colors from the FillData at the fillId
		// position; an id past the list end throws.
		if (fillIdStr != null)
		{
			int fillIndex = Integer.parseInt(fillIdStr);
			FillData fill = (FillData) cellStyles.get(
					fillIndex);
			attr.fillGradientDegree = fill.gradientDegree;
			attr.fillGradientType = fill.gradientType;
			attr.setFill(fill.pattern, fill.foreground, fill.background);
			attr.applyFill = true;
		}
		if (borderIdStr != null)
		{
			attr.applyBorder = true;
			// Called before any border field is written on attr.
			this.workbook.prepareBorders();
			int borderIdInt = Integer.parseInt(borderIdStr);
			BorderData bord = (BorderData) sheetList.get(borderIdInt);
			// Sides whose style is 0 are skipped, so attr keeps whatever border values it already
			// held for that side.
			if (bord.styles[0] != 0)
			{
				attr.border.topStyle = (byte) bord.styles[0];
				attr.border.topColor = bord.colors[0];
			}
			if (bord.styles[1] != 0)
			{
				attr.border.bottomStyle = (byte) bord.styles[1];
				attr.border.bottomColor = bord.colors[1];
			}
			if (bord.styles[2] != 0)
			{
				attr.border.leftStyle = (byte) bord.styles[2];
				attr.border.leftColor = bord.colors[2];
			}
			if (bord.styles[3] != 0)
			{
				attr.border.rightStyle = (byte) bord.styles[3];
				attr.border.rightColor = bord.colors[3];
			}

			// Direction flags travel only with a non-zero diagonal style; otherwise the diagonal
			// fields are left untouched.
			if (bord.styles[4] != 0)
			{
				attr.border.diagonalStyle = (byte) bord.styles[4];
				attr.border.diagonalColor = bord.colors[4];
				attr.border.diagonalDown=bord.diagonalDown;
				attr.border.diagonalUp=bord.diagonalUp;
			}

		}
		// Child elements are handled after all the ids are applied, so alignment and protection
		// settings land on top of them.
		localObject = reader.elements().iterator();
		while (((Iterator) localObject).hasNext())
		{
			StyleElement styleElement = (StyleElement) ((Iterator) localObject).next();
			switch (styleElement)
			{
			case alignment:
				readCellAlignment(reader, attr);
				break;

			case protection:
				// Marked as applied even if the element carries neither locked nor hidden.
				attr.applyProtection = true;
				Iterator attrItr = reader.attributes().iterator();
				while (attrItr.hasNext())
				{
					StyleAttribute attrName = (StyleAttribute) attrItr.next();
					switch (attrName)
					{
					case locked:
						attr.locked = reader.getBoolean();
						break;

					case hidden:
						attr.hidden = reader.getBoolean();
						break;

					default:
						break;
					}

				}
				break;

			default:
				break;
			}

		}
		// Only the value "1" sets the prefix flag; any other value leaves it as it was.
		if ((quotePrefixStr != null)
				&& (quotePrefixStr.equalsIgnoreCase("1")))
		{
			attr.quotePrefix = true;
		}
		return attr;
	}

	/**
	 * Marks alignment as applied and maps the alignment attributes onto attr. Strings are compared
	 * case-insensitively, and an unrecognized value leaves the previous setting unchanged.
	 */
	private void readCellAlignment(XmlElementReader tableREader,
			RowAttribute attr)
			throws SheetException,
			com.selnotia.xml.XmlReadException
	{
		attr.applyAlignment = true;
		String verValue = null;
		String horValue = null;
		String indentValue = null;
		String wrapTextVal = null;
		String textRotationVal = null;
		String rIndentVal = null;
		Object posItr = tableREader.attributes().iterator();
		while (((Iterator) posItr).hasNext())
		{
			StyleAttribute attr1 = (StyleAttribute) ((Iterator) posItr).next();
			switch (attr1)
			{
			case vertical:
				verValue = tableREader.getString();
				break;

			case horizontal:
				horValue = tableREader.getString();
				break;

			case indent:
				indentValue = tableREader.getString();
				break;

			case wrapText:
				wrapTextVal = tableREader.getString();
				break;

			case shrinkToFit:
				tableREader.getString();
				break;

			case textRotation:
				textRotationVal = tableREader.getString();
				break;

			case relativeIndent:
				rIndentVal = tableREader.getString();
				break;

			default:
				break;
			}
		}
		// Vertical codes: Top 0, Center 1, Bottom 2, justify 3, distributed 4.
		if (verValue != null)
		{
			if (verValue.equalsIgnoreCase("Top"))
			{
				attr.verticalAlign = 0;
			}
			else if (verValue.equalsIgnoreCase("Center"))
			{
				attr.verticalAlign = 1;
			}
			else if (verValue.equalsIgnoreCase("Bottom"))
			{
				attr.verticalAlign = 2;
			}
			else if (verValue.equalsIgnoreCase("justify"))
			{
				attr.verticalAlign = 3;
			}
			else if (verValue.equalsIgnoreCase("distributed"))
			{
				attr.verticalAlign = 4;
			}
		}
		// Horizontal codes: General 0, Left 1, Center 2, Right 3, Fill 4, Justify 5, Across or
		// centerContinuous 6, distributed 7.
		if (horValue != null)
		{
			if (horValue.equalsIgnoreCase("General"))
			{
				attr.setHorizontalAlign((short) 0);
			}
			else if (horValue.equalsIgnoreCase("Left"))
			{
				attr.setHorizontalAlign((short) 1);
			}
			else if (horValue.equalsIgnoreCase("Center"))
			{
				attr.setHorizontalAlign((short) 2);
			}
			else if (horValue.equalsIgnoreCase("Right"))
			{
				attr.setHorizontalAlign((short) 3);
			}
			else if (horValue.equalsIgnoreCase("Fill"))
			{
				attr.setHorizontalAlign((short) 4);
			}
			else if (horValue.equalsIgnoreCase("Justify"))
			{
				attr.setHorizontalAlign((short) 5);
			}
			else if ((horValue.equalsIgnoreCase("Across"))
					|| (horValue.equalsIgnoreCase("centerContinuous")))
			{
				attr.setHorizontalAlign((short) 6);
			}
			else if (horValue.equalsIgnoreCase("distributed"))
			{
				attr.setHorizontalAlign((short) 7);
			}
		}
		// Presence alone turns wrapping on, whatever the attribute's value.
		if (wrapTextVal != null)
		{
			attr.wrapText = true;
		}
		// The raw integer is passed through convertRotation before being narrowed to short.
		if (textRotationVal != null)
		{
			attr.rotation = (short) convertRotation(Integer.parseInt(textRotationVal));
		}
		if (indentValue != null)
		{
			attr.setIndent(Integer.parseInt(indentValue));
		}
		// The parsed value is narrowed to short, so values outside the short range wrap.
		if (rIndentVal != null)
		{
			attr.relativeIndent = (short) Integer.parseInt(
					rIndentVal);
		}
	}

	/**
	 * Reads each dxf child into a new CellFormat bound to the workbook's first BookHolder and
	 * appends it to cellFormats, so a dxf's position becomes the dxfId used by table styles.
	 */
	private void readDxfs(XmlElementReader dxfV) throws SheetException,
			com.selnotia.xml.XmlReadException
	{
		BookHolder book = workbook.getBook(0);
		
		// The count attribute is read but not used; the list size comes from the actual dxf
		// children.
		com.selnotia.xmlutil.AttributeUtil.getValue(dxfV, SheetXmlReader.StyleAttribute.count);

		Iterator itr = dxfV.children(SheetXmlReader.StyleElement.dxf).iterator();
		while (itr.hasNext())
		{
			StyleElement ele = (StyleElement) itr.next();
			CellFormat format = new CellFormat(book);
			readCellXf(dxfV, format);			
			cellFormats.add(format);
		}
	}

	/**
	 * Walks the tableStyles element and hands each tableStyle child to readTableStyle.
	 */
	private void readTableStyles(XmlElementReader dxfV) throws SheetException,
			com.selnotia.xml.XmlReadException
	{
		workbook.getBook(0); 
		
    	// count, defaultPivotStyle and defaultTableStyle are read here, but their values are
    	// discarded.
    	for (Iterator itr=dxfV.attributes().iterator(); itr.hasNext(); ) {
    		StyleAttribute attr = (StyleAttribute) itr.next();
    		switch(attr) {
    		
    		case count:
    			dxfV.getInt();
    			break;
    		case defaultPivotStyle:
    			dxfV.getString();
    			break;
    		case defaultTableStyle:
    			dxfV.getString();
    			break;
    		default:
    			break;
    		}    		
    	}
    	
		Iterator itr = dxfV.children(SheetXmlReader.StyleElement.tableStyle).iterator();
		while (itr.hasNext())
		{
			StyleElement ele = (StyleElement) itr.next();
			readTableStyle(dxfV);			
		}
	}

	/**
	 * Builds a TableStyle from the name, count and pivot attributes and its tableStyleElement
	 * children, then registers it under its name.
	 */
	private void readTableStyle(XmlElementReader tableStyleV) throws SheetException,
	com.selnotia.xml.XmlReadException
	{
		
		Workbook2 book = workbook;
		// Defaults when attributes are absent: empty name, count -1, and pivot off.
		String nameStr = "";
		boolean showFirst=false;
		int count=-1;
		
    	for (Iterator itr=tableStyleV.attributes().iterator(); itr.hasNext(); ) {
    		StyleAttribute attr = (StyleAttribute) itr.next();
    		switch(attr) {
    		
    		case name:
    			nameStr=tableStyleV.getString();
    			break;
    		case count:
    			count=tableStyleV.getInt();
    			break;		
    		case pivot:
    			showFirst=tableStyleV.getBoolean();
    			break;
    		default:
    			break;
    		}    		
    	}
    	
		TableStyle ptts=new TableStyle();		
		ptts.setName(nameStr);
		ptts.setCount(count);
		ptts.setPivot(showFirst);
		
		// Elements are stored at consecutive indices 0, 1, 2, … in document order, independent of
		// their type.
		int nElement=0;
		Iterator itr = tableStyleV.children(SheetXmlReader.StyleElement.tableStyleElement).iterator();
		while (itr.hasNext())
		{
			StyleElement ele = (StyleElement) itr.next();
			String typeStr="";
			int size=-1;
			int dxfId=-1;			
	    	for (Iterator itr1=tableStyleV.attributes().iterator(); itr1.hasNext(); ) {
	    		StyleAttribute attr = (StyleAttribute) itr1.next();
	    		switch(attr) {	    		
	    		case size:
	    			size=tableStyleV.getInt();
	    			break;
	    		case type:
	    			typeStr=tableStyleV.getString();
	    			break;
	    		case dxfId:
	    			dxfId=tableStyleV.getInt();
	    			break;
	    		default:
	    			break;
	    		}    		
	    	}
	    	// dxfId is a position in cellFormats, so readDxfs must already have run; an id outside
	    	// the list throws IndexOutOfBoundsException.
	    	ptts.setElement(nElement, typeStr, (CellFormat) this.cellFormats.get(dxfId), size);
			nElement++;
		}
		// Both maps are keyed by name, so a later style with the same name replaces an earlier
		// one.
		relationMap.put(nameStr, ptts);
		book.tableStyles.put(nameStr, ptts);
	}
}
