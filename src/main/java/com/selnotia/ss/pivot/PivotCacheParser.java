/*
 * Reads a pivot cache definition element from a spreadsheet package into a PivotCache, and keeps a
 * registry of caches keyed by id. parseCacheDefinition is the entry point. It reads the
 * definition's attributes, passes the cacheSource, cacheFields and calculatedItems children to
 * private helpers, then loads the cache records from a related part through PivotCacheReader
 * before calling completeLoad. Field parsing goes on into shared items, field groups, discrete and
 * range grouping properties and group items, and all of their item elements pass through
 * parseItems. The workbook supplies defined names and sheet names, while the ColorUtil source
 * supplies number formats and decides whether records are read as a stream or as a DOM document.
 */
package com.selnotia.ss.pivot;

import com.selnotia.ooxml.PartStore;
import com.selnotia.ooxml.Relationships;
import com.selnotia.ooxml.XmlUtil;
import com.selnotia.ss.FormulaException;
import com.selnotia.ss.CellRange2;
import com.selnotia.ss.ColorUtil;
import com.selnotia.ss.DefinedName;
import com.selnotia.ss.PartPaths;
import com.selnotia.ss.SheetXmlReader;
import com.selnotia.ss.Workbook2;
import com.selnotia.util.CorruptFileException;
import com.selnotia.util.RangeParser;
import com.selnotia.util.SpreadsheetException;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds the state shared by one parsing session: the number format source, the target workbook and
 * the id-to-cache registry.
 */
public class PivotCacheParser {

    /**
     * Gives number formats by id to parsed fields, and its runtime type picks the record reading
     * path in parseCacheDefinition.
     */
    private final ColorUtil source;
    private final Workbook2 workbook;
    /**
     * Raw map whose keys are the decimal text of a cache id, so addCache(5, c) stores c under "5"
     * and getCache(5) finds it there.
     */
    private final Map cacheMap = new HashMap();

    public PivotCacheParser(ColorUtil source, Workbook2 workbook) {
        this.source = source;
        this.workbook = workbook;
    }

    /**
     * Registers a cache under its id and throws AssertionError if that id is already present, so
     * each id maps to exactly one cache.
     */
    public void addCache(int cacheId, PivotCache pivotCache) {
        if (cacheMap.containsKey(cacheId + "")) throw new AssertionError();
        cacheMap.put(cacheId + "", pivotCache);
    }

    /**
     * Unregisters an id, and requires it to be present: removing an unknown id throws
     * AssertionError instead of doing nothing.
     */
    public void removeCache(int cacheId) {
        if (!cacheMap.containsKey(cacheId + "")) throw new AssertionError();
        cacheMap.remove(cacheId + "");
    }

    /**
     * Returns the cache registered under the id, or null when none was added.
     */
    PivotCache getCache(int cacheId) {
        return (PivotCache) cacheMap.get(cacheId + "");
    }

