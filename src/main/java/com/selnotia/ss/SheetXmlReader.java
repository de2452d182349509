/*
 * Loads a spreadsheet package's workbook part, theme, relationships and sheet parts into a
 * Workbook2. readWorkbook drives the sequence: it reads the theme, styles and shared strings, then
 * readAllParts, then defaults, then tells the workbook loading is done. readAllParts makes two
 * passes over the workbook part with readSheetEntries and loads every sheet part after each pass.
 * The first pass creates the sheets and skips defined names; the second pass reads only defined
 * names. applyPendingSheets then parses queued formulas and resolves each sheet's deferred
 * formulas. The font cache, the format list and the theme table fill during loading and answer the
 * lookup methods afterwards.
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
import java.util.zip.ZipEntry;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import com.selnotia.ss.pivot.PivotCacheParser;

/**
 * Reader for Excel 2007 xml
 */
public class SheetXmlReader extends BaseSheetReader {
    /**
     * Pairs a copy of a CellRange2, made by the superclass constructor, with the Formula that owns
     * it.
     */
    private static final class StyledRange extends CellRange2 {

        final com.selnotia.formula.Formula owner;

        StyledRange(com.selnotia.formula.Formula owner, CellRange2 range) {
            super(range);
            this.owner = owner;
        }

    }


    /**
     * A queued formula entry for applyPendingSheets. There, row picks the sheet, col is passed as
     * the row index, length as the column index, and text is the formula source.
     */
    private class CellRange {
        int row;
        int col;
        String text;
        int length;

        CellRange(int row, int col, int length, String text) {
            this.row = row;
            this.col = col;
            this.length = length;
            this.text = text;
        }
    }

    /**
     * Holds the theme DOM parsed by loadTheme; its root element is serialized into the workbook's
     * theme XML.
     */
    private Document document = null;
    /**
     * Theme table filled from the theme part by loadTheme and returned by getTheme; it stays empty
     * if the theme part fails to load.
     */
    private StyleTable styles = new StyleTable();

    private ArrayList constants;
    private ArrayList columns;
    private ArrayList cellStyles;
    private HashMap fontCache;
    /**
     * Font cache keyed by font index, filled only by getOrCreateFont and consulted first by both
     * font lookups.
     */
    private HashMap cacheByIndex;
    private HashMap relationMap;
    private ArrayList sheetList;
    private ArrayList columnStyles;
    /**
     * Cell formats in index order, read by getCellFormat.
     */
    private ArrayList cellFormats;
    /**
     * Reset to 0 at the start of the first workbook pass in readSheetEntries, together with the
     * inherited currentPart.
     */
    private int index;
    private StyledRange[] cellSlots;

    /**
     * Formula entries of type CellRange that applyPendingSheets parses once every sheet part has
     * been loaded; a null or empty list skips that step.
     */
    private ArrayList pendingRefs;
    /**
     * Created anew each time a pivotCaches element is met, before readPivotCaches runs.
     */
    private com.selnotia.ss.pivot.PivotCacheParser pivotCacheParser;
    private boolean loaded = false;
    private com.selnotia.util.TextBuffer locale;
    private Workbook2 workbook;

    /**
     * Keeps its own reference to the workbook besides passing it to the base reader, and starts
     * every list and map empty. The locale buffer is built from the workbook's settings.
     */
    public SheetXmlReader(com.selnotia.pkg.PackageParts parts, Workbook2 workbook) {
        super(parts, workbook);
        this.workbook = workbook;
        constants = new ArrayList();
        columns = new ArrayList();
        cellStyles = new ArrayList();
        sheetList = new ArrayList();
        columnStyles = new ArrayList();
        cellFormats = new ArrayList();
        fontCache = new HashMap();
        cacheByIndex = new HashMap();
        relationMap = new HashMap();
        locale = new com.selnotia.util.TextBuffer(this.workbook.settings);
    }


    /**
     * Returns the format at position i of cellFormats; an index outside the list makes
     * ArrayList.get throw IndexOutOfBoundsException.
     */
    @Override
    public CellFormat getCellFormat(int i) {
        return (CellFormat) cellFormats.get(i);
    }

