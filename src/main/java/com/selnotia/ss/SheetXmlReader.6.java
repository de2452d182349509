/*
 * Reads the SpreadsheetML parts of a workbook package (shared strings, column definitions, merged
 * cells, page margins, autofilters and font runs) into the workbook and worksheet model objects.
 * Each reader takes an XMLParserContext positioned on an element. It loops over
 * context.attributes() or context.elements(), casts each item to ItemTag or GroupTag, and reads
 * the current value through getString, getInt, getDouble or getBoolean. The readers share the
 * reader's state: workbook supplies parse options and format indexes, constants collects the
 * shared strings, and columnStyles must already hold the style entries that readCols looks up by
 * index.
 */
package com.selnotia.ss;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;

import com.selnotia.model.RangeOwner;
import com.selnotia.ss.autofilter.AutoFilter;
import com.selnotia.ss.autofilter.FilterColumn;
import com.selnotia.text.FontInfo;
import com.selnotia.text.RichText;
import com.selnotia.util.PlainString;
import com.selnotia.util.RangeParser;
import com.selnotia.util.SpreadsheetException;
import com.selnotia.xml.NamespaceMap;
import com.selnotia.xml.XMLParserContext;
import com.selnotia.xml.XmlParseException;
import com.selnotia.xml.XmlParser;

/**
 * Reads the SpreadsheetML parts of a workbook package.
 */
public class SheetXmlReader extends BaseSheetReader {

  /**
   * Pairs a copy of a cell range, taken through the superclass constructor from the given
   * dimension, with the RangeOwner that range belongs to.
   */
  private static final class StyledRange extends CellRange2 {

    final RangeOwner owner;

    StyledRange(final RangeOwner owner, final CellRange2 dimension) {
      super(dimension);

      this.owner = owner;
    }
  }

  /**
   * Holds a row, a column, a length and a text value together in one record.
   */
  private class CellRange {

    int row;
    int col;
    int length;
    String text;

    CellRange(final int r, final int c, final int len, final String str) {
      row = r;
      col = c;
      length = len;
      text = str;
    }
  }

  private ArrayList sheetList;
  private HashMap relationMap;
  private ArrayList columnStyles;
  /**
   * Shared-string table, filled by readSharedStrings in the order the si elements appear, so a
   * string's position in the list matches its index in the shared strings part.
   */
  private ArrayList constants;
  /**
   * Second list kept by the reader alongside the shared-string table; the readers shown here
   * neither read nor fill it.
   */
  private ArrayList pendingRefs;
  
  private Document document = null;

  private StyleTable styles = new StyleTable();

  private int index;
  /**
   * Book being read; readSharedStrings takes its parseOptions and readCols turns column styles
   * into format indexes through it.
   */
  private Workbook2 workbook;