    /**
     * Fills the given pivotCache from the definition element and returns it. It returns null when
     * the element is null, or when the cache source type is not supported. In that second case the
     * cache has already received its attributes, fields and calculated items. Missing required
     * attributes raise CorruptFileException.
     */
    public PivotCache parseCacheDefinition(PivotCache pivotCache, Element cacheDefinitionNode, Relationships rel, PartStore parts, String folder) throws SpreadsheetException, IOException, SAXException, ParserConfigurationException {
        if (cacheDefinitionNode == null) return null;

        Element cacheSourceNode = null;
        Element cacheFieldsNode = null;
        Element calculatedItemsNode = null;

        // Defaults for optional attributes. refreshedBy, refreshedDate and recordCount start as
        // sentinels (null, NaN, -1) so the check after the attribute reads can tell that they were
        // absent.
        boolean saveData = true;
        boolean enableRefresh = true;
        boolean invalid = false;
        String refreshedBy = null;
        double refreshedDate = Double.NaN;
        int createdVersion = 0;
        int refreshedVersion = 0;
        int minRefreshableVersion = 0;
        int recordCount = -1;
        // Holds a part path, not a numeric id; it stays null when the definition has no
        // relationship id, and then no records are read.
        String cacheId = null;

        //parse attributes
        if (XmlUtil.hasAttributeNS(cacheDefinitionNode, "id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships")) {
            // The relationship id is turned into its target through the relationships, and the
            // target is resolved against the pivot cache folder to give the records part path,
            // which is later looked up with a leading slash.
            cacheId = rel.getTarget(XmlUtil.getAttributeNS(cacheDefinitionNode, "id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships"));
            cacheId = PartPaths.resolve("xl/pivotCache/", cacheId);
        }
        if (XmlUtil.hasAttribute(cacheDefinitionNode, "saveData")) {
            saveData = XmlUtil.getBoolean(cacheDefinitionNode, "saveData");
        }
        if (XmlUtil.hasAttribute(cacheDefinitionNode, "enableRefresh")) {
            enableRefresh = XmlUtil.getBoolean(cacheDefinitionNode, "enableRefresh");
        }
        if (XmlUtil.hasAttribute(cacheDefinitionNode, "invalid")) {
            invalid = XmlUtil.getBoolean(cacheDefinitionNode, "invalid");
        }
        if (XmlUtil.hasAttribute(cacheDefinitionNode, "refreshedBy")) {
            refreshedBy = XmlUtil.getString(cacheDefinitionNode, "refreshedBy");
        }
        if (XmlUtil.hasAttribute(cacheDefinitionNode, "refreshedDate")) {
            refreshedDate = XmlUtil.getDouble(cacheDefinitionNode, "refreshedDate");
        }
        if (XmlUtil.hasAttribute(cacheDefinitionNode, "createdVersion")) {
            createdVersion = XmlUtil.getInt(cacheDefinitionNode, "createdVersion");
        }
        if (XmlUtil.hasAttribute(cacheDefinitionNode, "refreshedVersion")) {
            refreshedVersion = XmlUtil.getInt(cacheDefinitionNode, "refreshedVersion");
        }
        if (XmlUtil.hasAttribute(cacheDefinitionNode, "minRefreshableVersion")) {
            minRefreshableVersion = XmlUtil.getInt(cacheDefinitionNode, "minRefreshableVersion");
        }
        // refreshedBy, refreshedDate and recordCount are required: if any sentinel survives these
        // reads, the next check throws CorruptFileException; a recordCount of 0 is accepted.
        if (XmlUtil.hasAttribute(cacheDefinitionNode, "recordCount")) {
            recordCount = XmlUtil.getInt(cacheDefinitionNode, "recordCount");
        }
        if (refreshedBy == null || Double.isNaN(refreshedDate) || recordCount < 0)
            throw new CorruptFileException();

        //cache
        pivotCache.setSaveData(saveData);
        // All definition attributes are copied onto the cache before the children are parsed, so
        // the helpers below see a cache that already carries them.
        pivotCache.setEnableRefresh(enableRefresh);
        pivotCache.setRefreshedBy(refreshedBy);
        pivotCache.setRefreshedDate(refreshedDate);
        pivotCache.setCreatedVersion(createdVersion);
        pivotCache.setRefreshedVersion(refreshedVersion);
        pivotCache.setMinRefreshableVersion(minRefreshableVersion);
        pivotCache.setRecordCount(recordCount);
        // The invalid flag is assigned straight to the field rather than through a setter like the
        // others.
        pivotCache.invalid = invalid;

        //parse cache source
        boolean success = true;
        // The source result is kept but acted on only after the fields and calculated items are
        // parsed, so an unsupported source still leaves those on the cache before null is
        // returned.
        cacheSourceNode = XmlUtil.getChild(cacheDefinitionNode, "cacheSource");
        if(cacheSourceNode!=null)
        	success = parseCacheSource(pivotCache, cacheSourceNode, rel);
        //parse cache field items
        cacheFieldsNode = XmlUtil.getChild(cacheDefinitionNode, "cacheFields");
        if(cacheFieldsNode!=null)
        	parseCacheFields(pivotCache, cacheFieldsNode);
        //parse calculated items
        calculatedItemsNode = XmlUtil.getChild(cacheDefinitionNode, "calculatedItems");
        if (calculatedItemsNode != null)
        	parseCalculatedItems(pivotCache, calculatedItemsNode);

        // An unsupported source stops here, before any records are read and before completeLoad.
        if (!success)
            return null;
 
		// if records were saved then parse records
		if (cacheId != null) {
			// Records are loaded only when the definition pointed at a records part through its
			// relationship id.
			PivotCacheReader cacheReader = new PivotCacheReader(this);
			// A SheetXmlReader source gets the raw part as a stream together with the workbook;
			// any other source has the part parsed into a DOM document first and its root element
			// read.
			if (source instanceof SheetXmlReader){
				cacheReader.readRecordStream(pivotCache, parts.getPart("/"+cacheId), workbook);
			}
			else {
				Document p = XmlUtil.parse(parts.getPart("/"+cacheId));
				cacheReader.readRecordXml(pivotCache, p.getDocumentElement());
			}
			
		}
		
    	// completeLoad runs only on the success path, after attributes, source, fields, calculated
    	// items and any records are all in place.
    	pivotCache.completeLoad();
        return pivotCache;
    }

