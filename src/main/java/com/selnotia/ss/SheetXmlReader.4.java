/*
 * Turns parts of a spreadsheet package into the in-memory workbook model: style XML becomes
 * CellFormat settings, and a worksheet's relationship list leads to its pivot tables, single-cell
 * tables and tables. Style reading walks a pull-style XmlReader whose elements() and attributes()
 * loops yield constants of the nested enums, so each switch acts only on the names it lists. Part
 * loaders resolve each relationship target with readPart, read that part's own relationship file,
 * then open the entry from packageSource and pass it to a dedicated reader. The workbook,
 * definedNameTable and relationMap fields are read by these loaders, not assigned by them. Small
 * helpers map attribute strings to the numeric codes used for panes, conditional formats and data
 * validation.
 */
package com.selnotia.ss;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Gets packageSource, readPart, readRelationships and getRelsPath from BaseSheetReader, since none
 * of them is declared in this class.
 */
public class SheetXmlReader extends BaseSheetReader {
    private ArrayList sheetList;
    /**
     * Handed unchanged to every TableXmlReader created in loadTables, so all tables of the book
     * share one map.
     */
    private HashMap relationMap;
    private ArrayList constants;

    /**
     * Copies a CellRange2 through its copy constructor and ties the copy to the formula Expression
     * it belongs to.
     */
    private static final class StyledRange extends CellRange2 {
        final com.selnotia.formula.Expression owner;

        StyledRange(com.selnotia.formula.Expression owner, CellRange2 range) {
            super(range);
            this.owner = owner;
        }
    }

    /**
     * Plain holder for a row and column position, a length and a text value, stored exactly as
     * passed to the constructor.
     */
    private class CellRange {
        int row;
        int col;
        int length;
        String value;

        CellRange(int row, int col, int length, String value) {
            this.row = row;
            this.col = col;
            this.length = length;
            this.value = value;
        }
    }

    /**
     * Stays null until some other code assigns it.
     */
    private Document document = null;
    /**
     * Created with the reader, so it exists before any style is read.
     */
    private StyleTable styles = new StyleTable();
    private int index;
    /**
     * Passed to every PivotTableReader built in loadPivotCaches.
     */
    private com.selnotia.ss.pivot.PivotCacheParser definedNameTable;
    private StyledRange[] cellSlots;
    private ArrayList pendingRefs;
    /**
     * Starts as false; nothing in the methods here sets it.
     */
    private boolean loaded = false;
    private com.selnotia.util.LocaleSettings locale;
    /**
     * Read by readCellXf and passed by loadTables to every TableXmlReader.
     */
    private Workbook2 workbook;

    /**
     * The constants in this enum and the enums below are spelled like the XML names they stand
     * for, because the reader's loops yield them by name for the switch statements to match.
     */
    public enum RelationshipElement {
        Relationship,;
    }

