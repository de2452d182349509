/*
 * Reads spreadsheet XML parts into a Workbook: cell formulas, sheet format, view and panes,
 * dimension, sheet properties, colours and rich-text runs. Each read method walks the current
 * XmlReader element's attributes and children by enum constant and writes values straight into the
 * Sheet, its SheetView or the workbook as it goes. Formula reading keeps state between cells: the
 * caller's shared-formula list and array-range map, plus the arrayFormulas column table and
 * failedFormulas list held here. Cells must therefore arrive in document order for shared and
 * array formulas to resolve. readColor resolves colour elements against the book's palette and
 * theme colours, which readSheetProperties uses for tab colours.
 */
package com.selnotia.ss;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;

import com.selnotia.calc.ArrayFormula;
import com.selnotia.format.ColorRef;
import com.selnotia.format.Font;
import com.selnotia.format.RichText;
import com.selnotia.format.RunList;
import com.selnotia.format.TextRun;
import com.selnotia.format.ThemeColorRef;
import com.selnotia.ss.parts.PartCache;
import com.selnotia.util.BookException;
import com.selnotia.util.DataException;
import com.selnotia.util.EditContext;
import com.selnotia.util.RefParser;
import com.selnotia.util.StyleOwner;
import com.selnotia.util.TokenBuffer;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlReader;

public class XlsxReader extends XlsxReaderBase {
    private ArrayList entries;
    private HashMap entryMap;
    private ArrayList pendingEntries;

    /**
     * An array formula together with the cell range it covers.
     */
    private static final class ArrayFormulaRange extends CellRange {
        /**
         * The parsed array formula; its range comes from the CellRange superclass, so one object
         * can fill every column slot the array spans.
         */
        final ArrayFormula formula;

        /**
         * Built only after setRange has been applied to the formula, so the formula and these
         * bounds agree.
         */
        ArrayFormulaRange(ArrayFormula formula, CellRange range) {
            super(range);
            this.formula = formula;
        }
    }

    /**
     * A formula that could not be parsed, kept with its location.
     */
    private class FailedFormula {
        /**
         * Index of the sheet being read when parsing failed, taken from sheet.index.
         */
        int sheetIndex;
        int row;
        int col;
        /**
         * The formula text after normalizeFormula, which is what the parser was given, not the raw
         * attribute text.
         */
        String text;

        FailedFormula(int sheetIndex, int row, int col, String text) {
            this.sheetIndex = sheetIndex;
            this.row = row;
            this.col = col;
            this.text = text;
        }
    }

    private Document document = null;
    /**
     * Supplies RGB values for theme colour numbers in readColor; a tint, if present, is applied
     * afterwards.
     */
    private ThemeColors themeColors = new ThemeColors();
    private PartCache partCache;
    /**
     * Indexed by column; each slot holds the most recent array formula whose range covers that
     * column. readFormula grows it to at least lastCol + 1 when needed.
     */
    private XlsxReader.ArrayFormulaRange[] arrayFormulas = new XlsxReader.ArrayFormulaRange[0];
    /**
     * Created on the first parse failure; each entry records where a rejected formula was and its
     * text.
     */
    private ArrayList failedFormulas;
    private TokenBuffer tokenBuffer;
    /**
     * Target workbook; supplies the palette, fonts, default font, formula parser and token-buffer
     * pool used by the read methods.
     */
    private Workbook book;

    /**
     * Element name found in a relationships part; RelationshipAttr lists the attributes read from
     * it.
     */
    public enum RelationshipTag {
        Relationship
    }

    public enum RelationshipAttr {
        Type,
        Id,
        Target,
        TargetMode
    }

    /**
     * Each constant matches an element name in the workbook part, so a tag name can be matched by
     * constant name.
     */
    public enum WorkbookTag {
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

    public enum WorkbookAttr {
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
     * Constants match element names in the styles part, including font, fill, border and format
     * elements.
     */
    public enum StyleTag {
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

    public enum StyleAttr {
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
     * Constants match property element names in the document property parts; an underscore stands
     * where the XML name has a prefix separator.
     */
    public enum PropertyTag {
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