    /**
     * Parse cache source
     * @param pivotCache
     * @param cacheSourceNode
     * @param relations
     * @throws SpreadsheetException
     * @throws IOException
     */
    private boolean parseCacheSource(PivotCache pivotCache, Element cacheSourceNode, Relationships relations) throws SpreadsheetException, IOException {
        // Sets up the cache's data source and reports whether its type is supported; the cache
        // must not be null.
        if (pivotCache == null) throw new AssertionError();
        CellRange2 rng = null;
        String sheetname = null;

        // clear data source cache
        pivotCache.setConnectionId((String) null);

        // get cache source type
        if (XmlUtil.hasAttribute(cacheSourceNode, "type")) {
            // A missing type attribute is treated like "worksheet". "external" records the
            // connection id and returns early; any other type returns false.
            String sourceTypeName = XmlUtil.getString(cacheSourceNode, "type");
            if (!sourceTypeName.equalsIgnoreCase("worksheet")) {
                if (sourceTypeName.equalsIgnoreCase("external")) {
                	String connectionId = XmlUtil.getString(cacheSourceNode, "connectionId");
                	pivotCache.setConnectionId(connectionId);
            		// An external source still gets a placeholder source of the first sheet's name
            		// and the range (0,1,0,1), so the workbook must have at least one sheet.
            		pivotCache.setSource(pivotCache.getWorkbook().getSheet(0).getName(), new CellRange2(0,1,0,1));
                    return true;
                } else {
                    return false;//not supported
                }
            }
        }

        // parse worksheet source
        Element worksheetSourceNode = XmlUtil.getChild(cacheSourceNode, "worksheetSource");
        // With no worksheetSource child the method returns true and leaves the source unset, apart
        // from the connection id cleared above.
        if (worksheetSourceNode != null) {
            String cacheId = null;
            // parse worksheetSource attributes
            if (XmlUtil.hasAttribute(worksheetSourceNode, "r:id")) {
                // The relationship id is read by its literal prefixed name "r:id", not through the
                // relationships namespace as the definition's id is.
                cacheId = XmlUtil.getString(worksheetSourceNode, "r:id");
            }
            if (XmlUtil.hasAttribute(worksheetSourceNode, "ref")) {
                String rangeref = XmlUtil.getString(worksheetSourceNode, "ref");
                CellRange2 rng0 = new RangeParser().parse(rangeref);
                // Only the corner coordinates of the parsed range are copied into a new
                // CellRange2.
                rng = new CellRange2(rng0.getFirstRow(), rng0.getFirstCol(), rng0.getLastRow(), rng0.getLastCol());
            }
            if (XmlUtil.hasAttribute(worksheetSourceNode, "sheet")) {
                sheetname = XmlUtil.getString(worksheetSourceNode, "sheet");
                // The source relationship is attached only when a sheet attribute is also present.
                if (cacheId != null) {
                	pivotCache.sourceRelationship = relations.getRelationship(cacheId);
                }
            }
            // A name attribute takes priority over ref and sheet: once it is present the method
            // returns true whether or not the name resolves to a range.
            if (XmlUtil.hasAttribute(worksheetSourceNode, "name")) {
                String name = XmlUtil.getString(worksheetSourceNode, "name");
                DefinedName namedRng = workbook.getDefinedName(name);
                // For a name the workbook does not define, the sheet falls back to the sheet
                // attribute or else the first sheet. The range is the placeholder (0,0,1,1), and
                // the raw name is kept through setSourceName.
                if (namedRng == null){
                    if (sheetname == null) sheetname = workbook.getSheet(0).getName();
                    pivotCache.setSource(sheetname, new CellRange2(0,0,1,1));
                    pivotCache.setSourceName(name);
                    if (cacheId != null) {
                    	pivotCache.sourceRelationship = relations.getRelationship(cacheId);
                	}
					//use a dummy worksheetSource
                	return true;
                }
                // The name's formula text is produced relative to row 0, column 0, in the
                // workbook's configured cell reference style.
                String nameVal = namedRng.getFormula(workbook, 0, 0, workbook.getOptions().getCellReferenceStyle());
                if (nameVal != null) {
                    // Only a plain sheet-qualified reference sets the source. For example
                    // "Data!A1:C10" has no "(" and a "!" at index 4, which gives sheet "Data" and
                    // range "A1:C10". A function formula containing "(" leaves the source
                    // unchanged, but the defined name is still recorded.
                    int p = nameVal.indexOf("(");
                    int q = nameVal.indexOf("!");
                    if (p == -1 && q != -1) {
                        String _sheetname = nameVal.substring(0, q);
                        String _rng = nameVal.substring(q + 1);
                        CellRange2 rng0 = new RangeParser().parse(_rng);
                        pivotCache.setSource(_sheetname, new CellRange2(rng0.getFirstRow(), rng0.getFirstCol(), rng0.getLastRow(), rng0.getLastCol()));
                    }
                    pivotCache.setSourceDefinedName(namedRng);
                }
                return true;
            }
            
            // Without a name, both ref and sheet are needed to locate the data; lacking either,
            // the source counts as unsupported.
            if (rng == null || sheetname == null)
                return false;

            // A rejected sheet or range from setSource is reported as a corrupt file.
            try {
            	pivotCache.setSource(sheetname, rng);
            } catch (SpreadsheetException ex) {
                throw new CorruptFileException();
            }
        }
        return true;
    }