    /**
     * Tries the local cache first and then the workbook. An index of -1 that is not cached returns
     * null without asking the workbook.
     */
    @Override
    public com.selnotia.util.FontInfo getFontByIndex(int h1) {
        com.selnotia.util.FontInfo fnt = (com.selnotia.util.FontInfo) cacheByIndex.get(h1);
        Workbook2 book = this.workbook;
        if(fnt != null) return fnt;
        // Only an index other than -1 reaches book.getFont, so -1 falls through with fnt still
        // null.
        if(h1 != -1) {
            fnt = book.getFont(h1);            
        }
        return fnt;
    }
    
    /**
     * Like getFontByIndex, but when a font name is given it builds a new FontInfo from that name,
     * registers it with the workbook and caches the registered result under h1. A later call with
     * the same h1 then returns the cached font, whatever name it passes.
     */
    public com.selnotia.util.FontInfo getOrCreateFont(int h1, String fontname) {
        com.selnotia.util.FontInfo fnt = (com.selnotia.util.FontInfo) cacheByIndex.get(h1);
        Workbook2 book = this.workbook;
        if(fnt != null) return fnt;
        
        // Both a real index and a name are needed to build a font; otherwise the workbook is asked
        // directly, even for -1.
        if(h1 != -1 && fontname != null) {
            com.selnotia.util.FontInfo xfnt = new com.selnotia.util.FontInfo();
            com.selnotia.util.ParseOptions h = book.getTextContext().getOptions(0x40000001);
            com.selnotia.util.TextBuffer sb = new com.selnotia.util.TextBuffer(book.getTextContext(),new com.selnotia.util.StringValue(fontname));
            xfnt.init(book.getTextContext(), sb, null, h);
            fnt = book.registerFont(xfnt);
            // The cache keeps the font returned by registerFont, which is the one later calls will
            // get.
            cacheByIndex.put(h1, fnt);
        } else {
        	// With no name, or with index -1, the lookup goes straight to the workbook and nothing
        	// is cached.
        	fnt = book.getFont(h1);            
        }
        return fnt;
    }
    
    /**
     * read the workbook from the package
     */
    @Override
    public void readWorkbook() throws IOException, com.selnotia.util.SheetException {
        // The steps run in this order, so the theme, styles and shared strings are already loaded
        // when readAllParts reads the sheet parts, and finishLoad runs only after the defaults are
        // applied.
        try {
            loadTheme();
            readStyles();
            loadSharedStrings();

            readAllParts();
            loadDefaults();

            workbook.finishLoad();
        } catch(com.selnotia.xml.XmlException e) {
            // Only the message of an XmlException is kept. SAX and parser configuration errors are
            // rethrown as an IOException that carries them as its cause.
            throw new IOException(e.getMessage());
        } catch(SAXException e) {
            throw new IOException(e);
        } catch(ParserConfigurationException e) {
            throw new IOException(e);
        }
    }
    