    public enum RelationshipAttribute {
        Type,
        Id,
        Target,
        TargetMode,;
    }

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
        pivotCache,;
    }

    public enum WorkbookAttribute {
        appName,
        lastEdited,
        lowestEdited,
        rupBuild,
        codeName,
        name,
        sheetId,
        state,
        r_id,
        activeTab,
        firstSheet,
        minimized,
        showSheetTabs,
        tabRatio,
        windowHeight,
        windowWidth,
        xWindow,
        yWindow,
        lockStructure,
        lockWindows,
        workbookPassword,
        localSheetId,
        hidden,
        function,
        functionGroupId,
        vbProcedure,
        cacheId,
        calcId,
        calcMode,
        refMode,
        calcOnSave,
        concurrentCalc,;
    }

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
        vt_lpwstr,
        vt_lpstr,
        vt_filetime,
        vt_r8,
        vt_i4,
        vt_int,
        vt_bool,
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
        AppVersion,;
    }

    public enum NameAttribute {
        name,;
    }

    // Reads a differential format (alignment, font, fill, border and number format) into the cell format.
    private void readCellXf(com.selnotia.xml.XmlReader reader, CellFormat cellFormat)
            throws com.selnotia.util.SheetReadException, com.selnotia.xml.XmlParseException {
        Workbook2 workbook = this.workbook;
        // Each case reads the current element's attributes and children through this same reader
        // before the outer loop moves on. An element without a case leaves cellFormat unchanged.
        for (StyleElement element : (Iterable<StyleElement>) reader.elements()) {
            switch (element) {
                // All attributes are gathered into locals first and applied afterwards, so their
                // order in the XML does not change the result.
                case alignment: {
                    cellFormat.setAlignmentSpecified(true);
                    String vertical = null;
                    String horizontal = null;
                    String indent = null;
                    String wrapText = null;
                    Object unused = null;
                    String rotation = null;
                    String readingOrder = null;
                    for (StyleAttribute attr : (Iterable<StyleAttribute>) reader.attributes()) {
                        switch (attr) {
                            case vertical: {
                                vertical = reader.getValue();
                                break;
                            }
                            case horizontal: {
                                horizontal = reader.getValue();
                                break;
                            }
                            case indent: {
                                indent = reader.getValue();
                                break;
                            }
                            case wrapText: {
                                wrapText = reader.getValue();
                                break;
                            }
                            case shrinkToFit: {
                                reader.getValue();
                                break;
                            }
                            case textRotation: {
                                rotation = reader.getValue();
                                break;
                            }
                            case readingOrder: {
                                readingOrder = reader.getValue();
                                break;
                            }
                        }
                    }
                    // The match ignores case: "center" gives 1 and "DISTRIBUTED" gives 4. An
                    // unknown value still marks the vertical alignment as specified but keeps its
                    // previous value.
                    if (vertical != null) {
                        cellFormat.setVerticalSpecified(true);
                        if (vertical.equalsIgnoreCase("Top")) {
                            cellFormat.setVerticalAlignment(0);
                        } else if (vertical.equalsIgnoreCase("Center")) {
                            cellFormat.setVerticalAlignment(1);
                        } else if (vertical.equalsIgnoreCase("Bottom")) {
                            cellFormat.setVerticalAlignment(2);
                        } else if (vertical.equalsIgnoreCase("justify")) {
                            cellFormat.setVerticalAlignment(3);
                        } else if (vertical.equalsIgnoreCase("distributed")) {
                            cellFormat.setVerticalAlignment(4);
                        }
                    }
                    // Codes run from General 0 to distributed 7. "Across" and "centerContinuous"
                    // both give 6, and an unknown value marks the alignment as specified without
                    // changing it.
                    if (horizontal != null) {
                        cellFormat.setHorizontalSpecified(true);
                        if (horizontal.equalsIgnoreCase("General")) {
                            cellFormat.setHorizontalAlignment(0);
                        } else if (horizontal.equalsIgnoreCase("Left")) {
                            cellFormat.setHorizontalAlignment(1);
                        } else if (horizontal.equalsIgnoreCase("Center")) {
                            cellFormat.setHorizontalAlignment(2);
                        } else if (horizontal.equalsIgnoreCase("Right")) {
                            cellFormat.setHorizontalAlignment(3);
                        } else if (horizontal.equalsIgnoreCase("Fill")) {
                            cellFormat.setHorizontalAlignment(4);
                        } else if (horizontal.equalsIgnoreCase("Justify")) {
                            cellFormat.setHorizontalAlignment(5);
                        } else if (horizontal.equalsIgnoreCase("Across")
                                || horizontal.equalsIgnoreCase("centerContinuous")) {
                            cellFormat.setHorizontalAlignment(6);
                        } else if (horizontal.equalsIgnoreCase("distributed")) {
                            cellFormat.setHorizontalAlignment(7);
                        }
                    }
                    if (wrapText != null) {
                        cellFormat.setWrapSpecified(true);
                        cellFormat.setWrapText(true);
                    }
                    // Integer.parseInt throws NumberFormatException on non-numeric text, and
                    // nothing here catches it, so the whole read fails. The parsed number goes
                    // through convertRotation before being narrowed to short.
                    if (rotation != null) {
                        cellFormat.setRotationSpecified(true);
                        cellFormat.setRotation((short) convertRotation(Integer.parseInt(rotation)));
                    }
                    // Like rotation, a non-numeric indent throws out of this method.
                    if (indent != null) {
                        cellFormat.setIndentSpecified(true);
                        cellFormat.setIndent(Integer.parseInt(indent));
                    }
                    if (readingOrder != null) {
                        cellFormat.setReadingOrderSpecified(true);
                        // The cast to short drops the high bits before widening back to int. For
                        // example, 65537 becomes 1 and 32768 becomes -32768.
                        cellFormat.setReadingOrder((int) (short) Integer.parseInt(readingOrder));
                    }
                    break;
                }
                // Only the b, i, u, strike and color children act. Bold and italic are turned on
                // whenever their element appears, and underline is always set to 1.
                case font: {
                    cellFormat.setFontSpecified(true);
                    for (StyleElement child : (Iterable<StyleElement>) reader.elements()) {
                        switch (child) {
                            case b: {
                                cellFormat.setFontStyleSpecified(true);
                                cellFormat.setBoldSpecified(true);
                                cellFormat.setBold(true);
                                break;
                            }
                            case i: {
                                cellFormat.setFontStyleSpecified(true);
                                cellFormat.setItalicSpecified(true);
                                cellFormat.setItalic(true);
                                break;
                            }
                            case u: {
                                cellFormat.setUnderlineSpecified(true);
                                cellFormat.setUnderline((short) 1);
                                break;
                            }
                            case strike: {
                                // With true as the default, a strike element without a val
                                // attribute turns strikeout on.
                                boolean strikeout = readBooleanAttribute(reader, StyleAttribute.val, true);
                                cellFormat.setStrikeoutSpecified(true);
                                cellFormat.setStrikeout(strikeout);
                                break;
                            }
                            case color: {
                                cellFormat.setFontColorSpecified(true);
                                // The sub-reader is limited to this color element, so readColor
                                // cannot read past it.
                                cellFormat.setFontColor(readColor(reader.subReader(null, GroupTag.class, ItemTag.class)));
                                break;
                            }
                        }
                    }
                    break;
                }
                // Only patternFill has a case, so a gradientFill leaves the fill marked as
                // specified with no pattern or colours set.
                case fill: {
                    cellFormat.setFillSpecified(true);
                    for (StyleElement child : (Iterable<StyleElement>) reader.elements()) {
                        switch (child) {
                            case patternFill: {
                                cellFormat.setPatternSpecified(true);
                                // A missing patternType gives pattern 1, the value the bgColor
                                // case below tests for. The pattern must be set here, before the
                                // colour children are read, or that test would see an earlier
                                // value.
                                String patternType = com.selnotia.opc.XmlUtil.getAttribute(reader, StyleAttribute.patternType);
                                if (patternType != null) {
                                    cellFormat.setPattern((byte) parsePatternType(patternType));
                                } else {
                                    cellFormat.setPattern((byte) 1);
                                }
                                // fgColor always fills the foreground, while bgColor depends on
                                // the pattern chosen above. For example, with pattern 1 a bgColor
                                // lands in the foreground.
                                for (StyleElement grandchild : (Iterable<StyleElement>) reader.elements()) {
                                    switch (grandchild) {
                                        case fgColor: {
                                            cellFormat.setPatternForegroundSpecified(true);
                                            cellFormat.setPatternForeground(readColor(reader.subReader(null, GroupTag.class, ItemTag.class)));
                                            break;
                                        }
                                        case bgColor: {
                                            com.selnotia.xml.XmlReader childReader = reader.subReader(null, GroupTag.class, ItemTag.class);
                                            // a solid fill keeps its colour in bgColor
                                            if (cellFormat.getPattern() == 1) {
                                                cellFormat.setPatternForegroundSpecified(true);
                                                cellFormat.setPatternForeground(readColor(childReader));
                                            } else {
                                                cellFormat.setPatternBackgroundSpecified(true);
                                                cellFormat.setPatternBackground(readColor(childReader));
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                // Handles left, right, top, bottom, vertical and horizontal in the same way: mark
                // the side specified, store its parsed style, then read any color child. A
                // diagonal element has no case.
                case border: {
                    cellFormat.setBorderSpecified(true);
                    int index = 0;
                    String styleText = null;
                    for (StyleElement child : (Iterable<StyleElement>) reader.elements()) {
                        // Cleared for each side, so a side without a style attribute passes null
                        // to parseBorderStyle instead of the previous side's style.
                        styleText = null;
                        // The side's attributes are collected before the loops below step into its
                        // color children.
                        for (StyleAttribute attr : (Iterable<StyleAttribute>) reader.attributes()) {
                            switch (attr) {
                                case style: {
                                    styleText = reader.getValue();
                                    break;
                                }
                            }
                        }
                        switch (child) {
                            case left: {
                                cellFormat.setLeftBorderSpecified(true);
                                int borderStyle = parseBorderStyle(styleText);
                                cellFormat.getBorder().leftStyle = (byte) borderStyle;
                                for (StyleElement grandchild : (Iterable<StyleElement>) reader.elements()) {
                                    switch (grandchild) {
                                        case color: {
                                            com.selnotia.xml.XmlReader childReader = reader
                                                    .subReader(null, GroupTag.class, ItemTag.class);
                                            cellFormat.getBorder().leftColor = readColor(childReader);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case right: {
                                cellFormat.setRightBorderSpecified(true);
                                int borderStyle = parseBorderStyle(styleText);
                                cellFormat.getBorder().rightStyle = (byte) borderStyle;
                                for (StyleElement grandchild : (Iterable<StyleElement>) reader.elements()) {
                                    switch (grandchild) {
                                        case color: {
                                            com.selnotia.xml.XmlReader childReader = reader
                                                    .subReader(null, GroupTag.class, ItemTag.class);
                                            cellFormat.getBorder().rightColor = readColor(childReader);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case top: {
                                cellFormat.setTopBorderSpecified(true);
                                int borderStyle = parseBorderStyle(styleText);
                                cellFormat.getBorder().topStyle = (byte) borderStyle;
                                for (StyleElement grandchild : (Iterable<StyleElement>) reader.elements()) {
                                    switch (grandchild) {
                                        case color: {
                                            com.selnotia.xml.XmlReader childReader = reader
                                                    .subReader(null, GroupTag.class, ItemTag.class);
                                            cellFormat.getBorder().topColor = readColor(childReader);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case bottom: {
                                cellFormat.setBottomBorderSpecified(true);
                                int borderStyle = parseBorderStyle(styleText);
                                cellFormat.getBorder().bottomStyle = (byte) borderStyle;
                                for (StyleElement grandchild : (Iterable<StyleElement>) reader.elements()) {
                                    switch (grandchild) {
                                        case color: {
                                            com.selnotia.xml.XmlReader childReader = reader
                                                    .subReader(null, GroupTag.class, ItemTag.class);
                                            cellFormat.getBorder().bottomColor = readColor(childReader);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case vertical: {
                                cellFormat.setVerticalBorderSpecified(true);
                                int borderStyle = parseBorderStyle(styleText);
                                cellFormat.getBorder().verticalStyle = (byte) borderStyle;
                                for (StyleElement grandchild : (Iterable<StyleElement>) reader.elements()) {
                                    switch (grandchild) {
                                        case color: {
                                            com.selnotia.xml.XmlReader childReader = reader
                                                    .subReader(null, GroupTag.class, ItemTag.class);
                                            cellFormat.getBorder().verticalColor = readColor(childReader);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case horizontal: {
                                cellFormat.setHorizontalBorderSpecified(true);
                                int borderStyle = parseBorderStyle(styleText);
                                cellFormat.getBorder().horizontalStyle = (byte) borderStyle;
                                for (StyleElement grandchild : (Iterable<StyleElement>) reader.elements()) {
                                    switch (grandchild) {
                                        case color: {
                                            com.selnotia.xml.XmlReader childReader = reader
                                                    .subReader(null, GroupTag.class, ItemTag.class);
                                            cellFormat.getBorder().horizontalColor = readColor(childReader);
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                }
                // The format code is XML-unescaped before use, and the id and the code together
                // select or create a shared number format.
                case numFmt: {
                    cellFormat.setNumberFormatSpecified(true);
                    String numFmtIdText = null;
                    String formatCode = null;
                    for (StyleAttribute attr : (Iterable<StyleAttribute>) reader.attributes()) {
                        switch (attr) {
                            case numFmtId: {
                                numFmtIdText = reader.getValue();
                                break;
                            }
                            case formatCode: {
                                formatCode = com.selnotia.util.XmlEscapes.unescape(reader.getValue());
                                break;
                            }
                        }
                    }
                    // A missing or non-numeric numFmtId throws inside the try and leaves -1. For
                    // example, numFmtId="164" with formatCode="0.00%" passes (164, "0.00%"), while
                    // a missing id passes (-1, code).
                    int numFmtId = -1;
                    try {
                        numFmtId = Integer.parseInt(numFmtIdText);
                    } catch (Exception ex) {
                    }
                    cellFormat.setNumberFormat(this.getOrCreateNumberFormat(numFmtId, formatCode));
                    break;
                }
            }
        }
    }

    public enum StyleElement {
        styleSheet,
        numFmts,
        numFmt,
        borders,
        border,
        top,
        left,
        right,
        bottom,
        horizontal,
        vertical,
        diagonal,
        color,
        fills,
        fill,
        patternFill,
        bgColor,
        fgColor,
        fonts,
        font,
        b,
        charset,
        condense,
        extend,
        family,
        name,
        i,
        outline,
        scheme,
        shadow,
        strike,
        sz,
        u,
        vertAlign,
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
        tableStyleElement,;
    }

    public enum StyleAttribute {
        numFmtId,
        formatCode,
        count,
        diagonalDown,
        diagonalUp,
        outline,
        style,
        patternType,
        val,
        applyAlignment,
        applyBorder,
        applyFill,
        applyFont,
        applyNumberFormat,
        applyProtection,
        borderId,
        fillId,
        fontId,
        pivotButton,
        quotePrefix,
        xfId,
        name,
        builtinId,
        iLevel,
        hidden,
        customBuiltin,
        horizontal,
        indent,
        justifyLastLine,
        readingOrder,
        relativeIndent,
        shrinkToFit,
        textRotation,
        vertical,
        wrapText,
        locked,
        rgb,
        type,
        top,
        bottom,
        left,
        right,
        degree,
        dxfId,
        defaultPivotStyle,
        defaultTableStyle,
        pivot,
        size,;
    }

    // Resets the worksheet's option flags to their defaults.
    private void setDefaultFlags(Worksheet worksheet) {
        // Thirteen allowances are set to true, while sort, auto-filter and pivot tables are set to
        // false.
        Worksheet.ProtectionOptions flags = worksheet.getProtectionOptions();
        flags.setAllowObjects(true);
        flags.setAllowScenarios(true);
        flags.setAllowFormatCells(true);
        flags.setAllowFormatColumns(true);
        flags.setAllowFormatRows(true);
        flags.setAllowInsertColumns(true);
        flags.setAllowInsertRows(true);
        flags.setAllowInsertHyperlinks(true);
        flags.setAllowDeleteColumns(true);
        flags.setAllowDeleteRows(true);
        flags.setAllowSelectLockedCells(true);
        flags.setAllowSelectUnlockedCells(true);
        flags.setAllowSort(false);
        flags.setAllowAutoFilter(false);
        flags.setAllowPivotTables(false);
        flags.setAllowEditContents(true);
    }

    /**
     * For each pivot table relationship, adds a pivot table to the worksheet, parses its part with
     * a PivotTableReader and, in one case, keeps the part's XML as text.
     */
    private void loadPivotCaches(Worksheet worksheet, com.selnotia.opc.Relationships relationships)
            throws com.selnotia.util.SheetReadException, IOException, SAXException, ParserConfigurationException {
        // A worksheet without a relationship list has no pivot tables to load.
        if (relationships == null) {
            return;
        }
        for (String target : (ArrayList<String>) relationships
                .getTargets("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable")) {
            // The pivot table is added to the worksheet before its part is read, so a failed read
            // below does not remove it.
            com.selnotia.ss.pivot.PivotTable pivotTable = worksheet.newPivotTable();
            com.selnotia.ss.pivot.PivotTableReader cacheReader = new com.selnotia.ss.pivot.PivotTableReader(this, worksheet,
                    this.definedNameTable);
            String emptyText = "";
            // Turns the relationship target into a package path, using "xl/pivotCache/" as the
            // base.
            String cachePath = this.readPart("xl/pivotCache/", target);
            String cacheName = getRelsPath(cachePath);
            // The part's own relationship file is read before the part is parsed.
            readRelationships("/" + cacheName);
            Element documentElement = com.selnotia.opc.XmlUtil
                    .parse(packageSource.openEntry("/" + cachePath))
                    .getDocumentElement();
            // A null result from the reader skips the rest of the loop, so no XML is kept for that
            // table.
            if (cacheReader.read(pivotTable, documentElement) == null) {
                continue;
            }
            com.selnotia.ss.pivot.PivotSheet pivotSheet = pivotTable.getPivotSheet();
            // keep the source XML of pivot tables that could not be fully interpreted
            if (pivotSheet.getSource() != null && pivotSheet.getSourceKind() == 0) {
                // Uses the default JAXP identity transformer, which writes the element and all its
                // children into the StringWriter as XML text.
                try {
                    StringWriter writer = new StringWriter();
                    TransformerFactory.newInstance()
                            .newTransformer()
                            .transform(new DOMSource(documentElement), new StreamResult(writer));
                    pivotTable.setCustomCaption(writer.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Records each single-cell table relationship on the worksheet and lists its part path on the
     * book. The parts themselves are not opened here.
     */
    private void loadSingleCells(Worksheet worksheet, com.selnotia.opc.Relationships relationships)
            throws com.selnotia.util.SheetReadException, IOException, SAXException, ParserConfigurationException {
        // Without relationships there are no single-cell tables to record.
        if (relationships == null) {
            return;
        }
        for (com.selnotia.opc.Relationship relation : relationships
                .getRelationships("http://schemas.openxmlformats.org/officeDocument/2006/relationships/tableSingleCells")) {
            // The entry keeps both the relationship id and the relationship itself, so later code
            // can reach the target by either.
            BaseSheetReader.RelationEntry entry = new BaseSheetReader.RelationEntry();
            entry.id = relation.getId();
            entry.relation = relation;
            worksheet.getSingleCellTables().add(entry);
            // The target is resolved against "xl/worksheets", and the resulting path goes into one
            // list for the whole book.
            String path = this.readPart("xl/worksheets", relation.getTarget());
            worksheet.book.getSingleCellTableParts().add(path);
        }
    }

    /**
     * For each table relationship, loads the table part's relationships and hands the part to a
     * new TableXmlReader, together with the workbook, the worksheet and the shared relationMap.
     */
    private void loadTables(Worksheet worksheet, com.selnotia.opc.Relationships relationships)
            throws com.selnotia.util.SheetReadException, IOException, SAXException, ParserConfigurationException,
            com.selnotia.xml.XmlParseException {
        // A worksheet without relationships has no tables.
        if (relationships == null) {
            return;
        }
        Workbook2 workbook = this.workbook;
        for (com.selnotia.opc.Relationship relation : relationships
                .getRelationships("http://schemas.openxmlformats.org/officeDocument/2006/relationships/table")) {
            String path = this.readPart("xl/worksheets", relation.getTarget());
            // The relationship path comes from PartPaths.relsPathOf, which is a different helper
            // from the getRelsPath call used for pivot caches.
            String fileName = PartPaths.relsPathOf(path);
            // The table's relationships are read and turned into a Hashtable before the part is
            // opened, so this happens even when the entry turns out to be missing.
            Hashtable hashtable = this.readRelationships("/" + fileName).toHashtable();
            InputStream stream = packageSource.openEntry("/" + path);
            // A table whose part is not in the package is skipped, and the other tables still
            // load.
            if (stream == null) {
                continue;
            }
            new TableXmlReader().read(stream, workbook, worksheet, hashtable, this.relationMap);
        }
    }

    /**
     * Maps "bottomRight" to 0, "topRight" to 1, "bottomLeft" to 2 and "topLeft" to 3, ignoring
     * case. Unknown text also gives 0. The value must not be null, because equalsIgnoreCase is
     * called on it directly.
     */
    int parsePane(String value) {
        if (value.equalsIgnoreCase("bottomRight")) {
            return 0;
        }
        if (value.equalsIgnoreCase("topRight")) {
            return 1;
        }
        if (value.equalsIgnoreCase("bottomLeft")) {
            return 2;
        }
        if (value.equalsIgnoreCase("topLeft")) {
            return 3;
        }
        return 0;
    }

    /**
     * Maps lessThan to 0, equal to 1, lessThanOrEqual to 2, greaterThan to 3, notEqual to 4 and
     * greaterThanOrEqual to 5, ignoring case. Null and any other text give 0, the same code as
     * lessThan.
     */
    private int parseCfOperator(String value) {
        if (value != null) {
            if (value.equalsIgnoreCase("lessThan")) {
                return 0;
            }
            if (value.equalsIgnoreCase("equal")) {
                return 1;
            }
            if (value.equalsIgnoreCase("lessThanOrEqual")) {
                return 2;
            }
            if (value.equalsIgnoreCase("greaterThan")) {
                return 3;
            }
            if (value.equalsIgnoreCase("notEqual")) {
                return 4;
            }
            if (value.equalsIgnoreCase("greaterThanOrEqual")) {
                return 5;
            }
        }
        return 0;
    }

    /**
     * A missing operator means between. Unrecognised text returns -1, so callers can tell it apart
     * from both a missing operator and every valid one.
     */
    private int parseDvOperator(String value) {
        if (value == null) {
            return DataValidation.OPERATOR_BETWEEN;
        }
        if (value.equalsIgnoreCase("between")) {
            return DataValidation.OPERATOR_BETWEEN;
        }
        if (value.equalsIgnoreCase("notBetween")) {
            return DataValidation.OPERATOR_NOT_BETWEEN;
        }
        if (value.equalsIgnoreCase("equal")) {
            return DataValidation.OPERATOR_EQUAL;
        }
        if (value.equalsIgnoreCase("notEqual")) {
            return DataValidation.OPERATOR_NOT_EQUAL;
        }
        if (value.equalsIgnoreCase("greaterThan")) {
            return DataValidation.OPERATOR_GREATER_THAN;
        }
        if (value.equalsIgnoreCase("lessThan")) {
            return DataValidation.OPERATOR_LESS_THAN;
        }
        if (value.equalsIgnoreCase("greaterThanOrEqual")) {
            return DataValidation.OPERATOR_GREATER_OR_EQUAL;
        }
        if (value.equalsIgnoreCase("lessThanOrEqual")) {
            return DataValidation.OPERATOR_LESS_OR_EQUAL;
        }
        return -1;
    }

    /**
     * Null, "none" and any unrecognised text all give TYPE_NONE. The other seven names map to
     * their own type constants, ignoring case.
     */
    private int parseDvType(String value) {
        if (value == null) {
            return DataValidation.TYPE_NONE;
        }
        if (value.equalsIgnoreCase("none")) {
            return DataValidation.TYPE_NONE;
        }
        if (value.equalsIgnoreCase("whole")) {
            return DataValidation.TYPE_WHOLE;
        }
        if (value.equalsIgnoreCase("decimal")) {
            return DataValidation.TYPE_DECIMAL;
        }
        if (value.equalsIgnoreCase("list")) {
            return DataValidation.TYPE_LIST;
        }
        if (value.equalsIgnoreCase("date")) {
            return DataValidation.TYPE_DATE;
        }
        if (value.equalsIgnoreCase("time")) {
            return DataValidation.TYPE_TIME;
        }
        if (value.equalsIgnoreCase("textLength")) {
            return DataValidation.TYPE_TEXT_LENGTH;
        }
        if (value.equalsIgnoreCase("custom")) {
            return DataValidation.TYPE_CUSTOM;
        }
        return DataValidation.TYPE_NONE;
    }
}