  /**
   * Copies the child elements of a font or run-properties element into font. Bold, italic, strike,
   * shadow and outline go through readBooleanAttribute with a default of true, so an empty element
   * such as <b/> turns the flag on. Only an explicit false-valued attribute turns it off.
   */
  private void readFont(final XMLParserContext context, final FontInfo font) throws XmlParseException, SpreadsheetException {
    final Iterator attributes = context.attributes().iterator();
    while(attributes.hasNext()) {
      switch((ItemTag)attributes.next()) {
      }
    }
    final Iterator elements = context.elements().iterator();
    while(elements.hasNext()) {
      switch((GroupTag)elements.next()) {
      case b:
        font.bold = readBooleanAttribute(context, ItemTag.val, true);
        break;

      case i:
        font.italic = readBooleanAttribute(context, ItemTag.val, true);
        break;

      // The underline code starts at 1 and is replaced only when a val attribute is present, so an
      // empty <u/> gives style 1.
      case u: {
        // an underline element without a value means a single underline
        int underline = 1;
        final Iterator attrs = context.attributes().iterator();
        while(attrs.hasNext()) {
          switch((ItemTag)attrs.next()) {
          case val:
            underline = parseUnderline(context.getString());
            break;
          }
        }
        // A code of 0 clears the underline flag; any other code sets the flag and is kept as the
        // style.
        font.underline = underline != 0;
        font.underlineStyle = underline;
        break;
      }

      case strike:
        font.strikeout = readBooleanAttribute(context, ItemTag.val, true);
        break;

      case shadow:
        font.shadow = readBooleanAttribute(context, ItemTag.val, true);
        break;

      case outline:
        font.outline = readBooleanAttribute(context, ItemTag.val, true);
        break;

      // The cast truncates rather than rounds, so 11 gives 220 and 10.53 gives 210 (210.6
      // truncated).
      case sz: {
        final Iterator attrs = context.attributes().iterator();
        while(attrs.hasNext()) {
          switch((ItemTag)attrs.next()) {
          case val:
            // points to twips
            font.size = (int)(context.getDouble() * 20.0);
            break;
          }
        }
        break;
      }

      // A face name may come from either element, and both carry it in val; if both appear, the
      // later one wins.
      case name:
      case rFont: {
        final Iterator attrs = context.attributes().iterator();
        while(attrs.hasNext()) {
          switch((ItemTag)attrs.next()) {
          case val:
            font.name = context.getString();
            break;
          }
        }
        break;
      }

      case charset: {
        final Iterator attrs = context.attributes().iterator();
        while(attrs.hasNext()) {
          switch((ItemTag)attrs.next()) {
          case val:
            font.charset = context.getInt();
            break;
          }
        }
        break;
      }

      case family: {
        final Iterator attrs = context.attributes().iterator();
        while(attrs.hasNext()) {
          switch((ItemTag)attrs.next()) {
          case val:
            font.family = context.getInt();
            break;
          }
        }
        break;
      }

      // Keeps the raw scheme string together with the value parseFontScheme derives from it.
      case scheme: {
        final Iterator attrs = context.attributes().iterator();
        while(attrs.hasNext()) {
          switch((ItemTag)attrs.next()) {
          case val:
            font.scheme = context.getString();
            font.schemeType = parseFontScheme(context.getString());
            break;
          }
        }
        break;
      }

      // A NumberFormatException from readColor is printed and swallowed, so the font keeps its
      // earlier colour and the remaining elements are still read.
      case color:
        try {
          font.setColor(readColor(context));
        }
        catch(final NumberFormatException e) {
          e.printStackTrace();
        }
        break;

      // The match ignores case, so "SUBSCRIPT" counts. Any other value, such as "baseline", and a
      // null value both leave subscript and superscript false.
      case vertAlign: {
        final Iterator attrs = context.attributes().iterator();
        while(attrs.hasNext()) {
          switch((ItemTag)attrs.next()) {
          case val:
            final String align = context.getString();
            font.subscript = align != null && align.equalsIgnoreCase("subscript");
            font.superscript = align != null && align.equalsIgnoreCase("superscript");
            break;
          }
        }
        break;
      }
      }
    }
  }

  /**
   * Merges the range given by the ref attribute of each mergeCell child, passing its corners to
   * ws.mergeCells with false as the last argument. A mergeCell without ref is skipped, and a parse
   * or merge failure propagates to the caller.
   */
  private void readMergeCell(final XMLParserContext context, final Worksheet ws) throws XmlParseException, SpreadsheetException {
    final Iterator elements = context.elements().iterator();
    while(elements.hasNext()) {
      switch((GroupTag)elements.next()) {
      case mergeCell:
        String ref = null;
        final Iterator attrs = context.attributes().iterator();
        while(attrs.hasNext()) {
          switch((ItemTag)attrs.next()) {
          case ref:
            ref = context.getString();
            break;
          }
        }
        if(ref != null) {
          try {
            final CellRange2 cr = new RangeParser().parse(ref);
            ws.mergeCells(cr.getRow1(),
                cr.getCol1(),
                cr.getRow2(),
                cr.getCol2(),
                false);
          }
          catch(final Throwable t) {
            throw t;
          }
        }
        break;
      }
    }
  }

