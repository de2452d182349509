/*
 * Reads the XML of conditional format rules, colour scales, data bars, icon sets, data
 * validations, drawings, comments, images, page setup, controls and sheet parts into the workbook
 * model. Each reader method takes an XmlReader placed on one element. It walks that element's
 * attributes() and then its elements(), and reads each item's value with value(), intValue() or
 * boolValue(). Parsed values go straight into the model object passed in, or into a new one that
 * is added to the BookHolder. The methods share cellFormats, the container, partReader, workbook
 * and relationMap. cellFormats must be filled before any rule that names a dxfId is read.
 */
package com.selnotia.ss;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;

import com.selnotia.formula.Formula;
import com.selnotia.rels.Relationships;
import com.selnotia.util.LocaleSettings;
import com.selnotia.util.RangeParser;
import com.selnotia.util.ReadException;
import com.selnotia.xml.ParseState;
import com.selnotia.xml.XmlReader;

// Reads the XML parts of a workbook package: conditional format rules, colour scales, data bars,
// icon sets, data validations, drawings, comments, controls and further sheet parts.
public class SheetXmlReader extends BaseSheetReader {
	private ArrayList sheetList;

	/**
	 * Looked up by position with a rule's numeric dxfId, so a dxfId of 3 selects the fourth entry;
	 * an id outside the list makes get throw IndexOutOfBoundsException.
	 */
	private ArrayList cellFormats;

	/**
	 * Handed unchanged to every WorksheetReader.read call in readSheetData, so all worksheets read
	 * here see the same map.
	 */
	private HashMap relationMap;

	private ArrayList constants;

	public enum RelationshipElement {
		Relationship
	};

	public enum RelationshipAttribute {
		Type, Id, Target, TargetMode
	}

	public enum WorkbookElement {
		workbook, fileVersion, workbookPr, bookViews, workbookView, sheets, sheet, workbookProtection, definedNames, definedName, calcPr,
        externalReferences, externalReference, pivotCaches, pivotCache
	}

	public enum WorkbookAttribute {
		appName, lastEdited, lowestEdited, rupBuild, codeName, name, sheetId, state, r_id, activeTab, firstSheet, minimized, showSheetTabs,
        tabRatio, windowHeight, windowWidth, xWindow, yWindow, lockStructure, lockWindows, workbookPassword, localSheetId, hidden, function,
        functionGroupId, vbProcedure, cacheId, calcId, calcMode, refMode, calcOnSave, concurrentCalc
	}

	public enum StyleElement {
		styleSheet, numFmts, numFmt, borders, border, top, left, right, bottom, horizontal, vertical, diagonal, color, fills, fill,
        patternFill, bgColor, fgColor, fonts, font, b, charset, condense, extend, family, name, i, outline, scheme, shadow, strike, sz, u,
        vertAlign, cellStyleXfs, xf, alignment, protection, cellStyles, cellStyle, cellXfs, colors, indexedColors, rgbColor, dxfs, dxf, extLst,
        rFont, gradientFill, stop, tableStyles, tableStyle, tableStyleElement
	}

	public enum StyleAttribute {
		numFmtId, formatCode, count, diagonalDown, diagonalUp, outline, style, patternType, val, applyAlignment, applyBorder, applyFill,
        applyFont, applyNumberFormat, applyProtection, borderId, fillId, fontId, pivotButton, quotePrefix, xfId, name, builtinId, iLevel,
        hidden, customBuiltin, horizontal, indent, justifyLastLine, readingOrder, relativeIndent, shrinkToFit, textRotation, vertical, wrapText,
        locked, rgb, type, top, bottom, left, right, degree, dxfId, defaultPivotStyle, defaultTableStyle, pivot, size
	}

	/**
	 * Groups a row, a column, a length and a text; the constructor sets all four fields and
	 * nothing else changes them.
	 */
	private class CellRange {
		int row;

		int col;

		int length;

		String text;

