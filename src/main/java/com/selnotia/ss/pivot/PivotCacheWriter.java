/*
 * Writes a pivot cache definition in one of two forms: XML text through writeDefinition, or binary
 * records through writeBinaryDefinition. Each entry point first stores the cache's calculated-item
 * count in a field that the calculated-item step reads later. When the cache has records, it then
 * creates a separate records part and registers a relationship to it. Both paths walk the cache in
 * the same order: source, then fields with their shared items and groups, then calculated items.
 * Both return the relationships for the caller to store, and the workbook supplies the date system
 * applied to dated values.
 */
package com.selnotia.ss.pivot;

import com.selnotia.opc.PackageWriter;
import com.selnotia.opc.Relationship;
import com.selnotia.opc.Relationships;
import com.selnotia.ss.CellFormula;
import com.selnotia.ss.CellRange2;
import com.selnotia.ss.DefinedName;
import com.selnotia.ss.TextUtil;
import com.selnotia.ss.Workbook2;
import com.selnotia.ss.XlsbWriter;
import com.selnotia.util.TextBuilder;
import com.selnotia.util.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Calendar;

public class PivotCacheWriter {
    /**
     * Supplies the date system used to convert item dates and the grouped min/max dates.
     */
    private final Workbook2 workbook;
    /**
     * Set at the start of each public write method and read by writeCalculatedItems and
     * writeBinaryCalculatedItems, so those must run later within the same call.
     */
    private int calcItemCount;

    public PivotCacheWriter(Workbook2 workbook) {
        this.workbook = workbook;
    }

    // Pushes the buffered text to the stream after every 1000 writes
    class FlushingStringWriter extends StringWriter {
        OutputStream out;
        /**
         * Counts write(String) calls since the last flush and is reset to zero before each flush.
         */
        int writeCount;

        @Override
        public void write(String str) {
            super.write(str);
            writeCount++;
            // The test is strictly greater than 1000, so a flush happens on the 1001st call after
            // a reset. Text still buffered after the last flush stays in the buffer;
            // writeDefinition writes it itself once the records writer returns.
            if (writeCount > 1000) {
                try {
                    writeCount = 0;
                    // The length is read before encoding so that exactly the characters just sent
                    // are removed, which leaves the buffer empty for the next batch.
                    int length = getBuffer().length();
                    out.write(toString().getBytes("UTF-8"));
                    getBuffer().delete(0, length);
                } catch (IOException e) {
                    // The IOException is wrapped because the overridden StringWriter.write(String)
                    // cannot declare a checked exception.
                    throw new UncheckedIOException(e);
                }
            }
        }

        FlushingStringWriter(OutputStream out) {
            this.out = out;
        }
    }

