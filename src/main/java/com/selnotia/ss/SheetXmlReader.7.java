/*
 * Reads parts of a spreadsheet sheet's XML through an XmlElementReader and copies the values into
 * a Worksheet's print settings, page breaks, print ranges, hyperlinks and column formats, or into
 * a ConditionalFormatRule. Most reader methods first walk the current element's attributes,
 * keeping values in locals that start at defaults, and then walk its child elements. Tags are
 * dispatched by mapping an ordinal through the SwitchMaps.groupTagCase and SwitchMaps.itemTagCase
 * tables, so each case number stands for one mapped tag. Values are mostly applied after a loop
 * finishes, so an absent attribute leaves its default in place. The nested enums list element and
 * attribute names for relationship, workbook, style and property parts.
 */
package com.selnotia.ss;

import com.selnotia.RangeArea;
import com.selnotia.drawing.DrawingObject;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.ss.cf.ConditionalFormatRule;
import com.selnotia.util.RangeParser;
import com.selnotia.util.ReadException;
import com.selnotia.xml.XmlElementReader;
import com.selnotia.xml.XmlReadException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;

/**
 * readPart, parseCfOperator and readCellFormat are called on this but not declared in this class,
 * so they come from BaseSheetReader or one of its supertypes.
 */
public class SheetXmlReader extends BaseSheetReader {
    private ArrayList sheetList;
    private HashMap relationMap;
    private ArrayList constants;

    /**
     * A copy of a CellRange2, made through the copy constructor, that also records the
     * DrawingObject it belongs to.
     */
    private static final class StyledRange extends CellRange2 {
        final DrawingObject owner;

        StyledRange(DrawingObject owner, CellRange2 range) {
            super(range);
            this.owner = owner;
        }
    }

    /**
     * Holds a start row and column, a length and a text value together; it is an inner class, so
     * each instance is tied to an enclosing reader.
     */
    private class CellRange {
        int row;
        int col;
        int length;
        String text;

        CellRange(int row, int col, int length, String text) {
            this.row = row;
            this.col = col;
            this.length = length;
            this.text = text;
        }
    }

    private Document document = null;
    /**
     * A new, empty style table is created with each reader instance.
     */
    private StyleTable styles = new StyleTable();
    private ArrayList pendingRefs;
    /**
     * readSheetEntry adds each resolved printer-settings part path to this workbook's sheet path
     * list, so it must be set before that method runs.
     */
    private Workbook2 workbook;

    /**
     * The single element name used in relationship parts.
     */
    public enum RelationshipElement {
        Relationship
    }

    /**
     * Attribute names read from a relationship entry: its type, id, target and target mode.
     */
    public enum RelationshipAttribute {
        Type,
        Id,
        Target,
        TargetMode
    }

