/*
 * Reads workbook-level parts of a spreadsheet package into a Workbook2: workbook views,
 * protection, defined names, external references, pivot caches, and the styles part with its
 * number formats, fonts, fills, gradients and indexed colors. Each read method walks an XmlReader
 * over a list of elements and switches on enum constants for element and attribute names. Style
 * data builds up in instance lists that later steps can look up by position: fonts go into
 * columns, fills into cellStyles, and format codes into fontCache keyed by id. Pivot caches are
 * read in two passes: first each cache is registered with its relationship id, then each cache
 * part is parsed and loaded, and caches that fail to load are dropped.
 */
package com.selnotia.ss;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import com.selnotia.formula.FormulaToken;
import com.selnotia.graphics.ColorData;
import com.selnotia.graphics.FontData;
import com.selnotia.opc.DomUtil;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.ss.pivot.PivotCache;
import com.selnotia.ss.pivot.PivotCacheParser;
import com.selnotia.util.CharSource;
import com.selnotia.util.CorruptFileException;
import com.selnotia.util.Expression;
import com.selnotia.util.FontContext;
import com.selnotia.util.NumberFormatEntry;
import com.selnotia.util.ParseState;
import com.selnotia.util.SSException;
import com.selnotia.util.XmlText;
import com.selnotia.xml.NamespaceMap;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlReader;
import com.selnotia.xml.XmlReaderFactory;

public class SheetXmlReader extends BaseSheetReader {

    private Workbook2 workbook;
    /**
     * Registry for pivot caches. Each cache is registered under its cacheId and loaded from its
     * part, and it is unregistered again when loading returns null.
     */
    private PivotCacheParser definedNameTable;
    private ArrayList sheetList;
    /**
     * Fill records from the styles part. One FillInfo is appended for every child element of every
     * fill, in document order.
     */
    private ArrayList cellStyles;
    /**
     * FontData records from the styles part in document order. The first entry also sets the
     * workbook's default font.
     */
    private ArrayList columns;
    /**
     * Maps each numFmtId string to its unescaped format code. The key is null when a numFmt has no
     * numFmtId attribute.
     */
    private HashMap fontCache;
    private HashMap valueMap;
    private Document document = null;
    /**
     * Active tab index of the workbookView being read. It is reset to 0 before each view's
     * attributes are read.
     */
    private int index;
    private ArrayList constants;


    private StyledRange[] pendingByIndex;
    private ArrayList pendingByName;

        /**
         * A copy of a CellRange2 tagged with the FormulaToken that owns it.
         */
        private static final class StyledRange extends CellRange2 {
        final FormulaToken owner;

        StyledRange(FormulaToken owner, CellRange2 range) {
            super(range);
            this.owner = owner;
        }
    }

    /**
     * A run of cells, given by its starting row and column and its length, together with a sheet
     * name.
     */
    private class CellRange {
        int row;
        int col;
        int length;
        String f_columnSheetName;

        CellRange(int row, int col, int length, String columnSheetName) {
            this.row = row;
            this.col = col;
            this.length = length;
            f_columnSheetName = columnSheetName;
        }
    }

    public enum RelationshipElement {
        Relationship;
    }

    public enum RelationshipAttribute {
        Type, Id, Target, TargetMode;
    }

    public enum StyleElement {
        styleSheet, numFmts, numFmt, borders, border, top, left, right, bottom, horizontal, vertical, diagonal, color, fills, fill, patternFill, bgColor, fgColor, fonts, font, b, charset, condense, extend, family, name, i, outline, scheme, shadow, strike, sz, u, vertAlign, cellStyleXfs, xf, alignment, protection, cellStyles, cellStyle, cellXfs, colors, indexedColors, rgbColor, dxfs, dxf, extLst, rFont, gradientFill, stop, tableStyles, tableStyle, tableStyleElement;
    }

    public enum StyleAttribute {
        numFmtId, formatCode, count, diagonalDown, diagonalUp, outline, style, patternType, val, applyAlignment, applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection, borderId, fillId, fontId, pivotButton, quotePrefix, xfId, name, builtinId, iLevel, hidden, customBuiltin, horizontal, indent, justifyLastLine, readingOrder, relativeIndent, shrinkToFit, textRotation, vertical, wrapText, locked, rgb, type,
        top, bottom, left, right, degree, dxfId, defaultPivotStyle, defaultTableStyle, pivot, size;
    }