    public enum NameAttr {
        name
    }

    /**
     * Reads a cell formula. Type 0 is an array formula over a range, type 3 a shared formula
     * stored by its index in the shared formula list.
     */
    private FormulaCell readFormula(Sheet sheet, XmlReader reader, ArrayList sharedFormulas, CellRef cell,
            Map arrayRanges) throws DataException, IOException, FormulaException, XmlException {
        // Set only by a ref attribute; array formulas (type 0) rely on it being present.
        CellRange range = null;
        int sharedIndex = -1;
        // Used when the element carries no t attribute, so such a cell takes the ordinary parse
        // path.
        int type = 2;
        RefParser refParser = new RefParser();
        Workbook book = this.book;
        for (Iterator iterator = reader.attributes().iterator(); iterator.hasNext();) {
            SheetAttr attr = (SheetAttr) iterator.next();
            switch (attr) {
                case t:
                    type = parseFormulaType(reader.getString());
                    break;
                case ref:
                    range = refParser.parseRange(reader.getString());
                    break;
                case si:
                    sharedIndex = reader.getInt();
                    break;
                default:
                    break;
            }
        }
        // The element's text content, read after its attributes; for a follower cell of a shared
        // group it may be empty.
        String text = reader.getString();
        // A shared cell whose si is already in the list reuses the stored formula at this cell's
        // position without parsing. If si is beyond the list, it falls through and the text is
        // parsed, so the first cell of a group defines it. A null slot left by padding gives null.
        if (type == 3 && sharedIndex >= 0 && sharedIndex < sharedFormulas.size()) {
            Object shared = sharedFormulas.get(sharedIndex);
            return shared != null ? createFormulaCell(sheet, cell.getRow(), cell.getCol(), (ArrayFormula) shared) : null;
        }
        // A non-array formula in a cell inside any recorded array range is dropped, since the
        // array anchored at the range covers it. The loop checks every range rather than stopping
        // at the first match.
        boolean outsideArrays = true;
        if (type != 0) {
            Iterator iterator1 = arrayRanges.keySet().iterator();
            while (iterator1.hasNext()) {
                if (((CellRange) iterator1.next()).contains(cell)) {
                    outsideArrays = false;
                }
            }
        } else {
            arrayRanges.put(new CellRange(range), text);
        }
        if (!outsideArrays) {
            return null;
        }
        String formulaText = normalizeFormula(text);
        if (formulaText.equalsIgnoreCase("vvvvvvvvvvvv")) {
            int count = 0;
            count++;
        }
        // The buffer comes from the workbook's pool and is returned in the finally block, on
        // success and on a parse failure alike.
        TokenBuffer tokens = book.getTokenBuffers().acquire(formulaText);
        FormulaParser parser = book.getFormulaParser();
        Formula formula;
        try {
            // The flag word always carries 0x3000 and 0x400000; array formulas add 16384 (0x4000).
            // For example, type 0 gives 0x407000 and type 2 gives 0x403000.
            formula = parser.parse(tokens, book, sheet, cell.getRow(), cell.getCol(),
                    0x3000 | (type == 0 ? 16384 : 0) | 0x400000, null, book.getTokenBuffers().getFlag(1073741828));
        } catch (FormulaException e) {
            // Failures are recorded before rethrowing, so the caller still sees the exception and
            // the location stays available afterwards.
            if (this.failedFormulas == null) {
                this.failedFormulas = new ArrayList<>();
            }
            this.failedFormulas.add(new FailedFormula(sheet.index, cell.getRow(), cell.getCol(), formulaText));
            throw e;
        } finally {
            book.getTokenBuffers().release(tokens);
        }
        // Stores the parsed formula under its si, padding with nulls. For example, si 3 with a
        // list of size 1 adds nulls at 1, 2 and 3, then sets index 3.
        if (type == 3 && sharedIndex >= 0) {
            while (sharedFormulas.size() <= sharedIndex) {
                sharedFormulas.add(null);
            }
            sharedFormulas.set(sharedIndex, formula);
        }
        if (type == 0) {
            // Grows the table only when the array reaches past its end. For example, range B2:D4
            // spans columns 1 to 3, so a table of length 2 becomes length 4 with the old slots
            // copied.
            if (arrayFormulas.length <= range.getLastCol()) {
                XlsxReader.ArrayFormulaRange[] grown = new XlsxReader.ArrayFormulaRange[range.getLastCol() + 1];
                if (arrayFormulas.length > 0) {
                    System.arraycopy(arrayFormulas, 0, grown, 0, arrayFormulas.length);
                }
                arrayFormulas = grown;
            }
            ((ArrayFormula) formula).setRange(parser, range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                    range.getLastCol());
            XlsxReader.ArrayFormulaRange arrayRange = new XlsxReader.ArrayFormulaRange((ArrayFormula) formula, range);
            // Every column the range spans points at the same object; a later array over a column
            // replaces that slot.
            for (int col = range.getFirstCol(); col <= range.getLastCol(); col++) {
                arrayFormulas[col] = arrayRange;
            }
        }
        // Builds the cell at the original row and column from the parsed formula; a null parse
        // result yields no cell.
        return formula != null ? createFormulaCell(sheet, cell.getRow(), cell.getCol(), (ArrayFormula) formula) : null;
    }