		CellRange(int r, int c, int l, String s) {
			this.row = r;
			this.col = c;
			this.length = l;
			this.text = s;
		}
	}

	public enum DocPropsElement {
		cp_category, dcterms_created, dc_creator, dc_description, cp_keywords, cp_lastModifiedBy, cp_lastPrinted, dcterms_modified, dc_subject,
        dc_title, Properties, property, vt_lpwstr, vt_lpstr, vt_filetime, vt_r8, vt_i4, vt_int, vt_bool, Application, Characters, Company,
        Lines, Manager, MMClips, Notes, Pages, Paragraphs, PresentationFormat, Template, TotalTime, Words, HyperlinkBase, DocSecurity,
        ScaleCrop, HeadingPairs, TitlesOfParts, LinksUpToDate, SharedDoc, HyperlinksChanged, AppVersion
	}

	public enum NameAttribute {
		name;
	};

	private Document document = null;

	private StyleTable styles = new StyleTable();

	private int index;

	/**
	 * Copies the bounds of a CellRange2 through the superclass constructor and keeps the Formula
	 * given with it.
	 */
	private static final class StyledRange extends CellRange2 {
		final Formula formula;

		StyledRange(Formula cds, CellRange2 r) {
			super(r);
			this.formula = cds;
		}
	}

	private StyledRange[] cellSlots;

	private ArrayList pendingRefs;

	private boolean loaded = false;

	private LocaleSettings locale;

	private Workbook2 workbook;

	/**
	 * Fills frm from one rule element: attributes set the operator, priority, type, format and
	 * text, then child elements supply up to two formulas and the colour scale, data bar or icon
	 * set. The r and c arguments are passed on with each formula text.
	 */
	private void readCellFormat(XmlReader reader, ColumnInfo frm, int r, int c) throws ParseState, ReadException {
		Iterator atrs = reader.attributes().iterator();
		while (atrs.hasNext()) {
			ItemTag tag = (ItemTag) atrs.next();
			switch (tag) {
			case operator: {
				frm.setOperator(parseConditionOperator(reader.value()));
				break;
			}
			case priority: {
				frm.priority = reader.intValue();
				break;
			}
			case type: {
				frm.setType(parseConditionType(reader.value()));
				break;
			}
			// A missing dxfId leaves frm's format untouched; a non-numeric one makes
			// Integer.parseInt throw NumberFormatException.
			case dxfId: {
				String str = reader.value();
				if (str != null) {
					frm.setFormat((CellFormat) cellFormats.get(Integer.parseInt(str)));
				}
				break;
			}
			case text: {
				frm.setText(reader.value());
				break;
			}
			default: {
				// ignore
			}
			}
		}

		// the first formula child is the rule's first formula, the second one its second formula
		int nBorderFound = 0;

		Iterator elems = reader.elements().iterator();
		while (elems.hasNext()) {
			XmlToken token = (XmlToken) elems.next();
			switch (token) {
			// Once the counter reaches 2, neither branch matches, so a third or later formula
			// element is skipped.
			case formula: {
				if (nBorderFound == 0) {
					frm.setFormula1(reader.value(), r, c);
					nBorderFound++;
				} else if (nBorderFound == 1) {
					frm.setFormula2(reader.value(), r, c);
					nBorderFound++;
				}
				break;
			}
			// These three cases pass the current child together with the object frm returns for
			// it, and the helper sets that object's values.
			case colorScale: {
				readFillColors(reader, frm.getColorScale());
				break;
			}
			case dataBar: {
				readBorderSet(reader, frm.getDataBar());
				break;
			}
			case iconSet: {
				readCellStyles(reader, frm.getIconSet());
				break;
			}
			default: {
				// ignore
			}
			}
		}
	}