    /**
     * Each workbookView starts from defaults that stand when an attribute is absent. Its
     * origin-plus-size geometry is turned into the left, top, right and bottom edges that
     * setWindow expects. Each view is applied to whichever sheet is active when it is read.
     */
    private void readWorkbookViews(XmlReader reader, Workbook2 workbook)
            throws XmlException, SSException, FileNotFoundException {
        for (Iterator workbookViews = reader.readElements(
                Element.workbookView).iterator(); workbookViews.hasNext(); ) {
            index = 0;
            Element v = (Element) workbookViews.next();
            int firstSheet = 0;
            boolean minimized = false;
            boolean showSheetTabs = true;
            int tabRatio = 600;
            int windowHeight = 100;
            int windowWidth = 100;
            int xWindow = 0;
            int yWindow = 0;

            for (Iterator attr = reader.readAttributes().iterator(); attr
                    .hasNext(); ) {
                Attribute a = (Attribute) attr.next();
                switch (a) {
                    case activeTab:
                        index = (int) reader.getInt();
                        break;
                    case firstSheet:
                        firstSheet = (int) reader.getInt();
                        break;
                    case minimized:
                        minimized = reader.getBoolean();
                        break;
                    case showSheetTabs:
                        showSheetTabs = reader.getBoolean();
                        break;
                    case tabRatio:
                        tabRatio = (int) reader.getInt();
                        break;
                    case windowHeight:
                        windowHeight = (int) reader.getInt();
                        break;
                    case windowWidth:
                        windowWidth = (int) reader.getInt();
                        break;
                    case xWindow:
                        xWindow = (int) reader.getInt();
                        break;
                    case yWindow:
                        yWindow = (int) reader.getInt();
                        break;
                }
            }

            // Edges are origin plus extent. For example, xWindow 120 with windowWidth 28800 gives
            // a right edge of 28920, and the bottom edge is found the same way.
            int rightWindow = xWindow + windowWidth;
            int lowWindow = yWindow + windowHeight;
            // tabRatio is in thousandths, so the default 600 is passed as 0.6. The showSheetTabs
            // flag is passed as the short 1 or 0.
            workbook.getActiveSheet().setWindow(xWindow, yWindow, rightWindow, lowWindow,
                    index, firstSheet, (tabRatio / 1000.0),
                    false, minimized, (showSheetTabs ? (short) 1 : (short) 0));


        }
    }

    /**
     * Protection is set only when structure or windows are locked. A password attribute alone
     * changes nothing on the workbook.
     */
    private void readWorkbookProtection(XmlReader reader, Workbook2 workbook)
            throws XmlException, SSException, FileNotFoundException {
        boolean lockStructure = false;
        boolean lockWindows = false;
        int passwordHash = 0;
        for (Iterator attrs = reader.readAttributes().iterator(); attrs
                .hasNext(); ) {
            Attribute at = (Attribute) attrs.next();
            switch (at) {
                case lockStructure:
                    lockStructure = reader.getBoolean();
                    break;
                case lockWindows:
                    lockWindows = reader.getBoolean();
                    break;
                case workbookPassword:
                    // the password hash is stored as hex digits
                    String password = reader.getString();
                    // The hex text is parsed as a long and narrowed. For example, "CC3D" gives
                    // 52285, which becomes -13251 once stored as a short below, keeping only the
                    // low 16 bits.
                    passwordHash = (int) Long.parseLong(password, 16);
                    break;
            }
        }
        if (lockStructure || lockWindows) {
            // The two lock flags are packed into the top bits: structure sets 0x80000000, windows
            // sets 0x40000000, and both together give 0xC0000000.
            workbook.setProtection(true, null, (lockStructure ? 0x80000000 : 0) | (lockWindows ? 0x40000000 : 0));
            workbook.passwordHash = (short) passwordHash;
        }
    }

