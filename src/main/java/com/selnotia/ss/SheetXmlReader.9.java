/*
 * Reads the workbook part of a spreadsheet package and its document-property parts into a
 * Workbook2. readPart opens a part from the archive with a namespace-aware XmlReader and hands the
 * workbook element to readWorkbook. readWorkbook resolves the element's r:id through the
 * RelationshipResolver, collects sheet names and defined-name formulas, and registers a built
 * ParseState with the workbook's FormulaFactory. loadDefaults reads core.xml, app.xml and
 * custom.xml in that order into the workbook's SummaryInfo and CustomProperties, and skips any
 * part for which the archive returns no stream. The property loaders catch their own exceptions,
 * so a malformed part keeps whatever values were set before the failure.
 */
package com.selnotia.ss;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.w3c.dom.Document;

import com.selnotia.model.CellFormat;
import com.selnotia.model.parse.ParseState;
import com.selnotia.opc.RelationshipResolver;
import com.selnotia.props.CustomProperties;
import com.selnotia.props.CustomProperty;
import com.selnotia.props.PropertyType;
import com.selnotia.props.SummaryInfo;
import com.selnotia.util.SpreadsheetException;
import com.selnotia.xml.NamespaceMap;
import com.selnotia.xml.XmlReadException;
import com.selnotia.xml.XmlReader;
import com.selnotia.xml.XmlReaderFactory;

/**
 * Every part stream comes from the archive field of BaseSheetReader, and the workbook field is the
 * target that all the readers here write into.
 */
public class SheetXmlReader extends BaseSheetReader {

    /**
     * Pairs a CellFormat, kept as owner, with a cell range that is built by passing the given
     * range to the CellRange2 constructor.
     */
    private static final class StyledRange extends CellRange2
	{
		final CellFormat owner;

		StyledRange(CellFormat format, CellRange2 range)
		{
			super(range);
			this.owner = format;
		}
	}

    /**
     * Element and attribute names of a relationships part, where Type, Id, Target and TargetMode
     * are the attributes of each Relationship entry.
     */
    public static enum RelationshipElement {Relationship}

    public static enum RelationshipAttribute {Type, Id, Target, TargetMode}


    /**
     * Element names of the workbook part; the traversal in readPart and readWorkbook matches
     * GroupTag constants such as workbook_, sheets_ and definedNames_ instead.
     */
    public static enum WorkbookElement {workbook, fileVersion, workbookPr, bookViews, workbookView, sheets, sheet, workbookProtection, definedNames, definedName, calcPr, externalReferences, externalReference, pivotCaches, pivotCache}