    /**
     * Every failure here is swallowed by the outer catch, leaving the theme table and the theme
     * XML unset. A failure inside the serialization step only prints a stack trace.
     */
    private void loadTheme() {
    	try {
            document = com.selnotia.pkg.DomLoader.parse(parts.getInputStream("/xl/theme/theme1.xml"));

            Element root = (Element) document.getDocumentElement();            
            
        	// A second stream is opened on the same part because the first one was used up by the
        	// DOM parse; the theme table reads from this new stream.
        	InputStream is = parts.getInputStream("/xl/theme/theme1.xml");
        	if(is != null) {
	    		styles.load(is);
                
                // An identity Transformer writes the parsed theme root back out as text, and that
                // string becomes the workbook's theme XML.
                StringWriter sw = new StringWriter();
                javax.xml.transform.dom.DOMSource xmlSource = new javax.xml.transform.dom.DOMSource(root);
                javax.xml.transform.stream.StreamResult outputTarget = new javax.xml.transform.stream.StreamResult(sw);
                try {
                    TransformerFactory.newInstance().newTransformer().transform(xmlSource, outputTarget);

                    //save the theme document
                    String xml = sw.toString();                
                    workbook.setThemeXml(xml);                    
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }    		
    	} catch(Exception ee) {}
    }
    
    @Override
    public StyleTable getTheme() {
    	return styles;
    }

    /**
     * Maps a border style name to its numeric code. Null and "none" give 0. The lookup lowercases
     * the name, so "mediumDashed" becomes "mediumdashed" and gives 8. A name absent from the table
     * passes null to Integer.parseInt, which throws NumberFormatException.
     */
    private static int parseBorderStyle(String name) {
        if(name == null || name.equalsIgnoreCase("none"))
            return 0;

        HashMap s = new HashMap();
        s.put("none", "0");
        s.put("thin", "1");
        s.put("medium", "2");
        s.put("dashed", "3");

        s.put("dotted", "4");
        s.put("thick", "5");
        s.put("double", "6");
        s.put("hair", "7");

        s.put("mediumdashed", "8");
        s.put("dashdot", "9");
        s.put("mediumdashdot", "10");
        s.put("dashdotdot", "11");

        s.put("mediumdashdotdot", "12");
        s.put("slantdashdot", "13");

        return Integer.parseInt((String) s.get(name.toLowerCase()));
    }

    /**
     * Reads the relationship table once and shares it between both passes. The first pass creates
     * the sheets and reads everything but defined names, then loads each sheet part. The second
     * pass reads only defined names, so names can refer to sheets that now exist, then loads each
     * sheet part again with predefine false.
     */
    private void readAllParts()
        throws com.selnotia.util.SheetException, IOException, com.selnotia.xml.XmlException, SAXException, ParserConfigurationException {
        Hashtable relationships = readWorkbookRelationships();
        
        boolean predefine = true;

        Workbook2 book = this.workbook;
        // The sheet part paths come only from the first pass; in the second pass the sheets
        // element is skipped, so that call adds no sheets and its result is not kept.
        String[] sheets = readSheetEntries(relationships, predefine);

        for(int i = 0; i < sheets.length; i++) {
            Worksheet worksheet = book.getSheet(i);
            loadSheetPart(sheets[i], worksheet, predefine);
        }

        // The flag switches readSheetEntries to the defined-names-only pass and is also passed to
        // loadSheetPart for the second round of sheet loading.
        predefine = false;
        //parse definedName again
        readSheetEntries(relationships, predefine);

        for(int i = 0; i < sheets.length; i++) {
            Worksheet worksheet = book.getSheet(i);
            loadSheetPart(sheets[i], worksheet, predefine);
        }

        // Queued and deferred formulas are handled last, after both passes, when every sheet and
        // defined name is in place.
        applyPendingSheets();

        // Sets the active sheet to the one the workbook already reports as active, which reapplies
        // it after the sheets have been loaded.
        book.setActiveSheet(book.getActiveSheet());

        book.afterSheetsLoaded();
    }

    /**
     * Parses each entry of pendingRefs through one shared FormulaSheetWriter, then calls finish on
     * it once. A failing entry is skipped silently and the loop goes on to the next. After that,
     * every sheet's pending formulas are resolved against the workbook, whether or not any entries
     * were queued.
     */
    private void applyPendingSheets() throws com.selnotia.util.SheetException, IOException, com.selnotia.xml.XmlException, SAXException, ParserConfigurationException {
        if(pendingRefs != null && pendingRefs.size() > 0) {
            Workbook2 book = this.workbook;
            FormulaSheetWriter refWriter = new FormulaSheetWriter(book);

            for(int k = 0; k < pendingRefs.size(); k++) {
                CellRange target = (CellRange) pendingRefs.get(k);
                int rowindex = target.row;
                int colindex = target.col;
                int td = target.length;
                String formulastring = target.text;
                // The entry's row field selects the sheet; col and length then travel as the row
                // and column of the cell.
                Worksheet ws = book.getSheet(rowindex);
                try {
                    applyFormula(book, ws, refWriter, formulastring, colindex, td);
                } catch(Exception e) {
                }
            }
            // finish runs once, after all queued formulas have gone through the writer.
            refWriter.finish();
        }

        //finish the deferred formulas
        int scount = this.workbook.getSheetCount();
        // Runs for every sheet, including when pendingRefs is null or empty.
        for(int i = 0; i < scount; i++) {
            Worksheet ws = this.workbook.getSheet(i);
            ws.getPendingFormulas().resolve(this.workbook);
        }
    }
    
    /**
     * Parses the formula text and stores it in a new cell at rowindex and columnindex. In native
     * syntax the text is parsed directly with the writer; otherwise the writer first converts it
     * for that cell position and the converted string is parsed. The borrowed text buffer is
     * always returned in the finally block. A FormulaException propagates to the caller, and no
     * cell is created.
     */
    private Cell applyFormula(Workbook2 book, Worksheet ws, FormulaSheetWriter refWriter, String formula, int rowindex, int columnindex) throws FormulaException {
        com.selnotia.util.TextContext connection = book.getTextContext();
        CellFormula cf = null;
        boolean isZhCn = refWriter.isNativeSyntax();
        com.selnotia.util.TextBuffer sb = connection.acquireBuffer();
        FormulaFactory ff = book.getFormulaFactory();
        try {
            // isNativeSyntax decides which parse path runs; the two calls use the same flags and
            // options, and only the writer-based call receives refWriter.
            if(isZhCn) {
                sb.setText(formula);
                  
                cf = ff.parseWithWriter(sb, refWriter, book, ws, rowindex, columnindex, 4206592, null, connection.getOptions(1073741828));                               
            } else {
                // The temporary buffer used for conversion is released as soon as the converted
                // string has been taken from it.
                com.selnotia.util.TextBuffer tLb1 = connection.toBuffer(formula);
                String tExprString = refWriter.convert(tLb1, rowindex, columnindex);
                connection.releaseBuffer(tLb1);
                sb.setText(tExprString);

                cf = ff.parse(sb, book, ws, rowindex, columnindex, 4206592, null, connection.getOptions(1073741828));
            }
    
        } catch(FormulaException ex) {
        	throw ex;
        } finally {
            connection.releaseBuffer(sb);
        }

        // The existing cell is fetched before createCell replaces it, so its style can be copied
        // onto the new formula cell afterwards.
        Cell cell0 = ws.getRow(rowindex).getCell(columnindex);
        Cell cell = ws.createCell(rowindex, columnindex, false, true, false);

        cell.setFormula(cf);
        
        //set back cell style after the formula has been put
        if(cell0 != null)
        	cell.copyStyleFrom(cell0);

        return cell;
    }

    /**
     * Clears every path field on the workbook, then reads the workbook relationships and records
     * the VBA project bytes and the targets of the connections, XML maps, user names and revision
     * headers parts. Types are compared ignoring case, and other types are left alone. Any
     * exception is wrapped in a RuntimeException.
     */
    private Hashtable readWorkbookRelationships() {
        Workbook2 workbook2 = this.workbook;
        workbook2.vbaProject = null;
        workbook2.xmlMapsPath = null;
        workbook2.vbaProject = null;
        workbook2.connectionsPath = null;
        workbook2.xmlMapsPath = null;
        workbook2.userNamesPath = null;
        workbook2.revisionHeadersPath = null;

        try {
            // The returned table is keyed by relationship id, which readSheetEntries uses to find
            // each sheet's target.
            Hashtable relationships = readRelationships("/xl/_rels/workbook.xml.rels").toHashtable();
            for(Iterator ie = relationships.keySet().iterator(); ie.hasNext();) {
                String name = (String) ie.next();
                com.selnotia.pkg.Relationship rel = (com.selnotia.pkg.Relationship) relationships.get(name);

                String typestring = rel.getType();
                if(typestring.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
                    // A target not starting with "/xl/" gets that prefix, so "vbaProject.bin"
                    // becomes "/xl/vbaProject.bin" before the zip lookup.
                    String originalurl = rel.getTarget();
                    if(!originalurl.startsWith("/xl/"))
                        originalurl = "/xl/" + originalurl;

                    //read the content and the entry name of the VBA project
                    ZipEntry ze = parts.getEntry(originalurl);
                    InputStream is = parts.getInputStream(originalurl);
                    try {

                    // The buffer is sized by available(). The loop stops when read returns zero or
                    // less; after a full buffer the request length is 0, which returns 0. For
                    // example, available() of 10 and reads of 6 and then 4 fill it, and the third
                    // read asks for 0 bytes and ends the loop.
                    int length = is.available();
                    byte bytes[] = new byte[length];

                    int count = 0;
                    do {
                        int increment = is.read(bytes, count, (length - count));
                        if(increment <= 0)
                            break;
                        count += increment;
                    } while(true);

                    // The embedded part stores the zip entry's name together with the bytes read.
                    workbook2.vbaProject = new EmbeddedPart(ze.getName(), bytes);
                    } finally {
                        if(is != null)
                            is.close();
                    }
                } else if(typestring.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections")) {
                    rel.isExternal();
                    // For these relationship types only the target path is stored.
                    workbook2.connectionsPath = rel.getTarget();
                } else if(typestring.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/xmlMaps")) {
                    rel.isExternal();
                    workbook2.xmlMapsPath = rel.getTarget();
                } else if(typestring.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/usernames")) {
                    rel.isExternal();
                    workbook2.userNamesPath = rel.getTarget();
                } else if(typestring.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/revisionHeaders")) {
                    rel.isExternal();
                    workbook2.revisionHeadersPath = rel.getTarget();
                }
            }

            // Any failure is rethrown instead of returning a partial table.
            return relationships;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps a sheet state to 0 for visible, 1 for hidden and 2 for veryHidden, ignoring case. Null
     * or any other value gives 0.
     */
    private int parseVisibility(String value) {
        if(value != null) {
            if(value.equalsIgnoreCase("visible")) {
                return 0;
            } else if(value.equalsIgnoreCase("hidden")) {
                return 1;
            } else if(value.equalsIgnoreCase("veryHidden")) {
                return 2;
            }
        }
        return 0;
    }

    /**
     * Builds a Relationships set from one relationships part. A missing part yields an empty set,
     * and any other failure is wrapped in a RuntimeException. The reader is closed in every case.
     */
    private com.selnotia.pkg.Relationships readRelationships(String path) {
        com.selnotia.pkg.Relationships relationships = new com.selnotia.pkg.Relationships();
        com.selnotia.xml.XmlReader reader = null;
        Workbook2 workbook2 = this.workbook;
        try {
            InputStream stream = parts.getInputStream(path);
            // A missing part is not an error: the caller gets an empty set.
            if(stream == null)
                return relationships;

            reader = new com.selnotia.xml.XmlReaderFactory().create(new com.selnotia.xml.Namespaces(
                "http://schemas.openxmlformats.org/package/2006/relationships"), RelationshipElement.class,
                RelationshipAttribute.class, stream, workbook2.settings);

            for(Iterator elements = reader.elements().iterator(); elements.hasNext();) {
                RelationshipElement element = (RelationshipElement) elements.next();

                switch(element) {
                    case Relationship: {
                        String type = null;
                        String id = null;
                        String relatedUrl = null;
                        String targetMode = null;

                        for(Iterator attributes = reader.attributes().iterator(); attributes.hasNext();) {
                            RelationshipAttribute attribute = (RelationshipAttribute) attributes.next();

                            switch(attribute) {
                                case Type:
                                    type = reader.getString();
                                    break;
                                case Id:
                                    id = reader.getString();
                                    break;
                                case Target:
                                    relatedUrl = reader.getString();
                                    break;
                                case TargetMode:
                                    targetMode = reader.getString();
                                    break;
                                default:
                                    break;
                            }
                        }

                        // A relationship counts as external only when TargetMode equals
                        // "External", ignoring case; a missing TargetMode means internal.
                        boolean istarget = (targetMode != null && targetMode.equalsIgnoreCase("External"));

                        // Attributes absent from an element stay null in the stored Relationship.
                        relationships.add(id, new com.selnotia.pkg.Relationship(relatedUrl, type, id, istarget));
                    }
                    break;
                    default:
                        break;
                }
            }
        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Errors while closing are dropped, so they never replace the result or an earlier
            // exception.
            try {
                if(reader != null) {
                    reader.close();
                    reader = null;
                }
            } catch(Exception e1) {
                //ignore the exception
            }
        }

        return relationships;
    }

    /**
     * The only relationships element this reader acts on.
     */
    public static enum RelationshipElement {
        Relationship
    }

    public static enum RelationshipAttribute {
        Type,
        Id,
        Target,
        TargetMode
    }

    /**
     * Walks the elements of the workbook part. In the first pass it handles everything except
     * definedNames, and in the second pass only definedNames. On the sheets element it creates one
     * sheet per sheet entry that has a relationship id whose type is non-null, sets its name and
     * state, and marks chart sheets. It returns the resolved part path of each entry that has a
     * relationship id.
     */
    private String[] readSheetEntries(Hashtable relationships, boolean predefine) throws com.selnotia.util.SheetException, com.selnotia.xml.XmlException, IOException, SAXException, ParserConfigurationException {
        relationships.size();
        // This local list shadows the field of the same name, and only the local list is filled
        // and returned.
        ArrayList sheetList = new ArrayList();
        com.selnotia.xml.XmlReader reader = null;
        Workbook2 book = this.workbook;
        
        try {
        	// The counters are reset only at the start of the first pass, so the second pass keeps
        	// whatever values the first one left.
        	if(predefine) {
                index = 0;
                currentPart = null;
            }
        	        	
            InputStream is = parts.getInputStream("/xl/workbook.xml");

            com.selnotia.xml.Namespaces namespaces = new com.selnotia.xml.Namespaces("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            namespaces.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            namespaces.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            reader = new com.selnotia.xml.XmlReaderFactory().create(
                namespaces, WorkbookElement.class, WorkbookAttribute.class, is, book.settings);
            
            for(Iterator elements = reader.elements().iterator(); elements.hasNext();) {
                WorkbookElement element = (WorkbookElement) elements.next();

                // the first pass skips definedNames, the second pass reads only them
                if (predefine && element == WorkbookElement.definedNames
                		|| !predefine && element != WorkbookElement.definedNames)
                	continue;
                
                switch(element) {
                    case fileVersion:
                        readFileVersion(reader, book);
                        break;
                    case workbookPr:
                        readWorkbookPr(reader, book);
                        break;
                    case workbookView:
                        readWorkbookViews(reader, book);
                        break;
                    case sheets: {
                        int sheetIndex = 0;
                        for(Iterator l = ((Iterable) reader.childElements(WorkbookElement.sheet)).iterator(); l.hasNext();) {
                            l.next();

                            String name = null;
                            String visible = null;
                            String sheetid = null;
                            String relationshipid = null;

                            for(Iterator attributes = reader.attributes().iterator(); attributes.hasNext();) {
                                WorkbookAttribute attribute1 = (WorkbookAttribute) attributes.next();
                                switch(attribute1) {
                                    case name:
                                        name = reader.getString();
                                        break;
                                    case sheetId:
                                        sheetid = reader.getString();
                                        break;
                                    case state:
                                        visible = reader.getString();
                                        break;
                                    case r_id:
                                        relationshipid = reader.getString();
                                        break;
                                    default:
                                        break;
                                }
                            }

                            int id = Integer.parseInt(sheetid) - 1;

                            int visibility = parseVisibility(visible);

                            // Entries without a relationship id add neither a path nor a sheet.
                            if(relationshipid != null && relationshipid.length() != 0) {
                                com.selnotia.pkg.Relationship relationship = (com.selnotia.pkg.Relationship) relationships.get(relationshipid);

                                sheetList.add("/" + resolvePath("xl/", relationship.getTarget()));

                                String vmlart = relationship.getType();
                                if(vmlart != null) {
                                    // sheetIndex counts only sheets actually added, so sheets are
                                    // numbered 0, 1, 2 in document order among those with a typed
                                    // relationship.
                                    Worksheet worksheet = book.addSheet(sheetIndex++, (com.selnotia.util.SheetSource) null);

                                    worksheet.setName(name, false, false);
                                    worksheet.setState((short) visibility, (com.selnotia.edit.EditRecord) null);

                                    // A sheet whose relationship type is the chartsheet type is
                                    // flagged after creation, with the same name and state
                                    // handling as worksheets.
                                    if(vmlart.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet"))
                                        worksheet.markChartSheet();
                                }
                            }
                        }
                        break;
                    }
                    case workbookProtection:
                        readWorkbookProtection(reader, book);
                        break;
                    case definedNames:
                        readDefinedNames(reader, book);
                        break;
                    case externalReferences:
                        readExternalReferences(reader, book, relationships);
                        break;
                    case pivotCaches:
                        // Pivot cache reading needs this parser, so it is created before
                        // readPivotCaches runs.
                        pivotCacheParser = new PivotCacheParser(this, book);
                        readPivotCaches(reader, book, relationships);
                        break;
                    case calcPr:
                        readCalcPr(reader, book);
                        break;
                    default:
                        break;
                }
            }

            // The path array is in the order of the sheet entries in the workbook part.
            return (String[]) sheetList.toArray((new String[sheetList.size()]));
        } finally {
            // A failure to close the reader is ignored.
            try {
                if(reader != null) {
                    reader.close();
                    reader = null;
                }
            } catch(Exception e) {
                //ignore the exception
            }
        }
    }

    /**
     * Copies calcId, calcOnSave and concurrentCalc into the workbook's calc settings and ignores
     * other attributes.
     */
    private void readCalcPr(com.selnotia.xml.XmlReader reader, Workbook2 book) throws com.selnotia.xml.XmlException, com.selnotia.util.SheetException, FileNotFoundException {
        Workbook2.CalcSettings calc = book.getCalcSettings();

        for(Iterator attributes = reader.attributes().iterator(); attributes.hasNext();) {
            WorkbookAttribute attribute = (WorkbookAttribute) attributes.next();
            switch(attribute) {
                case calcId:
                    calc.calcId = reader.getInt();
                    break;
                case calcOnSave:
                    // calcOnSave is kept both in the calc settings and on the workbook itself.
                    book.calcOnSave = calc.calcOnSave = reader.getBoolean();
                    break;
                case concurrentCalc:
                    calc.concurrentCalc = reader.getBoolean();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies the four version strings into the workbook's FileVersion, unparsed; attributes that
     * are absent leave their fields unchanged.
     */
    private void readFileVersion(com.selnotia.xml.XmlReader reader, Workbook2 book) throws com.selnotia.xml.XmlException, com.selnotia.util.SheetException, FileNotFoundException {
        Workbook2.FileVersion version = book.getFileVersion();

        for(Iterator attributes = reader.attributes().iterator(); attributes.hasNext();) {
            WorkbookAttribute attribute = (WorkbookAttribute) attributes.next();
            switch(attribute) {
                case lastEdited:
                    version.lastEdited = reader.getString();
                    break;
                case lowestEdited:
                    version.lowestEdited = reader.getString();
                    break;
                case rupBuild:
                    version.rupBuild = reader.getString();
                    break;
                case codeName:
                    version.codeName = reader.getString();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Of the workbookPr attributes, only codeName is read, and it is passed to setCodeName.
     */
    private void readWorkbookPr(com.selnotia.xml.XmlReader reader, Workbook2 book) throws com.selnotia.xml.XmlException, com.selnotia.util.SheetException, FileNotFoundException {
        for(Iterator attributes = reader.attributes().iterator(); attributes.hasNext();) {
            WorkbookAttribute attribute = (WorkbookAttribute) attributes.next();
            switch(attribute) {
                case codeName:
                    String name = reader.getString();
                    book.setCodeName(name);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Elements of the workbook part that the reader can produce; readSheetEntries dispatches on
     * them, and sheet is requested through childElements inside sheets.
     */
    public static enum WorkbookElement {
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
     * Attribute names read from the workbook part. Each reading method switches on the few it
     * needs and ignores the rest.
     */
    public static enum WorkbookAttribute {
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

    public static enum StyleAttribute {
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

    public static enum DocPropsElement {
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

    public static enum NameAttribute {
        name
    }
}