  /**
   * Applies each col element's attributes to an inclusive run of columns. The 1-based min and max
   * become 0-based, so min=2 max=4 sets columns 1 to 3.
   */
  private void readCols(final XMLParserContext context, final Worksheet workSheet) throws XmlParseException, SpreadsheetException {
    Workbook2 book = workbook;
    final Iterator elements = context.elements().iterator();
    while(elements.hasNext()) {
      switch((GroupTag)elements.next()) {
      case col: {
        int first = -1;
        int last = -1;
        int flags = 0;
        boolean hidden = false;
        int dc = 0;
        boolean collapsed = false;
        int level = 0;
        int styleID = 0;
        // column widths are kept in 1/256 of a character
        double dw = workSheet.getDefaultColWidth() / 256.0;
        final Iterator attrs = context.attributes().iterator();
        while(attrs.hasNext()) {
          switch((ItemTag)attrs.next()) {
          case hidden:
            hidden = context.getBoolean();
            break;

          case collapsed:
            collapsed = context.getBoolean();
            break;

          case outlineLevel:
            level = context.getInt();
            break;

          case min:
            first = context.getInt();
            break;

          case max:
            last = context.getInt();
            break;

          case bestFit:
            context.getBoolean();
            break;

          case customWidth:
            context.getBoolean();
            break;

          case style:
            styleID = context.getInt();
            break;

          case width:
            // An explicit width is in characters; 8.43 becomes (int)(8.43 * 256.0) = 2158 when
            // passed on.
            dw = context.getDouble();
            break;
          }
        }
        // outline levels go no deeper than 7
        if(level > 7) {
          level = 7;
        }
        // Both bounds start at -1, so a col missing min or max, or giving 0, is left out entirely.
        if(first > 0 && last > 0) {
          // The style id indexes columnStyles directly and defaults to 0 when absent. An id at or
          // past the list size makes ArrayList.get throw IndexOutOfBoundsException.
          workSheet.setColumnInfo(first - 1,
              last - 1,
              false,
              (int)(dw * 256.0),
              book.getFormatIndex((RowAttribute)columnStyles.get(styleID)),
              level,
              hidden,
              collapsed);
        }
        break;
      }
      }
    }
  }

  /**
   * Copies each margin attribute into the sheet's PrintInfo as a double; a margin whose attribute
   * is absent keeps its current value.
   */
  private void readPageMargins(final XMLParserContext context, final Worksheet sheet) throws XmlParseException, SpreadsheetException {
    final PrintInfo printInfo = sheet.getPrintInfo();
    final Iterator attrs = context.attributes().iterator();
    while(attrs.hasNext()) {
      switch((ItemTag)attrs.next()) {
      case left:
        printInfo.setLeftMargin(context.getDouble());
        break;

      case right:
        printInfo.setRightMargin(context.getDouble());
        break;

      case top:
        printInfo.setTopMargin(context.getDouble());
        break;

      case bottom:
        printInfo.setBottomMargin(context.getDouble());
        break;

      case header:
        printInfo.setHeaderMargin(context.getDouble());
        break;

      case footer:
        printInfo.setFooterMargin(context.getDouble());
        break;
      }
    }
  }