    /**
     * Builds the start tag piece by piece: namespaces, an optional r:id, then the flag and version
     * attributes. It closes the tag and appends the child sections. As a side effect it writes the
     * complete records part before any flag attribute is added.
     */
    public Relationships writeDefinition(PivotCache cache, StringWriter sw, PackageWriter parts) throws IOException {
        XmlWriter writer = new XmlWriter(sw);
        // Must be set before writeCalculatedItems runs near the end of this method.
        calcItemCount = cache.getCalculatedItemCount();
        writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        writer.write("<pivotCacheDefinition xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"");
        //复制Relationships，两者共享相同的Rel
        Relationships rels = new Relationships();
        // The cache's existing relationship is copied in under its own id, so an r:id written
        // later for the source still resolves. The records relationship then takes the next id
        // from this same set.
        Relationship r = cache.relationship;
        if (r != null) {
            rels.add(r.getId(), r);
        }
        if (cache.hasRecords()) {
            // The part index is one-based, so a cache at index 0 gets pivotCacheRecords1.xml under
            // xl/pivotCache/.
            String recordsName = "pivotCacheRecords" + (cache.getIndex() + 1) + ".xml";
            String rid = rels.nextId();
            rels.add(rid, new Relationship(recordsName,
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords"));

            // Written into the still-open start tag, before the records part is produced, so the
            // attribute order does not depend on the records output.
            writer.write(" r:id=\"" + rid + "\"");
            String partUri = "xl/pivotCache/" + recordsName;
            PivotCacheRecordsWriter recordsWriter = new PivotCacheRecordsWriter();
            OutputStream out = parts.createPart(partUri,
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.pivotCacheRecords+xml");
            // The records XML goes through the flushing writer, so a large cache reaches the part
            // stream in batches instead of building up as one string.
            FlushingStringWriter strw = new FlushingStringWriter(out);
            recordsWriter.write(cache, strw);
            // Writes whatever the flushing writer still holds after its last batch. Without this
            // step the tail of the records XML would never reach the part.
            out.write(strw.toString().getBytes("UTF-8"));
        }
        if (cache.invalid) {
            writer.writeAttribute("invalid", true);
        }
        if (!cache.isSaveData()) {
            writer.writeAttribute("saveData", false);
        }
        // refreshOnLoad is requested only for a valid cache; an invalid cache gets the invalid
        // attribute instead.
        if (!cache.invalid) {
            writer.writeAttribute("refreshOnLoad", true, false);
        }
        // A source type that sourceTypeName cannot name turns refresh off; writeCacheSource writes
        // such a source's type as worksheet.
        if (isUnknownSourceType(cache)) {
            writer.writeAttribute("enableRefresh", false);
        }
        // String.valueOf turns the value, null included, into text before it is escaped.
        writer.write(" refreshedBy=\"" + TextUtil.escapeXml(String.valueOf(cache.getRefreshedBy())) + "\"");
        writer.write(" refreshedDate=\"" + cache.getRefreshedDate() + "\"");
        writer.write(" createdVersion=\"" + cache.getCreatedVersion() + "\"");
        writer.write(" refreshedVersion=\"" + cache.getRefreshedVersion() + "\"");
        writer.write(" minRefreshableVersion=\"" + cache.getMinRefreshableVersion() + "\"");
        writer.write(" recordCount=\"" + cache.getRecordCount() + "\"");

        // Closes the start tag. The children follow in a fixed order: source, fields, calculated
        // items.
        writer.write(" >");
        writeCacheSource(cache, writer);
        writeCacheFields(cache, writer);
        writeCalculatedItems(cache, writer);

        writer.write("</pivotCacheDefinition>");
        return rels;
    }

    /**
     * True when the type code has no name, that is, any code outside 0 to 4.
     */
    private boolean isUnknownSourceType(PivotCache cache) {
        String stype = sourceTypeName(cache.getSourceType());
        if (stype == null) {
            return true;
        }
        return false;
    }

    /**
     * Codes 0 and 3 both map to worksheet. Any other code returns null, which isUnknownSourceType
     * treats as unknown.
     */
    private String sourceTypeName(int type) {
        switch (type) {
            case 0:
                return "worksheet";
            case 1:
                return "external";
            case 2:
                return "consolidation";
            case 3:
                return "worksheet";
            case 4:
                return "scenario";
        }
        return null;
    }

    /**
     * Writes the cacheSource element. Its type attribute comes from the source type or the
     * connection. Only worksheet codes 0 and 3 without a connection get a worksheetSource child.
     */
    private void writeCacheSource(PivotCache cache, XmlWriter writer) throws IOException {
        writer.write("<cacheSource ");

        int type = cache.getSourceType();
        String stype = sourceTypeName(type);
        String connectionId = cache.getConnectionId();
        // An unknown code falls back to worksheet for the attribute only. The switch below still
        // branches on the raw code, so such a source gets no worksheetSource child.
        if (isUnknownSourceType(cache)) {
            stype = "worksheet";
        }
        // A connection id takes precedence over the type code. A worksheet-coded cache with a
        // connection is therefore written as external, and the break in the worksheet case then
        // leaves out its worksheetSource.
        if (connectionId != null) {
            writer.write("type=\"external\" " + "connectionId=\"" + connectionId + "\">");
        } else {
            writer.write("type=\"" + stype + "\">");
        }
        switch (type) {
            case 0:
            case 3: {

                if (connectionId != null) {
                    break;
                }
                Relationship r = null;
                DefinedName range = cache.getSourceDefinedName();
                // Worksheet sources are chosen in this order: the defined name, then the plain
                // source name with an optional r:id, then an explicit ref and sheet.
                if (range != null) {
                    writer.write("<worksheetSource name=\"" + range.getName() + "\"/>");
                    break;
                } else {
                    String sname = cache.getSourceName();
                    r = cache.relationship;
                    if (sname != null) {
                        writer.write("<worksheetSource name=\"" + sname + "\"");
                        if (r != null) {
                            writer.write(" r:id=\"" + r.getId() + "\"");
                        }
                        writer.write("/>");
                        break;
                    }

                    // Reached only when there is neither a defined name nor a source name, so
                    // getSourceRange must be non-null here or toString throws.
                    writer.write("<worksheetSource ");
                    //字段范围
                    String sref = cache.getSourceRange().toString();
                    writer.write("ref=\"" + sref + "\" ");
                    //sheet that the reference refers to
                    String sheet = cache.getSourceSheet();
                    writer.write("sheet=\"" + TextUtil.escapeXml(sheet) + "\"");
                    if (r != null) {
                        writer.write(" r:id=\"" + r.getId() + "\"");
                    }
                    writer.write(">");
                    writer.write("</worksheetSource>");
                }
                break;
            }
            default: {
                //无关参数
                break;
            }
        }
        writer.write("</cacheSource>");
    }

    /**
     * The count attribute and the number of cacheField children both come from one getFieldCount
     * call, so they always agree.
     */
    private void writeCacheFields(PivotCache cache, XmlWriter writer) throws IOException {
        //<cacheFields><cacheField>...</cacheField></cacheFields>
        writer.write("<cacheFields ");
        //字段数目
        int count = cache.getFieldCount();
        String scount = String.valueOf(count);
        writer.write("count=\"" + scount + "\">");
        //子节点
        for (int i = 0; i < count; i++) {
            CacheField field = cache.getField(i);
            writeCacheField(field, writer);
        }
        writer.write("</cacheFields>");
    }

    /**
     * Writes one cacheField element. Its attributes are the escaped name, a number format id and
     * an optional formula. Its content holds shared items and/or a fieldGroup, depending on
     * whether the field is grouped and whether it has items of its own.
     */
    private void writeCacheField(CacheField field, XmlWriter writer) throws IOException {
        // prepare is called before any property is read, so every check below sees the field after
        // preparation.
        field.prepare();
        writer.write("<cacheField ");
        //字段名称
        String fname = field.getName().toString();
        writer.write("name=\"" + TextUtil.escapeXml(fname) + "\" ");
        //格式
        int forat = 0;
        // A field without a number format is written with numFmtId 0.
        if (field.getNumberFormat() != null) {
            forat = field.getNumberFormat().getLegacyNewIndex();
        }
        writer.write("numFmtId=\"" + forat + "\" ");
        //公式
        if (field.isFormulaField()) {
            String f = field.getFormula();
            writer.write("formula=\"" + TextUtil.escapeXml(String.valueOf(f)) + "\" ");
        }

        //如果cacheField.formula属性存在，则数据库字段属性为false。
        //如果cacheField.fieldGroup存在且只有discretePr而没有sharedItems，则数据库字段属性为false。
        if (field.isFormulaField() || (field.isGrouped() && !field.hasOwnItems())) {
            writer.write("databaseField=\"0\" ");
        }

        writer.write(">");
        //缓存项
        if (!field.isGrouped() || field.hasOwnItems()) {
            writeSharedItems(field, writer);
        }
        //<fieldGroup>
        if (field.isGrouped()) {
            writeFieldGroup(field, writer);
        }
        writer.write("</cacheField>");
    }

    /**
     * Writes the fieldGroup element. par is written only when a parent group exists. The base
     * attribute and the child elements depend on three cases: discrete with own items, discrete
     * without own items, and range.
     */
    private void writeFieldGroup(CacheField field, XmlWriter writer) throws IOException {
        writer.write("<fieldGroup ");
        //父级组：
        if (field.hasParentGroup()) {
            int npar = field.getParentGroupIndex();
            writer.write("par=\"" + (npar) + "\" ");
        }
        // Date or number fields take base from getBaseIndex. Other fields take getGroupBaseIndex,
        // except a discrete field with its own items, which gets no base attribute at all.
        if (field.containsDate() || field.containsNumber()) {
            int base = field.getBaseIndex();
            writer.write("base=\"" + base + "\" ");
        } else {
            if (!field.isDiscreteGroup() || !field.hasOwnItems()) {
                int base = field.getGroupBaseIndex();
                writer.write("base=\"" + base + "\" ");
            }
        }
        writer.write(">");

        // A discrete group without own items gets discretePr, and a range group gets rangePr. A
        // discrete group with its own items gets neither, and no groupItems either, so its
        // fieldGroup holds only attributes.
        if (field.isDiscreteGroup() && !field.hasOwnItems()) {
            writeDiscretePr(field, writer);
        } else if (!field.isDiscreteGroup()) {
            writeRangePr(field, writer);
        }
        if (!field.isDiscreteGroup() || !field.hasOwnItems()) {
            writeGroupItems(field, writer);
        }
        writer.write("</fieldGroup>");
    }

    /**
     * Discrete groups list the field's own items through getItem, while range groups list
     * getGroupItem entries. The AssertionError marks the discrete-with-own-items case, which
     * writeFieldGroup never passes in.
     */
    private void writeGroupItems(CacheField field, XmlWriter writer) throws IOException {
        writer.write("<groupItems ");
        if (field.isDiscreteGroup()) {
            if (field.hasOwnItems()) {
                throw new AssertionError();
            } else {
                int count = field.getItemCount();
                String scount = String.valueOf(count);
                writer.write("count=\"" + scount + "\" >");
                for (int i = 0; i < count; i++) {
                    CacheItem sourceItem = field.getItem(i);
                    writeSharedItem(sourceItem, writer);
                }
            }
        } else {
            int count = field.getGroupItemCount();
            String scount = String.valueOf(count);
            writer.write("count=\"" + scount + "\" >");
            for (int i = 0; i < count; i++) {
                CacheItem group = field.getGroupItem(i);
                writeSharedItem(group, writer);
            }
        }
        writer.write("</groupItems>");
    }

    /**
     * Writes rangePr as a self-closing element. For a date range it holds groupBy, startDate and
     * endDate; for a numeric range it holds startNum and endNum. autoStart and autoEnd are written
     * as 1 or 0 in both cases.
     */
    private void writeRangePr(CacheField field, XmlWriter writer) throws IOException {
        writer.write("<rangePr ");
        writer.write("autoStart=\"" + (field.isAutoStart() ? "1" : "0") + "\" ");
        writer.write("autoEnd=\"" + (field.isAutoEnd() ? "1" : "0") + "\" ");
        //日期组
        if (field.isDateRange()) {
            int type = field.getGroupBy();
            String sgroupBy = groupByName(type);
            writer.write("groupBy=\"" + sgroupBy + "\" ");
            writer.write("startDate=\"" + XmlWriter.formatDate(field.getStartDate()) + "\" ");
            writer.write("endDate=\"" + XmlWriter.formatDate(field.getEndDate()) + "\" ");
            double d = field.getGroupInterval();
            // For dates, groupInterval is written only for groupBy code 3, which groupByName maps
            // to hours, on a field with its own items and no parent group, and only when the
            // interval differs from 1.
            if ((type == 3) && field.hasOwnItems() && !field.hasParentGroup()) {
                if (d != 1) {
                    writer.write("groupInterval=\"" + (d) + "\" ");
                }
            }
        } else {
            //numeric range
            double startNum = field.getStartNum();
            writer.write("startNum=\"" + startNum + "\" ");
            double endNum = field.getEndNum();
            writer.write("endNum=\"" + endNum + "\" ");
            double d = field.getGroupInterval();
            // An interval of 1 is omitted. An interval of 5 is written through Java's double
            // concatenation as groupInterval="5.0".
            if (d != 1.0d) {
                writer.write("groupInterval=\"" + d + "\" ");
            }
        }
        writer.write("/>");
    }

    /**
     * Maps groupBy codes 0 to 7 to their attribute names; any other code returns null.
     */
    private String groupByName(int type) {
        switch (type) {
            case 0:
                return "range";
            case 1:
                return "seconds";
            case 2:
                return "minutes";
            case 3:
                return "hours";
            case 4:
                return "days";
            case 5:
                return "months";
            case 6:
                return "quarters";
            case 7:
                return "years";
        }
        return null;
    }

    private void writeDiscretePr(CacheField field, XmlWriter writer) throws IOException {
        writer.write("<discretePr ");

        // Writes one x element per index from 0 to count-1, with v holding the mapped index from
        // getDiscreteIndex.
        int count = field.getDiscreteCount();
        String scount = String.valueOf(count);
        writer.write("count=\"" + scount + "\">");
        for (int i = 0; i < count; i++) {
            int sx = field.getDiscreteIndex(i);
            writer.write("<x ");
            writer.write("v=\"" + sx + "\" ");
            writer.write("/>");
        }
        writer.write("</discretePr>");
    }

    /**
     * Writes sharedItems with its type-flag attributes, optional min/max bounds and optional item
     * children. Each item has the workbook date system applied before it is written.
     */
    private void writeSharedItems(CacheField field, XmlWriter writer) throws IOException {
        int count = field.getItemCount();
        // A field with no items gets no sharedItems element at all, not even an empty one.
        if (count <= 0) {
            return;
        }
        writer.write("<sharedItems");
        writer.writeAttribute("containsSemiMixedTypes", field.containsSemiMixedTypes(), true);
        writer.writeAttribute("containsNonDate", field.containsNonDate(), true);
        writer.writeAttribute("containsDate", field.containsDate(), false);
        writer.writeAttribute("containsString", field.containsString(), true);
        writer.writeAttribute("containsBlank", field.containsBlank(), false);
        writer.writeAttribute("containsMixedTypes", field.containsMixedTypes(), false);
        writer.writeAttribute("containsNumber", field.containsNumber(), false);
        //整数
        writer.writeAttribute("containsInteger", field.containsInteger(), false);
        if (field.isGrouped() && field.containsDate()) {
            // Bounds are converted to serial dates in the workbook's date system, normalized, then
            // formatted as text. Each bound is computed independently.
            double d = PivotDateUtil.toSerialDate(workbook.getDateSystem(), field.getMinDate());
            d = PivotDateUtil.normalize(d);
            String date = XmlWriter.formatDate(d);
            writer.write(" minDate=\"" + date + "\"");

            d = PivotDateUtil.toSerialDate(workbook.getDateSystem(), field.getMaxDate());
            d = PivotDateUtil.normalize(d);
            date = XmlWriter.formatDate(d);
            writer.write(" maxDate=\"" + date + "\"");
        } else if (field.isGrouped() && field.containsNumber()) {
            double min = field.getMinValue();
            writer.write(" minValue=\"" + min + "\"");
            double max = field.getMaxValue();
            writer.write(" maxValue=\"" + max + "\"");
        }
        // Tracks whether the start tag has already been closed by the count attribute. Without an
        // item list the tag is closed here instead, giving an element with attributes and no
        // children.
        boolean wroteContainerAttribute = false;
        if (field.hasItemList()) {
            wroteContainerAttribute = true;
            writer.write(" count=\"" + count + "\">");

            for (int i = 0; i < count; i++) {
                CacheItem item = field.getItem(i);
                // The workbook's date system is applied to each item before it is written, so date
                // values are interpreted in that system.
                item.applyDateSystem(workbook.getDateSystem());
                writeSharedItem(item, writer);
            }
        }
        if (!wroteContainerAttribute) {
            writer.write(" >");
        }
        writer.write("</sharedItems>");
    }

    /**
     * Writes one item as a one-letter element: n, s, d, b, m or e. The checks run in that order,
     * so an item that matches several kinds takes the first match.
     */
    private void writeSharedItem(CacheItem item, XmlWriter writer) throws IOException {
        String sitem = null;
        if (item.isNumber()) {
            sitem = "n";
        } else if (item.isString()) {
            sitem = "s";
        } else if (item.isDate()) {
            sitem = "d";
        } else if (item.isBoolean()) {
            sitem = "b";
        } else if (item.isMissing()) {
            sitem = "m";
        } else if (item.isError()) {
            // An item matching no kind is also written as e, but it gets no v attribute because
            // none of the branches below matches it.
            sitem = "e";
        } else {
            sitem = "e";
        }
        writer.write("<" + sitem + " ");

        if (item.isNumber()) {
            writer.write("v=\"" + item.getNumber() + "\" ");
        } else if (item.isString()) {
            // String values are escaped. f="1" is added only when the string item is a formula.
            writer.write("v=\"" + TextUtil.escapeXml(item.getText()) + "\" ");
            //字符串公式
            if (item.isFormula()) {
                writer.write("f=\"1\" ");
            }
        } else if (item.isDate()) {
            String date = XmlWriter.formatDate(item.getDate());
            writer.write("v=\"" + TextUtil.escapeXml(date) + "\" ");
        } else if (item.isBoolean()) {
            writer.write("v=\"" + (item.getBoolean() ? "1" : "0") + "\" ");
        } else if (item.isMissing()) {
            //do nothing
        } else if (item.isError()) {
            writer.write("v=\"" + TextUtil.escapeXml(item.getErrorText()) + "\" ");
        }

        // Content is always empty, but it is written as an explicit start and end tag rather than
        // a self-closing tag.
        writer.write(">");
        writer.write("</" + sitem + ">");
    }

    private void writeCalculatedItems(PivotCache cache, XmlWriter writer) throws IOException {
        // Relies on calcItemCount having been set by writeDefinition; with a count of zero no
        // calculatedItems element is written.
        if (calcItemCount > 0) {
            //<calculatedItems count="n">
            writer.write("<calculatedItems ");
            String scount = String.valueOf(calcItemCount);
            writer.write("count=\"" + scount + "\">");
            for (int i = 0; i < calcItemCount; i++) {
                writeCalculatedItem(cache, writer, i);
            }
            writer.write("</calculatedItems>");
        }
    }

    private void writeCalculatedItem(PivotCache cache, XmlWriter writer, int i) throws IOException {
        /*
        CalculatedItem (Calculated Item):
        <xsd:complexType name="CT_CalculatedItem">
          <xsd:sequence>
            <xsd:element name="pivotArea" type="CT_PivotArea" minOccurs="1" maxOccurs="1"/>
            <xsd:element name="extLst" type="CT_ExtensionList" minOccurs="0" maxOccurs="1"/>
          </xsd:sequence>
          <xsd:attribute name="field" type="xsd:unsignedInt" use="optional"/>
          <xsd:attribute name="formula" type="s:ST_Formula" use="required"/>
        </xsd:complexType>
          */
        writer.startElement("calculatedItem");
        // The formula text comes from the calculated field's expression, and a null result is
        // passed on as a null attribute value.
        String sFormula = calculatedItemFormula(cache, i);
        writer.writeAttribute("formula", sFormula, null);
        PivotCache.CalculatedItem pivotArea = cache.getCalculatedItem(i);
        // The pivotArea child comes from the calculated item itself, not from the expression area
        // that the binary path also writes.
        new PivotAreaWriter().write(pivotArea.getArea(), writer);
        writer.endElement();
    }

    /**
     * Used only by the binary path. It casts the calculated field's expression to
     * CalcFormula.Expression, so any other expression type throws ClassCastException.
     */
    private PivotAreaRef.Group calculatedItemArea(PivotCache cache, int itemIndex) {
        CacheField calcField = cache.getCalculatedField(itemIndex);
        CalcFormula.Expression expr = (CalcFormula.Expression) calcField.getCalcExpression();
        return expr.getArea();
    }

    private CellFormula calculatedItemRange(PivotCache cache, int itemIndex) {
        CacheField calcField = cache.getCalculatedField(itemIndex);
        CalcFormula.Expression expr = (CalcFormula.Expression) calcField.getCalcExpression();
        return expr.getFormula();
    }

    /**
     * Renders the expression as text using a name resolver over this cache and the owner's
     * context. A null text result gives a null formula.
     */
    private String calculatedItemFormula(PivotCache cache, int itemIndex) {
        CacheField calcField = cache.getCalculatedField(itemIndex);
        CalcFormula.Expression expr = (CalcFormula.Expression) calcField.getCalcExpression();
        PivotNameResolver parsedExpr = new PivotNameResolver(cache, false);
        TextBuilder formulaText = expr.toText(parsedExpr, cache.getOwner().getContext(), false);
        return formulaText == null ? null : formulaText.toString();
    }
    //---------------------------------------------------------------------------------------------------------------------

    public Relationships writeBinaryDefinition(PivotCache cache, XlsbWriter writer, PackageWriter parts) throws IOException {
        // Binary counterpart of writeDefinition. It writes one 0x00b3 record with flags, versions,
        // refresh date, record count, refreshing user and relationship id, then the nested
        // sections, then an empty 0x00b4 record.
        calcItemCount = cache.getCalculatedItemCount();
        Relationships rels = new Relationships();
        // The id is taken before the records check, so the 0x00b3 record always carries an id
        // string, whether or not a records relationship was added under it.
        String rid = rels.nextId();
        if (cache.hasRecords()) {
            String recordsName = "pivotCacheRecords" + (cache.getIndex() + 1) + ".bin";
            rels.add(rid, new Relationship(recordsName,
                    "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords"));
            String partUri = "xl/pivotCache/" + recordsName;
            PivotCacheRecordsWriter recordsWriter = new PivotCacheRecordsWriter();
            OutputStream out = parts.createPart(partUri, "application/vnd.ms-excel.pivotCacheRecords");
            // The records part gets its own XlsbWriter that shares this writer's context and
            // reserved state. The records are sent to the new part stream, while this writer keeps
            // writing the definition.
            XlsbWriter bw2 = new XlsbWriter(writer.context, writer.reserved);
            bw2.setOutput(out);
            recordsWriter.write(cache, bw2);
        }
        int flags = 0;
        int flags1 = -1;//默认值
        double refreshedDate = cache.getRefreshedDate();
        byte flags2 = 0;
        int recordCount = cache.getRecordCount();
        TextBuilder refreshBy = new TextBuilder(cache.getRefreshedByName());
        TextBuilder recordId = new TextBuilder(rid);
        // Packs the versions into one int: refreshedVersion in bits 0 to 7, minRefreshableVersion
        // in bits 8 to 15 and createdVersion in bits 16 to 23, each cast to byte first. With
        // versions 6, 3 and 6 the value is 0x00060306. saveData then gives 0x01060306, and the
        // refresh bit below gives 0x11060306.
        int cacheFlags = flags | (byte) cache.getRefreshedVersion() | ((byte) cache.getMinRefreshableVersion()) << 8 | ((byte) cache.getCreatedVersion()) << 16;
        if (cache.isSaveData()) {
            cacheFlags |= 0x01000000;
        }
        boolean invalid = (cacheFlags & 0x02000000) != 0;
        boolean refreshOnLoad = (cacheFlags & 0x04000000) != 0;
        boolean createdVersion = (cacheFlags & 0x08000000) != 0;
        boolean enableRefresh = true;
        // enableRefresh is fixed to true, so bit 0x10000000 is set on every binary definition,
        // unlike the XML path, which turns refresh off for unknown source types.
        if (enableRefresh) {
            cacheFlags |= 0x10000000;
        }

        boolean minRefreshableVersion = (cacheFlags & 0x20000000) != 0;
        boolean refreshedVersion = false;
        if (refreshedVersion) {
            cacheFlags |= 0x40000000;
        }

        boolean recordCount2 = (cacheFlags & 0x80000000) != 0;
        boolean BI = true;
        // Both flags2 bits 0x01 and 0x02 are set unconditionally, so the byte is written as 0x03.
        if (BI) {
            flags2 |= 0x01;
        }

        boolean withTupleCache = true;
        if (withTupleCache) {
            flags2 |= 0x02;
        }

        boolean withEmptyTupleCache = ((flags2 & 0x04) != 0);
        boolean uISM = ((flags2 & 0x08) != 0);
        // Field order inside the record: cacheFlags, flags1, refreshed date as a double, flags2
        // byte, record count, then the refreshing user's name and the relationship id as strings.
        writer.beginRecord(0x00b3);
        writer.writeInt(cacheFlags);
        writer.writeInt(flags1);
        writer.writeDouble(refreshedDate);/* DateTime */
        writer.writeByte(flags2);
        writer.writeInt(recordCount);
        //string
        writer.writeString(refreshBy.toString());
        writer.writeString(recordId.toString());
        writer.endRecord();
        writeBinarySource(cache, writer);
        writeBinaryCacheFields(cache, writer);
        writeBinaryCalculatedItems(cache, writer);
        writer.beginRecord(0x00b4);
        writer.endRecord();
        return rels;
    }

    /**
     * Writes a 0x00b9 record with the connection flag and index. For worksheet codes 0 and 3
     * without a connection it follows this with a 0x00bb area record and an empty 0x00bc record.
     * It always ends with an empty 0x00ba record.
     */
    private void writeBinarySource(PivotCache cache, XlsbWriter writer) throws IOException {
        //Begins a section that represents the source information.
        int type = cache.getSourceType();
        String stype = sourceTypeName(type);
        String connectionId = cache.getConnectionId();
        boolean connection = false;
        int connectionIndex = 0;
        if (connectionId != null) {
            connection = true;
            // The connection id must be a decimal integer; any other text makes parseInt throw
            // NumberFormatException.
            connectionIndex = Integer.parseInt(connectionId);
        }
        writer.beginRecord(0x00b9);
        writer.writeInt(connection ? 0x01 : 0x00);//connection flag
        writer.writeInt(connectionIndex);//index
        writer.endRecord();
        switch (type) {
            case 0:
            case 3:
                //如果节点存在，表示数据源是命名区域。如果节点不存在，表示数据源是区域。
                if (connectionId == null) {
                    DefinedName range = cache.getSourceDefinedName();
                    String sname = cache.getSourceName();
                    String sheet = cache.getSourceSheet();
                    CellRange2 cr = cache.getSourceRange();//字段范围,包含数据区及标题
                    byte flags = 0;
                    // hasRangeDeclaration and declaringRange are always opposites. A named source
                    // sets flags bit 0x01 and writes a name. An unnamed source sets flags2 bit
                    // 0x02 and writes the sheet plus four coordinates.
                    boolean defined = range != null || sname != null;
                    boolean hasRangeDeclaration = defined;
                    if (hasRangeDeclaration) {
                        flags |= 0x01;
                    }
                    int sourceOption = 0;
                    byte flags2 = 0;
                    boolean isMacroReference = false;
                    boolean declaringRange = !hasRangeDeclaration;
                    if (declaringRange) {
                        flags2 |= 0x02;
                    }
                    // A null sourceFlag is treated like false, leaving sourceOption at 0.
                    if (cache.sourceFlag != null && cache.sourceFlag) {
                        sourceOption = 1;
                    }
                    //sourceArea
                    writer.beginRecord(0x00bb);
                    writer.writeByte(flags);//Flags
                    writer.writeByte((byte) sourceOption);
                    writer.writeByte(flags2);
                    if (declaringRange) {
                        writer.writeString(sheet);//strRefersTo
                    }
                    if (isMacroReference) {
                        writer.writeString("");//strMacro
                    }
                    if (hasRangeDeclaration) {
                        String rangeName = null;
                        if (range != null) {
                            rangeName = range.getName();
                        }
                        // When both are present the plain source name overrides the defined name
                        // here, whereas the XML path writes the defined name.
                        if (sname != null) {
                            rangeName = sname;
                        }
                        writer.writeString(rangeName);
                    } else {
                        // Coordinates are written as first row, last row, first column, last
                        // column, all taken from the source range, which must be non-null on this
                        // branch.
                        writer.writeInt(cr.getFirstRow());
                        writer.writeInt(cr.getLastRow());
                        writer.writeInt(cr.getFirstColumn());
                        writer.writeInt(cr.getLastColumn());
                    }
                    writer.endRecord();
                    writer.beginRecord(0x00bc);
                    writer.endRecord();
                }
                break;
            default:
                break;
        }
        writer.beginRecord(0x00ba);
        writer.endRecord();
    }

    /**
     * Writes the field count in a 0x00b5 record, then each field's records in index order, then an
     * empty 0x00b6 record.
     */
    private void writeBinaryCacheFields(PivotCache cache, XlsbWriter writer) throws IOException {
        //count
        int count = cache.getFieldCount();
        writer.beginRecord(0x00b5);
        writer.writeInt(count);
        writer.endRecord();
        //子节点
        for (int i = 0; i < count; i++) {
            CacheField field = cache.getField(i);
            writeBinaryCacheField(field, writer);
        }
        writer.beginRecord(0x00b6);
        writer.endRecord();
    }

    /**
     * Writes a 0x00b7 record holding flags, number format, zeroed level/group/order/item-count
     * fields and the name, plus a compiled formula for formula fields. It follows with the formula
     * area, shared items, field group and an empty 0x00b8 record.
     */
    private void writeBinaryCacheField(CacheField field, XlsbWriter writer) throws IOException {
        field.prepare();
        //flags
        byte flags = 0;
        boolean pivotShared = (flags & 0x01) != 0;
        boolean f2 = (flags & 0x02) != 0;
        // Non-formula fields set flags bit 0x04 and formula fields set flags1 bit 0x01, so each
        // field sets exactly one of the two.
        boolean f3 = field.isFormulaField() == false;
        if (f3) {
            flags |= 0x04;
        }
        boolean emptyHeader = (flags & 0x08) != 0;
        boolean blankHeader = (flags & 0x10) != 0;
        byte flags1 = 0;
        boolean formula = field.isFormulaField();
        if (formula) {
            flags1 |= 0x01;
        }
        boolean f10 = (flags1 & 0x02) != 0;
        //nFormat
        int format = field.getNumberFormat() != null ? field.getNumberFormat().getLegacyNewIndex() : 0;
        int sdsLevel = 0;
        int groupField = 0;
        int groupOrder = 0;
        //shared items
        int itemCount = 0;
        String name = field.getName().toString();
        writer.beginRecord(0x00b7);
        writer.writeByte(flags);
        writer.writeByte(flags1);
        writer.writeInt(format);
        writer.writeShort(sdsLevel);
        writer.writeInt(groupField);
        writer.writeInt(groupOrder);
        writer.writeInt(itemCount);
        writer.writeString(name);
        if (emptyHeader) {
            writer.writeString("");
        }
        if (formula) {
            // The int that compileFormula returns is written first, and writeCompiledFormula then
            // emits the compiled form. The row and column arguments are all zero.
            writer.writeInt(writer.compileFormula(field.getCellFormula(), 0, 0, 0));
            writer.writeCompiledFormula();
        }
        if (itemCount > 0) {
            for (int i = 0; i < itemCount; i++) {
                int sdsCore = 0;
                writer.writeInt(sdsCore);
            }
        }
        if (f10) {
            writer.writeString("");
        }
        writer.endRecord();
        //Formula
        if (formula) {
            // The formula area is written after the field record has been closed, as its own set
            // of records.
            writeBinaryArea(field.getFormulaArea(), writer);
        }
        // Same conditions as the XML path: shared items unless grouped without own items, and a
        // field group whenever the field is grouped.
        if (!field.isGrouped() || field.hasOwnItems()) {
            writeBinarySharedItems(field, writer);
        }
        //字段分组
        if (field.isGrouped()) {
            writeBinaryFieldGroup(field, writer);
        }
        writer.beginRecord(0x00b8);
        writer.endRecord();
    }

    /**
     * Writes a 0x00bd record with type flags, item count and optional min/max doubles. It then
     * writes one record per item and an empty 0x00be record. Nothing at all is written for a field
     * without items.
     */
    private void writeBinarySharedItems(CacheField field, XlsbWriter writer) throws IOException {
        int itemCount = field.getItemCount();
        if (itemCount < 1) {
            return;
        }
        int flags = 0;
        int count = itemCount;
        boolean containsString = field.containsString();
        boolean semiMixedTypes = field.hasSemiMixedFlag();
        boolean containsBlank = field.containsBlank();
        // Strings or blanks force the semi-mixed flag on, even when the field itself does not
        // report it.
        if (containsString && semiMixedTypes == false) {
            semiMixedTypes = true;
        }
        if (containsBlank && !semiMixedTypes) {
            semiMixedTypes = true;
        }
        // Each property adds its own bit. A field with strings and blanks only gets 0x01 | 0x08 |
        // 0x10 = 0x19, plus 0x02 when it also reports non-date values.
        if (semiMixedTypes) {
            flags |= 0x01;
        }
        if (field.containsNonDate()) {
            flags |= 0x02;
        }
        boolean dateInField = field.hasDateInField();
        if (dateInField) {
            flags |= 0x04;
        }
        if (containsString) {
            flags |= 0x08;
        }
        if (containsBlank) {
            flags |= 0x10;
        }
        boolean containsMixedTypes = field.containsMixedTypes();
        if (containsMixedTypes) {
            flags |= 0x20;
        }
        boolean containsNumber = field.containsNumber();
        if (containsNumber) {
            flags |= 0x40;
        }
        boolean integer = field.containsInteger();
        if (integer) {
            flags |= 0x80;
        }
        boolean minMaxValid = field.hasMinMaxValues();
        if (minMaxValid) {
            flags |= 0x100;
        }
        boolean longText = (flags & 0x200) != 0;
        // The 0x100 bit is taken from hasMinMaxValues before this check. The two doubles are
        // appended only when the field also holds dates or numbers.
        if (!dateInField && !containsNumber && minMaxValid) {
            minMaxValid = false;
        }
        // Without an item list the record declares zero items, and no item records follow.
        if (!field.hasItemList()) {
            count = 0;
        }
        //write data
        writer.beginRecord(0x00bd);
        writer.writeShort(flags);
        writer.writeInt(count);
        if (minMaxValid) {
            double min = 0;
            double max = 0;
            // Dates take precedence over numbers. The raw getMinDate and getMaxDate values are
            // written here without the serial-date conversion used on the XML path.
            if (field.containsDate()) {
                min = field.getMinDate();
                max = field.getMaxDate();
            } else if (field.containsNumber()) {
                min = field.getMinValue();
                max = field.getMaxValue();
            }
            writer.writeDouble(min);
            writer.writeDouble(max);
        }
        writer.endRecord();
        //sharedItems
        if (field.hasItemList()) {
            int id = 0x001a;
            int u = itemCount;
            // itemCount is at least 1 here because of the early return, so index 0 is in range.
            CacheItem item = field.getItem(0);
            if (item.isNumber()) {
                id = 0x0001;
            } else if (item.isString()) {
                id = 0x0002;
            } else if (item.isBoolean()) {
                id = 0x0004;
            } else if (item.isError()) {
                id = 0x0010;
            } else if (item.isDate()) {
                id = 0x0020;
            } else {//属性项
                id = 0x0100;
            }
            for (int i = 0; i < itemCount; i++) {
                CacheItem item2 = field.getItem(i);
                item2.applyDateSystem(workbook.getDateSystem());
                writeBinarySharedItem(item2, writer);
            }
        }

        writer.beginRecord(0x00be);
        writer.endRecord();
    }

    /**
     * Writes one item as a record whose id depends on its kind. Null, missing and unclassified
     * items share the empty record 20. Numbers use 21, booleans 22, errors 23, plain strings 24,
     * dates 25 and formula strings 0x001f.
     */
    private void writeBinarySharedItem(CacheItem item, XlsbWriter writer) throws IOException {
        // Null is checked first, so a null item is never tested for any other kind.
        if (item.isNull()) {
            writer.beginRecord(20);
            writer.endRecord();
        } else if (item.isNumber()) {
            double d = item.getNumber();
            writer.beginRecord(21);
            writer.writeDouble(d);
            writer.endRecord();
        } else if (item.isString()) {
            // String items are assumed to be StringItem instances; any other implementation throws
            // ClassCastException here.
            StringItem s = (StringItem) item;
            String str = item.getText();
            if (s.isFormula()) {
                int flags = 0;
                flags |= 0x02;//calculated
                String formula = str;
                // A formula string is written as the text, then the flag word with 0x02 set, then
                // a zero int.
                writer.beginRecord(0x001f);
                writer.writeString(formula);
                writer.writeShort(flags);
                writer.writeInt(0);
                writer.endRecord();
            } else {
                writer.beginRecord(24);
                writer.writeString(str);
                writer.endRecord();
            }
        } else if (item.isDate()) {
            Calendar c = item.getDate();
            int year = c.get(Calendar.YEAR);
            // Calendar months are zero-based, so January comes out as 0 and is written as 1.
            int month = c.get(Calendar.MONTH) + 1;
            // Day, hour, minute and second all fit in a byte, so these casts keep their values.
            byte day = (byte) c.get(Calendar.DATE);
            byte hours = (byte) c.get(Calendar.HOUR_OF_DAY);
            byte minutes = (byte) c.get(Calendar.MINUTE);
            byte seconds = (byte) c.get(Calendar.SECOND);
            writer.beginRecord(25);
            writer.writeShort(year);
            writer.writeShort(month);
            writer.writeByte(day);
            writer.writeByte(hours);
            writer.writeByte(minutes);
            writer.writeByte(seconds);
            writer.endRecord();

        } else if (item.isBoolean()) {
            boolean b = item.getBoolean();
            writer.beginRecord(22);
            writer.writeByte((byte) (b ? 1 : 0));
            writer.endRecord();
        } else if (item.isMissing()) {
            writer.beginRecord(20);
            writer.endRecord();
        } else if (item.isError()) {
            // Error items are assumed to be ErrorItem instances, and only the low byte of the
            // error code is written.
            ErrorItem err = (ErrorItem) item;
            byte error = ((byte) err.getErrorCode());
            writer.beginRecord(23);
            writer.writeByte(error);
            writer.endRecord();
        } else {//属性项
            writer.beginRecord(20);
            writer.endRecord();
        }
    }

    /**
     * Writes a 0x00db record with parent index and base, then the same child choices as
     * writeFieldGroup, then an empty 0x00dc record. Unlike the XML path, par is written even when
     * the field has no parent group.
     */
    private void writeBinaryFieldGroup(CacheField field, XlsbWriter writer) throws IOException {
        int par = field.getParentGroupIndex();
        // Stays 0 for a discrete field with its own items, the case in which the XML path writes
        // no base attribute.
        int base = 0;
        if (field.containsDate() || field.containsNumber()) {
            base = field.getBaseIndex();
        } else {
            if (!field.isDiscreteGroup() || !field.hasOwnItems()) {
                base = field.getGroupBaseIndex();
            }
        }
        int unused = field.getBaseIndex();
        writer.beginRecord(0x00db);
        writer.writeInt(par);
        writer.writeInt(base);
        writer.endRecord();
        //discrete
        if (field.isDiscreteGroup() && !field.hasOwnItems()) {
            writeBinaryDiscretePr(field, writer);
        } else if (!field.isDiscreteGroup()) {
            writeBinaryRangePr(field, writer);
        }
        //group items
        if (!field.isDiscreteGroup() || !field.hasOwnItems()) {
            writeBinaryGroupItems(field, writer);
        }
        writer.beginRecord(0x00dc);
        writer.endRecord();
    }

    /**
     * Writes the count in a 0x00e1 record, then one record 26 per mapped index, then an empty
     * 0x00e2 record.
     */
    private void writeBinaryDiscretePr(CacheField field, XlsbWriter writer) throws IOException {
        int itemCount = field.getDiscreteCount();
        writer.beginRecord(0x00e1);
        writer.writeInt(itemCount);
        writer.endRecord();
        for (int i = 0; i < itemCount; i++) {
            int sx = field.getDiscreteIndex(i);
            writer.beginRecord(26);
            writer.writeInt(sx);
            writer.endRecord();
        }
        writer.beginRecord(0x00e2);
        writer.endRecord();
    }

    /**
     * Packs groupBy into the low bits of a short, with autoStart at 0x10 and autoEnd at 0x20.
     * groupBy 5 with both auto flags gives 0x35. The interval is always written.
     */
    private void writeBinaryRangePr(CacheField field, XlsbWriter writer) throws IOException {
        int flags = 0;
        double endNum = 0;
        double startNum = 0;
        double d = field.getGroupInterval();
        flags |= ((byte) field.getGroupBy());
        boolean autoStart = field.isAutoStart();
        if (autoStart) {
            flags |= 0x10;
        }
        boolean autoEnd = field.isAutoEnd();
        if (autoEnd) {
            flags |= 0x20;
        }
        boolean dateGroup = (flags & 0x40) != 0;
        // Start and end numbers are read only for numeric ranges. A date range writes 0 for both,
        // and its start and end dates are not written at all.
        if (!field.isDateRange()) {
            startNum = field.getStartNum();
            endNum = field.getEndNum();
        }
        writer.beginRecord(0x00df);
        writer.writeShort(flags);
        writer.writeDouble(startNum);
        writer.writeDouble(endNum);
        writer.writeDouble(d);
        writer.endRecord();
        writer.beginRecord(0x00e0);
        writer.endRecord();
    }

    /**
     * Same item source rules as writeGroupItems: a discrete group uses the field's own items, a
     * range group uses its group items. Each list starts with a 0x00dd record holding its count.
     */
    private void writeBinaryGroupItems(CacheField field, XlsbWriter writer) throws IOException {
        if (field.isDiscreteGroup()) {
            if (field.hasOwnItems()) {
                throw new AssertionError();
            } else {
                int count = field.getItemCount();
                writer.beginRecord(0x00dd);
                writer.writeInt(count);
                writer.endRecord();
                for (int i = 0; i < count; i++) {
                    CacheItem sourceItem = field.getItem(i);
                    writeBinarySharedItem(sourceItem, writer);
                }
            }
        } else {
            int count = field.getGroupItemCount();
            writer.beginRecord(0x00dd);
            writer.writeInt(count);
            writer.endRecord();
            for (int i = 0; i < count; i++) {
                CacheItem group = field.getGroupItem(i);
                writeBinarySharedItem(group, writer);
            }
        }
    }

    /**
     * Relies on calcItemCount from writeBinaryDefinition. It writes a count record, then for each
     * item a 0x00f5 formula record, both area forms and an empty 0x00f6 record, and finally an
     * empty 0x00f4 record.
     */
    private void writeBinaryCalculatedItems(PivotCache cache, XlsbWriter bw2) throws IOException {
        if (calcItemCount > 0) {
            bw2.beginRecord(0x00f3);
            bw2.writeInt(calcItemCount);
            bw2.endRecord();

            for (int i = 0; i < calcItemCount; i++) {
                // The compiled formula comes from the calculated field's expression, and the index
                // written before it is fixed at -1.
                CellFormula range = calculatedItemRange(cache, i);
                bw2.beginRecord(0x00f5);
                int sdsIndex = -1;
                bw2.writeInt(sdsIndex);
                int code1 = bw2.compileFormula(range, 0, 0, 0);
                bw2.writeInt(code1);
                bw2.writeCompiledFormula();
                bw2.endRecord();
                PivotCache.CalculatedItem pivotArea = cache.getCalculatedItem(i);
                // Both area forms are written: the calculated item's own area through
                // PivotAreaWriter, then the expression's area through writeBinaryArea.
                new PivotAreaWriter().write(pivotArea.getArea(), bw2);
                PivotAreaRef.Group area = calculatedItemArea(cache, i);
                writeBinaryArea(area, bw2);
                bw2.beginRecord(0x00f6);
                bw2.endRecord();
            }
            bw2.beginRecord(0x00f4);
            bw2.endRecord();
        }
    }

    /**
     * Writes a count record, then one group of records per reference, then an empty 0x00fe record.
     * An empty group writes nothing.
     */
    private void writeBinaryArea(PivotAreaRef.Group area, XlsbWriter bw2) throws IOException {
        int count = area.size();
        if (count > 0) {
            bw2.beginRecord(0x00fd);
            bw2.writeInt(count);
            bw2.endRecord();
            for (int i = 0; i < count; i++) {
                PivotAreaRef ref = area.get(i);
                CacheField field = ref.getField();
                CacheItem item = ref.getItem();
                int sdsIndex = -1;
                // A reference with a field but no item carries the field's index; every other
                // reference is written with -1.
                if (field != null && item == null) {
                    sdsIndex = field.getLegacyNewIndex();
                }
                int flags1 = 1;
                boolean byPosition = (flags1 & 0x01) != 0;
                int flags2 = 0;
                bw2.beginRecord(0x00ff);
                bw2.writeInt(sdsIndex);
                bw2.writeByte((byte) flags1);
                bw2.writeByte((byte) flags2);
                bw2.endRecord();
                // Only references with an item get the nested block: a count record of 1, a
                // reference record with row and column, and two empty records.
                if (item != null) {
                    //references
                    bw2.beginRecord(0x0101);
                    bw2.writeInt(1);
                    bw2.endRecord();
                    //reference
                    byte flags3 = 0;
                    boolean containsBlock = (flags3 & 0x01) != 0;
                    boolean pivotTableInPivotArea = (flags3 & 0x02) != 0;
                    int row = ref.getRow();
                    int col = ref.getColumn();
                    bw2.beginRecord(0x0103);
                    bw2.writeByte(flags3);
                    bw2.writeInt(row);
                    bw2.writeInt(col);
                    bw2.endRecord();
                    bw2.beginRecord(0x0104);
                    bw2.endRecord();

                    bw2.beginRecord(0x0102);
                    bw2.endRecord();
                }
                // Every reference, with or without an item, ends with an empty 0x0100 record.
                bw2.beginRecord(0x0100);
                bw2.endRecord();
            }
            bw2.beginRecord(0x00fe);
            bw2.endRecord();
        }
    }

}