    /**
     * Parse calculated items
     * @param pivotCache
     * @param calculatedItemsNode
     * @throws IOException 
     */
    private void parseCalculatedItems(PivotCache pivotCache, Element calculatedItemsNode) throws CorruptFileException, IOException {
        // Adds one calculated item per calculatedItem child, each with its pivot areas and an
        // optional formula; the cache must not be null.
        if (pivotCache == null) throw new AssertionError();

        int count = -1;
        if (XmlUtil.hasAttribute(calculatedItemsNode, "count")) {
            count = XmlUtil.getInt(calculatedItemsNode, "count");
        }
        // The count attribute is required and must be non-negative, else CorruptFileException.
        if (count < 0)
            throw new CorruptFileException();

        // One PivotAreaReader is shared by every calculated item in this element.
        PivotAreaReader pivotareaReader =new PivotAreaReader();
        //parse calculatedItem
        NodeList calculatedItemNodes = XmlUtil.getChildren(calculatedItemsNode, "calculatedItem");
        if (calculatedItemNodes!=null){
            for (int i = 0; i < calculatedItemNodes.getLength(); i++) {
            	Element calculatedItemNode = (Element)calculatedItemNodes.item(i);
            	// Null entries are skipped so the remaining items are still added.
            	if (calculatedItemNode == null)
            		continue;
            
                try {
                    String formula = null;
                    if (XmlUtil.hasAttribute(calculatedItemNode, "formula")) {
                        formula = XmlUtil.getString(calculatedItemNode, "formula");
                    }
                    
                    //parse pivotArea
                    PivotCache.CalculatedItem cal = pivotCache.addCalculatedItem();
                    // The item is added to the cache before its pivot areas are read, so an item
                    // with no formula still appears in the cache, carrying only its areas.
                    NodeList pivotareas = XmlUtil.getChildren(calculatedItemNode, "pivotArea");
                    for(int j=0;j<pivotareas.getLength();j++){
                    	Element pivotareaNode = (Element)pivotareas.item(j);
                    	pivotareaReader.read(cal.getPivotArea(), pivotareaNode);
                    }
                    
                	// An empty formula attribute is treated like an absent one and leaves the item
                	// without a formula.
                	if (formula != null && formula.length()>0)
                		cal.setFormula(formula);
                } catch (SpreadsheetException ex) {
                    // Errors from pivot area reading or formula setting are wrapped as
                    // CorruptFileException, which ends the whole definition parse.
                    throw new CorruptFileException(ex);
                }
                
            }
        }
    }