    /**
     * Each definedName gets a new slot at the current name count before its attributes are read,
     * so a slot exists even when its formula later fails to compile. The formula itself comes from
     * the element's text, unescaped.
     */
    private void readDefinedNames(XmlReader reader, Workbook2 workbook)
            throws XmlException, SSException, FileNotFoundException {
        for (Iterator names = reader.readElements(Element.definedName).iterator(); names.hasNext(); ) {
            Element name_map = (Element) names.next();
            String name = null;
            String nameFormula = null;
            int localSheetId = -1;
            DefinedName name_range = workbook.addDefinedName(workbook
                    .getDefinedNameCount());
            for (Iterator attr = reader.readAttributes().iterator(); attr
                    .hasNext(); ) {
                Attribute a = (Attribute) attr.next();
                switch (a) {
                    case name:
                        name = reader.getString();
                        // Built-in names carry a six-character _xlnm. prefix, which is stripped,
                        // so _xlnm.Print_Area is stored as Print_Area.
                        if (name.startsWith("_xlnm.")) {
                            name = name.substring(6);
                        }
                        break;
                    case localSheetId:
                        localSheetId = (int) reader.getInt();
                        break;
                    case hidden:
                        name_range.setHidden(reader.getBoolean());
                        break;
                    case function:
                        name_range.setFunction(reader.getBoolean());
                        break;
                    case functionGroupId:
                        name_range.setFunctionGroupId((int) reader.getInt());
                        break;
                    case vbProcedure:
                        name_range.setVbProcedure(reader.getBoolean());
                        break;
                }
            }
            nameFormula = unescapeFormula(reader.getString());
            try {
                // A missing formula, or one that already holds a #REF error anywhere, is replaced
                // whole by #REF!. For example, Sheet1!#REF!:B2 is compiled as the plain error.
                if ((nameFormula == null) || (nameFormula.indexOf("#REF") != -1)) {
                    nameFormula = "#REF!";
                }
                if (name.equalsIgnoreCase("SCROLL_AREA")) {
                    int ii = 0;
                    ii++;
                }
                BookHolder currentsheet = null;
                // A localSheetId of -1 means the name belongs to the whole workbook. Any other
                // value scopes the name to that sheet.
                if (localSheetId != -1) {
                    currentsheet = (BookHolder) workbook.getSheet(localSheetId);
                }
                try {
                    Expression formula = workbook.getParser().parseExpression(nameFormula);
                    name_range.setFormula(workbook.getFormulaCompiler().compile(formula, workbook, null, 0, 0, 0x401000, null, workbook.getParser().getParseState(0x20000000)));
                    name_range.setName(name);
                    name_range.sheet = currentsheet;
                } catch (FormulaException fex) {
                    System.out.println("name:" + name + " nameFormula:" + nameFormula);
                    try {
                        Expression refFormula = workbook.getParser().parseExpression("#REF!");
                        name_range.setFormula(workbook.getFormulaCompiler().compile(refFormula, workbook, null, 0, 0, 0x401000, null, workbook.getParser().getParseState(0x20000000)));
                    } catch (FormulaException rex) {
                        System.out.println("name:" + name + " nameFormula:#REF!");
                    }
                    name_range.setName(name);
                    name_range.sheet = currentsheet;
                }
            } catch (SSException cex) {
                cex.printStackTrace();
            }
        }
    }