  /**
   * Loads the shared strings part into constants. A missing part (null stream) returns before any
   * parsing and leaves constants unchanged.
   */
  private void readSharedStrings() {
    XMLParserContext context = null;
    try {
      final Workbook2 book = workbook;
      final InputStream stream = archive.getInputStream("/xl/sharedStrings.xml");
      if(stream == null) {
        return;
      }
      final XmlParser parser = new XmlParser();
      // The default namespace is the SpreadsheetML main namespace; r and mc are added so prefixed
      // names in the part resolve.
      final NamespaceMap namespaces = new NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
      namespaces.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
      namespaces.put("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
      context = parser.parse(namespaces, GroupTag.class, ItemTag.class, stream, book.parseOptions);
      final Iterator elements = context.elements().iterator();
      while(elements.hasNext()) {
        switch((GroupTag)elements.next()) {
        case si: {
          final RichText text = readRichString(context);
          // strings without formatting runs are kept as plain strings
          if(text.getRuns().isEmpty()) {
            constants.add(new PlainString(text));
            break;
          }
          constants.add(text);
          break;
        }
        }
      }
    }
    catch(final Exception e) {
      throw new IllegalStateException("The shared strings part could not be read", e);
    }
    finally {
      // Closing happens whether or not reading succeeded. An exception from close is ignored so it
      // cannot replace the exception already being thrown.
      try {
        if(context != null) {
          context.close();
        }
      }
      catch(final Exception e) {
      }
    }
  }

  /**
   * Parses the ref attribute into the filter's range first, then hands each filterColumn child to
   * readFilterColumn with the same filter.
   */
  private void readAutoFilter(final XMLParserContext context, final Worksheet sheet) throws XmlParseException, SpreadsheetException {
    final AutoFilter filter = sheet.getAutoFilter();
    final Iterator attrs = context.attributes().iterator();
    while(attrs.hasNext()) {
      switch((ItemTag)attrs.next()) {
      case ref:
        final String ref = context.getString();
        filter.setRange(new RangeParser().parse(ref));
        break;
      }
    }
    final Iterator elements = context.elements().iterator();
    while(elements.hasNext()) {
      switch((GroupTag)elements.next()) {
      case filterColumn:
        readFilterColumn(context, filter);
        break;
      }
    }
  }

  /**
   * Looks up the target column from colId, then passes it to the reader for each filters,
   * customFilters or top10 child. If colId is absent, column stays null and null is what those
   * readers receive.
   */
  private void readFilterColumn(final XMLParserContext context, final AutoFilter filter) throws XmlParseException, SpreadsheetException {
    FilterColumn column = null;
    final Iterator attrs = context.attributes().iterator();
    while(attrs.hasNext()) {
      switch((ItemTag)attrs.next()) {
      case colId:
        column = filter.getColumn(context.getInt());
        break;
      }
    }
    final Iterator elements = context.elements().iterator();
    while(elements.hasNext()) {
      switch((GroupTag)elements.next()) {
      case filters:
        readFilters(column, context);
        break;

      case customFilters:
        readCustomFilters(column, context);
        break;

      case top10:
        readTop10(column, context);
        break;
      }
    }
  }

  /**
   * Element names read from a relationships part.
   */
  public enum RelationshipElement {
    Relationship
  }

  /**
   * Attribute names of a Relationship element.
   */
  public enum RelationshipAttribute {
    Type, Id, Target, TargetMode
  }
  
  /**
   * Element names read from the workbook part.
   */
  public enum WorkbookElement {
    workbook,
    fileVersion,
    workbookPr,
    bookViews,
    workbookView,
    sheets,
    sheet,
    workbookProtection,
    definedNames,
    definedName,
    calcPr,
    externalReferences,
    externalReference,
    pivotCaches,
    pivotCache,
  }

  public enum WorkbookAttribute {
    appName, lastEdited, lowestEdited, rupBuild, codeName, name, sheetId, state, r_id, activeTab, firstSheet, minimized, showSheetTabs, tabRatio, windowHeight, windowWidth, xWindow, yWindow, lockStructure, lockWindows, workbookPassword, localSheetId, hidden, function, functionGroupId, vbProcedure, cacheId, calcId, calcMode, refMode, calcOnSave, concurrentCalc
  }

  /**
   * Element names read from the styles part, including the font elements and colour, fill, border
   * and format children.
   */
  public enum StyleElement {
      styleSheet,
      numFmts,
      numFmt,
      borders,
      border,
      top,left,right,bottom,horizontal,vertical,diagonal,color,
      fills,
      fill,
      patternFill,
      bgColor,
      fgColor,
      fonts,
      font,
      b,charset,condense,extend,family,name,
      i,outline,scheme,shadow,strike,sz,u,vertAlign,
      cellStyleXfs,
      xf,
      alignment,
      protection,
      cellStyles,
      cellStyle,
      cellXfs,
      colors,
      indexedColors,
      rgbColor,
      dxfs,
      dxf,
      extLst,
      rFont,
      gradientFill,
      stop,
      tableStyles,
      tableStyle,
      tableStyleElement
    }

  public enum StyleAttribute {
      numFmtId,formatCode,
      count,
      diagonalDown,diagonalUp,outline,
      style,
      patternType,
      val,
      applyAlignment,applyBorder,applyFill,applyFont,applyNumberFormat,applyProtection,
      borderId,fillId,fontId,pivotButton,quotePrefix,xfId,
      name,builtinId,iLevel,hidden,
      customBuiltin,
      horizontal,indent,justifyLastLine,readingOrder,relativeIndent,shrinkToFit,textRotation,vertical,wrapText,
      locked,
      rgb,
      type,
      top,bottom,left,right,
      degree,
      dxfId,defaultPivotStyle,defaultTableStyle,
      pivot,
      size
  }
  
  /**
   * Element names read from the core and extended document-property parts.
   */
  public enum DocPropsElement {
    cp_category,
    dcterms_created,
    dc_creator,
    dc_description,
    cp_keywords,
    cp_lastModifiedBy,
    cp_lastPrinted,
    dcterms_modified,
    dc_subject,
    dc_title,
    Properties,
    property,
    vt_lpwstr,vt_lpstr,vt_filetime,vt_r8,vt_i4,vt_int,vt_bool,
    Application,
    Characters,
    Company,
    Lines,
    Manager,
    MMClips,
    Notes,
    Pages,
    Paragraphs,
    PresentationFormat,
    Template,
    TotalTime,
    Words,
    HyperlinkBase,
    DocSecurity,
    ScaleCrop,
    HeadingPairs,
    TitlesOfParts,
    LinksUpToDate,
    SharedDoc,
    HyperlinksChanged,
    AppVersion
  }

  public enum NameAttribute {
    name
  }

  /**
   * Element tags for worksheet, shared-string and rich-text content. The readers cast every item
   * from context.elements() to this type, so any name used in their case labels has to be a
   * constant here.
   */
  public enum GroupTag {
    worksheet, chartsheet, dimension, sheetViews, sheetView, sheetFormatPr, sheetData, row, c, f, is, v, pageMargins, drawing, conditionalFormatting, cfRule, formula, cols, col, hyperlinks, hyperlink, pane, selection, autoFilter, filterColumn, customFilters, customFilter, filters, filter, top10, pageSetup, sheetPr, pageSetUpPr, outlinePr, rowBreaks, colBreaks, brk, headerFooter, oddFooter, oddHeader, evenFooter, evenHeader, firstFooter, firstHeader, printOptions, mergeCells, mergeCell, sheetProtection, tabColor, r, rPr, t, color, b, i, u, strike, shadow, sz, name, charset, rFont, si, colorScale, dataBar, iconSet, cfvo, dataValidations, dataValidation, formula1, formula2, legacyDrawing, legacyDrawingHF, controls, control, externalBook, sheetNames, sheetName, sheetDataSet, definedNames, definedName, mc_AlternateContent, vertAlign, family, scheme, outline, tableParts, tablePart, ignoredErrors, ignoredError;
  }

  /**
   * Attribute tags for the same content. Every item from context.attributes() is cast to this
   * type, so each case label in the readers, such as val, ref, min or colId, must be one of these
   * constants.
   */
  public enum ItemTag {
    ref, tabSelected, workbookViewId, defaultRowHeight, defaultColWidth, r, spans, t, left, right, top, bottom, header, footer, aca, bx, ca, del1, del2, dt2D, dtr, r1, r2, si, r_id, sqref, dxfId, operator, type, priority, stopIfTrue, bestFit, collapsed, customWidth, customHeight, hidden, max, min, outlineLevel, style, width, tooltip, location, showFormulas, showGridLines, showZeros, showRowColHeaders, showOutlineSymbols, zoomScale, topLeftCell, rightToLeft, defaultGridColor, activePane, state, xSplit, ySplit, activeCell, activeCellId, pane, ht, s, customFormat, colId, blank, val, and, filterVal, percent, blackAndWhite, copies, firstPageNumber, fitToHeight, fitToWidth, orientation, pageOrder, paperSize, scale, codeName, enableFormatConditionsCalculation, filterMode, published, syncHorizontal, syncRef, syncVertical, transitionEntry, transitionEvaluation, autoPageBreaks, fitToPage, applyStyles, summaryBelow, summaryRight, count, manualBreakCount, id, display, gridLines, gridLinesSet, headings, horizontalCentered, verticalCentered, password, autoFilter, deleteColumns, deleteRows, formatCells, formatColumns, formatRows, insertColumns, insertHyperlinks, insertRows, objects, pivotTables, scenarios, selectLockedCells, selectUnlockedCells, sheet, sort, zoomToFit, windowProtection, indexed, rgb, theme, tint, minLength, maxLength, showValue, iconSet, reverse, disablePrompts, xWindow, yWindow, allowBlank, error, errorStyle, errorTitle, prompt, promptTitle, showDropDown, showErrorMessage, showInputMessage, name, shapeId, text, view, zoomScalePageLayoutView, auto, alignWithMargins, differentFirst, differentOddEven, scaleWithDoc, pivot, numberStoredAsText;
  }

}