    /**
     * Returns the main part name taken from the workbook element, or null when the part has no
     * workbook element; if there are several, the last one read wins. The reader is closed in
     * finally, and a failure to close is ignored so that it cannot replace the result or an
     * exception already in flight.
     */
    private String readPart(String partName, RelationshipResolver resolver) throws SpreadsheetException, XmlReadException, IOException {
        XmlReader reader = null;
        try {
        	Workbook2 workbook = this.workbook;
        	FormulaFactory factory = workbook.getFormulaFactory();
            String mainPartName = null;

            InputStream stream = archive.openPart(partName);
            XmlReaderFactory builder = new XmlReaderFactory();
            // SpreadsheetML main is the default namespace, and the r and mc prefixes are added so
            // that relationship-id attributes and markup-compatibility content resolve.
            NamespaceMap namespaceMapper = new NamespaceMap("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            namespaceMapper.addPrefix("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            namespaceMapper.addPrefix("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");

            // Children and attributes come back as GroupTag and ItemTag constants, which is why
            // the loops below cast to those types.
            reader = builder.open(namespaceMapper, GroupTag.class, ItemTag.class, stream, workbook.parserOptions);

            Iterator tags = reader.children().iterator();
            while (tags.hasNext()) {
                GroupTag tag = (GroupTag) tags.next();
                // Only the top-level workbook element is handled; any other top-level tag is
                // passed over.
                switch (tag) {
                    case workbook_:
                    	mainPartName = readWorkbook(reader, workbook, factory, resolver);
                        break;
                    default:
                        break;
                }
            }
            return mainPartName;
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Attribute names used on workbook elements, with r_id written for the prefixed r:id form.
     */
    public static enum WorkbookAttribute {appName, lastEdited, lowestEdited, rupBuild, codeName, name, sheetId, state, r_id, activeTab, firstSheet, minimized, showSheetTabs, tabRatio, windowHeight, windowWidth, xWindow, yWindow, lockStructure, lockWindows, workbookPassword, localSheetId, hidden, function, functionGroupId, vbProcedure, cacheId, calcId, calcMode, refMode, calcOnSave, concurrentCalc}

    /**
     * Element names of the styles part, from the styleSheet root down to table styles.
     */
    public static enum StyleElement {styleSheet, numFmts, numFmt, borders, border, top, left, right, bottom, horizontal, vertical, diagonal, color, fills, fill, patternFill, bgColor, fgColor, fonts, font, b, charset, condense, extend, family, name, i, outline, scheme, shadow, strike, sz, u, vertAlign, cellStyleXfs, xf, alignment, protection, cellStyles, cellStyle, cellXfs, colors, indexedColors, rgbColor, dxfs, dxf, extLst, rFont, gradientFill, stop, tableStyles, tableStyle, tableStyleElement}

    public static enum StyleAttribute {numFmtId, formatCode, count, diagonalDown, diagonalUp, outline, style, patternType, val, applyAlignment, applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection, borderId, fillId, fontId, pivotButton, quotePrefix, xfId, name, builtinId, iLevel, hidden, customBuiltin, horizontal, indent, justifyLastLine, readingOrder, relativeIndent, shrinkToFit, textRotation, vertical, wrapText, locked, rgb, type, top, bottom, left, right, degree, dxfId, defaultPivotStyle, defaultTableStyle, pivot, size}

    private HashMap fontCache;
    private HashMap relationMap;
    private ArrayList sheetList;
    private ArrayList columns;
    
    private ArrayList constants;
    private Document document = null;
    private int index;
    private Workbook2 workbook;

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
    /**
     * Reads the workbook element's attributes first, then its children, and builds the ParseState
     * only after that, so the sheet names and defined names are complete when factory.register
     * sees them. mainPartName stays null when there is no r:id attribute, and that null is both
     * passed to setPath and returned.
     */
    private String readWorkbook(XmlReader reader, Workbook2 workbook,
                                FormulaFactory factory, RelationshipResolver resolver) throws XmlReadException, SpreadsheetException {
        // A fresh ParseState from the formula context gathers the path and names before build() is
        // called.
        ParseState parseState = factory.getContext().newParseState();
        ArrayList scopes = new ArrayList();
        ArrayList targets = new ArrayList();
        String mainPartName = null;

        Iterator attrs = reader.attributes().iterator();
        while (attrs.hasNext()) {
            ItemTag attr = (ItemTag) attrs.next();
            switch (attr) {
                case r_id:
                    // The attribute value is a relationship id, which the resolver turns into a
                    // part name.
                    mainPartName = resolver.resolve(reader.getString());
                    break;
            }
        }
        Iterator tag = reader.children().iterator();
        while (tag.hasNext()) {
            GroupTag element = (GroupTag) tag.next();
            switch (element) {
                // Sheet names go into scopes in document order.
                case sheets_:
                    collectTextValues(reader, scopes);
                    break;
                // The refersTo texts of defined names go into targets in document order.
                case definedNames_:
                    collectTargetValues(reader, targets);
                    break;
            }
        }
        if (archive.getBasePath() != null && mainPartName != null && !mainPartName.startsWith("/")) {
        }
        parseState.setPath(mainPartName);
        parseState.setSheetNames(scopes);
        // The collected refersTo texts are passed together with the workbook's name table.
        parseState.setDefinedNames(workbook.getNameTable(), targets);
        // Registering ties the built state to this workbook in the factory, so it has to come
        // after all three setters.
        factory.register(parseState.build(), workbook);

        return mainPartName;
    }

    /**
     * Adds the name attribute of each sheet child to collector, in document order. A sheet without
     * a name adds nothing, so the list positions follow named sheets only, and a repeated name is
     * added again because the list does no deduplication.
     */
    private void collectTextValues(XmlReader reader, ArrayList collector) throws XmlReadException, SpreadsheetException {
        Iterator localTag = reader.children().iterator();
        while (localTag.hasNext()) {
            GroupTag grouptag = (GroupTag) localTag.next();
            switch (grouptag) {
                case sheet_:
                    Iterator attr = reader.attributes().iterator();
                    while (attr.hasNext()) {
                        ItemTag itemtag = (ItemTag) attr.next();
                        switch (itemtag) {
                            case name:
                                collector.add(reader.getString());
                        }
                    }
            }
        }
    }

    /**
     * Works the same way as collectTextValues but keeps the refersTo attribute of each definedName
     * child; the defined name's own name attribute is not collected.
     */
    private void collectTargetValues(XmlReader reader, ArrayList collector) throws XmlReadException, SpreadsheetException {
        Iterator localTag = reader.children().iterator();
        while (localTag.hasNext()) {
            GroupTag grouptag = (GroupTag) localTag.next();
            switch (grouptag) {
                case definedName_:
                    Iterator attr = reader.attributes().iterator();
                    while (attr.hasNext()) {
                        ItemTag itemtag = (ItemTag) attr.next();
                        switch (itemtag) {
                            case refersTo:
                                collector.add(reader.getString());
                        }
                    }
            }
        }
    }

    /**
     * Constant names join a namespace prefix and a local name with an underscore, as in dc_title
     * or vt_lpwstr, matching the prefixes that the loaders register.
     */
    public enum DocPropsElement {
        cp_category, dcterms_created, dc_creator, dc_description, cp_keywords,
        cp_lastModifiedBy, cp_lastPrinted,
        dcterms_modified, dc_subject, dc_title, // CoreProperties
        Properties, property, vt_lpwstr, vt_lpstr, vt_filetime, vt_r8, vt_i4, // custom properties
        vt_int, vt_bool,
        Application, Characters, Company, Lines, Manager, MMClips, Notes, Pages, Paragraphs, PresentationFormat, Template,
        TotalTime, Words, HyperlinkBase, DocSecurity, ScaleCrop, HeadingPairs, TitlesOfParts, LinksUpToDate, SharedDoc,
        HyperlinksChanged, AppVersion // extended properties
    }

    /**
     * The only attribute the property loaders recognize; readCustomProperties uses it for each
     * property's name.
     */
    public enum NameAttribute {
        name
    }

    /**
     * Order matters here: loadAppProps may add the _PID_LINKBASE custom property, and
     * loadCustomProps then adds the custom.xml entries to the same CustomProperties. Each loader
     * catches its own exceptions, so one bad part does not stop the ones after it.
     */
    private void loadDefaults() {
    	Workbook2 workbook = this.workbook;
        loadCoreProps();
        loadAppProps();
        loadCustomProps();
    }

    /**
     * Returns quietly when custom.xml is absent. Each property child of the Properties root is
     * handed to readCustomProperties, which reads that element's attributes and children, and any
     * other children of Properties are skipped.
     */
    private void loadCustomProps() {
        XmlReader reader = null;
        try {
        	Workbook2 workbook = this.workbook;
            String resourcePartName = "/docProps/custom.xml";
            InputStream stream = archive.openPart(resourcePartName);
            if (stream == null)
                return;
            XmlReaderFactory builder = new XmlReaderFactory();
            // The custom-properties namespace is the default, and the vt prefix covers the typed
            // value elements that readCustomProperties handles.
            NamespaceMap namespaceMapper = new NamespaceMap("http://schemas.openxmlformats.org/officeDocument/2006/custom-properties");
            namespaceMapper.addPrefix("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            namespaceMapper.addPrefix("dc", "http://purl.org/dc/elements/1.1/");
            namespaceMapper.addPrefix("dcterms", "http://purl.org/dc/terms/");
            namespaceMapper.addPrefix("dcmitype", "http://purl.org/dc/dcmitype/");
            namespaceMapper.addPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            namespaceMapper.addPrefix("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

            //apply namespace aware xml reader
            reader = builder.open(namespaceMapper, DocPropsElement.class, NameAttribute.class, stream, workbook.parserOptions);

            //iterate through file
            CustomProperties custom = workbook.getCustomProps();
            Iterator elements = reader.children().iterator();
            while (elements.hasNext()) {
                DocPropsElement element = (DocPropsElement) elements.next();
                switch (element) {
                    case Properties:
                        Iterator children = reader.children().iterator();
                        while (children.hasNext()) {
                            if (children.next() == DocPropsElement.property)
                                readCustomProperties(reader, custom);
                        }
                        break;
                    default:
                        System.out.println("core element need to be handled");
                }
            }

        } catch (Exception ex) {
            // The failure is printed and swallowed, and any properties added before it stay in
            // place.
            ex.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Creates one CustomProperty from the name attribute, then sets its type and value from each
     * typed value child. The value setters are called on last, so a property element is expected
     * to carry a name attribute before its value is handled. If there are several value children,
     * the type and value of the last one remain.
     */
    public void readCustomProperties(XmlReader reader, CustomProperties props) throws XmlReadException {
        CustomProperty last = null;
        Iterator attrs = reader.attributes().iterator();
        while (attrs.hasNext()) {
            NameAttribute attr = (NameAttribute) attrs.next();
            switch (attr) {
                case name:
                    last = props.add(reader.getString());
                    break;
            }
        }
        Iterator tag = reader.children().iterator();
        while (tag.hasNext()) {
            DocPropsElement element = (DocPropsElement) tag.next();
            switch (element) {
                // vt_i4 and vt_int both read with getInt, but they record different types (Int32
                // and Int) through different setters.
                case vt_i4:
                    last.setType(PropertyType.Int32);
                    last.setInt32Value(reader.getInt());
                    break;
                case vt_int:
                    last.setType(PropertyType.Int);
                    last.setIntValue(reader.getInt());
                    break;
                // A filetime that parseDate rejects is stored as a null date.
                case vt_filetime:
                    last.setType(PropertyType.DateTime);
                    last.setDateValue(parseDate(reader.getString()));
                    break;
                case vt_lpstr:
                // The narrow and wide string forms both become a String property.
                case vt_lpwstr:
                    last.setType(PropertyType.String);
                    last.setStringValue(reader.getString());
                    break;
                case vt_r8:
                    last.setType(PropertyType.Double);
                    last.setDoubleValue(reader.getDouble());
                    break;
                case vt_bool:
                    last.setType(PropertyType.Bool);
                    last.setBoolValue(reader.getBoolean());
                    break;
            }
        }

    }

    /**
     * Copies core-property and Dublin Core fields into the workbook's SummaryInfo one element at a
     * time, so a later duplicate overwrites an earlier one. Unlike the other two loaders, its
     * catch block discards exceptions without printing them.
     */
    private void loadCoreProps() {
        XmlReader reader = null;
        try {
        	Workbook2 workbook = this.workbook;
            String resourcePartName = "/docProps/core.xml";
            InputStream stream = archive.openPart(resourcePartName);
            if (stream == null)
                return;
            XmlReaderFactory builder = new XmlReaderFactory();
            // The default namespace is the same one registered for the cp prefix, so unprefixed
            // and cp-prefixed core elements resolve to one namespace.
            NamespaceMap namespaceMapper = new NamespaceMap("http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            namespaceMapper.addPrefix("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            namespaceMapper.addPrefix("dc", "http://purl.org/dc/elements/1.1/");
            namespaceMapper.addPrefix("dcterms", "http://purl.org/dc/terms/");
            namespaceMapper.addPrefix("dcmitype", "http://purl.org/dc/dcmitype/");
            namespaceMapper.addPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            namespaceMapper.addPrefix("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

            //apply namespace aware xml reader
            reader = builder.open(namespaceMapper, DocPropsElement.class, NameAttribute.class, stream, workbook.parserOptions);

            //iterate through file
            SummaryInfo summary = workbook.getSummary();

            Iterator elements = reader.children().iterator();
            while (elements.hasNext()) {
                DocPropsElement element = (DocPropsElement) elements.next();
                switch (element) {
                    case cp_category:
                        summary.setCategory(reader.getString());
                        break;
                    case dcterms_created:
                        // The created, lastPrinted and modified values go through parseDate, and a
                        // value it rejects is stored as null.
                        summary.setCreationDate(parseDate(reader.getString()));
                        break;
                    case dc_creator:
                        summary.setAuthor(reader.getString());
                        break;
                    case dc_description:
                        summary.setComments(reader.getString());
                        break;
                    case cp_keywords:
                        summary.setKeywords(reader.getString());
                        break;
                    case cp_lastModifiedBy:
                        summary.setLastAuthor(reader.getString());
                        break;
                    case cp_lastPrinted:
                        summary.setLastPrinted(parseDate(reader.getString()));
                        break;
                    case dcterms_modified:
                        summary.setLastSaveDate(parseDate(reader.getString()));
                        break;
                    case dc_subject:
                        summary.setSubject(reader.getString());
                        break;
                    case dc_title:
                        summary.setTitle(reader.getString());
                        break;
                    default:
                        System.out.println("core element need to be handled");

                }
            }

        } catch (Exception ex) {
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Fills SummaryInfo counts, names and flags from the extended-properties part, returning
     * quietly when app.xml is absent. HeadingPairs, TitlesOfParts and several flags are written
     * straight to SummaryInfo fields rather than through setters.
     */
    private void loadAppProps() {
        XmlReader reader = null;
        try {
        	Workbook2 workbook = this.workbook;
            String resourcePartName = "/docProps/app.xml";
            InputStream stream = archive.openPart(resourcePartName);
            if (stream == null)
                return;
            XmlReaderFactory builder = new XmlReaderFactory();
            NamespaceMap namespaceMapper = new NamespaceMap("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
            namespaceMapper.addPrefix("cp", "http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
            namespaceMapper.addPrefix("dc", "http://purl.org/dc/elements/1.1/");
            namespaceMapper.addPrefix("dcterms", "http://purl.org/dc/terms/");
            namespaceMapper.addPrefix("dcmitype", "http://purl.org/dc/dcmitype/");
            namespaceMapper.addPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            namespaceMapper.addPrefix("vt", "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");

            //apply namespace aware xml reader
            reader = builder.open(namespaceMapper, DocPropsElement.class, NameAttribute.class, stream, workbook.parserOptions);

            //iterate through file
            SummaryInfo summary = workbook.getSummary();

            Iterator elements = reader.children().iterator();
            while (elements.hasNext()) {
                DocPropsElement element = (DocPropsElement) elements.next();
                switch (element) {
                    case Application:
                        summary.setApplicationName(reader.getString());
                        break;
                    case Characters:
                        summary.setCharCount(reader.getInt());
                        break;
                    case Company:
                        summary.setCompany(reader.getString());
                        break;
                    case Lines:
                        summary.setLineCount(reader.getInt());
                        break;
                    case Manager:
                        summary.setManager(reader.getString());
                        break;
                    case MMClips:
                        summary.setMultimediaClipCount(reader.getInt());
                        break;
                    case Notes:
                        summary.setNoteCount(reader.getInt());
                        break;
                    case Paragraphs:
                        summary.setParagraphCount(reader.getInt());
                        break;
                    case Pages:
                        summary.setPageCount(reader.getInt());
                        break;
                    // The factors reduce to minutes times 60000. For example, 5 minutes gives
                    // 5*10000*1000*60 = 3,000,000,000, and dividing by 10000 gives 300,000 ms. The
                    // long literals keep that intermediate value from overflowing int, and the
                    // final int cast holds the result only up to 35791 minutes, since 35791*60000
                    // = 2,147,460,000.
                    case TotalTime:
                        // minutes to ticks, then to milliseconds
                        summary.setTotalEditTime((int) (reader.getInt() * 10000L * 1000L * 60L / 10000L));
                        break;
                    case PresentationFormat:
                        summary.setPresentationFormat(reader.getString());
                        break;
                    case Template:
                        summary.setTemplate(reader.getString());
                        break;
                    case TitlesOfParts:
                        // Each readVector call gets a null first argument and its own new HashMap.
                        summary.titlesOfParts = reader.readVector(null, new HashMap());
                        break;
                    case Words:
                        summary.setWordCount(reader.getInt());
                        break;
                    case HeadingPairs:
                        summary.headingPairs = reader.readVector(null, new HashMap());
                        break;
                    case DocSecurity:
                        summary.docSecurity = reader.getInt();
                        break;
                    case ScaleCrop:
                        summary.scaleCrop = reader.getBoolean();
                        break;
                    case LinksUpToDate:
                        summary.linksUpToDate = reader.getBoolean();
                        break;
                    case SharedDoc:
                        summary.sharedDoc = reader.getBoolean();
                        break;
                    case HyperlinksChanged:
                        summary.hyperlinksChanged = reader.getBoolean();
                        break;
                    case AppVersion:
                        summary.appVersion = reader.getString();
                        break;
                    // HyperlinkBase has no SummaryInfo field; it is kept as a String custom
                    // property named _PID_LINKBASE, which is added before loadDefaults reads
                    // custom.xml.
                    case HyperlinkBase:
                        CustomProperties custom = workbook.getCustomProps();
                        CustomProperty linkBase = custom.add("_PID_LINKBASE");
                        linkBase.setType(PropertyType.String);
                        linkBase.setStringValue(reader.getString());
                        break;
                    default:
                        System.out.println("app element need to be handled");

                }
            }

        } catch (Exception ex) {
            // The failure is printed and swallowed, and fields set before it remain.
            ex.printStackTrace();
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Tries whole-second timestamps first, then ones with milliseconds. For example,
     * "2020-01-02T03:04:05.678Z" fails the first pattern at the dot and matches the second. Text
     * that matches neither pattern, including null, prints both stack traces and returns null, so
     * callers store a null date. The quoted 'Z' is matched as a literal character, and the time is
     * read as UTC.
     */
    private Date parseDate(String date) {
        try {
            // A new formatter is created for each attempt because SimpleDateFormat holds mutable
            // parse state, and the UTC zone has to be set before parse is called.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(date);
        } catch (Throwable e1) {
            try {
                // This pattern is reached only when the first one throws, and its .SSS part reads
                // three fractional-second digits.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(date);
            }catch (Throwable e2) {
                // Both failures are printed, the second pattern's first, before null is returned.
                e2.printStackTrace();
                e1.printStackTrace();
                return null;
            }
        }
    }
}
