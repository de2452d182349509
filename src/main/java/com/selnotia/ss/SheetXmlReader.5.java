/*
 * Reads one worksheet part of a spreadsheet package into a BookHolder. loadSheetPart finds the
 * sheet's relationships part and then takes one of two paths: it loads tables only, or it streams
 * the sheet XML and hands each top-level element to a reader method. After the stream it runs
 * post-passes for formulas, pivot caches, single cells and row height. readSheetData walks every
 * row and cell. It resolves style indices through columnStyles into interned formats, decodes
 * values by cell type and attaches formulas, either through readCell or through the per-column
 * cellSlots ranges. The small parse helpers map attribute strings to integer codes that
 * readSheetData switches on.
 */
package com.selnotia.ss;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SheetXmlReader extends BaseSheetReader {

	private Document document = null;
	private StyleTable styles = new StyleTable();
	private int index;

	private ArrayList sheetList;

	private com.selnotia.ss.pivot.PivotCacheParser definedNameTable;
	/**
	 * CellFormat list indexed by the s style attribute of rows and cells; an index at or past its
	 * size falls back to the workbook default format.
	 */
	private ArrayList columnStyles;
	private HashMap relationMap;
	/**
	 * Shared string table indexed by the value of s-type cells; entries are RichText, and some are
	 * FormattedString, which is stored differently.
	 */
	private ArrayList constants;
	/**
	 * Supplies the parser options, the skipEmptyCells flag, the default format and format
	 * interning used while reading.
	 */
	private Workbook2 workbook;

	/**
	 * Pairs a cell range with the formula that fills it, so cells found inside the range can be
	 * given that formula.
	 */
	private static final class StyledRange extends CellRange2 {
		StyledRange(com.selnotia.formula.CellFormula f1, CellRange2 r) {
			super(r);
			owner = f1;
		}

		final com.selnotia.formula.CellFormula owner;
	}

	/**
	 * Indexed by column; a non-null entry is the formula range still active in that column. It is
	 * reset to empty for each sheet and grown to the row's last spanned column.
	 */
	private StyledRange[] cellSlots;
	private ArrayList pendingRefs;
	public enum WorkbookElement {
		workbook, fileVersion, workbookPr, bookViews, workbookView, sheets, sheet, workbookProtection, definedNames, definedName, calcPr, externalReferences, externalReference, pivotCaches, pivotCache;
	};

	public enum RelationshipAttribute {
		Type, Id, Target, TargetMode;
	}

	public enum RelationshipElement {
		Relationship;
	}

	private class CellRange {
		CellRange(int row2, int col2, int len, String f) {
			row = row2;
			col = col2;
			length = len;
			text = f;
		}

		int row;
		int col;
		int length;
		String text;
	}

	public enum WorkbookAttribute {
		appName, lastEdited, lowestEdited, rupBuild, codeName, name, sheetId, state, r_id, activeTab, firstSheet, minimized, showSheetTabs, tabRatio, windowHeight, windowWidth, xWindow, yWindow, lockStructure, lockWindows, workbookPassword, localSheetId, hidden, function, functionGroupId, vbProcedure, cacheId, calcId , calcMode, refMode , calcOnSave, concurrentCalc
	};

	public enum StyleAttribute {
		numFmtId, formatCode, count, diagonalDown, diagonalUp, outline, style, patternType, val, applyAlignment, applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection, borderId, fillId, fontId, pivotButton, quotePrefix, xfId, name, builtinId, iLevel, hidden, customBuiltin, horizontal, indent, justifyLastLine, readingOrder, relativeIndent,
		shrinkToFit, textRotation, vertical, wrapText, locked, rgb, type, top, bottom, left, right, degree, dxfId, defaultPivotStyle, defaultTableStyle, pivot, size
	};

	public enum StyleElement {
		styleSheet, numFmts, numFmt, borders, border, top, left, right, bottom, horizontal,
		vertical,
		diagonal,
		color,
		fills, fill, patternFill, bgColor, fgColor, fonts, font, b, charset, condense, extend, family, name, i, outline, scheme, shadow, strike, sz, u, vertAlign, cellStyleXfs, xf, alignment, protection, cellStyles, cellStyle, cellXfs, colors, indexedColors, rgbColor, dxfs, dxf, extLst, rFont, gradientFill, stop, tableStyles, tableStyle, tableStyleElement
	}

	public enum DocPropsElement {
		cp_category, dcterms_created, dc_creator, dc_description, cp_keywords, cp_lastModifiedBy, cp_lastPrinted, dcterms_modified, dc_subject, dc_title, Properties, property, vt_lpwstr, vt_lpstr, vt_filetime, vt_r8, vt_i4, vt_int, vt_bool, Application, Characters, Company, Lines, Manager, MMClips, Notes, Pages, Paragraphs, PresentationFormat, Template, TotalTime, Words, HyperlinkBase, DocSecurity, ScaleCrop, HeadingPairs, TitlesOfParts, LinksUpToDate, SharedDoc, HyperlinksChanged, AppVersion
	}

	public enum NameAttribute {
		name
	}

	/**
	 * Matches case-insensitively and returns codes 0..16 in the order tested; any unknown name
	 * yields 0, the same code as "3Arrows".
	 */
	private int parseIconSetIndex(String v) {
		if (v.equalsIgnoreCase("3Arrows"))
			return 0;
		if (v.equalsIgnoreCase("3ArrowsGray"))
			return 1;
		if (v.equalsIgnoreCase("3Flags"))
			return 2;
		if (v.equalsIgnoreCase("3TrafficLights1"))
			return 3;
		if (v.equalsIgnoreCase("3TrafficLights2"))
			return 4;
		if (v.equalsIgnoreCase("3Signs"))
			return 5;
		if (v.equalsIgnoreCase("3Symbols"))
			return 6;
		if (v.equalsIgnoreCase("3Symbols2"))
			return 7;
		if (v.equalsIgnoreCase("4Arrows"))
			return 8;
		if (v.equalsIgnoreCase("4ArrowsGray"))
			return 9;
		if (v.equalsIgnoreCase("4RedToBlack"))
			return 10;
		if (v.equalsIgnoreCase("4Rating"))
			return 11;
		if (v.equalsIgnoreCase("4TrafficLights"))
			return 12;
		if (v.equalsIgnoreCase("5Arrows"))
			return 13;
		if (v.equalsIgnoreCase("5ArrowsGray"))
			return 14;
		if (v.equalsIgnoreCase("5Rating"))
			return 15;
		if (v.equalsIgnoreCase("5Quarters"))
			return 16;
		return 0;
	}

	/**
	 * Returns 0..5 in the order tested; an unrecognised type yields 0, the same code as "num".
	 */
	private int parseCfvoType(String v) {
		if (v.equalsIgnoreCase("num"))
			return 0;
		if (v.equalsIgnoreCase("min"))
			return 1;
		if (v.equalsIgnoreCase("max"))
			return 2;
		if (v.equalsIgnoreCase("percent"))
			return 3;
		if (v.equalsIgnoreCase("formula"))
			return 4;
		if (v.equalsIgnoreCase("percentile"))
			return 5;
		return 0;
	}

	/**
	 * Builds the copy with the original's runtime component type so the caller can cast it back,
	 * for example to StyledRange[]. Only min(old length, newSize) elements are copied: growing 3
	 * to 5 leaves slots 3 and 4 null, and shrinking drops the tail.
	 */
	public static Object[] resizeArray(Object[] original, int newSize) {
		Object[] copy = (Object[]) Array.newInstance(original.getClass().getComponentType(), newSize);
		System.arraycopy(original, 0, copy, 0, Math.min(original.length, newSize));
		return copy;
	}

	/**
	 * Fetches the cell at r1, c1 through book.getCell, attaches the formula and returns that same
	 * cell object.
	 */
	private Cell createFormulaCell(BookHolder book, int r1,int c1,com.selnotia.formula.CellFormula extf){
		Cell c =  book.getCell(r1, c1,false,true,false);
		c.setFormula(extf);
		return c;
	}
	
	/**
	 * An unrecognised type yields 0, the same code as "array".
	 */
	int parseFormulaType(String t) {
		if (t.equalsIgnoreCase("array"))
			return 0;
		if (t.equalsIgnoreCase("dataTable"))
			return 1;
		if (t.equalsIgnoreCase("normal"))
			return 2;
		if (t.equalsIgnoreCase("shared"))
			return 3;
		return 0;
	}

	/**
	 * Returns codes 1..7; any unrecognised error text yields 3, the same code as "#VALUE!".
	 * readSheetData stores the code as a double and later narrows it to short for setError.
	 */
	int parseErrorCode(String t) {
		if (t.equalsIgnoreCase("#NULL!"))
			return 1;
		if (t.equalsIgnoreCase("#DIV/0!"))
			return 2;
		if (t.equalsIgnoreCase("#VALUE!"))
			return 3;
		if (t.equalsIgnoreCase("#REF!"))
			return 4;
		if (t.equalsIgnoreCase("#NAME?"))
			return 5;
		if (t.equalsIgnoreCase("#NUM!"))
			return 6;
		if (t.equalsIgnoreCase("#N/A"))
			return 7;
		return 3;
	}

	/**
	 * Codes are b=0, e=1, inlineStr=2, n=3, s=4, str=5; an unknown type yields 3 (numeric), which
	 * is also readSheetData's default when t is absent.
	 */
	int parseCellType(String t) {
		if (t.equalsIgnoreCase("b"))
			return 0;
		if (t.equalsIgnoreCase("e"))
			return 1;
		if (t.equalsIgnoreCase("inlineStr"))
			return 2;
		if (t.equalsIgnoreCase("n"))
			return 3;
		if (t.equalsIgnoreCase("s"))
			return 4;
		if (t.equalsIgnoreCase("str"))
			return 5;
		return 3;
	}

	// Values up to 90 are kept, 91..180 become 90 - val, 255 becomes 91, anything else 0
	private int convertRotation(int val) {
		int result;
		int ix;
		// For example, 135 gives 90 - 135 = -45, 255 gives 0x5b (91), and 200 gives 0.
		if (val > 90) {
			if (val > 180) {
				result = val == 255 ? 0x005b : 0x0000;
			} else {
				ix = (90 - val);
				result = ix;
			}
		} else {
			result = val;
		}
		return result;
	}


	/**
	 * Sets per-sheet defaults and resolves the sheet's relationships. It then either loads tables
	 * only or parses the whole sheet stream followed by the post-passes; reader and stream are
	 * closed in every case.
	 */
	private void loadSheetPart(String partName, BookHolder book, boolean tableFormulaOnly) throws com.selnotia.util.SpreadsheetException, com.selnotia.xml.XmlParseException, IOException, SAXException, ParserConfigurationException {
		com.selnotia.xml.XmlReader reader = null;
		InputStream in = null;
		try {
			Workbook2 workbook = this.workbook;

			// Cleared per sheet so formula ranges from a previously loaded sheet cannot attach to
			// this one.
			cellSlots = new StyledRange[0];

			setDefaultFlags(book);

			// Blanked first so a sheet with no headerFooter element ends with empty header and
			// footer.
			book.getPrintInfo().setHeader("");
			book.getPrintInfo().setFooter("");

			// Example: "xl/worksheets/sheet1.xml" becomes "xl/worksheets/_rels/sheet1.xml.rels".
			// partName is expected to contain a slash, since lastIndexOf returning -1 would make
			// substring(0, -1) throw.
			int lastSlash = partName.lastIndexOf("/");
			String relationsPartName = partName.substring(0, lastSlash) + "/_rels" + partName.substring(lastSlash) + ".rels";
			com.selnotia.opc.Relationships relations = readRelationships(relationsPartName);
			// Returns before the sheet stream is opened; the finally block still runs, with reader
			// and in both null.
			if (tableFormulaOnly) {
				loadTables(book, relations);
				return;
			}

			in = archive.getInputStream(partName);
			com.selnotia.xml.XmlReaderFactory factory = new com.selnotia.xml.XmlReaderFactory();

			// The main spreadsheet namespace is the default, with the r and mc prefixes bound so
			// prefixed elements and attributes map onto the token enums.
			com.selnotia.xml.NamespaceMap prefixNs = new com.selnotia.xml.NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			prefixNs.addPrefix("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			prefixNs.addPrefix("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
			reader = factory.createReader(prefixNs, XmlToken.class, ItemTag.class, in, workbook.parserOptions);
			Iterator it = reader.elements().iterator();
			int sheetDefaultRowHeight = 0;
			// Elements are handled in document order, and any element without a case is ignored.
			while (it.hasNext()) {
				XmlToken token = (XmlToken) it.next();

				switch (token) {
				case sheetPr:
					this.readSheetPr(reader, book);
					break;
				case dimension:
					this.readDimension(reader, book);
					break;
				case sheetViews:
					this.readSheetViews(reader, book);
					break;
				case sheetFormatPr:
					this.readSheetFormatPr(reader, book);
					break;
				case sheetData:
					this.readSheetData(reader, book);
					break;
				case cols:
					this.readColumnInfos(reader, book);
					break;
				case mergeCells:
					this.readMergeCell(reader, book);
					break;
				case sheetProtection:
					this.readSheetProtection(reader, book);
					break;
				case autoFilter:
					this.readAutoFilter(reader, book);
					break;
				case conditionalFormatting:
					this.readConditionalFormatting(reader, book);
					break;
				case hyperlinks:
					this.readHyperlinks(reader, book, relations);
					break;
				case dataValidations:
					this.readDataValidations(reader, book);
					break;
				case printOptions:
					this.readPrintOptions(reader, book);
					break;
				case pageMargins:
					this.readPageMargins(reader, book);
					break;
				case headerFooter:
					this.readHeaderFooter(reader, book);
					break;
				case drawing:
					readDrawing(reader, book, relations);
					break;
				case rowBreaks:
					this.readRowBreaks(reader, book);
					break;
				case colBreaks:
					this.readColumnBreaks(reader, book);
					break;
				case tableParts:
					this.readTableParts(reader, book, relations);
					break;
				case legacyDrawing:
					readLegacyDrawing(reader, book, relations);
					break;
				case oleObjects:
					this.readOleObjects(reader, book, relations);
					break;
				case pageSetup:
					readPageSetup(book, reader);
					// Captured right after pageSetup is read; if the sheet has no pageSetup
					// element it stays 0, and that is what restoreRowHeight receives at the end.
					sheetDefaultRowHeight = book.getSavedRowHeight();
					break;
				case controls:
					readControls(book, reader, relations);
					break;
				case picture:
					readPicture(book, reader, relations);
					break;
				default:
					break;
				}
			}
			if( !tableFormulaOnly) {
				// These post-passes run only after the whole sheet has been read, so every shared
				// and array formula is present before optimizing and before pivot caches and
				// single cells load.
				book.sharedFormulas.optimize();
				book.arrayFormulas.optimize();
				readPivotCaches(book, relations);
				loadSingleCells(book, relations);
				book.restoreRowHeight((long) sheetDefaultRowHeight);
			}
		} finally {
			// Reader and stream are closed in separate try blocks so a failure closing one still
			// lets the other close, and close errors never replace an exception thrown by the
			// body.
			try {
				if (null != reader)
					reader.close();
			} catch (Exception ee) {
			}
			try {
				if (null != in)
					in.close();
			} catch (Exception ee) {
			}
		}

	}

	/**
	 * formatCache maps each style index to its interned format, so each distinct index is interned
	 * once per call. rowIndex and column carry over so elements without an r attribute continue
	 * from the previous position.
	 */
	private void readSheetData(com.selnotia.xml.XmlReader reader, BookHolder book) throws com.selnotia.util.SpreadsheetException, com.selnotia.xml.XmlParseException {
		Workbook2 workbook = this.workbook;
		com.selnotia.util.RefParser refParser = new com.selnotia.util.RefParser();
		ArrayList formulas = new ArrayList();
		HashMap formulaCellCache = new HashMap();
		HashMap formatCache = new HashMap();
		CellRef pos = new CellRef();
		boolean skipEmptyCells = workbook.skipEmptyCells;
		int defaultRowHeight = book.getDefaultRowHeight();
		CellFormat defaultFormat = workbook.getDefaultFormat();
		// Carried between rows: a row without an r attribute takes the index after the previous
		// row.
		int rowIndex = 0;
		Iterator it = reader.elements().iterator();
		while (it.hasNext()) {
			if ((XmlToken) it.next() != XmlToken.row)
				continue;

			int lastColumn = 0;
			boolean hidden = false;
			boolean customFormat = false;
			boolean customHeight = false;
			boolean collapsed = false;
			int rowHeight = defaultRowHeight;
			int outlineLevel = 0;
			int rowStyle = 0;
			Iterator rowAttributes = reader.attributes().iterator();
			while (rowAttributes.hasNext()) {
				switch ((ItemTag) rowAttributes.next()) {
				case r: {
					// r is 1-based and converted to a 0-based index. Capacity grows only when the
					// row number exceeds both 5000 and the current capacity. For example, row
					// 12000 with capacity 8000 reserves 17000, while row 3000 never triggers
					// growth.
					int rowNumber = reader.getInt();
					rowIndex = rowNumber - 1;
					int growth = 5000;
					int capacity = book.rows.capacity();
					if (rowNumber > growth && rowNumber > capacity) {
						book.rows.ensureCapacity(rowNumber + growth, false);
					}
					break;
				}
				case hidden:
					hidden = reader.getBoolean();
					break;
				case customFormat:
					customFormat = reader.getBoolean();
					break;
				case customHeight:
					customHeight = reader.getBoolean();
					break;
				case collapsed:
					collapsed = reader.getBoolean();
					break;
				case ht:
					// Height in points is stored in twentieths and truncated: 15.0 becomes 300 and
					// 12.75 becomes 255.
					rowHeight = (int) (reader.getDouble() * 20.0);
					break;
				case outlineLevel:
					outlineLevel = reader.getInt();
					break;
				case s:
					rowStyle = reader.getInt();
					break;
				case spans: {
					// only the first span before a space is used
					String spans = reader.getString();
					if (spans.indexOf(32) != -1) {
						spans = spans.substring(0, spans.indexOf(32));
					}
					// Only the last column of the normalized range is kept; it presizes the row
					// and cellSlots.
					CellRange2 spanRange = refParser.parseRange(spans);
					spanRange.normalize();
					lastColumn = spanRange.getLastColumn();
					break;
				}
				default:
					break;
				}
			}

			RowCells rowCells = book.getRow(rowIndex);
			// With no spans attribute, lastColumn stays 0 and only one slot is reserved up front.
			rowCells.ensureCapacity(lastColumn + 1, false);
			int styleCount = columnStyles.size();
			// Row settings are written only when some attribute differs from the default;
			// otherwise the row keeps its current settings.
			if (customHeight || customFormat || collapsed || hidden || outlineLevel != 0) {
				CellFormat rowFormat;
				// A row style applies only when customFormat is set and the index is within
				// columnStyles; otherwise the default format is used.
				if (rowStyle < styleCount && customFormat) {
					if (formatCache.containsKey(rowStyle)) {
						rowFormat = (CellFormat) formatCache.get(new Integer(rowStyle));
					} else {
						CellFormat baseFormat;
						if (rowStyle >= styleCount) {
							baseFormat = defaultFormat;
						} else {
							baseFormat = (CellFormat) columnStyles.get(rowStyle);
						}
						rowFormat = workbook.internFormat(baseFormat);
						formatCache.put(new Integer(rowStyle), rowFormat);
					}
				} else {
					rowFormat = defaultFormat;
				}
				book.setRowFormat(rowIndex, rowIndex, !customHeight, defaultRowHeight == rowHeight, rowHeight, rowFormat, outlineLevel, hidden, collapsed);
			}
			// Grown so every column inside the row's span can be indexed directly; the later
			// lookup still checks the length for cells past the span.
			if (cellSlots.length <= lastColumn) {
				cellSlots = (StyledRange[]) resizeArray(cellSlots, lastColumn + 1);
			}

			// Next column index; a cell with no r, or one that fails to parse, is placed just
			// after the previous cell.
			int column = 0;
			Iterator cells = reader.elements().iterator();
			while (cells.hasNext()) {
				if ((XmlToken) cells.next() != XmlToken.c)
					continue;

				String ref = null;
				String type = null;
				int styleIndex = -1;
				Iterator cellAttributes = reader.attributes().iterator();
				while (cellAttributes.hasNext()) {
					switch ((ItemTag) cellAttributes.next()) {
					case r:
						ref = reader.getString();
						break;
					case s:
						styleIndex = reader.getInt();
						break;
					case t:
						type = reader.getString();
						break;
					default:
						break;
					}
				}

				pos.set(rowIndex, column);
				if (!refParser.parseCell(pos, ref)) {
					// Parsing failed, so a fresh position at the running row and column is used
					// instead.
					pos = new CellRef(rowIndex, column);
				}
				column = pos.getColumn();
				column++;
				int cellType = 3;
				if (type != null) {
					cellType = parseCellType(type);
				}
				CellFormat format;
				// -1 means the cell had no s attribute.
				if (styleIndex == -1) {
					format = workbook.getDefaultFormat();
				} else if (formatCache.containsKey(styleIndex)) {
					format = (CellFormat) formatCache.get(new Integer(styleIndex));
				} else {
					CellFormat baseFormat;
					if (styleIndex >= columnStyles.size()) {
						baseFormat = defaultFormat;
					} else {
						baseFormat = (CellFormat) columnStyles.get(styleIndex);
					}
					format = workbook.internFormat(baseFormat);
					formatCache.put(new Integer(styleIndex), format);
				}

				// cellValue stays NaN until a v element is read; hasValue records that a value
				// element was seen.
				double cellValue = Double.NaN;
				boolean hasValue = false;
				Cell cell = null;
				com.selnotia.util.RichText richText = new com.selnotia.util.RichText();
				if (ref != null && ref.equalsIgnoreCase("A10")) {
					int marker = 0;
				}
				Iterator children = reader.elements().iterator();
				while (children.hasNext()) {
					switch ((XmlToken) children.next()) {
					case f:
						try {
							// readCell builds the formula cell; if it throws, cell stays null and
							// any value element is still applied afterwards.
							cell = readCell(book, reader, formulas, pos, formulaCellCache);
						} catch (Exception e) {
						}
						break;
					case is:
						richText = readRichText(reader);
						hasValue = true;
						break;
					case v:
						hasValue = true;
						// For booleans, inline strings, numbers and shared strings, v is read as a
						// double; for s it is an index into constants. Error text is mapped
						// through parseErrorCode, and str text is wrapped directly as RichText.
						switch (cellType) {
						case 0:
						case 2:
						case 3:
						case 4:
							cellValue = reader.getDouble();
							break;
						case 1:
							cellValue = parseErrorCode(reader.getString());
							break;
						case 5:
							richText = new com.selnotia.util.RichText(reader.getString());
							break;
						default:
							hasValue = false;
							break;
						}
						break;
					default:
						break;
					}
				}

				StyledRange slot;
				// When no f element produced a cell, a slot whose range contains this position
				// supplies the formula. A slot that no longer contains it is nulled so later cells
				// in that column skip it.
				if (cell == null && cellSlots.length > pos.getColumn() && (slot = cellSlots[pos.getColumn()]) != null) {
					if (slot.contains(pos)) {
						cell = createFormulaCell(book, pos.getRow(), pos.getColumn(), slot.owner);
					} else {
						cellSlots[pos.getColumn()] = null;
					}
				}
				// Skipped cells write nothing to the row, not even a clear.
				if (skipEmptyCells && cell == null && !hasValue) {
					continue;
				}
				if (hasValue) {
					if (cell == null) {
						cell = new Cell(book, format);
					}
					switch (cellType) {
					case 0:
						// Any nonzero value becomes true.
						cell.setBoolean(cellValue != 0.0);
						break;
					case 1:
						cell.setError((short) (int) cellValue);
						break;
					case 2:
						cell.setText(richText);
						break;
					case 3:
						cell.setNumber(cellValue);
						break;
					case 4: {
						// shared string table entry
						com.selnotia.util.RichText shared = (com.selnotia.util.RichText) constants.get((int) cellValue);
						if (shared instanceof com.selnotia.text.FormattedString) {
							cell.setFormattedText((com.selnotia.text.FormattedString) shared);
							break;
						}
						cell.setText(shared);
						break;
					}
					case 5:
						cell.setText(richText);
						break;
					default:
						break;
					}
				}
				// Cells without a value are still stored with their format, so styled blanks
				// survive unless skipEmptyCells drops them.
				if (cell == null) {
					cell = new Cell(book, format);
				} else {
					cell.setFormat(format);
				}
				// The column is cleared before the new cell is set.
				rowCells.clearCell(pos.getColumn());
				rowCells.setCell(pos.getColumn(), cell);
			}
			// The row is shrunk once all its cells are placed, and rowIndex advances so a
			// following row without r lands on the next index.
			rowCells.shrink();
			rowIndex++;
		}
	}

}