    /**
     * Parse cache fields definition
     * @param pivotCache
     * @param cacheFieldsNode
     * @throws IOException 
     */
    private void parseCacheFields(PivotCache pivotCache, Element cacheFieldsNode) throws CorruptFileException, IOException {
        // Adds one PivotField per cacheField child in document order, setting its formula, number
        // format, shared items and grouping. It also maintains the cache's database field index.
        int count = -1;

        String fieldName = null;
        int numFmtId = -1;
        boolean databaseField = true;
        String formula = null;
        int dataFieldIndex = -1;
        int index = 0;

        // parse cache fields attributes
        if (XmlUtil.hasAttribute(cacheFieldsNode, "count")) {
            count = XmlUtil.getInt(cacheFieldsNode, "count");
        }
        // The count attribute is required and must be non-negative, else CorruptFileException.
        if (count < 0) throw new CorruptFileException();

        // parse cache field definitions
        NodeList cacheFieldNodes = XmlUtil.getChildren(cacheFieldsNode, "cacheField");
        if (cacheFieldNodes!=null){
            for (int i = 0; i < cacheFieldNodes.getLength(); i++) {
            	Element cacheFieldNode = (Element)cacheFieldNodes.item(i);

            	if (XmlUtil.hasAttribute(cacheFieldNode, "name")) {
                    fieldName = XmlUtil.getString(cacheFieldNode, "name");
                }
                if (XmlUtil.hasAttribute(cacheFieldNode, "numFmtId")) {
                    numFmtId = XmlUtil.getInt(cacheFieldNode, "numFmtId");
                }

                //parse attributes
                databaseField = true;
                if (XmlUtil.hasAttribute(cacheFieldNode, "databaseField")) {
                    databaseField = XmlUtil.getBoolean(cacheFieldNode, "databaseField");
                    // The first field that has a databaseField attribute, whether true or false,
                    // fixes the database field index at the current value of index. After that the
                    // index never changes.
                    if (dataFieldIndex < 0) { // save first data field index
                        dataFieldIndex = index;
                        pivotCache.setDatabaseFieldIndex(dataFieldIndex);
                    }
                }
                formula = null;
                if (XmlUtil.hasAttribute(cacheFieldNode, "formula")) {
                    formula = XmlUtil.getString(cacheFieldNode, "formula");
                }

                // A field lacking name or numFmtId at this point is corrupt.
                if (fieldName == null || numFmtId < 0) //required
                    throw new CorruptFileException();

                // Until a databaseField attribute is seen, index counts fields and is pushed to
                // the cache after each one. For fields A, B and then C with databaseField="0", A
                // sets 1, B sets 2, and at C the index stays fixed at 2. With no such attribute
                // the final value is the number of fields.
                if (dataFieldIndex < 0) {
                    index++;
                    pivotCache.setDatabaseFieldIndex(index);
                }

                // A field becomes calculated exactly when it has a formula attribute, so only
                // those fields go on to have their formula compiled.
                PivotField f = pivotCache.addField(fieldName, formula != null);
                if (f.isCalculated()) {
                    try {
						// A formula that fails to parse is reported as a corrupt file, with the
						// FormulaException as its cause.
						f.setFormula(formula);
					} catch (FormulaException ez) {
						throw new CorruptFileException(ez);
					}
                }

                // numFmtId is resolved to a number format through the source.
                f.setNumberFormat(source.getNumberFormat(numFmtId));

                //parse cached shared items
                Element sharedItemsNode = XmlUtil.getChild(cacheFieldNode, "sharedItems");
                // Shared items are parsed before the field group so grouping can refer to the
                // field's already loaded items.
                if (sharedItemsNode != null)
                    parseSharedItems(f, sharedItemsNode);

                //parse field group
                Element fieldGroupNode = XmlUtil.getChild(cacheFieldNode, "fieldGroup");
                // The databaseField flag read for this field is passed on so the group base can be
                // checked against it.
                if (fieldGroupNode != null)
                	parseFieldGroup(pivotCache, f, fieldGroupNode, databaseField);
            }
        }
    }