        /**
         * Resolves each externalReference relationship to its part path, reads that part's own
         * relationships, and records the linked file in externalLinks under a 1-based string key.
         * The first reference is therefore stored as "1".
         */
        private void readExternalReferences(final XmlReader parser, final Workbook2 workbook, final Hashtable rels)
            throws XmlException, SSException, IOException {
        final Iterator links = parser.readElements(Element.externalReference).iterator();

        int index = 1;
        if (externalLinks == null)
            externalLinks = new Hashtable();
        while (links.hasNext()) {
            final Element e = (Element) links.next();
            for (final Iterator attr = parser.readAttributes().iterator(); attr.hasNext();) {
                final Attribute a = (Attribute) attr.next();
                switch (a) {
                case r_id: {
                    String path = ((Relationship) rels.get(parser.getString()))
                            .getTarget();
                    // Relationship targets here are relative to the xl folder, so
                    // externalLinks/externalLink1.xml becomes /xl/externalLinks/externalLink1.xml.
                    if (path.startsWith("/xl/") == false)
                        path = "/xl/" + path;
                    final int lastSlash = path.lastIndexOf('/');
                    // The rels part sits in a _rels folder beside the part:
                    // /xl/externalLinks/externalLink1.xml maps to
                    // /xl/externalLinks/_rels/externalLink1.xml.rels.
                    final Relationships externalConnections = readRelationships(path
                            .substring(0, lastSlash)
                            + "/_rels/"
                            + path.substring(lastSlash + 1)
                            + ".rels");
                    final String linkFile = getLinkedFile(path, externalConnections);
                    // The key only advances when an r:id is processed, so a reference without one
                    // does not use up an index.
                    externalLinks.put(String.valueOf(index++), linkFile);
                    break;
                }
                }
            }
        }
    }
        /**
         * First pass: for every pivotCache element, a cache is taken from the workbook, registered
         * under its cacheId, and its relationship id is stored at the cache's own index. Second
         * pass: each stored relationship is resolved to a cache part, that part and its rels are
         * parsed, and the cache is loaded. Caches whose load returns null are removed.
         */
        private void readPivotCaches(XmlReader parser, Workbook2 workbook, Hashtable rels) throws IOException, SAXException, ParserConfigurationException, XmlException, SSException {
        ArrayList list = new ArrayList<>();
        ArrayList indexList = new ArrayList<>();
        
        //Pivot caches
        Iterator itr = parser.readElements(Element.pivotCache).iterator();
        while (itr.hasNext()) {
            Element e = (Element) itr.next();
            int id = -1;
            String relationshipId = null;

            Iterator attr = parser.readAttributes().iterator();
            while (attr.hasNext()) {
                Attribute a = (Attribute) attr.next();
                switch (a) {
                    case cacheId:
                        id = (int) parser.getInt(); 
                        break;
                    case r_id:
                        relationshipId = parser.getString();
                        break;
                }
            }
            // Both cacheId and r:id are required. A missing or negative cacheId, or a missing
            // r:id, makes the file corrupt.
            if (id < 0 || relationshipId == null) {
                throw new CorruptFileException();
            }

            // Create the cache
            PivotCache cache = workbook.getDefinedNamesCache();
            
            definedNameTable.register(id, cache);
            indexList.add(Integer.valueOf(id));
            cache.cacheId = id;
            // The list is indexed by the cache's index, not its cacheId, and padded with nulls.
            // For example, cache index 2 on an empty list adds three nulls and then stores the
            // relationship id at position 2.
            int cacheid = cache.getIndex();
            while (list.size() <= cacheid)
            	list.add(null);
            list.set(cacheid, relationshipId);
        }
        // Now read each of the created caches
        int removed = 0;
        // removed counts the caches dropped so far. Each removal shifts later workbook caches down
        // by one, so list entry i maps to workbook cache i - removed.
        for (int i = 0; i < list.size(); i++) {
            PivotCache cache = workbook.getPivotCache(i - removed);

            String relationshipId = (String) list.get(i);
            String name = ((Relationship) rels.get(relationshipId)).getTarget();
            String name1 = resolvePath("xl/", name);
            // The cache part and its rels part are both read from the package using paths with a
            // leading slash.
            String relsName = getRelsPath(name1);
            Relationships relations1 = readRelationships("/" + relsName);
            org.w3c.dom.Element root = DomUtil.parse(packageSource
                    .getStream("/" + name1)).getDocumentElement();
            // A null result from load means the cache could not be built from its part, so it is
            // removed from the workbook and its cacheId is unregistered.
            if (definedNameTable.load(cache, root, relations1, packageSource, "/" + name1) == null) {
                workbook.removePivotCache(cache);
                removed++;
                definedNameTable.unregister(((Integer) indexList.get(i)).intValue());
            }
            // For a cache with a source and source type 0, the parsed root is written back out as
            // an XML string and kept as the definition XML. Errors in this step are only printed.
            if (cache.getSource() != null && cache.getSourceType() == 0) {
                try {
                    StringWriter out = new StringWriter();
                    DOMSource ds = new DOMSource(root);
                    StreamResult sr = new StreamResult(out);
                    TransformerFactory tf = TransformerFactory.newInstance();
                    javax.xml.transform.Transformer tran = tf.newTransformer();
                    tran.transform(ds, sr);
                    cache.setDefinitionXml(out.toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    /**
     * Element names of the workbook part, used by the read methods in their readElements calls and
     * switches.
     */
    public enum Element {
        workbook, fileVersion, workbookPr, bookViews, workbookView, sheets, sheet, workbookProtection, definedNames, definedName, calcPr,
        externalReferences, externalReference,
        pivotCaches, pivotCache;
    }

    /**
     * Attribute names of the workbook part. r_id is the relationship id that is looked up in the
     * rels table.
     */
    public enum Attribute {
        appName, lastEdited, lowestEdited, rupBuild, codeName, name, sheetId, state, r_id, activeTab,
        firstSheet, minimized, showSheetTabs, tabRatio, windowHeight, windowWidth, xWindow, yWindow,
        lockStructure, lockWindows, workbookPassword, localSheetId, hidden, function, functionGroupId, vbProcedure,
        cacheId, calcId, calcMode, refMode, calcOnSave, concurrentCalc;

    }

    public enum DocPropsElement {
        cp_category, dcterms_created, dc_creator, dc_description, cp_keywords, cp_lastModifiedBy, cp_lastPrinted, dcterms_modified, dc_subject, dc_title,
        Properties, property, vt_lpwstr, vt_lpstr, vt_filetime, vt_r8, vt_i4, vt_int, vt_bool,
        Application, Characters, Company, Lines, Manager, MMClips, Notes, Pages, Paragraphs, PresentationFormat, Template, TotalTime, Words,
        HyperlinkBase, DocSecurity, ScaleCrop, HeadingPairs, TitlesOfParts, LinksUpToDate, SharedDoc, HyperlinksChanged, AppVersion;
    }

    public enum NameAttribute {
        name;
    }

    /**
     * Opens /xl/styles.xml and returns quietly if the package has no such part. Each top-level
     * child is sent to its reader; children with no case here, such as cellStyleXfs or cellStyles,
     * start no reader. Any failure is printed, and the reader is closed in the finally block.
     */
    private void readStyles() {
        XmlReader reader = null;
        try {
            Workbook2 workbook = this.workbook;
            InputStream stylesStream = packageSource
                    .getStream("/xl/styles.xml");
            if (stylesStream == null)
                return;
            XmlReaderFactory factory = new XmlReaderFactory();
            // SpreadsheetML main is the default namespace. The r and mc prefixes are registered
            // with the reader as well.
            NamespaceMap prefixMap = new NamespaceMap(
                    "http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            prefixMap.addPrefix("r",
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            prefixMap
                    .addPrefix("mc",
                            "http://schemas.openxmlformats.org/markup-compatibility/2006");

            reader = factory.createReader(prefixMap, StyleElement.class, StyleAttribute.class, stylesStream, workbook.readerOptions);
            Iterator elements = reader.readChildren().iterator();
            while (elements.hasNext()) {
                StyleElement e = (StyleElement) elements.next();
                switch (e) {
                    case numFmts:
                        readNumFmts(reader);
                        break;
                    case borders:
                        readBorders(reader);
                        break;
                    case fonts:
                        readFonts(reader);
                        break;
                    case cellXfs:
                        readCellFormats(reader);
                        break;
                    case fills:
                        readFills(reader);
                        break;
                    case indexedColors:
                        readIndexedColors(reader);
                        break;
                    case dxfs:
                        readDxfs(reader);
                        break;
                    case tableStyles:
                        readTableStyles(reader);
                        break;
                }
            }
        } catch (Exception sex) {
            sex.printStackTrace();
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Palette slots are filled in rgbColor order, starting at 0. An rgbColor without an rgb
     * attribute still uses up its slot, so the next color goes to the following index.
     */
    private void readIndexedColors(XmlReader reader) throws XmlException, CorruptFileException {
        int index = 0;
        for (StyleElement e : (Iterable<StyleElement>) reader.readElements(StyleElement.indexedColors)) {
            if (e != StyleElement.indexedColors)
                throw new AssertionError();

            Iterator rgbs = reader.readElements(StyleElement.rgbColor)
                    .iterator();
            while (rgbs.hasNext()) {
                e = (StyleElement) rgbs.next();
                if (e != StyleElement.rgbColor)
                    throw new AssertionError();
                String rgb = DomUtil.getAttribute(reader, StyleAttribute.rgb);
                if (rgb != null) {
                    // The ARGB hex value is parsed as a long and narrowed to an int. For example,
                    // FFFF0000 becomes the negative int 0xFFFF0000, with alpha kept in the top
                    // byte.
                    int color = (int) Long.parseLong(rgb, 16);
                    workbook.getPalette().setColor(index, color);
                }
                index++;
            }

        }
    }

    /**
     * The format code defaults to @ when formatCode is absent. Every numFmt is recorded in
     * fontCache, but only numeric ids are also defined on the workbook.
     */
    private void readNumFmts(XmlReader reader) throws XmlException {
        for (StyleElement e : (Iterable<StyleElement>) reader.readElements(StyleElement.numFmt)) {
            if (e != StyleElement.numFmt)
                throw new AssertionError();
            String id = null;
            String code = "@";
            for (StyleAttribute a : (Iterable<StyleAttribute>) reader.readAttributes()) {
                switch (a) {
                    case numFmtId:
                        id = reader.getString();
                        break;
                    case formatCode:
                        code = reader.getString();
                        code = XmlText.unescape(code);
                        break;
                }
            }
            fontCache.put(id, code);

            // A missing or non-numeric id stays -1, so that entry only reaches fontCache.
            int idInt = -1;
            try {
                idInt = Integer.parseInt(id);
            } catch (Exception ex) {
            }
            if (idInt != -1) {
                Workbook2 workbook = this.workbook;
                //create empty format for the gap
                for (int j = 0; j <= idInt; j++) {
                    if(workbook.getNumberFormat(j)==null) workbook.addNumberFormat(j,j,false);
                }
                NumberFormatEntry fmt = workbook.getNumberFormat(idInt);
                ParseState parseState = workbook.getParser().getParseState(1073741825);
                // The code is wrapped as an expression over its characters and defined into the
                // workbook's format entry for this id.
                Expression formula = new Expression(workbook.getParser(), new CharSource(code));
                fmt.define(workbook.getParser(), formula, null, parseState);
            }
        }
    }

    /**
     * Each font starts as Arial at height 200, and readFont overwrites whatever the font element
     * gives. Fonts are appended to columns in document order.
     */
    private void readFonts(XmlReader reader) throws XmlException, SSException {
        Workbook2 workbook = this.workbook;
        for (StyleElement e : (Iterable<StyleElement>) reader.readElements(StyleElement.font)) {
            FontData font = new FontData((FontContext) null);
            font.name = "Arial";
            font.height = 200;
            readFont(reader.readElement(null, GroupTag.class, ItemTag.class), font);
            columns.add(font);
        }
        //update default font with the first one 
        if(columns.size()>=1){
            FontData ft = (FontData) columns.get(0);
            workbook.setDefaultFont(ft.name, ft.height);//update the default font 
        }
    }

    /**
     * For each child of a fill, a new FillInfo is built and appended. A patternFill takes its
     * pattern type and then its fgColor and bgColor children. A gradientFill is handed to
     * readGradientFill. Any other child is appended with only its defaults.
     */
    private void readFills(XmlReader reader) throws XmlException {
        for (StyleElement e : (Iterable<StyleElement>) reader.readElements(StyleElement.fill)) {
            for (StyleElement ee : (Iterable<StyleElement>) reader.readChildren()) {
                FillInfo fill = new FillInfo();
                switch (ee) {
                    case patternFill:
                        String patternType = DomUtil.getAttribute(reader, StyleAttribute.patternType);
                        fill.pattern = parsePatternType(patternType);

                        Iterator children = reader.readChildren().iterator();
                        while (children.hasNext()) {
                            StyleElement child = (StyleElement) children
                                    .next();
                            switch (child) {
                                case fgColor:
                                    fill.foreground = readColor(reader.readElement(null, GroupTag.class, ItemTag.class));
                                    break;
                                case bgColor:
                                    fill.background = readColor(reader.readElement(null, GroupTag.class, ItemTag.class));
                                    break;
                            }
                        }
                        break;
                    case gradientFill:
                        readGradientFill(reader, fill);
                        break;
                }
                cellStyles.add(fill);
            }
        }
    }

    /**
     * Absent attributes default to 0.0, and an absent type stays null, which takes the linear
     * branch below.
     */
    private void readGradientFill(XmlReader reader, FillInfo fill) throws XmlException {
        double left = 0.0;
        double right = 0.0;
        double top = 0.0;
        double bottom = 0.0;
        double degree = 0.0;

        String type = null;
        for (StyleAttribute a : (Iterable<StyleAttribute>) reader.readAttributes()) {
            switch (a) {
                case type:
                    type = reader.getString();
                    break;
                case left:
                    left = reader.getDouble();
                    break;
                case right:
                    right = reader.getDouble();
                    break;
                case top:
                    top = reader.getDouble();
                    break;
                case bottom:
                    bottom = reader.getDouble();
                    break;
                case degree:
                    degree = reader.getDouble();
                    break;
            }
        }

        ArrayList stopColor = new ArrayList();
        for (StyleElement e : (Iterable<StyleElement>) reader.readElements(StyleElement.stop)) {
            for (StyleElement e2 : (Iterable<StyleElement>) reader.readElements(StyleElement.color)) {
                stopColor.add(readColor(reader.readElement(null, GroupTag.class, ItemTag.class)));
            }
        }

        // For path gradients, the stop positions pick the variant. All 0.5 gives From_Center
        // variant 1; all 1.0 gives From_Corner variant 4; left and right 1.0 gives variant 3; top
        // and bottom 1.0 gives variant 2; all 0.0 gives variant 1. Any other mix leaves the
        // gradient type as it was.
        if (type != null && type.equalsIgnoreCase("path")) {
            if (left == 0.5 && right == 0.5 && top == 0.5 && bottom == 0.5) {
                fill.gradientType = toGradientType("From_Center");
                fill.gradientVariant = 1;
            } else if (left == 1.0 && right == 1.0 && top == 1.0 && bottom == 1.0) {
                fill.gradientType = toGradientType("From_Corner");
                fill.gradientVariant = 4;
            } else if (left == 1.0 && right == 1.0) {
                fill.gradientType = toGradientType("From_Corner");
                fill.gradientVariant = 3;
            } else if (top == 1.0 && bottom == 1.0) {
                fill.gradientType = toGradientType("From_Corner");
                fill.gradientVariant = 2;
            } else if (left == 0.0 && right == 0.0 && top == 0.0 && bottom == 0.0) {
                fill.gradientType = toGradientType("From_Corner");
                fill.gradientVariant = 1;
            }
        } else {
            // Exactly three stop colors give variant 3, with the type chosen by angle: 90, 135, 0
            // or 45. Any other angle leaves the type unset. Other stop counts go to
            // applyGradientAngle instead.
            if (stopColor.size() == 3) {
                fill.gradientVariant = 3;
                if (degree == 90.0) {
                    fill.gradientType = toGradientType("Horizontal");
                }
                if (degree == 135.0) {
                    fill.gradientType = toGradientType("Diagonl_Down");
                }
                if (degree == 0.0) {
                    fill.gradientType = toGradientType("Vertical");
                }
                if (degree == 45.0) {
                    fill.gradientType = toGradientType("Diagonl_Up");
                }
            } else {
                applyGradientAngle(fill, degree);
            }
        }

        // The first two stop colors become foreground and background, so at least two stops are
        // expected. The pattern is then set to 51 whatever the gradient type.
        fill.foreground = (ColorData) stopColor.get(0);
        fill.background = (ColorData) stopColor.get(1);
        fill.pattern = 51;
    }
}