    /**
     * Only attributes are read; any other attribute is ignored and the sheet keeps its previous
     * value.
     */
    private void readSheetFormat(XmlReader reader, Sheet sheet) throws BookException, XmlException {
        for (Iterator iterator = reader.attributes().iterator(); iterator.hasNext();) {
            SheetAttr attr = (SheetAttr) iterator.next();
            switch (attr) {
                case zeroHeight:
                    // zeroHeight means rows are hidden unless sized, so it is stored inverted:
                    // zeroHeight="1" makes default rows invisible.
                    sheet.setDefaultRowVisible(!reader.getBoolean());
                    break;
                case defaultColWidth:
                    // Width is stored scaled by 256 and truncated. For example, 8.43 becomes 2158.
                    sheet.setDefaultColWidth((int) (reader.getDouble() * 256.0));
                    break;
                case defaultRowHeight:
                    // Height is stored scaled by 20. For example, 15.0 becomes 300.
                    sheet.setDefaultRowHeight((int) (reader.getDouble() * 20.0));
                    break;
                default:
                    break;
            }
        }
    }

    private void readSheetViews(XmlReader reader, Sheet sheet) throws BookException, XmlException {
        // Every sheetView element writes into this single view, so when several are present the
        // last one's settings remain.
        SheetView view = sheet.getView();
        RefParser refParser = new RefParser();
        for (Iterator iterator = reader.children().iterator(); iterator.hasNext();) {
            SheetTag tag = (SheetTag) iterator.next();
            switch (tag) {
                case sheetView: {
                    // These defaults apply when the matching attribute is absent.
                    boolean showFormulas = false;
                    boolean showGridLines = true;
                    boolean showRowColHeaders = true;
                    boolean showZeros = true;
                    boolean rightToLeft = false;
                    boolean tabSelected = false;
                    boolean showOutlineSymbols = true;
                    int topRow = 0;
                    int topCol = 0;
                    int zoom = 100;
                    boolean pageLayout = false;
                    boolean pageBreakPreview = false;
                    for (Iterator iterator1 = reader.attributes().iterator(); iterator1.hasNext();) {
                        SheetAttr attr = (SheetAttr) iterator1.next();
                        switch (attr) {
                            case tabSelected:
                                tabSelected = reader.getBoolean();
                                break;
                            case windowProtection:
                                // The value is consumed but not kept.
                                reader.getBoolean();
                                break;
                            case showFormulas:
                                showFormulas = reader.getBoolean();
                                break;
                            case showGridLines:
                                showGridLines = reader.getBoolean();
                                break;
                            case showRowColHeaders:
                                showRowColHeaders = reader.getBoolean();
                                break;
                            case showZeros:
                                showZeros = reader.getBoolean();
                                break;
                            case showOutlineSymbols:
                                showOutlineSymbols = reader.getBoolean();
                                break;
                            case rightToLeft:
                                rightToLeft = reader.getBoolean();
                                break;
                            case topLeftCell: {
                                CellRef topLeft = refParser.parseCell(reader.getString());
                                topRow = topLeft.getRow();
                                topCol = topLeft.getCol();
                                break;
                            }
                            case zoomScale:
                                zoom = reader.getInt();
                                // The normal zoom is applied at once; zoom also keeps the value,
                                // so it can reach setLayoutZoom below.
                                view.setZoomScale((short) zoom, (EditContext) null);
                                break;
                            case view: {
                                String mode = reader.getString();
                                pageLayout = mode.equalsIgnoreCase("pageLayout");
                                pageBreakPreview = mode.equalsIgnoreCase("pageBreakPreview");
                                // Resetting zoom here makes attribute order matter: a
                                // zoomScalePageLayoutView before view is discarded, one after it
                                // is kept.
                                zoom = 100;
                                break;
                            }
                            case zoomScalePageLayoutView:
                                zoom = reader.getInt();
                                break;
                            default:
                                break;
                        }
                    }
                    if (pageBreakPreview) {
                        view.setPageBreakPreview(true, pageBreakPreview);
                    }
                    // Called for page layout mode or any zoom other than 100. For example,
                    // zoomScale="150" alone gives setLayoutZoom(150, false).
                    if (pageLayout || zoom != 100) {
                        view.setLayoutZoom((short) zoom, pageLayout);
                    }
                    view.setDisplayOptions(showFormulas, showGridLines, showRowColHeaders, false, showZeros,
                            showOutlineSymbols, rightToLeft, false, false, tabSelected, topRow, topCol, null);
                    // Children are read after the sheetView attributes, so selection and panes
                    // apply on top of the display options just set.
                    for (Iterator iterator2 = reader.children().iterator(); iterator2.hasNext();) {
                        SheetTag childTag = (SheetTag) iterator2.next();
                        switch (childTag) {
                            case selection: {
                                CellRef activeCell = null;
                                CellRange selected = null;
                                for (Iterator iterator3 = reader.attributes().iterator(); iterator3.hasNext();) {
                                    SheetAttr attr = (SheetAttr) iterator3.next();
                                    switch (attr) {
                                        case activeCell:
                                            activeCell = refParser.parseCell(reader.getString());
                                            break;
                                        case sqref: {
                                            String sqref = reader.getString();
                                            // sqref may list several space-separated ranges; only
                                            // the first is kept. For example, "A1:B2 D4" selects
                                            // A1:B2.
                                            String[] parts = sqref.split(" ");
                                            if (parts.length > 1) {
                                                sqref = parts[0];
                                            }
                                            selected = refParser.parseRange(sqref);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                // The range is set before the active cell, so an activeCell
                                // attribute takes effect after the selection is placed.
                                if (selected != null) {
                                    view.getSelection().setRange(selected.getFirstRow(), selected.getFirstCol(),
                                            selected.getLastRow(), selected.getLastCol());
                                }
                                if (activeCell != null) {
                                    view.getSelection().setActiveCell(activeCell.getRow(), activeCell.getCol());
                                }
                                break;
                            }
                            case pane: {
                                int xSplit = 0;
                                int ySplit = 0;
                                int paneRow = 0;
                                int paneCol = 0;
                                // Used when no activePane attribute is present; a present one is
                                // mapped by parsePaneType.
                                int activePane = 3;
                                String state = "";
                                for (Iterator iterator3 = reader.attributes().iterator(); iterator3.hasNext();) {
                                    SheetAttr attr = (SheetAttr) iterator3.next();
                                    switch (attr) {
                                        case topLeftCell: {
                                            CellRef topLeft = refParser.parseCell(reader.getString());
                                            paneRow = topLeft.getRow();
                                            paneCol = topLeft.getCol();
                                            break;
                                        }
                                        case xSplit:
                                            xSplit = reader.getInt();
                                            break;
                                        case ySplit:
                                            ySplit = reader.getInt();
                                            break;
                                        case activePane:
                                            activePane = parsePaneType(reader.getString());
                                            break;
                                        case state:
                                            state = reader.getString();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (state == null) {
                                    state = "";
                                }
                                // "frozen" sets both flags, "frozenSplit" sets only the first, and
                                // any other state, including none, sets neither.
                                view.setPanes(state.equalsIgnoreCase("frozen") || state.equalsIgnoreCase("frozenSplit"),
                                        state.equalsIgnoreCase("frozen"), xSplit, ySplit, paneRow, paneCol, activePane);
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

    private void readDimension(XmlReader reader, Sheet sheet) throws BookException, XmlException {
        for (Iterator iterator = reader.attributes().iterator(); iterator.hasNext();) {
            SheetAttr attr = (SheetAttr) iterator.next();
            switch (attr) {
                case ref: {
                    String ref = reader.getString();
                    // The row store is sized from the last row of the ref. For example, a range
                    // ending at row index 19 gives size 20, so every index up to the last fits.
                    CellRange range = new RefParser().parseRange(ref);
                    sheet.rows.setSize(range.getLastRow() + 1, false);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void readSheetProperties(XmlReader reader, Sheet sheet) throws BookException, XmlException {
        for (Iterator iterator = reader.attributes().iterator(); iterator.hasNext();) {
            SheetAttr attr = (SheetAttr) iterator.next();
            switch (attr) {
                case codeName:
                    sheet.setCodeName(reader.getString());
                    break;
                default:
                    break;
            }
        }
        // Child elements are read after codeName, and each is handled by its own reader.
        for (Iterator iterator1 = reader.children().iterator(); iterator1.hasNext();) {
            SheetTag tag = (SheetTag) iterator1.next();
            switch (tag) {
                case tabColor:
                    sheet.setTabColor(readColor(reader));
                    break;
                case outlinePr:
                    readOutlineProperties(sheet, reader);
                    break;
                case pageSetUpPr:
                    readPageSetupProperties(sheet, reader);
                    break;
                default:
                    break;
            }
        }
    }

    private void readPageSetupProperties(Sheet sheet, XmlReader reader) throws XmlException {
        sheet.getOutlineSettings();
        for (Iterator iterator = reader.attributes().iterator(); iterator.hasNext();) {
            SheetAttr attr = (SheetAttr) iterator.next();
            switch (attr) {
                case fitToPage: {
                    boolean fitToPage = reader.getBoolean();
                    // Only fitToPage is read; it goes to the sheet's print settings.
                    sheet.getPrintInfo().setFitToPage(fitToPage);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void readOutlineProperties(Sheet sheet, XmlReader reader) throws XmlException {
        Sheet.OutlineSettings settings = sheet.getOutlineSettings();
        for (Iterator iterator = reader.attributes().iterator(); iterator.hasNext();) {
            SheetAttr attr = (SheetAttr) iterator.next();
            switch (attr) {
                case summaryBelow:
                    // Both flags are stored inverted. For example, summaryBelow="0" sets
                    // summary-above to true.
                    settings.setSummaryAbove(!reader.getBoolean());
                    break;
                case summaryRight:
                    settings.setSummaryLeft(!reader.getBoolean());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Precedence: auto="1" wins, then indexed, both returning at once. Otherwise rgb is read, a
     * theme overrides its colour when both are given, and a tint is applied last to whichever
     * colour resulted.
     */
    ColorRef readColor(XmlReader reader) throws XmlException {
        int index = 0;
        int theme = 0;
        double tint = 0.0;
        String auto = null;
        String indexed = null;
        String rgb = null;
        String themeText = null;
        String tintText = null;
        for (Iterator iterator = reader.attributes().iterator(); iterator.hasNext();) {
            SheetAttr attr = (SheetAttr) iterator.next();
            switch (attr) {
                case auto:
                    auto = reader.getString();
                    break;
                case indexed:
                    indexed = reader.getString();
                    break;
                case rgb:
                    rgb = reader.getString();
                    break;
                case theme:
                    themeText = reader.getString();
                    break;
                case tint:
                    tintText = reader.getString();
                    break;
                default:
                    break;
            }
        }
        try {
            if (auto != null && auto.equalsIgnoreCase("1")) {
                return new ColorRef(true);
            }
            if (indexed != null) {
                index = resolveIndexedColor(Integer.parseInt(indexed), 0);
                return new ColorRef(index);
            }
            int color = -1;
            if (rgb != null) {
                // Parsed as a long so an eight-digit hex value with its top byte set still parses;
                // the cast then keeps the low 32 bits. For example, "FF0000FF" becomes -16776961.
                color = (int) Long.parseLong(rgb, 16);
                // Keeps the nearest palette index beside the exact colour, so the result carries
                // both.
                index = book.getPalette().findColor(color, 8);
            }
            if (themeText != null) {
                theme = Integer.parseInt(themeText);
                color = themeColors.getColor(theme).getRGB();
                index = book.getPalette().findColor(color, 8);
            }
            if (tintText != null) {
                tint = Double.parseDouble(tintText);
                book.getPalette().getRed(index);
                book.getPalette().getGreen(index);
                book.getPalette().getBlue(index);
                // With no rgb or theme colour, the tint is applied to the palette entry at index,
                // which is 0 if nothing set it.
                int base = book.getPalette().getRgb(index);
                if (color != -1) {
                    base = color;
                }
                // The tinted colour replaces both the exact value and the nearest palette index.
                int tinted = applyTint(new Color(base), tint).getRGB();
                index = book.getPalette().findColor(tinted, 8);
                color = tinted;
            }
            ColorRef colorRef = new ColorRef(color, index);
            if (themeText != null) {
                // Theme colours are wrapped so the theme number and tint travel with the resolved
                // colour.
                colorRef = new ThemeColorRef(colorRef, theme, tint);
            }
            return colorRef;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return new ColorRef(index);
        }
    }

    private RichText readRichText(XmlReader reader) throws XmlException, BookException {
        RichText richText = new RichText();
        // attributes of this element are read but not used
        for (Iterator iterator = reader.attributes().iterator(); iterator.hasNext();) {
            iterator.next();
        }
        // Runs are collected in order and then copied into the array that RunList takes.
        ArrayList list = new ArrayList<>();
        for (Iterator iterator1 = reader.children().iterator(); iterator1.hasNext();) {
            SheetTag tag = (SheetTag) iterator1.next();
            switch (tag) {
                case t:
                    // A bare t child appends unformatted text with no run of its own.
                    richText.append(reader.getString());
                    break;
                case r: {
                    TextRun run = new TextRun();
                    // The run is created first and passed in so readRun can set its start offset
                    // into this same RichText.
                    readRun(reader, richText, run);
                    list.add(run);
                    break;
                }
                default:
                    break;
            }
        }
        TextRun[] runs = new TextRun[list.size()];
        for (int i1 = 0; i1 < list.size(); i1++) {
            runs[i1] = (TextRun) list.get(i1);
        }
        richText.runs = new RunList(runs);
        return richText;
    }

    private void readRun(XmlReader reader, RichText richText, TextRun run) throws XmlException, BookException {
        // attributes of this element are read but not used
        for (Iterator iterator = reader.attributes().iterator(); iterator.hasNext();) {
            iterator.next();
        }
        Workbook book = this.book;
        Font font = new Font((StyleOwner) null);
        // Each run starts from a copy of the workbook default font, so properties not given in rPr
        // keep default values.
        font.copyFrom(book.getDefaultFont());
        // The run begins at the current text length; it is set again after rPr, which leaves it
        // unchanged in the usual rPr-then-t order.
        run.start = richText.length();
        for (Iterator iterator1 = reader.children().iterator(); iterator1.hasNext();) {
            SheetTag tag = (SheetTag) iterator1.next();
            switch (tag) {
                case t:
                    richText.append(reader.getString());
                    break;
                case rPr:
                    readFont(reader, font);
                    // addFont's result replaces the local font, and the run uses that returned
                    // font.
                    font = book.addFont(font);
                    run.font = font;
                    run.start = richText.length();
                    break;
                default:
                    break;
            }
        }
        // A run with no rPr gets the plain copy of the default font, which was not passed through
        // addFont.
        if (run.font == null) {
            run.font = font;
        }
    }
}