    /**
     * Parse shared items for cache field definitions
     * @param field
     * @param sharedItemsNode
     * @throws IOException 
     */
    private void parseSharedItems(PivotField field, Element sharedItemsNode) throws CorruptFileException, IOException {
        // count defaults to 0, so a sharedItems element with no count is expected to yield no
        // items.
        int count = 0;

        //defaults
        field.setContainsSemiMixedTypes(true);
        // These defaults are applied before the attributes, so an absent attribute takes the value
        // set here and not one from an earlier parse.
        field.setContainsNonDate(true);
        field.setContainsDate(false);
        field.setContainsString(true);
        field.setContainsBlank(false);
        field.setContainsMixedTypes(false);
        field.setContainsNumber(false);
        field.setContainsInteger(false);

        // parse attributes
        if (XmlUtil.hasAttribute(sharedItemsNode, "containsSemiMixedTypes")) {
            field.setContainsSemiMixedTypes(XmlUtil.getBoolean(sharedItemsNode, "containsSemiMixedTypes"));
        }
        if (XmlUtil.hasAttribute(sharedItemsNode, "containsNonDate")) {
            field.setContainsNonDate(XmlUtil.getBoolean(sharedItemsNode, "containsNonDate"));
        }
        if (XmlUtil.hasAttribute(sharedItemsNode, "containsDate")) {
            field.setContainsDate(XmlUtil.getBoolean(sharedItemsNode, "containsDate"));
        }
        if (XmlUtil.hasAttribute(sharedItemsNode, "containsString")) {
            field.setContainsString(XmlUtil.getBoolean(sharedItemsNode, "containsString"));
        }
        if (XmlUtil.hasAttribute(sharedItemsNode, "containsBlank")) {
            field.setContainsBlank(XmlUtil.getBoolean(sharedItemsNode, "containsBlank"));
        }
        if (XmlUtil.hasAttribute(sharedItemsNode, "containsMixedTypes")) {
            field.setContainsMixedTypes(XmlUtil.getBoolean(sharedItemsNode, "containsMixedTypes"));
        }
        if (XmlUtil.hasAttribute(sharedItemsNode, "containsNumber")) {
            field.setContainsNumber(XmlUtil.getBoolean(sharedItemsNode, "containsNumber"));
        }
        if (XmlUtil.hasAttribute(sharedItemsNode, "containsInteger")) {
            field.setContainsInteger(XmlUtil.getBoolean(sharedItemsNode, "containsInteger"));
        }
        if (XmlUtil.hasAttribute(sharedItemsNode, "minDate")) {
            field.setMinDate(XmlUtil.getCalendar(sharedItemsNode, "minDate"));
        }
        if (XmlUtil.hasAttribute(sharedItemsNode, "maxDate")) {
            field.setMaxDate(XmlUtil.getCalendar(sharedItemsNode, "maxDate"));
        }
        if (XmlUtil.hasAttribute(sharedItemsNode, "minValue")) {
            field.setMinValue(XmlUtil.getDouble(sharedItemsNode, "minValue"));
        }
        if (XmlUtil.hasAttribute(sharedItemsNode, "maxValue")) {
            field.setMaxValue(XmlUtil.getDouble(sharedItemsNode, "maxValue"));
        }
        if (XmlUtil.hasAttribute(sharedItemsNode, "count")) {
            count = XmlUtil.getInt(sharedItemsNode, "count");
        }

        //parse items
        if (count > 0) {
            // Item children are read only when a positive count is declared; with count 0 any
            // child items are ignored.
            parseItems(field, sharedItemsNode);
        }
        // The field's item count must equal the declared count, else AssertionError. With count 3,
        // exactly three recognised item elements must have been added; with count 0 the field must
        // already report none.
        if (field.getItemCount() != count)
            throw new AssertionError();
        // The declared count is stored back as the field's item count once it has matched.
        field.setItemCount(count);
    }