    /**
     * Constant names that mirror the element names of a workbook part, from the root down to
     * sheets, defined names, calculation settings and pivot caches.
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
        pivotCache
    }

    /**
     * Attribute names found on workbook part elements.
     */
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
        concurrentCalc
    }

    /**
     * Constant names that mirror the element names of a style sheet part: number formats, borders,
     * fills, fonts, cell formats, colors, differential formats and table styles.
     */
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
        tableStyleElement
    }

    /**
     * Attribute names found on style sheet elements.
     */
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
        size
    }

    /**
     * Names for core, extended and custom document property elements, including the typed value
     * elements used by custom properties.
     */
    public enum PropertyElement {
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
        AppVersion
    }

    public enum CustomPropertyAttribute {
        name
    }

    /**
     * Reads threshold pairs into rule. A flag attribute on the current element (case 56) is read
     * first. After that, each child of kind 56 fills the slot at index count with a value (item
     * 42) and an operator type (item 57), and every two children produce one setThresholds call.
     * Example: three children give one call for the first pair; the third child then fills slot 0
     * and leaves count at 1, so a final call is made after the loop.
     */
    private void readDefinedName(ConditionalFormatRule rule, XmlElementReader reader) throws XmlReadException, ReadException {
        // Slot 0 holds the first entry of a pair and slot 1 the second. The arrays are not cleared
        // between pairs, so a trailing odd entry is passed together with whatever slot 1 held from
        // the previous pair (0 and null if there was none).
        int[] types = new int[]{0, 0};
        String[] values = new String[]{null, null};
        boolean flag = false;
        int count = 0;
        Iterator iterator = reader.getAttributes().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                Iterator elements = reader.getElements().iterator();
                nextElement:
                while (true) {
                    if (!elements.hasNext()) {
                        // If an odd entry is left over, it is flushed here; when count is 0, every
                        // entry has already been sent in a pair.
                        if (count == 1) {
                            rule.setThresholds(types[0], types[1], values[0], values[1], flag);
                        }
                        return;
                    }
                    GroupTag element = (GroupTag) elements.next();
                    switch (SwitchMaps.groupTagCase[element.ordinal()]) {
                        case 56: {
                            Iterator attributes = reader.getAttributes().iterator();
                            while (true) {
                                if (!attributes.hasNext()) {
                                    // every second entry completes a pair
                                    if (++count == 2) {
                                        rule.setThresholds(types[0], types[1], values[0], values[1], flag);
                                        count = 0;
                                    }
                                    continue nextElement;
                                }
                                ItemTag attribute = (ItemTag) attributes.next();
                                switch (SwitchMaps.itemTagCase[attribute.ordinal()]) {
                                    // The value string is stored in the slot that count currently
                                    // points to.
                                    case 42:
                                        values[count] = reader.getString();
                                        continue;
                                    case 57:
                                        // One is added to the parsed operator, so a stored 0 means
                                        // that no operator attribute was seen. Example: a parser
                                        // result of 0 is stored as 1.
                                        types[count] = this.parseCfOperator(reader.getString()) + 1;
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        }
                        default:
                            continue;
                    }
                }
            }
            ItemTag attribute = (ItemTag) iterator.next();
            switch (SwitchMaps.itemTagCase[attribute.ordinal()]) {
                // This flag is applied to every setThresholds call made for this element.
                case 56:
                    flag = reader.getBool();
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Reads formula pairs into rule. A flag attribute (case 58) decides whether the first slot is
     * filled with null in advance. Item 42 of each child of kind 57 then fills the next slot, and
     * setFormulas is called each time both slots are full.
     */
    private void readCellPairs(ConditionalFormatRule rule, XmlElementReader reader) throws XmlReadException, ReadException {
        boolean flag = false;
        Iterator iterator = reader.getAttributes().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                int count = 0;
                String[] values = new String[2];
                // With the flag set, slot 0 is filled with null and count starts at 1, so the
                // first formula goes into slot 1. Example: flag true and a single formula "A"
                // gives setFormulas(null, "A") inside the loop, leaving count at 0.
                if (flag) {
                    values[count] = null;
                    count++;
                }
                Iterator elements = reader.getElements().iterator();
                nextElement:
                while (true) {
                    // A lone formula left in slot 0 is flushed with slot 1 as it stands: null if
                    // no pair was completed, otherwise the second formula of the last pair.
                    if (!elements.hasNext()) {
                        if (count == 1) {
                            rule.setFormulas(values[0], values[1]);
                        }
                        return;
                    }
                    GroupTag element = (GroupTag) elements.next();
                    switch (SwitchMaps.groupTagCase[element.ordinal()]) {
                        case 57: {
                            Iterator attributes = reader.getAttributes().iterator();
                            while (true) {
                                if (!attributes.hasNext()) {
                                    continue nextElement;
                                }
                                ItemTag attribute = (ItemTag) attributes.next();
                                switch (SwitchMaps.itemTagCase[attribute.ordinal()]) {
                                    case 42:
                                        // The slot is filled and count advanced in one step;
                                        // reaching 2 completes the pair, which is sent before
                                        // count is reset to 0.
                                        values[count++] = reader.getString();
                                        if (count == 2) {
                                            rule.setFormulas(values[0], values[1]);
                                            count = 0;
                                        }
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        }
                        default:
                            continue;
                    }
                }
            }
            ItemTag attribute = (ItemTag) iterator.next();
            switch (SwitchMaps.itemTagCase[attribute.ordinal()]) {
                case 58:
                    flag = reader.getBool();
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Reads rank settings from attributes only and makes exactly one setRank call. Defaults: rank
     * value 0.0, the flag read by case 54 is true, the flag read by case 60 is false, and the
     * count read by case 42 is 0.
     */
    private void readNumericValue(ConditionalFormatRule rule, XmlElementReader reader) throws XmlReadException, ReadException {
        double d = 0.0;
        boolean flag = false;
        boolean flag2 = true;
        double d2 = 0.0;
        Iterator iterator = reader.getAttributes().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                // The rank is passed as the text form of a double, so 10 becomes "10.0". The
                // double from case 42 is cast to int, which truncates toward zero (2.9 becomes 2).
                rule.setRank(String.valueOf(d), flag2, flag, (int) d2);
                return;
            }
            ItemTag attribute = (ItemTag) iterator.next();
            switch (SwitchMaps.itemTagCase[attribute.ordinal()]) {
                case 42:
                    d2 = reader.getDouble();
                    continue;
                case 54:
                    flag2 = reader.getBool();
                    continue;
                case 59:
                    d = reader.getDouble();
                    continue;
                case 60:
                    flag = reader.getBool();
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Copies print option attributes directly into the worksheet's PrintInfo as each one is read;
     * attributes that are absent leave the current settings unchanged.
     */
    private void readPrintOptions(XmlElementReader reader, Worksheet worksheet) throws XmlReadException, ReadException {
        PrintInfo printInfo = worksheet.getPrintInfo();
        Iterator iterator = reader.getAttributes().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                return;
            }
            ItemTag attribute = (ItemTag) iterator.next();
            switch (SwitchMaps.itemTagCase[attribute.ordinal()]) {
                case 61: {
                    printInfo.setCenterHorizontally(reader.getBool());
                    break;
                }
                // One attribute drives two settings: grid line display and heading printing both
                // take the same boolean.
                case 62: {
                    boolean flag = reader.getBool();
                    printInfo.setShowGridLines(flag);
                    printInfo.setPrintHeadings(flag);
                    break;
                }
                case 63: {
                    printInfo.setCenterVertically(reader.getBool());
                    break;
                }
                case 64: {
                    printInfo.setBlackAndWhite(reader.getBool());
                    break;
                }
            }
        }
    }

    /**
     * Reads page setup attributes into the worksheet's PrintInfo. Numbers and strings are
     * collected first and applied together once the attributes run out. The printer relationship
     * (case 74) is the exception: it is handled at once, registering a relation entry on the
     * worksheet and recording the resolved part path on the workbook.
     */
    private void readSheetEntry(XmlElementReader reader, Worksheet worksheet, Relationships relationships) throws XmlReadException, ReadException {
        // Defaults used when an attribute is absent: first page 1, scale 100, fit to one page wide
        // by one tall, paper size 1, one copy, draft off.
        int firstPage = 1;
        int scale = 100;
        int fitWidth = 1;
        int fitHeight = 1;
        int paperSize = 1;
        int copies = 1;
        boolean bl = false;
        String pageOrder = "";
        String orientation = "";
        Workbook2 workbook2 = this.workbook;
        PrintInfo printInfo = worksheet.getPrintInfo();
        Iterator iterator = reader.getAttributes().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                // Together with the check on reading, this keeps the first page number between 1
                // and 41. Example: 50 and 0 both become 1, and 7 stays 7. Because of that range,
                // the short cast cannot lose bits.
                printInfo.setFirstPageNumber(firstPage <= 0 ? (short) 1 : (short) firstPage);
                printInfo.setScale(scale);
                printInfo.setFitWidth(fitWidth);
                printInfo.setFitHeight(fitHeight);
                printInfo.setPaperSize(paperSize);
                // Both strings are compared ignoring case. An absent attribute stays "", which gives
                // down-then-over, the format's default, and portrait.
                printInfo.setDownThenOver(!pageOrder.equalsIgnoreCase("overThenDown"));
                printInfo.setLandscape(orientation.equalsIgnoreCase("landscape"));
                printInfo.setDraft(bl);
                printInfo.setCopies(copies);
                return;
            }
            ItemTag attribute = (ItemTag) iterator.next();
            switch (SwitchMaps.itemTagCase[attribute.ordinal()]) {
                case 65: {
                    firstPage = reader.getInt();
                    // Values above 41 are reset to 1 here; values of zero or below are caught when
                    // the number is applied.
                    if (firstPage > 41) {
                        firstPage = 1;
                    }
                    continue;
                }
                case 66: {
                    scale = reader.getInt();
                    continue;
                }
                case 67: {
                    fitWidth = reader.getInt();
                    continue;
                }
                case 68: {
                    fitHeight = reader.getInt();
                    continue;
                }
                case 69: {
                    paperSize = reader.getInt();
                    continue;
                }
                case 70: {
                    bl = reader.getBool();
                    continue;
                }
                case 71: {
                    copies = reader.getInt();
                    continue;
                }
                case 72: {
                    pageOrder = reader.getString();
                    continue;
                }
                case 73: {
                    orientation = reader.getString();
                    continue;
                }
                // The relationship id is stored on PrintInfo and paired with its Relationship in a
                // new RelationEntry on the worksheet, so the entry holds both the id and the
                // looked-up relationship.
                case 74: {
                    String relationId = reader.getString();
                    Relationship relationship = relationships.getById(relationId);
                    printInfo.setPrinterRelationId(relationId);
                    RelationEntry relationEntry = new RelationEntry();
                    relationEntry.relationId = relationId;
                    relationEntry.relationship = relationship;
                    worksheet.getRelationEntries().add(relationEntry);
                    // The relationship target is resolved against the worksheets folder before the
                    // resulting path is added to the workbook's list.
                    String path = this.readPart("xl/worksheets", relationship.getTarget());
                    workbook2.getSheetPaths().add(path);
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    /**
     * Reads header and footer settings. Four flag attributes (cases 75 to 78) are copied into the
     * HeaderFooter object first. The child elements then supply title rows, title columns and the
     * left and center header and footer text. Each value is written as soon as it is read, so a
     * repeated child overwrites the earlier one.
     */
    private void readHeaderFooter(XmlElementReader reader, Worksheet worksheet) throws XmlReadException, ReadException {
        PrintInfo printInfo = worksheet.getPrintInfo();
        PrintInfo.HeaderFooter headerFooter = printInfo.getHeaderFooter();
        Iterator iterator = reader.getAttributes().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                Iterator elements = reader.getElements().iterator();
                while (true) {
                    if (!elements.hasNext()) {
                        return;
                    }
                    GroupTag element = (GroupTag) elements.next();
                    switch (SwitchMaps.groupTagCase[element.ordinal()]) {
                        // Cases 58 and 59 go to PrintInfo itself; cases 60 to 63 go to the
                        // HeaderFooter object obtained above.
                        case 58: {
                            printInfo.setPrintTitleRows(reader.getString());
                            break;
                        }
                        case 59: {
                            printInfo.setPrintTitleColumns(reader.getString());
                            break;
                        }
                        case 60: {
                            headerFooter.headerLeft = reader.getString();
                            break;
                        }
                        case 61: {
                            headerFooter.headerCenter = reader.getString();
                            break;
                        }
                        case 62: {
                            headerFooter.footerLeft = reader.getString();
                            break;
                        }
                        case 63: {
                            headerFooter.footerCenter = reader.getString();
                        }
                    }
                }
            }
            ItemTag attribute = (ItemTag) iterator.next();
            switch (SwitchMaps.itemTagCase[attribute.ordinal()]) {
                case 75: {
                    headerFooter.differentFirst = reader.getBool();
                    break;
                }
                case 76: {
                    headerFooter.differentOddEven = reader.getBool();
                    break;
                }
                case 77: {
                    headerFooter.scaleWithDoc = reader.getBool();
                    break;
                }
                case 78: {
                    headerFooter.alignWithMargins = reader.getBool();
                }
            }
        }
    }

    /**
     * Collects ranges from every child of kind 64 and adds them to the worksheet's range areas,
     * but only once at the end and only when the flag attribute (case 79) is true.
     */
    private void readPrintRanges(XmlElementReader reader, Worksheet worksheet) throws XmlReadException, ReadException {
        CellRangeList cellRangeList = new CellRangeList();
        boolean bl = false;
        Iterator iterator = reader.getElements().iterator();
        nextElement:
        while (true) {
            if (!iterator.hasNext()) {
                int n = cellRangeList.size();
                // The flag is shared across all children, so the value from the last child that
                // carries it decides for every collected range. If no range was read, nothing is
                // added.
                if (n > 0 && bl) {
                    for (int index = 0; index < n; index++) {
                        CellRange2 cellRange2 = cellRangeList.get(index);
                        // Each range is converted to a RangeArea from its first and last row and
                        // column.
                        worksheet.getRangeAreas().add(new RangeArea(cellRange2.getFirstRow(), cellRange2.getFirstCol(), cellRange2.getLastRow(), cellRange2.getLastCol()));
                    }
                }
                return;
            }
            GroupTag element = (GroupTag) iterator.next();
            switch (SwitchMaps.groupTagCase[element.ordinal()]) {
                case 64: {
                    Iterator attributes = reader.getAttributes().iterator();
                    while (true) {
                        if (!attributes.hasNext()) {
                            continue nextElement;
                        }
                        ItemTag attribute = (ItemTag) attributes.next();
                        switch (SwitchMaps.itemTagCase[attribute.ordinal()]) {
                            case 28:
                                // The attribute can hold several references separated by single
                                // spaces. Each one becomes its own range; for example "A1:B2 D4"
                                // adds two ranges.
                                for (String ref : reader.getString().split(" ")) {
                                    cellRangeList.add(new RangeParser().parse(ref));
                                }
                                continue;
                            case 79:
                                bl = reader.getBool();
                                continue;
                            default:
                                continue;
                        }
                    }
                }
                default:
                    continue;
            }
        }
    }

    /**
     * Reads a break list into the row breaks of the worksheet's PrintInfo.
     */
    private void readRowBreaks(XmlElementReader reader, Worksheet worksheet) throws XmlReadException, ReadException {
        PrintInfo printInfo = worksheet.getPrintInfo();
        PageBreaks pageBreaks = printInfo.getRowBreaks();
        this.readBreakList(pageBreaks, reader);
    }

    /**
     * Same as readRowBreaks, but the breaks go to the column breaks.
     */
    private void readColumnBreaks(XmlElementReader reader, Worksheet worksheet) throws XmlReadException, ReadException {
        PrintInfo printInfo = worksheet.getPrintInfo();
        PageBreaks pageBreaks = printInfo.getColumnBreaks();
        this.readBreakList(pageBreaks, reader);
    }

    /**
     * Collects the item 82 integer of each child of kind 65 in document order and passes them to
     * pageBreaks as one int array. If there are no children, an empty array is passed.
     */
    private void readBreakList(PageBreaks pageBreaks, XmlElementReader reader) throws XmlReadException, ReadException {
        int n = 0;
        int n2 = 0;
        Iterator iterator = reader.getAttributes().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                // A boxed list is used while reading because the number of breaks is not known
                // until every child has been walked.
                ArrayList<Integer> breakList = new ArrayList<>();
                Iterator elements = reader.getElements().iterator();
                nextElement:
                while (true) {
                    if (!elements.hasNext()) {
                        int[] nArray = new int[breakList.size()];
                        for (int n3 = 0; n3 < nArray.length; n3++) {
                            // Each Integer is unboxed into the array, which has the same size and
                            // order as the list.
                            nArray[n3] = breakList.get(n3);
                        }
                        pageBreaks.setBreaks(nArray);
                        return;
                    }
                    GroupTag element = (GroupTag) elements.next();
                    switch (SwitchMaps.groupTagCase[element.ordinal()]) {
                        case 65: {
                            Iterator attributes = reader.getAttributes().iterator();
                            while (true) {
                                if (!attributes.hasNext()) {
                                    continue nextElement;
                                }
                                ItemTag attribute = (ItemTag) attributes.next();
                                switch (SwitchMaps.itemTagCase[attribute.ordinal()]) {
                                    case 82:
                                        breakList.add(reader.getInt());
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                        }
                        default:
                            continue;
                    }
                }
            }
            ItemTag attribute = (ItemTag) iterator.next();
            switch (SwitchMaps.itemTagCase[attribute.ordinal()]) {
                case 80: {
                    n = reader.getInt();
                    break;
                }
                case 81: {
                    n2 = reader.getInt();
                }
            }
        }
    }

    /**
     * Adds one hyperlink to the worksheet for each child of kind 66, using the cell range,
     * relationship id, display text, tooltip and location attributes of that child.
     */
    private void readHyperlinks(XmlElementReader reader, Worksheet worksheet, Relationships relationships) throws XmlReadException, ReadException {
        Iterator iterator = reader.getElements().iterator();
        nextElement:
        while (true) {
            if (!iterator.hasNext()) {
                return;
            }
            GroupTag element = (GroupTag) iterator.next();
            switch (SwitchMaps.groupTagCase[element.ordinal()]) {
                case 66: {
                    String ref = null;
                    String relId = null;
                    String display = null;
                    String tooltip = null;
                    // address starts out as an empty string and holds the in-document location
                    // attribute (case 85) until a relationship replaces it.
                    String address = "";
                    Iterator attributes = reader.getAttributes().iterator();
                    while (true) {
                        if (!attributes.hasNext()) {
                            // The ref attribute is parsed into the range that the hyperlink
                            // covers.
                            CellRange2 cellRangeAddress = new RangeParser().parse(ref);
                            int linkType = -1;
                            // With a relationship id, the link points outside the sheet. The
                            // relationship target becomes the address, and any location read
                            // earlier is kept to be appended after a "#".
                            if (relId != null) {
                                String location = address;
                                address = relationships.getTarget(relId);
                                // The file-scheme prefix is removed and the link type set to 3. A
                                // target that starts with "mailto:" or contains "://" gets type 1,
                                // and any other target gets type 4.
                                if (address.startsWith("file:///")) {
                                    address = address.substring("file:///".length());
                                    linkType = 3;
                                } else if (address.startsWith("mailto:") || address.indexOf("://") >= 0) {
                                    linkType = 1;
                                } else {
                                    linkType = 4;
                                }
                                // Example: target "docs/a%20b.xlsx" with location "Sheet2!A1"
                                // gives type 4 and, after the space replacement below, "docs/a
                                // b.xlsx#Sheet2!A1".
                                if (location != null && location.length() > 0) {
                                    address = address + "#" + location;
                                }
                            } else {
                                // Without a relationship id, the link is internal (type 0) and its
                                // address is just the location attribute, or "" if that attribute
                                // is absent.
                                linkType = 0;
                            }
                            if (address != null) {
                                // Every "%20" in the address becomes a space; replaceAll treats
                                // the pattern as a regex, but "%20" contains no special
                                // characters.
                                address = address.replaceAll("%20", " ");
                            }
                            // Both boolean arguments are passed as false. The tooltip is set on
                            // the returned link even when it is null.
                            worksheet.addHyperlink(cellRangeAddress.getFirstRow(), cellRangeAddress.getFirstCol(), cellRangeAddress.getLastRow(), cellRangeAddress.getLastCol(), address, linkType, display, false, false).setTooltip(tooltip);
                            continue nextElement;
                        }
                        ItemTag attribute = (ItemTag) attributes.next();
                        switch (SwitchMaps.itemTagCase[attribute.ordinal()]) {
                            case 11: {
                                ref = reader.getString();
                                break;
                            }
                            case 74:
                            // Ids from items 74 and 82 are both treated as a relationship id; if
                            // both appear, the later one wins.
                            case 82: {
                                relId = reader.getString();
                                break;
                            }
                            case 83: {
                                display = reader.getString();
                                break;
                            }
                            case 84: {
                                tooltip = reader.getString();
                                break;
                            }
                            case 85: {
                                address = reader.getString();
                            }
                        }
                    }
                }
                default:
                    continue;
            }
        }
    }

    /**
     * Reads column formats for the ranges named in the ref attribute (case 28). Each child of kind
     * 67 becomes a ColumnInfo that is filled by readCellFormat, using the first cell of those
     * ranges. The results are sorted by first column and passed to the worksheet. When the flag
     * attribute (case 86) is true, the filter at that first cell is also enabled.
     */
    private void readColumnInfos(XmlElementReader reader, Worksheet worksheet) throws XmlReadException, ReadException {
        String ref = null;
        boolean bl = false;
        Iterator iterator = reader.getAttributes().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                // split is called on ref, so the ref attribute must be present. References are
                // split on single spaces and parsed one by one, the same way readPrintRanges
                // handles them.
                String[] stringArray = ref.split(" ");
                int n = stringArray.length;
                CellRangeList cellRangeList = new CellRangeList();
                for (int index = 0; index < n; index++) {
                    String string2 = stringArray[index];
                    cellRangeList.add(new RangeParser().parse(string2));
                }

                // The row and column of the first cell are passed to readCellFormat for every
                // ColumnInfo, and the same cell is used later for the filter lookup.
                CellAddress cellAddress = cellRangeList.getFirstCell();
                int n3 = cellAddress.getFirstRow();
                int n4 = cellAddress.getFirstCol();
                ArrayList arrayList = new ArrayList<>();
                Iterator elements = reader.getElements().iterator();
                while (true) {
                    if (!elements.hasNext()) {
                        int n2 = arrayList.size();
                        ColumnInfo[] columnInfoArray = new ColumnInfo[n2];
                        for (int n5 = 0; n5 < n2; n5++) {
                            columnInfoArray[n5] = (ColumnInfo) arrayList.get(n5);
                        }

                        // Arrays.sort on objects is stable, so ColumnInfos with equal first
                        // columns keep their document order.
                        Arrays.sort(columnInfoArray, new Comparator() {

                            // Returns -1, 0 or 1 from explicit comparisons rather than a
                            // subtraction, which could overflow for values far apart.
                            public int compareColumns(ColumnInfo columnInfo, ColumnInfo columnInfo2) {
                                if (columnInfo.firstColumn > columnInfo2.firstColumn) {
                                    return 1;
                                }
                                if (columnInfo.firstColumn < columnInfo2.firstColumn) {
                                    return -1;
                                }
                                return 0;
                            }

                            public int compare(Object obj, Object obj2) {
                                return this.compareColumns((ColumnInfo) obj, (ColumnInfo) obj2);
                            }
                        });
                        // The sorted formats and the parsed ranges are handed over together in a
                        // single call.
                        worksheet.setColumnInfos(columnInfoArray, (CellAddress[]) cellRangeList.getRanges().toArray());
                        // n is the number of references split from ref. The filter found at the
                        // first cell is enabled only if it exists; otherwise nothing changes.
                        if (n > 0 && bl) {
                            FilterInfo filterInfo = worksheet.getFilterInfo((CellAddress) new CellRange2(n3, n4));
                            if (filterInfo != null) {
                                filterInfo.enabled = true;
                            }
                        }
                        return;
                    }
                    GroupTag element = (GroupTag) elements.next();
                    switch (SwitchMaps.groupTagCase[element.ordinal()]) {
                        case 67: {
                            ColumnInfo columnInfo = new ColumnInfo(worksheet);
                            this.readCellFormat(reader, columnInfo, n3, n4);
                            arrayList.add(columnInfo);
                            continue;
                        }
                        default:
                            continue;
                    }
                }
            }
            ItemTag attribute = (ItemTag) iterator.next();
            switch (SwitchMaps.itemTagCase[attribute.ordinal()]) {
                case 28: {
                    ref = reader.getString();
                    break;
                }
                case 86: {
                    bl = reader.getBool();
                }
            }
        }
    }
}