	/**
	 * Clears the scale's value list and rebuilds it in document order: each cfvo appends a new
	 * entry, and each color is set on the entry at position nCount, so the nth color goes with the
	 * nth cfvo.
	 */
	private void readFillColors(XmlReader reader, ColorScale fillSet) throws ParseState, ReadException {
		ArrayList list = fillSet.getValues();
		list.clear();
		int nCount = 0;
		Iterator tags = reader.elements().iterator();
		while (tags.hasNext()) {
			XmlToken token = (XmlToken) tags.next();
			switch (token) {
			// For cfvo, cfvo, color, color the colors land on entries 0 and 1; a color that comes
			// before any cfvo finds an empty list, and get(0) throws IndexOutOfBoundsException.
			case color:
				((ColorScaleValue) list.get(nCount)).setColor(new Color(readColor(reader).getRgb()));
				nCount++;
				break;
			case cfvo: {
				ColorScaleValue item = new ColorScaleValue();
				readRunProperties(reader, item);
				list.add(item);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Gathers val and type first and applies them only after the loop, so their order in the
	 * element does not matter. An attribute that is absent is passed on as null.
	 */
	private void readRunProperties(XmlReader reader, ConditionValue props) throws ParseState, ReadException {
		String attr = null;
		String content = null;
		Iterator atrs = reader.attributes().iterator();
		while (atrs.hasNext()) {
			ItemTag tag = (ItemTag) atrs.next();
			switch (tag) {
			case val:
				content = reader.value();
				break;
			case type:
				attr = reader.value();
				break;
			default: {
				// ignore
			}
			}
		}
		props.setType(parseCfvoType(attr));
		props.setValue(content);
	}

	/**
	 * Fills a data bar: minLength, maxLength and showValue come from attributes, a color child
	 * sets the bar colour, and cfvo children set the minimum and maximum.
	 */
	private void readBorderSet(XmlReader reader, DataBar s) throws ParseState, ReadException {
		int nCount = 0;
		Iterator atrs = reader.attributes().iterator();
		while (atrs.hasNext()) {
			ItemTag tag = (ItemTag) atrs.next();
			switch (tag) {
			case minLength:
				s.setMinLength(reader.intValue());
				break;
			case maxLength:
				s.setMaxLength(reader.intValue());
				break;
			case showValue:
				s.setShowValue(reader.boolValue());
				break;
			default:
				break;
			}
		}
		Iterator elems = reader.elements().iterator();
		while (elems.hasNext()) {
			XmlToken token = (XmlToken) elems.next();
			switch (token) {
			case color:
				s.setColor(new Color(readColor(reader).getRgb()));
				break;
			case cfvo: {
				// the first value is the minimum, the second the maximum
				ConditionValue props = new ConditionValue();
				readRunProperties(reader, props);
				// A third or later cfvo is still parsed by readRunProperties but is stored
				// nowhere, though nCount keeps counting.
				switch (nCount) {
				case 0:
					s.setMin(props);
					break;
				case 1:
					s.setMax(props);
					break;
				default:
					break;
				}
				nCount++;
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Fills an icon set: percent, showValue, iconSet and reverse come from attributes, and each
	 * cfvo child becomes a new ConditionValue.
	 */
	private void readCellStyles(XmlReader reader, IconSet mods) throws ParseState, ReadException {
		Iterator atrs = reader.attributes().iterator();
		while (atrs.hasNext()) {
			ItemTag tag = (ItemTag) atrs.next();
			switch (tag) {
			case percent:
				mods.setPercent(reader.boolValue());
				break;
			case showValue:
				mods.setShowValue(reader.boolValue());
				break;
			case iconSet:
				mods.setIconSet(parseIconSetIndex(reader.value()));
				break;
			case reverse:
				mods.setReverse(reader.boolValue());
				break;
			default:
				break;
			}
		}
		int nCount = 0;
		ConditionValue[] props = mods.getValues();
		Iterator elems = reader.elements().iterator();
		while (elems.hasNext()) {
			XmlToken token = (XmlToken) elems.next();
			switch (token) {
			case cfvo: {
				ConditionValue item = new ConditionValue();
				readRunProperties(reader, item);
				// Values go in order from index 0 into the array returned by getValues; more cfvo
				// children than the array holds make this throw ArrayIndexOutOfBoundsException.
				props[nCount] = item;
				nCount++;
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Reads disablePrompts, xWindow and yWindow into a DataValidations object. Then it turns each
	 * dataValidation child into a DataValidation bound to doc and adds it to doc.
	 */
	private void readShapeGroup(XmlReader reader, BookHolder doc) throws ParseState, ReadException {
		DataValidations item = new DataValidations();
		Iterator atrs = reader.attributes().iterator();
		while (atrs.hasNext()) {
			ItemTag tag = (ItemTag) atrs.next();
			switch (tag) {
			case disablePrompts:
				item.setDisablePrompts(reader.boolValue());
				break;
			case xWindow:
				item.setXWindow(reader.intValue());
				break;
			case yWindow:
				item.setYWindow(reader.intValue());
				break;
			default:
				break;
			}
		}
		Iterator elems = reader.elements().iterator();
		while (elems.hasNext()) {
			XmlToken token = (XmlToken) elems.next();
			switch (token) {
			case dataValidation: {
				DataValidation shp = new DataValidation(doc);
				// Reuses atrs for the child's own attributes, since the parent's attributes are
				// done by now.
				atrs = reader.attributes().iterator();
				while (atrs.hasNext()) {
					ItemTag tag2 = (ItemTag) atrs.next();
					switch (tag2) {
					case sqref: {
                        // sqref holds ranges split by single spaces. For example "A1:B2 D4" yields
                        // two ranges, each parsed by a new RangeParser and copied into a new
                        // CellRange2 from its first and last row and column.
                        String cds = reader.value();
                        String[] cells = cds.split(" ");
						int len = cells.length;
						CellRangeList cellRanges = new CellRangeList();
						for (int j = 0; j < len; j++) {
							String str = cells[j];
                            CellRange2 cr = new RangeParser().parse(str);
							cellRanges.add(new CellRange2(cr.firstRow(), cr.firstCol(), cr.lastRow(), cr.lastCol()));
						}
						shp.setRanges(cellRanges);
						break;
					}
					case operator:
						shp.setOperator(parseValidationOperator(reader.value()));
						break;
					case type:
						shp.setType(parseValidationType(reader.value()));
						break;
					case allowBlank:
						shp.allowBlank = reader.boolValue();
						break;
					case error:
						shp.setError(reader.value());
						break;
					case errorStyle:
						shp.setErrorStyle(parseErrorStyle(reader.value()));
						break;
					case errorTitle:
						shp.setErrorTitle(reader.value());
						break;
					case prompt:
						shp.setPrompt(reader.value());
						break;
					case promptTitle:
						shp.setPromptTitle(reader.value());
						break;
					case showDropDown:
						shp.showDropDown = reader.boolValue();
						break;
					case showErrorMessage:
						shp.showErrorMessage = reader.boolValue();
						break;
					case showInputMessage:
						shp.showInputMessage = reader.boolValue();
						break;
					default:
						break;
					}
				}
				Iterator elems2 = reader.elements().iterator();
				while (elems2.hasNext()) {
					XmlToken token2 = (XmlToken) elems2.next();
					switch (token2) {
					case formula1:
						// Validation formulas are always stored with row and column 0, while
						// conditional rules pass the r and c given to readCellFormat.
						shp.setFormula1(reader.value(), 0, 0);
						break;
					case formula2:
						shp.setFormula2(reader.value(), 0, 0);
						break;
					default:
						break;
					}
				}
				// Added only after every attribute and formula child of this validation has been
				// read.
				doc.addDataValidation(shp);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * For the r_id attribute it resolves the target and reads that drawing with the flag true. If
	 * the book then has comments, it looks up the comments relationship by its type URI. It reads
	 * the comment texts from that part, or calls discardComments when the sheet has no such
	 * relationship.
	 */
	private void readCommentsPart(XmlReader reader, BookHolder book, Relationships rels) throws ParseState, ReadException {
		String path;
		Iterator attrs = reader.attributes().iterator();
		while (attrs.hasNext()) {
			ItemTag tag = (ItemTag) attrs.next();
			switch (tag) {
			case r_id:
				path = rels.getTargetPath(reader.value());
				partReader.readDrawing(this.container, book, path, true);
				if (book.getCommentCount() > 0) {
					// the comment texts come from the sheet's comments part
					path = rels.getTargetPathByType(
                            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
					if (path != null) {
						partReader.readComments(container, book, path, this);
					} else {
						book.discardComments();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Resolves the r_id target and reads it as a drawing with the flag false; unlike
	 * readCommentsPart, it never looks up a comments part.
	 */
	private void readVmlPart(XmlReader reader, BookHolder book, Relationships rels) throws ParseState, ReadException {
		String path;
		Iterator attrs = reader.attributes().iterator();
		while (attrs.hasNext()) {
			ItemTag tag = (ItemTag) attrs.next();
			switch (tag) {
			case r_id:
                path = rels.getTargetPath(reader.value());
				partReader.readDrawing(container, book, path, false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Resolves the r_id target and hands it to partReader.readImage with the container and book.
	 */
	private void readImagePart(XmlReader reader, BookHolder book, Relationships rels) throws ParseState, ReadException {
		String path;
		Iterator attrs = reader.attributes().iterator();
		while (attrs.hasNext()) {
			ItemTag tag = (ItemTag) attrs.next();
			switch (tag) {
			case r_id:
                path = rels.getTargetPath(reader.value());
				partReader.readImage(container, book, path);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Copies each known pageSetup attribute into the book's PageSetup. found0 and found1 record
	 * whether fitToWidth and fitToHeight appeared.
	 */
	private void readPageSetup(BookHolder book, XmlReader reader) throws ParseState, ReadException {
		BookHolder.PageSetup ss = book.getPageSetup();
		boolean found0 = false;
		boolean found1 = false;
		Iterator attrs = reader.attributes().iterator();
		while (attrs.hasNext()) {
			ItemTag tag = (ItemTag) attrs.next();
			switch (tag) {
			case copies:
				ss.setCopies(reader.boolValue());
				break;
			case draft:
				ss.setDraft(reader.boolValue());
				break;
			case firstPageNumber:
				ss.setFirstPageNumber(reader.boolValue());
				break;
			case horizontalDpi:
				ss.setHorizontalDpi(reader.boolValue());
				break;
			case paperHeight:
				ss.setPaperHeight(reader.boolValue());
				break;
			case paperWidth:
				ss.setPaperWidth(reader.boolValue());
				break;
			case pageOrder:
				ss.setPageOrder(reader.boolValue());
				break;
			case printErrors:
				ss.setPrintErrors(reader.boolValue());
				break;
			case scale:
				ss.setScale(reader.boolValue());
				break;
			case fitToWidth:
				found0 = true;
				ss.setFitToWidth(reader.boolValue());
				break;
			case paperSize:
				// paperSize is parsed through RangeParser.parseNumber and narrowed to short, so a
				// number outside the short range wraps.
				ss.setPaperSize((short) RangeParser.parseNumber(reader.value()));
				break;
			case blackAndWhite:
				ss.setBlackAndWhite(reader.boolValue());
				break;
			case fitToHeight:
				found1 = true;
				ss.setFitToHeight(reader.boolValue());
				break;
			case usePrinterDefaults:
				ss.setUsePrinterDefaults(reader.boolValue());
				break;
			case horizontalResolution:
				ss.setHorizontalResolution(reader.boolValue());
				break;
			case verticalResolution:
				ss.setVerticalResolution(reader.boolValue());
				break;
			case useFirstPageNumber:
				ss.setUseFirstPageNumber(reader.boolValue());
				break;
			default:
				// ignore
			}
		}
		// Example: with fit-to-page on and only fitToWidth given, found1 stays false and
		// fit-to-height is switched off.
		if (ss.isFitToPage()) {
			// a fit-to dimension that is not given is switched off
			if (!found0) {
				ss.setFitToWidth(false);
			}
			if (!found1) {
				ss.setFitToHeight(false);
			}
		}
	}

	/**
	 * Adds one RelationEntry to the book's controls for each control child, holding its
	 * relationship id, the resolved relationship, its name and its shapeId.
	 */
	private void readDefinedNames(BookHolder book, XmlReader reader, Relationships rels) throws ParseState, ReadException {
		Iterator tags = reader.elements().iterator();
		while (tags.hasNext()) {
			XmlToken token = (XmlToken) tags.next();
			switch (token) {
			case control: {
				RelationEntry entry = new RelationEntry();
				Iterator attrs = reader.attributes().iterator();
				while (attrs.hasNext()) {
					ItemTag attr = (ItemTag) attrs.next();
					switch (attr) {
					case r_id:
						entry.relationId = reader.value();
						entry.relation = rels.getRelationship(entry.relationId);
						break;
					case name:
						entry.name = reader.value();
						break;
					case shapeId:
						entry.shapeId = reader.intValue();
						break;
					default:
						break;
					}
				}
				book.getControls().add(entry);
				break;
			}
			case mc_AlternateContent: {
				// the alternate content is kept as text; the relationship ids it uses are collected in mappings
				HashMap mappings = new HashMap();
				// readAlternateContent receives the same child iterator tags that this loop uses,
				// together with the map it fills.
				String fs = reader.readAlternateContent(tags, mappings);
				RelationEntry entry = new RelationEntry();
				entry.content = fs;
				book.getControls().add(entry);
				book.setHasAlternateContent(true);
				// One more entry is added for each relationship id found, after the entry holding
				// the text. HashMap gives these ids in no fixed order.
				Iterator it = mappings.keySet().iterator();
				while (it.hasNext()) {
					String id = (String) it.next();
					entry = new RelationEntry();
					entry.relationId = id;
					entry.relation = rels.getRelationship(entry.relationId);
					book.getControls().add(entry);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Compares the count attribute with the number of sheets already in the book's sheet list and
	 * returns at once when they are equal. Without a count, row stays 0, so a book whose sheet
	 * list is empty also returns early. Otherwise each sheetData child's r_id is resolved under
	 * "xl/worksheets/" and that worksheet is parsed.
	 */
	private void readSheetData(BookHolder book, XmlReader reader, Relationships rels) throws ParseState, ReadException,
            IOException {
		int row = 0;
		int nCount = book.getSheetList().count();
		Iterator attrs = reader.attributes().iterator();
		while (attrs.hasNext()) {
			ItemTag tag = (ItemTag) attrs.next();
			switch (tag) {
			case count:
				row = reader.intValue();
				break;
			default:
				// ignore
			}
		}
		// A local copy of the field, handed to every WorksheetReader created in the loop below.
		Workbook2 workbook = this.workbook;
		if (row == nCount) {
			return;
		}

		Iterator elems = reader.elements().iterator();
		while (elems.hasNext()) {
			XmlToken token = (XmlToken) elems.next();
			switch (token) {
			case sheetData: {
				Iterator atrs = reader.attributes().iterator();
				while (atrs.hasNext()) {
					ItemTag tag = (ItemTag) atrs.next();
					switch (tag) {
					case r_id: {
						String path = readPart("xl/worksheets/", rels.getRelationship(reader.value()).getTarget());
						// The worksheet's own relationships part is found from its path and read
						// first, so its entries are ready when the worksheet is parsed.
						String name = PackagePaths.relationshipsPath(path);
						Hashtable map = readRelationships("/" + name).entries();
						InputStream in = container.getInputStream("/" + path);
						// A worksheet path the container cannot open gives a null stream and is
						// skipped without error.
						if (in != null) {
							new WorksheetReader().read(in, workbook, book, map, relationMap);
						}
						break;
					}
					default:
						break;
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}

}