    /**
     * Parse items
     * @param field
     * @param sharedItemsNode
     * @throws IOException 
     */
    private void parseItems(PivotField field, Element sharedItemsNode) throws CorruptFileException, IOException {
        // Appends each recognised item element to the field in document order, then finalises it.
        // It is shared by shared items and group items.
        NodeList nodes = sharedItemsNode.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // Text and other non-element children are skipped, and element names are matched
            // without regard to case; names other than n, s, d, b, m and e are ignored.
            if (node instanceof Element) {
                Element itemNode = (Element) node;
                String nodeName = node.getNodeName();
                if (nodeName.equalsIgnoreCase("n")) {
                    // NaN marks a missing value, so a number item without v is corrupt.
                    double v = Double.NaN;
                    if (XmlUtil.hasAttribute(itemNode, "v")) {
                        v = XmlUtil.getDouble(itemNode, "v");
                    }

                    if (Double.isNaN(v)) {
                    	throw new CorruptFileException();
                    }
                    field.addNumberItem(v);
                } else if (nodeName.equalsIgnoreCase("s")) {
                    String v = null;
                    boolean formula = false;
                    if (XmlUtil.hasAttribute(itemNode, "v")) {
                        v = XmlUtil.getString(itemNode, "v");
                    }
                    if (XmlUtil.hasAttribute(itemNode, "f")) {
                        // The f attribute marks the string as a formula item instead of a literal
                        // string.
                        formula = XmlUtil.getBoolean(itemNode, "f");
                    }

                    if (v == null) {
                    	throw new CorruptFileException();
                    }
                    if (formula) {
                    	field.addFormulaItem(v);
                    } else {
                    	field.addStringItem(v);
                    }
                } else if (nodeName.equalsIgnoreCase("d")) {
                    Calendar v = null;
                    if (XmlUtil.hasAttribute(itemNode, "v")) {
                        v = XmlUtil.getCalendar(itemNode, "v");
                    }

                    if (v == null){
                    	throw new CorruptFileException();
                    }
                    field.addDateItem(v);
                } else if (nodeName.equalsIgnoreCase("b")) {
                    boolean v = false;
                    v = XmlUtil.getBoolean(itemNode, "v");
                    field.addBooleanItem(v);
                } else if (nodeName.equalsIgnoreCase("m")) {
                    // A missing item carries no value and needs no attribute.
                    field.addMissingItem();
                } else if (nodeName.equalsIgnoreCase("e")) {
                    short v = 0;
                    // An error item's text is mapped to a short code through parseErrorCode; a
                    // null text is corrupt.
                    String errcode = XmlUtil.getString(itemNode, "v");
                    if (errcode == null)
                    	throw new CorruptFileException();
                    v = parseErrorCode(errcode);
					field.addErrorItem(v);
                }
            }
        }
        // finishItems runs once every item is added, and item flags are updated only after that.
        field.finishItems();
        field.updateItemFlags();
    }

    /**
     * Maps error text to a code, ignoring case: #NULL! 0, #DIV/0! 1, #VALUE! 2, #REF! 3, #NAME? 4,
     * #NUM! 5, #N/A 6. Null and any unknown text also give 0, the same as #NULL!.
     */
    public short parseErrorCode(String errcode) {
    	if (errcode == null)
                return 0;
    	
        if (errcode.equalsIgnoreCase("#NULL!")) return 0;
        if (errcode.equalsIgnoreCase("#DIV/0!")) return 1;
        if (errcode.equalsIgnoreCase("#VALUE!")) return 2;
        if (errcode.equalsIgnoreCase("#REF!")) return 3;
        if (errcode.equalsIgnoreCase("#NAME?")) return 4;
        if (errcode.equalsIgnoreCase("#NUM!")) return 5;
        if (errcode.equalsIgnoreCase("#N/A")) return 6;

        return 0;
    }

    /**
     * Parse field group
     * @param pivotCache
     * @param field
     * @param fieldGroupNode
     * @param databaseField
     * @throws IOException 
     */
    private void parseFieldGroup(PivotCache pivotCache, PivotField field, Element fieldGroupNode, boolean databaseField) throws CorruptFileException, IOException {
        // Reads grouping settings into the field; the field must not be null.
        if (field == null) throw new AssertionError();

        // -1 marks an absent par or base, meaning there is no parent group and the field is its
        // own base.
        int par = -1;
        int base = -1;
        if (XmlUtil.hasAttribute(fieldGroupNode, "par")) {
            par = XmlUtil.getInt(fieldGroupNode, "par");
        }
        if (XmlUtil.hasAttribute(fieldGroupNode, "base")) {
            base = XmlUtil.getInt(fieldGroupNode, "base");
        }
        // v is true when the field is its own base, either because no base is given or because the
        // base equals the field's index. It must agree with databaseField. For example, base=2 on
        // a field with index 2 needs databaseField true, while base=0 on that field needs it
        // false.
        boolean v = base < 0 || base == field.getIndex();
        if (v != databaseField)
            throw new AssertionError();

        //link base field
        PivotField baseField = v ? field : pivotCache.getField(base);
        // The field stays groupable only if its base field is neither grouped nor has group items.
        // When v is false the base is looked up by its non-negative index in the cache.
        field.setGroupable(!(baseField.isGrouped() || baseField.hasGroupItems()));
        // Any non-negative par means the field has a parent group, and both indices are stored as
        // read.
        field.setHasParentGroup(par >= 0);
        field.setGroupFields(par, base);

        //parse discrete pr
        Element discretePrNode = XmlUtil.getChild(fieldGroupNode, "discretePr");
        if (discretePrNode != null) {
            // discretePr is accepted only on a discrete group field and rangePr only on a
            // non-discrete one; a mismatch throws AssertionError.
            if (!field.isDiscreteGroup())
                throw new AssertionError();
            parseDiscretePr(field, discretePrNode);
        }
        //parse range pr
        Element rangePrNode = XmlUtil.getChild(fieldGroupNode, "rangePr");
        if (rangePrNode != null) {
            if (field.isDiscreteGroup())
                throw new AssertionError();
            parseRangePr(field, rangePrNode);
        }
        //parse group items
        Element groupItemsNode = XmlUtil.getChild(fieldGroupNode, "groupItems");
        // Group items are read last, after discrete or range properties are set, because their
        // count check depends on the field's discrete state.
        if (groupItemsNode != null) {
            parseGroupItems(field, groupItemsNode);
        }
    }

    /**
     * Parse discrete pr
     * @param field
     * @param discretePrNode
     * @throws IOException 
     */
    private void parseDiscretePr(PivotField field, Element discretePrNode) throws CorruptFileException, IOException {
        // Reads the x children's v values into the field's discrete item array.
        int count = -1;
        if (XmlUtil.hasAttribute(discretePrNode, "count")) {
            count = XmlUtil.getInt(discretePrNode, "count");
        }
        // The count attribute is required and must be non-negative.
        if (count < 0) throw new CorruptFileException();
        //parse x items
        NodeList xNodes = XmlUtil.getChildren(discretePrNode, "x");
        // The array holds at most count entries. With count 3 and five x elements, the array has
        // length 3, and the fourth and fifth values are still checked but not stored. With fewer x
        // elements than count, the array is shorter than count.
        int[] xs = new int[Math.min(count, xNodes.getLength())];
        int i = 0;
        for (int ii = 0; ii < xNodes.getLength(); ii++) {
            Element xNode = (Element) xNodes.item(ii);
            if (xNode == null) continue;

            int x = -1;
            if (XmlUtil.hasAttribute(xNode, "v")) {
                x = XmlUtil.getInt(xNode, "v");
            }
            // A missing or negative v is corrupt, even for x elements beyond the stored length.
            if (x < 0) throw new CorruptFileException();
            if (i < xs.length) xs[i++] = x;
        }
        field.setDiscreteItems(xs);
    }

    /**
     * Parse range pr
     * @param field
     * @param rangePrNode
     * @throws IOException 
     */
    private void parseRangePr(PivotField field, Element rangePrNode) throws CorruptFileException, IOException {
        // Defaults of automatic start and end and an interval of 1.0 are set before the
        // attributes, so absent attributes keep them. groupBy is set only when present.
        field.setAutoStart(true);
        field.setAutoEnd(true);
        field.setGroupInterval(1.0);

        //parse attributes
        if (XmlUtil.hasAttribute(rangePrNode, "autoStart")) {
            field.setAutoStart(XmlUtil.getBoolean(rangePrNode, "autoStart"));
        }
        if (XmlUtil.hasAttribute(rangePrNode, "autoEnd")) {
            field.setAutoEnd(XmlUtil.getBoolean(rangePrNode, "autoEnd"));
        }
        if (XmlUtil.hasAttribute(rangePrNode, "groupBy")) {
            // The groupBy text is turned into a numeric unit through parseTimeUnit.
            field.setGroupBy(parseTimeUnit(XmlUtil.getString(rangePrNode, "groupBy")));
        }
        if (XmlUtil.hasAttribute(rangePrNode, "startDate")) {
            field.setStartDate(XmlUtil.getCalendar(rangePrNode, "startDate"));
        }
        if (XmlUtil.hasAttribute(rangePrNode, "endDate")) {
            field.setEndDate(XmlUtil.getCalendar(rangePrNode, "endDate"));
        }
        if (XmlUtil.hasAttribute(rangePrNode, "startNum")) {
            field.setStartNum(XmlUtil.getDouble(rangePrNode, "startNum"));
        }
        if (XmlUtil.hasAttribute(rangePrNode, "endNum")) {
            field.setEndNum(XmlUtil.getDouble(rangePrNode, "endNum"));
        }
        if (XmlUtil.hasAttribute(rangePrNode, "groupInterval")) {
            field.setGroupInterval(XmlUtil.getDouble(rangePrNode, "groupInterval"));
        }
    }

    /**
     * Parse group by unit
     * @param group
     * @return short
     */
    private short parseTimeUnit(String group) {
    	// Maps group unit text to a code, ignoring case: range 0, seconds 1, minutes 2, hours 3,
    	// days 4, months 5, quarters 6, years 7. Null and unknown text also give 0, the same as
    	// range.
    	if (group != null){
	        if (group.equalsIgnoreCase("range")) {
	            return 0;
	        } else if (group.equalsIgnoreCase("seconds")) {
	            return 1;
	        } else if (group.equalsIgnoreCase("minutes")) {
	            return 2;
	        } else if (group.equalsIgnoreCase("hours")) {
	            return 3;
	        } else if (group.equalsIgnoreCase("days")) {
	            return 4;
	        } else if (group.equalsIgnoreCase("months")) {
	            return 5;
	        } else if (group.equalsIgnoreCase("quarters")) {
	            return 6;
	        } else if (group.equalsIgnoreCase("years")) {
	            return 7;
	        }
    	}

        return 0;
    }

    /**
     * Parse group items
     * @param field
     * @param groupItemsNode
     * @throws IOException 
     */
    private void parseGroupItems(PivotField field, Element groupItemsNode) throws CorruptFileException, IOException {
        // count stays -1 when absent, and the checks below then require the relevant item count to
        // equal -1.
        int count = -1;
        // parse attributes
        if (XmlUtil.hasAttribute(groupItemsNode, "count")) {
            count = XmlUtil.getInt(groupItemsNode, "count");
        }
        // Group items are read with the same item parser as shared items and are added to the same
        // field.
        parseItems(field, groupItemsNode);
        // A non-discrete group is checked against the field's group item count, and a discrete
        // group against its overall item count; a mismatch throws AssertionError.
        if (!field.isDiscreteGroup() && field.getGroupItemCount() != count)
            throw new AssertionError();
        if (field.isDiscreteGroup() && field.getItemCount() != count)
            throw new AssertionError();
    }
}
