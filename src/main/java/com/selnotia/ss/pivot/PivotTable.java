/*
 * Builds a pivot table on a worksheet from the records of a pivot sheet: it owns the field list,
 * four axes, labels, option flags and a list of formats. Edits only set dirty flags through
 * markDirty, which also queues a refresh on the workbook environment; flushPending later runs
 * fullRefresh, layoutAxes or doLayout depending on those flags. fullRefresh filters each cached
 * record with checkAllItems, gathers row and column nodes, accumulates data cells, then layoutAxes
 * sizes and places the table, checks overlap and writes cells, after which commitLayout and the
 * format lists style the result. The inner BodyRegion and HeaderRegion guard the written cells
 * against edits and follow moves, FormatDescriptor exposes formats as descriptors, and PivotHandle
 * wraps API calls between beginCalc and endCalc. The field list keeps the data header field at
 * entry 0, so every field index used here is one less than its list position.
 */
package com.selnotia.ss.pivot;

import com.selnotia.enums.PivotScope;
import com.selnotia.enums.PivotTopNType;
import com.selnotia.ss.BoundRegion;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellAddress;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellInput;
import com.selnotia.ss.CellIterator;
import com.selnotia.ss.CellRange2;
import com.selnotia.ss.CellRangeList;
import com.selnotia.ss.ConditionalFormat;
import com.selnotia.ss.DrawingLayer;
import com.selnotia.ss.HitTarget;
import com.selnotia.ss.MergedArea;
import com.selnotia.ss.Range;
import com.selnotia.ss.RangeException;
import com.selnotia.ss.RangeRef;
import com.selnotia.ss.RangeView;
import com.selnotia.ss.Region;
import com.selnotia.ss.SheetCopyInfo;
import com.selnotia.ss.Workbook2;
import com.selnotia.ss.Worksheet;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Environment;
import com.selnotia.util.FormatSpec;
import com.selnotia.util.ManagedObject;
import com.selnotia.util.Mutable;
import com.selnotia.util.RefHolder;
import com.selnotia.util.Refreshable;
import com.selnotia.util.Settings;
import com.selnotia.util.SheetException;
import com.selnotia.util.Text;
import com.selnotia.util.TextComparator;
import com.selnotia.util.TypedArray;
import com.selnotia.util.Variant;

import java.util.ArrayList;

/**
 * Pivot table bound to one workbook and worksheet. The settings interface methods near the end
 * mostly forward to the protected flags below; several of its setters do nothing and several
 * getters return fixed values.
 */
public class PivotTable extends ManagedObject
    implements PivotSheet.Listener, PivotTableSettings, CalcScope.Participant, Refreshable
{
    /**
     * Created lazily by getApiHandle, so each table hands out the same handle on every call;
     * transient, so it is rebuilt after deserialization instead of being stored.
     */
    private transient PivotHandle apiHandle;

    // pivot sheet
    private final RefHolder sheetHolder;

    /**
     * The sheet is kept in a RefHolder owned by this table; copyFrom copies the holder and
     * onDispose disposes it.
     */
    public PivotSheet getPivotSheet()
    {
        return (PivotSheet) sheetHolder.get();
    }

    protected void setSheet(PivotSheet sheet)
    {
        // A null sheet is ignored and the current one stays; only the constructor can store null,
        // through the public two-argument constructor.
        if (sheet != null)
            sheetHolder.set(sheet);
    }

    // pivot body range
    private final BodyRegion bodyView;

    /**
     * The worksheet the table writes its cells to; all clearing, cell writes and conditional
     * formats in this class go through it.
     */
    public final Worksheet getCellStore()
    {
        return worksheet;
    }

    /**
     * Region over the used range minus the page fields; recomputeUsedRange sets its bounds, and
     * BodyRegion attaches and detaches it together with the body.
     */
    private final HeaderRegion headerView;

    // items; entry 0 is the data header field
    private final PivotFieldBase.FieldList items;

    /**
     * Entry 0 of items is the data header field, so the field count is one less than the list
     * size: a header plus three fields gives 3.
     */
    protected int getItemCount()
    {
        return items.size() - 1;
    }

    /**
     * Field indices start at 0 for the first real field; index i lives at list position i + 1.
     */
    protected final PivotField getItem(int i)
    {
        return (PivotField) items.get(i + 1);
    }

    /**
     * Converts a list position to a field index. A match on the data header (position 0) becomes
     * -1, the same value as "not found", so the header can never be found by this method;
     * resolveItem checks the header name first for that reason.
     */
    protected int indexOfName(Text name)
    {
        int i = items.indexOfName(name);
        if (i > -1)
            i--;
        return i;
    }

    /**
     * Same position-to-index conversion as indexOfName: the header field and an absent field both
     * give -1.
     */
    public int indexOf(PivotFieldRef field)
    {
        int i = items.indexOf(field);
        if (i > -1)
            i--;
        return i;
    }

    /**
     * -2 is the index used for the data header field, here and in format reference descriptors;
     * any other value is passed to getItem.
     */
    public PivotFieldBase getEntry(int idx)
    {
        return idx != -2 ? getItem(idx) : headerItems();
    }

    /**
     * Axis codes: 1 row, 2 column, 3 page, 4 data; any other code gives null.
     */
    public final PivotAxis getAxis(short type)
    {
        PivotAxis axis = null;
        switch (type)
        {
        case 3:
            axis = pageAxis;
            break;

        case 1:
            axis = rowAxis;
            break;

        case 2:
            axis = columnAxis;
            break;

        case 4:
            axis = dataAxis;
            break;

        default:
            break;
        }
        return axis;
    }

    /**
     * Zero-based wrapper over getAxis: index 0 is the row axis, 1 column, 2 page, 3 data.
     */
    public final PivotAxis getAxisByIndex(int i)
    {
        return getAxis((short) (i + 1));
    }

    /**
     * Matches the four codes handled by getAxis, so getAxisByIndex is valid for 0 to 3.
     */
    public final int getAxisCount()
    {
        return 4;
    }

    /**
     * Axes are tested in the order page, row, column, data and the first one containing the cell
     * wins; a cell outside all four gives null.
     */
    protected final PivotAxis findAxisAt(int r, int c)
    {
        if (pageAxis.contains(r, c))
            return pageAxis;
        if (rowAxis.contains(r, c))
            return rowAxis;
        if (columnAxis.contains(r, c))
            return columnAxis;
        if (dataAxis.contains(r, c))
            return dataAxis;
        else
            return null;
    }

    /**
     * Takes a cache from the pool (or a new one) and resets it. Raw mode reads unformatted,
     * unfiltered values; otherwise values are formatted and filtered. Each obtained cache should
     * be handed back with releaseFilterCache.
     */
    public FilterCache obtainFilterCache(boolean raw)
    {
        FilterCache cache = takeFilterCache(null);
        cache.clear();
        cache.setRawValues(raw);
        cache.setFormatted(!raw);
        cache.setFiltered(!raw);
        return cache;
    }

    /**
     * Pushes the cache back on the free list first and then clears it, so the pooled cache holds
     * no values from the previous use.
     */
    public void releaseFilterCache(FilterCache cache)
    {
        takeFilterCache(cache);
        cache.clear();
    }

    public CopyHelper newCopyHelper()
    {
        return new PivotCopyHelper(this);
    }

    /**
     * True only when both the first and the last corner of the address lie inside the page axis
     * area.
     */
    public boolean containsRange(CellAddress range)
    {
        return this.pageAxis.contains(range.getFirstRow(), range.getFirstCol()) && this.pageAxis.contains(range.getLastRow(), range.getLastCol());
    }

    // axes
    private final RowColumnAxis rowAxis;

    /**
     * Row and column axes share the RowColumnAxis type; the boolean passed in the constructor
     * tells them apart.
     */
    protected final RowColumnAxis rowAxis()
    {
        return rowAxis;
    }

    /**
     * Column counterpart of rowAxis; created with false in the constructor.
     */
    private final RowColumnAxis columnAxis;

    protected final RowColumnAxis columnAxis()
    {
        return columnAxis;
    }

    /**
     * layoutMode picks the axis through getAxis; its default 1 gives the row axis, and
     * setClassicLayout switches between 1 and 2.
     */
    protected final PivotAxis getActiveAxis()
    {
        return getAxis(layoutMode);
    }

    protected final RowColumnAxis getRowOrColumnAxis(boolean row)
    {
        return row ? rowAxis : columnAxis;
    }

    /**
     * Holds the page fields, which layoutAxes places above the table body.
     */
    private final PageAxis pageAxis;

    protected final PageAxis pageAxis()
    {
        return pageAxis;
    }

    /**
     * Holds the data fields; also owns the HeaderField kept at entry 0 of items.
     */
    private final DataAxis dataAxis;

    protected final DataAxis dataAxis()
    {
        return dataAxis;
    }

    /**
     * The constructor adds the header field before any real field, so position 0 always holds it.
     */
    protected final DataAxis.HeaderField headerItems()
    {
        return (DataAxis.HeaderField) items.get(0);
    }

    protected final int getActiveIndex()
    {
        return activeIndex;
    }

    // labels
    private Text dataCaption;
    /**
     * Cached label texts; each is loaded once from the environment's pivot resources on first use
     * and reused afterwards.
     */
    private String grandTotalLabel;
    private String rowHeaderText;
    private String colHeaderText;
    private String totalText;
    private String emptyText;
    private String errorText;
    private String[] captionNames;
    private String[] aggregateNames;
    private String pageFieldText;
    private String filterText;

    /**
     * Lazy load: the resource text is read on the first call and kept in dataCaption, so later
     * calls return the same Text object.
     */
    protected final Text getDataCaption()
    {
        if (dataCaption == null)
            dataCaption = new Text(PivotResources.forEnvironment(getEventBus()).getString(1073741848));
        return dataCaption;
    }

    /**
     * A grand total caption set in the options wins; only when it is null does the method fall
     * back to the cached resource text.
     */
    protected final String getGrandTotalLabel()
    {
        String s = options.getGrandTotalCaption();
        if (s == null)
        {
            if (grandTotalLabel == null)
                grandTotalLabel = PivotResources.forEnvironment(getEventBus()).getString(1073741827);
            s = grandTotalLabel;
        }
        return s;
    }

    protected final String getRowHeaderText()
    {
        if (rowHeaderText == null)
            rowHeaderText = PivotResources.forEnvironment(getEventBus()).getString(1073741828);
        return rowHeaderText;
    }

    protected final String getColHeaderText()
    {
        if (colHeaderText == null)
            colHeaderText = PivotResources.forEnvironment(getEventBus()).getString(1073741829);
        return colHeaderText;
    }

    protected final String getTotalText()
    {
        if (totalText == null)
            totalText = PivotResources.forEnvironment(getEventBus()).getString(1073741830);
        return totalText;
    }

    protected final String getEmptyText()
    {
        if (emptyText == null)
            emptyText = PivotResources.forEnvironment(getEventBus()).getString(1073741831);
        return emptyText;
    }

    protected final String getErrorText()
    {
        if (errorText == null)
            errorText = PivotResources.forEnvironment(getEventBus()).getString(1073741832);
        return errorText;
    }

    /**
     * The whole caption array is loaded on first use; an index outside it throws
     * ArrayIndexOutOfBoundsException, as there is no range check.
     */
    protected final String getCaptionName(int i)
    {
        if (captionNames == null)
            captionNames = PivotResources.forEnvironment(getEventBus()).getStrings(1073741849);
        return captionNames[i];
    }

    /**
     * Unlike the other labels these texts are fixed in code, not read from resources.
     */
    protected final String getAggregateName(short s)
    {
            // Eleven entries indexed directly by the aggregation code; entries 1 and 6 share the
            // same text, and a code above 10 or below 0 throws ArrayIndexOutOfBoundsException.
            if (aggregateNames == null)
            {
                aggregateNames = new String[11];
                aggregateNames[0] = "Sum of %1";
                aggregateNames[1] = "Count of %1";
                aggregateNames[2] = "Average of %1";
                aggregateNames[3] = "Max of %1";
                aggregateNames[4] = "Min of %1";
                aggregateNames[5] = "Product of %1";
                aggregateNames[6] = "Count of %1";
                aggregateNames[7] = "StdDev of %1";
                aggregateNames[8] = "StdDevp of %1";
                aggregateNames[9] = "Var of %1";
                aggregateNames[10] = "Varp of %1";
            }
            return aggregateNames[s];
    }

    protected final String getFilterText()
    {
            if (filterText == null)
                filterText = PivotResources.forEnvironment(getEventBus()).getString(1073741885);
            return filterText;
    }

    /**
     * Fixed text set once in the constructor; it is not read from resources and has no setter.
     */
    private final Text blankLabel;

    protected Text getBlankLabel()
    {
        return blankLabel;
    }

    /**
     * Scratch text reused by findItemByName; each call overwrites it.
     */
    private final Text lookupName;

    /**
     * Scratch item list for lookupValue, created on first use and cleared at the start of every
     * call.
     */
    private PivotItem.ItemList valueList;

    /**
     * Scratch field list for lookupValue, paired with valueList entry by entry.
     */
    private PivotFieldBase.FieldList itemList;

    // preferences and options
    private final PivotOptions options;

    protected PivotOptions getOptions()
    {
        return options;
    }

    // table range
    private final CellRange2 tempRange;
    /**
     * Table bounds on the worksheet. layoutAxes rewrites all four edges, BodyRegion.moveBy and
     * onMoved shift it, and the header, data row and data column offsets are measured from its
     * first row and column.
     */
    private final CellRange2 sourceRange;

    public CellRange2 getSourceRangeRef()
    {
        return sourceRange;
    }

    // member variables
    private final Workbook2 workbook;

    public Workbook2 getWorkbook()
    {
        return workbook;
    }

    /**
     * Worksheet given at construction; createInstance chooses the worksheet for copies.
     */
    private final Worksheet worksheet;

    /**
     * Reused by applyFormatList for every format; it is cleared and bound to the worksheet again
     * before each use.
     */
    private final RangeRef formatRange;

    // free list of filter caches
    private FilterCache filterCache;

    /**
     * Absolute worksheet rows and columns; the *Offset accessors convert them to and from values
     * relative to sourceRange.
     */
    private int headerRow;

    protected int getHeaderRow()
    {
        return headerRow;
    }

    protected void setHeaderRow(int i)
    {
        headerRow = i;
    }

    /**
     * Example: source first row 5 and header row 7 give an offset of 2.
     */
    public int getHeaderRowOffset()
    {
        return getHeaderRow() - getSourceRangeRef().getFirstRow();
    }

    /**
     * Inverse of getHeaderRowOffset: with first row 5, an offset of 2 stores header row 7.
     */
    public void setHeaderRowOffset(int i)
    {
        setHeaderRow(getSourceRangeRef().getFirstRow() + i);
    }

    private int dataRow;

    protected int getDataRow()
    {
        return dataRow;
    }

    protected void setDataRow(int i)
    {
        dataRow = i;
    }

    public int getDataRowOffset()
    {
        return getDataRow() - getSourceRangeRef().getFirstRow();
    }

    public void setDataRowOffset(int i)
    {
        setDataRow(getSourceRangeRef().getFirstRow() + i);
    }

    private int dataCol;

    protected int getDataCol()
    {
        return dataCol;
    }

    protected void setDataCol(int i)
    {
        dataCol = i;
    }

    public int getDataColOffset()
    {
        return getDataCol() - getSourceRangeRef().getFirstCol();
    }

    public void setDataColOffset(int i)
    {
        setDataCol(getSourceRangeRef().getFirstCol() + i);
    }

    // axis type that holds the data field
    private short layoutMode;

    /**
     * 1 makes getActiveAxis return the row axis, 2 the column axis.
     */
    protected void setLayoutMode(short i)
    {
        layoutMode = i;
    }

    /**
     * -1 after construction; setDataPosition and getDataPosition map onto it.
     */
    private int activeIndex;

    protected void setActiveIndex(int i)
    {
        activeIndex = i;
    }

    // pivot style
    private int styleIndex = 0;

    // preferences
    private boolean rowTotalsVisible;

    public final boolean isRowTotalsVisible()
    {
        return rowTotalsVisible;
    }

    public final void setRowTotalsVisible(boolean flag)
    {
        rowTotalsVisible = flag;
    }

    private boolean colTotalsVisible;

    public final boolean isColTotalsVisible()
    {
        return colTotalsVisible;
    }

    public final void setColTotalsVisible(boolean flag)
    {
        colTotalsVisible = flag;
    }

    private boolean rowHeadersVisible;

    protected final boolean isRowHeadersVisible()
    {
        return rowHeadersVisible;
    }

    /**
     * Hiding row headers also resets the row header settings in the options; showing them again
     * does not restore those settings.
     */
    protected final void setRowHeadersVisible(boolean flag)
    {
        rowHeadersVisible = flag;
        if (!rowHeadersVisible)
            options.resetRowHeaders();
    }

    private boolean colHeadersVisible;

    protected final boolean isColHeadersVisible()
    {
        return colHeadersVisible;
    }

    protected final void setColHeadersVisible(boolean flag)
    {
        colHeadersVisible = flag;
    }

    private boolean autoFitColumns;

    protected final boolean isAutoFitColumns()
    {
        return autoFitColumns;
    }

    protected final void setAutoFitColumns(boolean flag)
    {
        autoFitColumns = flag;
    }

    private boolean compact;

    protected final boolean isCompact()
    {
        return compact;
    }

    protected final void setCompact(boolean flag)
    {
        compact = flag;
    }

    private boolean outline;

    protected final boolean isOutline()
    {
        return outline;
    }

    protected final void setOutline(boolean flag)
    {
        outline = flag;
    }

    private boolean tabular;

    protected final boolean isTabular()
    {
        return tabular;
    }

    protected final void setTabular(boolean flag)
    {
        tabular = flag;
    }

    private boolean showEmptyRows;

    protected final boolean isShowEmptyRows()
    {
        return showEmptyRows;
    }

    protected final void setShowEmptyRows(boolean flag)
    {
        showEmptyRows = flag;
    }

    private boolean showEmptyCols;

    protected final boolean isShowEmptyCols()
    {
        return showEmptyCols;
    }

    protected final void setShowEmptyCols(boolean flag)
    {
        showEmptyCols = flag;
    }

    // page field layout
    private int spanRows;

    /**
     * Page field grid size: rows and columns of page field cells, recomputed by layoutAxes
     * whenever page fields exist.
     */
    protected int getSpanRows()
    {
        return spanRows;
    }

    private int spanCols;

    protected int getSpanCols()
    {
        return spanCols;
    }

    private Text caption;

    public Text getCaption()
    {
        return caption;
    }

    /**
     * null clears the caption, while the constructor starts with an empty Text rather than null.
     */
    protected void setCaption(String v)
    {
        this.caption = v != null ? new Text(v) : null;
    }

    protected void assignCaption(Text v)
    {
        this.caption = v;
    }

    /**
     * Overflow is taken from the options' row and column flags and from the row axis; the column
     * axis is not asked.
     */
    public boolean hasOverflowContent()
    {
        return this.getOptions().hasRowOverflow() || this.getOptions().hasColOverflow() || this.rowAxis().hasOverflow();
    }

    /**
     * Chooses the page field fill order: when set, page fields fill across a row before starting
     * the next row; otherwise they fill down a column first (see layoutAxes and
     * checkOverflowCells).
     */
    private boolean manualLayout;

    protected final boolean isManualLayoutSet()
    {
        return manualLayout;
    }

    protected final void setManualLayout(boolean flag)
    {
        manualLayout = flag;
    }

    private boolean autoRefresh;

    protected final boolean hasAutoRefresh()
    {
        return autoRefresh;
    }

    protected final void setAutoRefresh(boolean flag)
    {
        autoRefresh = flag;
    }

    private boolean pendingRefresh;

    protected final boolean isPendingRefresh()
    {
        return pendingRefresh;
    }

    protected final void setPendingRefresh(boolean flag)
    {
        pendingRefresh = flag;
    }

    /**
     * Page fields per line; 0 means no limit, so all page fields go in one row (manual) or one
     * column.
     */
    private int columnsPerPage;

    protected final int getColumnsPerPage()
    {
        return columnsPerPage;
    }

    protected final void setColumnsPerPage(int i)
    {
        columnsPerPage = i;
    }

    private boolean rowSubtotals;

    protected final boolean isRowSubtotals()
    {
        return rowSubtotals;
    }

    protected final void setRowSubtotals(boolean flag)
    {
        rowSubtotals = flag;
    }

    private boolean colSubtotals;

    protected final boolean isColSubtotals()
    {
        return colSubtotals;
    }

    protected final void setColSubtotals(boolean flag)
    {
        colSubtotals = flag;
    }

    private boolean rowGrandTotals;

    protected final boolean isRowGrandTotals()
    {
        return rowGrandTotals;
    }

    protected final void setRowGrandTotals(boolean flag)
    {
        rowGrandTotals = flag;
    }

    private boolean colGrandTotals;

    protected final boolean isColGrandTotals()
    {
        return colGrandTotals;
    }

    protected final void setColGrandTotals(boolean flag)
    {
        colGrandTotals = flag;
    }

    private boolean showDataHeader;

    protected final boolean isShowDataHeader()
    {
        return showDataHeader;
    }

    protected final void setShowDataHeader(boolean flag)
    {
        showDataHeader = flag;
    }

    private boolean showValueNames;

    protected final boolean isShowValueNames()
    {
        return showValueNames;
    }

    protected final void setShowValueNames(boolean flag)
    {
        showValueNames = flag;
    }

    private boolean showAllItems;

    protected final boolean isShowAllItems()
    {
        return showAllItems;
    }

    protected final void setShowAllItems(boolean flag)
    {
        showAllItems = flag;
    }

    private boolean mergeLabels;

    protected final boolean isMergeLabels()
    {
        return mergeLabels;
    }

    protected final void setMergeLabels(boolean flag)
    {
        mergeLabels = flag;
    }

    // pending notifications after a full refresh
    private boolean notifyDataFields;
    /**
     * fullRefresh clears notifyPageFields at its start and notifyDataFields partway through, then
     * fires each event only if its flag is true at the end.
     */
    private boolean notifyPageFields;

    protected final boolean isNotifyDataFields()
    {
        return notifyDataFields;
    }

    protected final boolean isNotifyPageFields()
    {
        return notifyPageFields;
    }

    protected final void setNotifyDataFields(boolean flag)
    {
        this.notifyDataFields = flag;
    }

    protected final void setNotifyPageFields(boolean flag)
    {
        this.notifyPageFields = flag;
    }

    // names
    private Text rowFieldName;

    protected Text getRowFieldName()
    {
        return rowFieldName;
    }

    protected void setRowFieldName(String s)
    {
        rowFieldName = s != null ? new Text(s) : null;
    }

    protected void assignRowFieldName(Text n)
    {
        rowFieldName = n;
    }

    private Text colFieldName;

    protected Text getColFieldName()
    {
        return colFieldName;
    }

    protected void setColFieldName(String s)
    {
        colFieldName = s != null ? new Text(s) : null;
    }

    /**
     * Unlike assignRowFieldName, an empty name is stored as null here.
     */
    protected void assignColFieldName(Text n)
    {
        colFieldName = n != null && n.length() != 0 ? n : null;
    }

    private Text dataFieldName;

    protected Text getDataFieldName()
    {
        return dataFieldName;
    }

    protected void setDataFieldName(Text n)
    {
        dataFieldName = n;
    }

    private Text pageFieldName;

    protected Text getPageFieldName()
    {
        return pageFieldName;
    }

    protected void setPageFieldName(Text n)
    {
        pageFieldName = n;
    }

    private Text sortFieldName;

    protected Text getSortFieldName()
    {
        return sortFieldName;
    }

    public void setSortFieldName(Text n)
    {
        sortFieldName = n;
    }

    private Text dataLabelName;

    protected Text getDataLabelName()
    {
        return dataLabelName;
    }

    protected void setDataLabelName(Text n)
    {
        dataLabelName = n;
    }

    // formatting
    private PivotFormatList formatList;
    /**
     * Rebuilt by recomputeUsedRange: the used range plus one widened range per page field.
     */
    private final CellRangeList mergedRanges;

    protected CellRangeList getMergedRanges()
    {
        return mergedRanges;
    }

    /**
     * Built with this table; commitLayout sets its header flag and applies it, and resetRange
     * reads cell formats from it.
     */
    private final PivotFormatter formatter;

    PivotFormatter getFormatterRef()
    {
        return formatter;
    }

    public int getFormatCount()
    {
        return this.formatList.size();
    }

    public PivotFormat getFormat(int i)
    {
        return this.formatList.get(i);
    }

    protected void addFormat(PivotFormat format)
    {
        this.formatList.add(format);
    }

    /**
     * Must see every field before the data axis and every format part; each format's part is
     * expected to be a PivotFormatPart, as it is cast without a check.
     */
    public void prepareLayout()
    {
        this.getPivotSheet().setUsed();

        for (int i = 0; i < this.getItemCount(); i++) {
            this.getItem(i).prepare(this);
        }
        this.dataAxis().prepare(this);

        int count = this.getFormatCount();
        for (int i = 0; i < count; i++) {
            PivotFormatPart part = (PivotFormatPart) this.getFormat(i).getPart();
            part.prepare();
        }
    }

    /**
     * Only sets the flag; fullRefresh consumes it through rebuildIfDirty before any other step.
     */
    void markLayoutDirty()
    {
        layoutDirty = true;
    }

    /**
     * Rebuilding resets the format list and clears the flag, so a second call does nothing until
     * markLayoutDirty is called again.
     */
    void rebuildIfDirty()
    {
        if (layoutDirty)
            rebuildLayout();
    }

    private void rebuildLayout()
    {
        formatList.reset();
        layoutDirty = false;
    }

    // dirty flags: 1 = layout, 2 = axes, 65535 = everything
    private int dirtyFlags;

    /**
     * Set while clearPivotRange clears cells, so BodyRegion and HeaderRegion allow the writes they
     * otherwise block.
     */
    private boolean refreshing;

    /**
     * Starts false; set by markLayoutDirty and cleared by rebuildLayout.
     */
    private boolean layoutDirty;

    // set while the used range is being recomputed
    private boolean busy;

    private final Workbook2Options workbookOptions = null;

    // options exposed through the settings interface
    private int pivotVersion;
    /**
     * Settings-interface values stored here; classicLayout, tabularLayout, autoSort and autoShow
     * also change the geometry computed in layoutAxes.
     */
    private boolean hasDataCells;
    private boolean hasRowItems;
    private boolean hasColItems;
    private boolean showPivotHeader;
    private boolean compactForm;
    private boolean allowOverflow;
    private boolean suppressEmpty;
    private boolean classicLayout = false;
    private boolean tabularLayout = false;
    private boolean applyFormats = true;
    private boolean autoSort = false;
    private boolean autoShow = false;
    private String dataName;
    private String pageName;
    private String description;

    /**
     * Does not read the busy field: it reports whether the pivot sheet is not ready, which is what
     * ensureRefreshable checks.
     */
    protected boolean isBusy()
    {
        return !getPivotSheet().isReady();
    }

    // constructors and lifecycle

    protected PivotTable(Workbook2 workbook1, Worksheet worksheet1, PivotSheet sheet)
    {
        // Order matters: sourceRange must exist before the two regions are built because their
        // constructors read its bounds, worksheet must be set before formatRange calls
        // getCellStore, and dataAxis must exist before its HeaderField is added as entry 0.
        layoutDirty = false;
        sheetHolder = new RefHolder(this);
        formatList = new PivotFormatList();
        pivotVersion = 3;
        workbook = workbook1;
        worksheet = worksheet1;
        sheetHolder.set(sheet);
        items = new PivotFieldBase.FieldList();
        rowAxis = new RowColumnAxis(this, true);
        columnAxis = new RowColumnAxis(this, false);
        pageAxis = new PageAxis(this);
        dataAxis = new DataAxis(this);
        // HeaderField is an inner class of DataAxis, so it is created from this table's data axis
        // instance and must be the first item added.
        items.add(dataAxis.new HeaderField(this));
        formatter = new PivotFormatter(this);
        sourceRange = new CellRange2();
        headerRow = 0;
        dataRow = 0;
        dataCol = 0;
        layoutMode = 1;
        activeIndex = -1;
        rowTotalsVisible = true;
        colTotalsVisible = true;
        rowHeadersVisible = true;
        colHeadersVisible = false;
        autoFitColumns = false;
        compact = false;
        outline = false;
        tabular = false;
        showEmptyRows = true;
        showEmptyCols = true;
        manualLayout = false;
        autoRefresh = true;
        pendingRefresh = false;
        columnsPerPage = 0;
        rowSubtotals = true;
        colSubtotals = true;
        rowGrandTotals = true;
        colGrandTotals = true;
        showDataHeader = false;
        showValueNames = false;
        showAllItems = true;
        mergeLabels = false;
        usedRange = new CellRange2();
        // Starting with bit 2 set means the first flushPending lays out the axes even if nothing
        // else was marked dirty.
        dirtyFlags = 2;
        caption = new Text();
        options = new PivotOptions(this);
        // Both regions start from the still-empty sourceRange and get their real bounds from
        // recomputeUsedRange.
        bodyView = new BodyRegion(worksheet1);
        headerView = new HeaderRegion(worksheet1);
        lookupName = new Text();
        tempRange = new CellRange2();
        formatRange = new RangeRef(getCellStore());
        mergedRanges = new CellRangeList();
        formatList = new PivotFormatList();
        dataCaption = null;
        grandTotalLabel = null;
        rowHeaderText = null;
        colHeaderText = null;
        totalText = null;
        emptyText = null;
        errorText = null;
        captionNames = null;
        aggregateNames = null;
        pageFieldText = null;
        filterText = null;
        blankLabel = new Text("(blank)");

        // Touching the workbook is the last step of construction after all fields are set.
        this.workbook.touch();
        hasDataCells = true;
        hasRowItems = true;
        hasColItems = true;
        applyFormats = true;
    }

    /**
     * Public entry point: the sheet holder starts empty until setSheet or loadSheet supplies a
     * pivot sheet.
     */
    public PivotTable(Workbook2 workbook1, Worksheet sheet)
    {
        this(workbook1, sheet, null);
    }

    /**
     * A copy stays in the same workbook and worksheet unless the copy goes to a new workbook or
     * sheet, or is external, in which case the targets come from the copy info.
     */
    @Override
    public Mutable createInstance(CopyInfo info)
    {
        SheetCopyInfo copyInfo = (SheetCopyInfo) info;
        Workbook2 targetBook = !copyInfo.isNewWorkbook() && !copyInfo.isExternal() ? workbook : copyInfo.getWorkbook();
        Worksheet targetSheet = !copyInfo.isNewWorksheet() && !copyInfo.isExternal() ? worksheet : copyInfo.getWorksheet();
        return new PivotTable(targetBook, targetSheet);
    }

    /**
     * Copies every axis, option, range and flag from the source; name texts are copied into new
     * Text objects so the two tables never share them.
     */
    @Override
    public void copyFrom(Const source, CopyInfo info)
    {
        PivotTable p = (PivotTable) source;
        SheetCopyInfo copyInfo = (SheetCopyInfo) info;
        sheetHolder.copy(p.sheetHolder, info);
        options.copy(p.options, info);
        sourceRange.copy(p.sourceRange, info);
        bodyView.copy(p.bodyView, info);
        headerView.copy(p.headerView, info);
        items.copy(p.items, info);
        dataAxis.copy(p.dataAxis, info);
        rowAxis.copy(p.rowAxis, info);
        columnAxis.copy(p.columnAxis, info);
        pageAxis.copy(p.pageAxis, info);
        mergedRanges.clear();
        mergedRanges.addAll(p.mergedRanges);
        formatList = (PivotFormatList) p.formatList.clone(info);
        headerRow = p.headerRow;
        dataRow = p.dataRow;
        dataCol = p.dataCol;
        layoutMode = p.layoutMode;
        activeIndex = p.activeIndex;
        caption.assign(p.caption);
        // Within the same workbook the caption is interned in the cell store; external copies keep
        // their own Text.
        if (!info.isExternal()) {
            caption = this.getCellStore().intern(caption);
        }
        rowTotalsVisible = p.rowTotalsVisible;
        colTotalsVisible = p.colTotalsVisible;
        rowHeadersVisible = p.rowHeadersVisible;
        colHeadersVisible = p.colHeadersVisible;
        autoFitColumns = p.autoFitColumns;
        compact = p.compact;
        outline = p.outline;
        tabular = p.tabular;
        showEmptyRows = p.showEmptyRows;
        showEmptyCols = p.showEmptyCols;
        spanRows = p.spanRows;
        spanCols = p.spanCols;
        rowFieldName = p.rowFieldName != null ? new Text(p.rowFieldName) : null;
        colFieldName = p.colFieldName != null ? new Text(p.colFieldName) : null;
        dataFieldName = p.dataFieldName != null ? new Text(p.dataFieldName) : null;
        pageFieldName = p.pageFieldName != null ? new Text(p.pageFieldName) : null;
        sortFieldName = p.sortFieldName != null ? new Text(p.sortFieldName) : null;
        dataLabelName = p.dataLabelName != null ? new Text(p.dataLabelName) : null;
        manualLayout = p.manualLayout;
        autoRefresh = p.autoRefresh;
        pendingRefresh = p.pendingRefresh;
        columnsPerPage = p.columnsPerPage;
        rowSubtotals = p.rowSubtotals;
        colSubtotals = p.colSubtotals;
        rowGrandTotals = p.rowGrandTotals;
        colGrandTotals = p.colGrandTotals;
        showDataHeader = p.showDataHeader;
        showValueNames = p.showValueNames;
        showAllItems = p.showAllItems;
        mergeLabels = p.mergeLabels;
        pivotVersion = p.pivotVersion;
        hasRowItems = p.hasRowItems;
        hasDataCells = p.hasDataCells;
        hasColItems = p.hasColItems;
        applyFormats = p.applyFormats;
        // The base class copy runs after all table state is in place.
        super.copyFrom(source, info);

        // A restore cancels the refresh queued for the source table; any other copy marks the axes
        // dirty, which also queues a refresh for this table.
        if (info.isRestore()) {
            this.getEventBus().cancelRefresh(p);
        } else
            this.markDirty(2);
    }

    /**
     * Takes the table off its worksheet: clears axis cells, releases the page axis, disposes the
     * table, detaches the body and header regions and removes the table from the sheet. A
     * SheetException ends the sequence at that step and is not reported.
     */
    public void reset(boolean clearCells)
    {
        try {
            rowAxis().clearCells();
            columnAxis().clearCells();
            pageAxis().release();
            this.dispose();
            // The body bounds read below stay valid after detaching because the region keeps its
            // range.
            bodyView.detach(this.worksheet, true);
            this.worksheet.removePivot(this);
            this.getRecalcEngine().refreshList();
            // The cells are cleared only on request, so the values can be left on the sheet as
            // plain content.
            if (clearCells) {
                this.worksheet.clearRange(this.bodyView.getFirstRow(), this.bodyView.getFirstCol(), this.bodyView.getLastRow(), this.bodyView.getLastCol(), (short) 7);
            }
            this.worksheet.invalidate(false, true);
            this.getEventBus().cancelRefresh(this);
        } catch (SheetException e) {
        }
    }

    /**
     * Refreshes the header and each field, reloads the records, runs any pending dirty work and
     * reattaches the body region; an exception stops the sequence at that step.
     */
    public void refreshData() throws SheetException
    {
        headerItems().refresh();
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            getItem(i).refresh();
        }
        this.getPivotSheet().getRecords().reload();
        this.flushPending();
        renderBody();
    }

    @Override
    protected void onDispose()
    {
        sheetHolder.dispose();
        items.dispose();
    }

    /**
     * Attaching the body region also attaches the header region through BodyRegion.attach.
     */
    protected void renderBody()
    {
        bodyView.attach(worksheet, false);
    }

    /**
     * Flags are ORed, so calls add up: markDirty(1) followed by markDirty(2) leaves 3. Each call
     * queues another refresh request.
     */
    protected void markDirty(int flags)
    {
        dirtyFlags |= flags;
        getEventBus().queueRefresh(this);
    }

    /**
     * 65535 is the only value that makes flushPending run a full refresh.
     */
    protected void markAllDirty()
    {
        markDirty(65535);
    }

    /**
     * Work chosen by flag: exactly 65535 runs fullRefresh; otherwise bit 2 runs layoutAxes, which
     * ends in doLayout, so bit 1 is covered too; otherwise bit 1 runs doLayout alone. Example:
     * flags 3 take the layoutAxes path.
     */
    public void flushPending()
        throws SheetException
    {
        if (dirtyFlags == 0)
            return;
        if (dirtyFlags == 65535)
            fullRefresh();
        else
        if ((dirtyFlags & 2) != 0)
            layoutAxes(false);
        else
        if ((dirtyFlags & 1) != 0)
            doLayout(false);
        // Reached only when the chosen step returns normally; an exception leaves the flags set so
        // the next flush tries again.
        dirtyFlags = 0;
    }

    // owner workbook environment

    protected Environment getEventBus()
    {
        // The environment acts as the event bus: refresh queueing, settings and resource lookups
        // all go through it.
        return workbook.getEnvironment();
    }

    /**
     * Pivot manager of the owning workbook; it answers truncate, overwrite and confirm questions
     * and receives update events.
     */
    protected PivotManager getRecalcEngine()
    {
        return workbook.getPivotManager();
    }

    /**
     * beginCalc and endCalc are the workbook calls PivotHandle uses for lock and unlock.
     */
    protected void beginCalc()
    {
        workbook.beginCalc();
    }

    protected void endCalc()
    {
        workbook.endCalc();
    }

    // true when a field placed on an axis is a data field, else asks the data axis
    protected boolean hasActiveDataField()
    {
        // Scans fields from last to first and returns true at the first field that sits on an axis
        // and is a data field; with none, the data axis decides through its formula fields.
        int i = getItemCount();
        PivotField field;
        do
        {
            if (i-- <= 0)
                return dataAxis.hasFormulaFields();
            field = getItem(i);
        } while (field.getAxis() == null || !field.isDataField());
        return true;
    }

    /**
     * Hit testing asks the page, row and column axes in that order and returns the first hit; the
     * data axis is not asked, and no hit gives null.
     */
    public HitTarget findTarget(DrawingLayer.HitPoint point)
    {
        AxisHit hit = pageAxis().findTarget(point);
        if (hit == null) {
            hit = rowAxis().findTarget(point);
            if (hit == null) {
                hit = columnAxis().findTarget(point);
            }
        }
        return hit;
    }

    /**
     * Visits every region overlapping the rectangle. Another table's header or page region throws
     * FOREIGN_PIVOT. With checkPage set, an own page region that overlaps makes the result false.
     */
    private boolean checkRange(final boolean checkPage, int firstRow, int firstCol, int lastRow, int lastCol)
        throws RangeException
    {
        // Body regions of any table are skipped, own header regions pass, and regions of other
        // kinds go to the base visitor, whose verdict overwrites result.
        class RangeCheck extends Worksheet.RegionVisitor {

            boolean result = true;

            public boolean isAccepted()
            {
                return result;
            }

            @Override
            protected boolean visit(Region range, Region.Cursor cursor)
                throws RangeException
            {
                Region.Kind kind = range.getKind();
                if (kind != Region.PIVOT_BODY)
                {
                    if (kind == Region.PIVOT_HEADER)
                    {
                        if (((HeaderRegion) range).getPivotTable() != PivotTable.this)
                            throw new PivotException(PivotException.FOREIGN_PIVOT);
                    } else if (kind == Region.PIVOT_PAGE)
                    {
                        if (((PageAxis.PageRegion) range).getPivotTable() != PivotTable.this)
                            throw new PivotException(PivotException.FOREIGN_PIVOT);
                        // Only this table's page region can reach this test, since a foreign one
                        // has already thrown.
                        if (checkPage && range.intersects(cursor.getFirstRow(), cursor.getFirstCol(), cursor.getLastRow(), cursor.getLastCol()))
                            result = false;
                    } else
                    {
                        result = super.visit(range, cursor);
                    }
                }
                return result;
            }
        }

        RangeCheck rc = new RangeCheck();
        worksheet.visit(rc, firstRow, firstCol, lastRow, lastCol);
        return rc.isAccepted();
    }

    /**
     * Returns true when cells the table would newly cover already hold content. checkRange is
     * called only for its exceptions; its result is not used.
     */
    private boolean checkRegion(int firstRow, int firstCol, int lastRow, int lastCol)
        throws RangeException
    {
        boolean flag = false;
        checkRange(false, firstRow, firstCol, lastRow, lastCol);
        // Only rows below the current last row are new. Example: old rows 1 to 10 and new last row
        // 12 check rows 11 to 12 across all new columns.
        if (lastRow > sourceRange.getLastRow())
            flag = hasContentIn(sourceRange.getLastRow() + 1, firstCol, lastRow, lastCol) || flag;
        // Columns past the old last column are checked only down to the old last row, since rows
        // below it were covered above. Example: old columns up to 5, new up to 7 checks columns 6
        // to 7.
        if (lastCol > sourceRange.getLastCol() && sourceRange.getLastRow() > 0)
            flag = hasContentIn(firstRow, sourceRange.getLastCol() + 1, lastRow <= sourceRange.getLastRow() ? lastRow : sourceRange.getLastRow(), lastCol) || flag;
        return flag;
    }

    /**
     * Keeps scanning after the first non-empty cell so that every merged area in the region is
     * checked, not just the first.
     */
    private boolean hasContentIn(int firstRow, int firstCol, int lastRow, int lastCol)
        throws PivotException
    {
        boolean flag = false;
        CellIterator cit = new CellIterator(worksheet, firstRow, firstCol, lastRow, lastCol);
        if (cit.first())
            do
            {
                Cell r = cit.cell;
                if (!r.isEmpty())
                {
                    flag = true;
                    // Only the anchor cell of a merged area is examined, so each area is checked
                    // once.
                    if (r.isMerged() && r.isMergeAnchor())
                    {
                        MergedArea ra = r.getMergedArea();
                        // a merged area that sticks out of the region cannot be overwritten
                        if (ra.getFirstRow() < firstRow || ra.getLastRow() > lastRow || ra.getFirstCol() < firstCol || ra.getLastCol() > lastCol)
                            throw new PivotException(RangeException.MERGED_CELLS);
                    }
                }
            } while (cit.next());
        return flag;
    }

    /**
     * Checks the cells where page fields will go: each page field takes two cells, col and col +
     * 1, with fields three columns apart, in the rows from firstRow - (pageRows + 1) up to
     * firstRow - 2. Example: firstRow 5 and two page rows use rows 2 and 3, leaving row 4 empty.
     */
    private boolean checkOverflowCells(int firstRow, int firstCol, int lastRow, int lastCol, int pageCount, int pageRows, int pageCols)
        throws RangeException
    {
        boolean flag = false;
        if (pageCount > 0)
        {
            // endRow and endCol mark the end of the page block.
            int startRow = firstRow - (pageRows + 1);
            int startCol = firstCol;
            int endRow = firstRow - 2;
            int endCol = startCol + (pageCols - 1);
            int truncated = 0;
            for (int p = 0; p < pageCount; p++)
            {
                int row;
                int col;
                // Manual layout fills across first: with 2 columns, field 2 goes to the next row.
                // Otherwise fields fill downwards: with 2 rows, field 2 starts the next column at
                // startCol + 3.
                if (isManualLayoutSet())
                {
                    row = startRow + p / pageCols;
                    col = startCol + 3 * (p % pageCols);
                } else
                {
                    row = startRow + p % pageRows;
                    col = startCol + 3 * (p / pageRows);
                }
                // The first page cell that would pass column 32767 asks the manager once whether
                // truncation is allowed; a refusal throws TOO_LARGE and later cells are not asked
                // again.
                if (truncated == 0 && firstCol <= 32767 && col + 1 > 32767)
                {
                    if (!canTruncate())
                        throw new PivotException(PivotException.TOO_LARGE);
                    truncated = 1;
                }
                // Only page cells that clear the region check and lie above the old table or to
                // the right of it are scanned for content; cells already inside the old table
                // belong to it.
                if (checkRange(true, row, col, row, col + 1) && (row < sourceRange.getFirstRow() || col > sourceRange.getLastCol()))
                    flag = hasContentIn(row, col, row, col + 1) || flag;
            }
        }
        return flag;
    }

    /**
     * The table area is checked first so its exceptions come before the page cells are scanned.
     * The page check always runs because its call comes before the OR. Any existing content is
     * overwritten only if the manager allows; otherwise OVERLAP is thrown.
     */
    private void checkOverlap(int firstRow, int firstCol, int lastRow, int lastCol, int pageCount, int pageRows, int pageCols)
        throws RangeException
    {
        boolean flag = checkRegion(firstRow, firstCol, lastRow, lastCol);
        if (checkOverflowCells(firstRow, firstCol, lastRow, lastCol, pageCount, pageRows, pageCols) || flag)
        {
            if (canOverwrite())
                return;
            throw new PivotException(PivotException.OVERLAP);
        } else
        {
            return;
        }
    }

    // axis layout

    private void layoutAxes(boolean checkOverlap)
        throws SheetException
    {
        // Computes the new table geometry from the field counts, checks it, then stores the bounds
        // and writes the cells. Nothing is stored if a check throws, so the previous geometry
        // stays.
        DataAxis data = dataAxis();
        RowColumnAxis rowFields = rowAxis();
        RowColumnAxis columnFields = columnAxis();
        PageAxis pageFields = pageAxis();
        // With row fields the row extent is 0 when empty columns are hidden and there are no data
        // fields, else the axis extent; without row fields it is 1 when the data axis has any
        // field and 0 otherwise. colExtent follows the same rule for columns.
        int rowExtent = rowFields.getFieldCount() != 0 ? !showEmptyCols && data.getDataFieldCount() == 0 ? 0 : rowFields.getExtent() : data.getFieldCount() <= 0 ? 0 : 1;
        int colExtent = columnFields.getFieldCount() != 0 ? !showEmptyCols && data.getDataFieldCount() == 0 ? 0 : columnFields.getExtent() : data.getFieldCount() <= 0 ? 0 : 1;
        int dataCount = data.getDataFieldCount();
        int rowCount = rowFields.getFieldCount();
        int colCount = columnFields.getFieldCount();
        int pageCount = pageFields.getFieldCount();
        int firstRow = sourceRange.getFirstRow();
        int firstCol = sourceRange.getFirstCol();
        sourceRange.getLastRow();
        sourceRange.getLastCol();
        int pageRows = spanRows;
        int pageCols = spanCols;
        boolean compactLayout = needsCompactLayout();
        // Page grid size. Manual layout with limit 2 and 5 fields gives 3 rows of 2 columns;
        // non-manual with the same values gives 3 columns of 2 rows. A limit of 0 puts all fields
        // in one row (manual) or one column.
        if (pageCount > 0)
        {
            int perPage = getColumnsPerPage();
            if (isManualLayoutSet())
                if (perPage == 0)
                {
                    pageRows = 1;
                    pageCols = pageCount;
                } else
                if (pageCount > perPage)
                {
                    pageRows = (pageCount + (perPage - 1)) / perPage;
                    pageCols = perPage;
                } else
                {
                    pageRows = 1;
                    pageCols = pageCount;
                }
            else
            if (perPage == 0)
            {
                pageCols = 1;
                pageRows = pageCount;
            } else
            if (pageCount > perPage)
            {
                pageCols = (pageCount + (perPage - 1)) / perPage;
                pageRows = perPage;
            } else
            {
                pageCols = 1;
                pageRows = pageCount;
            }
        }
        // page fields sit above the table
        if (pageRows > 0 && firstRow <= pageRows)
            firstRow = pageRows + 1;
        boolean plainLayout = !classicLayout && !tabularLayout;
        boolean autoLayout = autoSort && autoShow;
        // Before this, a table starting inside the page block is moved down to pageRows + 1, so
        // the page rows computed by checkOverflowCells start at row 0 or below the sheet top. The
        // header row is two rows below the first row when there are row fields but no column
        // fields, otherwise one row below.
        int newHeaderRow = firstRow + (rowFields.getFieldCount() > 0 && columnFields.getFieldCount() == 0 ? 2 : 1);
        // In compact layout the data rows start below one line per column field; with no column
        // fields an extra line is added only for at most one data field plus some row fields.
        // Example: compact with 2 column fields gives firstRow + 3.
        int newDataRow = firstRow + 1 + (compactLayout ? colCount <= 0 ? dataCount <= 1 && rowCount != 0 ? 1 : 0 : colCount : 0);
        // One column per row field, and at least one column, to the left of the data area.
        int newDataCol = firstCol + (rowCount <= 0 ? 1 : rowCount);
        boolean noColumnFields = columnFields.getFieldCount() == 0;
        // True when there are no column fields or the only column field is the data header (index
        // -2).
        boolean onlyDataColumn = columnFields.getFieldCount() == 0 || columnFields.getFieldCount() == 1 && columnFields.getField(0).getFieldIndex() == -2;
        if (onlyDataColumn)
        {
            // With both auto sort and auto show set, header and data rows move up one; otherwise
            // several data fields with no column fields move only the header up.
            if (autoLayout)
            {
                newHeaderRow--;
                newDataRow--;
            } else
            if (dataCount > 1 && noColumnFields)
                newHeaderRow--;
        }
        // When auto sort and show, classic and tabular flags are all set, the data area starts one
        // column after the first column regardless of the row field count.
        if (autoLayout && classicLayout && tabularLayout)
            newDataCol = firstCol + 1;
        // A table with no row or data fields reserves 12 rows after the data row; otherwise the
        // row extent spans from the data row.
        int extraRows = rowCount == 0 && dataCount == 0 ? 12 : rowExtent != 0 ? rowExtent - 1 : 0;
        // With no column and data fields 5 extra columns are reserved; with no column fields and
        // zero extent none; otherwise the larger of extent and field count less one.
        int extraCols = colCount == 0 && dataCount == 0 ? 5 : colExtent == 0 && colCount == 0 ? 0 : Math.max(colExtent, colCount) - 1;
        int lastRow = newDataRow + extraRows;
        int lastCol = newDataCol + extraCols;
        // A table that would start past column 32767 or row 1073741823 always fails; an end past
        // those limits is clipped only if the manager allows truncation.
        if (firstCol > 32767 || firstRow > 1073741823)
            throw new PivotException(PivotException.TOO_LARGE);
        if (lastCol > 32767 || lastRow > 1073741823)
        {
            if (!canTruncate())
                throw new PivotException(PivotException.TOO_LARGE);
            if (lastCol > 32767)
                lastCol = 32767;
            if (lastRow > 1073741823)
                lastRow = 1073741823;
        }
        // Overlap is checked only when requested: fullRefresh passes true, while a flush for axis
        // changes passes false.
        if (checkOverlap)
            checkOverlap(firstRow, firstCol, lastRow, lastCol, pageCount, pageRows, pageCols);
        // The new geometry is stored only after every check above has passed.
        sourceRange.setFirstRow(firstRow);
        sourceRange.setFirstCol(firstCol);
        sourceRange.setLastRow(lastRow);
        sourceRange.setLastCol(lastCol);
        spanRows = pageRows;
        spanCols = pageCols;
        headerRow = newHeaderRow;
        dataRow = newDataRow;
        dataCol = newDataCol;
        // The same flag decides whether doLayout clears the old cells before writing.
        doLayout(checkOverlap);
    }

    // used-range body range updates

    protected void recomputeUsedRange()
    {
        // Sets busy so BodyRegion.onMoved ignores the region change made by setRange at the end.
        busy = true;
        mergedRanges.clear();
        usedRange.assign(rowAxis().getRange());
        usedRange.union(usedRange, columnAxis().getRange());
        usedRange.union(usedRange, dataAxis().getRange());
        // The header region gets the union of row, column and data ranges before the page range is
        // added, so it never includes page fields.
        headerView.setRange(usedRange);
        mergedRanges.add(usedRange);
        PageAxis pages = pageAxis();
        int count = pages.getFieldCount();
        // One merged cell per page field is read; each is widened by one column before being
        // recorded.
        if (count > 0)
        {
            usedRange.union(usedRange, pages.getRange());
            CellRangeList cells = pages.getMergedCells();
            for (int j = 0; j < count; j++)
            {
                CellRange2 merged = cells.get(j);
                tempRange.set(merged.getFirstRow(), merged.getFirstCol(), merged.getLastRow(), merged.getLastCol() + 1);
                mergedRanges.add(tempRange);
            }
        }
        // The used range is clipped to the same limits layoutAxes uses, 32767 columns and
        // 1073741823 rows.
        if (usedRange.getLastCol() > 32767)
            usedRange.setLastCol(32767);
        if (usedRange.getLastRow() > 1073741823)
            usedRange.setLastRow(1073741823);

        bodyView.setRange(usedRange);
        busy = false;
    }

    /**
     * Clears the old table cells with refreshing set so the protected regions accept the writes. A
     * SheetException is swallowed, and the flag is reset either way.
     */
    private void clearPivotRange()
    {
        refreshing = true;
        try
        {
            rowAxis().clearCells();
            columnAxis().clearCells();
            pageAxis().clearCells();
            // Body cells are cleared only when the data row and column are both above 0, so a
            // table never laid out leaves the sheet untouched.
            if (getDataRow() > 0 && getDataCol() > 0)
            {
                getCellStore().clearRange(bodyView.getFirstRow(), bodyView.getFirstCol(), bodyView.getLastRow(), bodyView.getLastCol(), (short) 7);
            }
        }
        catch (SheetException e)
        {
            refreshing = false;
        }
        refreshing = false;
    }

    /**
     * All four axes start their layout before the used range is computed, since it unions the axis
     * ranges.
     */
    protected void doLayout(boolean clear)
        throws SheetException
    {
        pageAxis().beginLayout();
        rowAxis().beginLayout();
        columnAxis().beginLayout();
        dataAxis().beginLayout();
        // The used range is rebuilt before clearing, so the clear covers the new bounds.
        recomputeUsedRange();
        if (clear)
            clearPivotRange();
        // Only page, row and column axes write cells here; data cells are not written by this
        // method.
        pageAxis().writeCells();
        rowAxis().writeCells();
        columnAxis().writeCells();
    }

    /**
     * A record passes only if, for every field placed on an axis, its cache item maps to a visible
     * pivot item that the axis accepts. Fields without an axis are ignored, and a table with no
     * placed fields accepts every record.
     */
    protected boolean checkAllItems(RecordItems record)
    {
        boolean flag = true;
        int i = getItemCount();
        while (--i >= 0)
        {
            PivotField item = getItem(i);
            // Scanning from the last field, the first rejection ends the loop.
            if (item.getAxis() == null)
                continue;
            PivotField current = item;
            // The record is indexed by each cache field's legacy index, as filled by fullRefresh
            // and fillValues.
            PivotItem value = current.getItemForCacheItem(((CacheItem) record.get(current.getCacheField().getLegacyNewIndex())).getLegacyNewIndex());
            flag = value != null && !value.isHidden() && current.getAxis().accepts(current, value);
            if (!flag)
                break;
        }
        return flag;
    }

    /**
     * Writes a null value with the formatter's format into each cell of the address, row by row.
     */
    protected void resetRange(CellAddress r)
    {
        Worksheet ws = getCellStore();
        int lastRow = r.getLastRow();
        int lastCol = r.getLastCol();
        for (int row = r.getFirstRow(); row <= lastRow; row++)
        {
            for (int col = r.getFirstCol(); col <= lastCol; col++)
            {
                ws.setCell(row, col, null, formatter.getFormat(row, col), false);
            }
        }
    }

    /**
     * The formatter's header flag is set before the axes commit, and the formatter is applied
     * last, after the sheet has been invalidated.
     */
    private void commitLayout()
    {
        getFormatterRef().setShowHeader(isShowDataHeader());
        rowAxis().commit();
        columnAxis().commit();
        pageAxis().commit();
        dataAxis().commit();
        getCellStore().invalidate(false, true);
        getFormatterRef().apply();
    }

    /**
     * A null list is skipped. One applier serves the whole list and is reset per format; each
     * format fills the shared formatRange, and the format's part is then applied to that same
     * range.
     */
    private void applyFormatList(PivotFormatList list)
        throws SheetException
    {
        if (list == null)
            return;
        Worksheet ws = getCellStore();
        PivotFormatApplier applier = new PivotFormatApplier();
        int count = list.size();
        for (int i = 0; i < count; i++)
        {
            PivotFormat format = list.get(i);
            formatRange.clear();
            formatRange.setWorksheet(ws);
            applier.reset();
            applier.apply(format, formatRange);
            ((PivotFormatPart) format.getPart()).apply(formatRange);
        }
    }

    /**
     * Option format lists are applied in the order labels, data, totals.
     */
    private void applyOptionLists()
        throws SheetException
    {
        applyFormatList(options.getLabelFormats());
        applyFormatList(options.getDataFormats());
        applyFormatList(options.getTotalFormats());
    }

    /**
     * Runs after applyOptionLists in fullRefresh, so these entries come last.
     */
    private void applyFormatEntries()
        throws SheetException
    {
        applyFormatList(formatList);
    }

    /**
     * Rebuilds the whole table from the pivot sheet records: gathers nodes and data cells, lays
     * out and checks the geometry, writes cells and formats, then fires pending events and the
     * update event.
     */
    private void fullRefresh()
        throws SheetException
    {
        // Any pending format rebuild happens before the records are read.
        rebuildIfDirty();
        setNotifyPageFields(false);
        PivotSheet sheet = getPivotSheet();
        RowColumnAxis rows = rowAxis();
        RowColumnAxis cols = columnAxis();
        PageAxis pages = pageAxis();
        DataAxis data = dataAxis();

        // The data field count is read here and passed to each collect call below.
        int dataCount = data.getDataFieldCount();
        int recordCount = sheet.getRecordCount();
        // When the sheet is not ready the method returns before touching any cell; flushPending
        // still clears the flags afterwards, so the refresh is not repeated until markDirty is
        // called again.
        if (!sheet.isReady())
        {
            return;
        }
        // Old cells go first, then the sheet index and all axis nodes are rebuilt from scratch.
        clearPivotRange();
        sheet.rebuildIndex();
        rows.clearNodes();
        cols.clearNodes();
        pages.clearNodes();
        data.clearNodes();
        // Records are gathered only when empty columns are shown or data fields exist; otherwise
        // only the layout below runs.
        if (isShowEmptyCols() || dataAxis().getDataFieldCount() > 0)
        {
            rows.prepare();
            cols.prepare();
            // One RecordItems instance is reused for every record; each pass overwrites every
            // cache field slot.
            RecordItems record = new RecordItems();
            int fieldCount = sheet.getFieldCount();
            record.setSize(getItemCount(), true);
            for (int r = 0; r < recordCount; r++)
            {
                // Every cache field stores its item for record r at its legacy index, the same
                // index checkAllItems reads.
                int f = fieldCount;
                while (--f >= 0)
                {
                    CacheField cacheField = sheet.getField(f);
                    CacheItem value = cacheField.getRecordItem(r);
                    record.set(cacheField.getLegacyNewIndex(), value);
                }

                // Records rejected by any placed field add nothing.
                if (checkAllItems(record))
                {
                    // A record feeds every pair of its row and column nodes: one matching 2 row
                    // nodes and 3 column nodes adds to 6 data cells. Either side rejecting the
                    // record adds nothing.
                    AxisNode.NodeList rowNodes = rows.accepts(record) ? rows.collect(record, dataCount, true) : null;
                    AxisNode.NodeList colNodes = cols.accepts(record) ? cols.collect(record, dataCount, true) : null;
                    if (rowNodes != null && colNodes != null)
                    {
                        int colSize = colNodes.size();
                        int rn = rowNodes.size();
                        while (--rn >= 0)
                        {
                            AxisNode rowNode = rowNodes.get(rn);
                            int cn = colSize;
                            while (--cn >= 0)
                            {
                                data.accumulate(rowNode, colNodes.get(cn), r);
                            }
                        }
                    }
                }
            }

            // Nodes are sorted and updated before being marked sorted.
            rows.sortNodes();
            cols.sortNodes();
            rows.updateNodes();
            cols.updateNodes();

            rows.setSorted(true);
            cols.setSorted(true);
            setNotifyDataFields(false);

            // With calculated fields, both axes are expanded and updated again, the totals axis is
            // cleared and grouping is applied.
            if (sheet.getCalculatedFieldCount() > 0)
            {
                rows.setExpanded(true);
                cols.setExpanded(true);
                rows.updateNodes();
                cols.updateNodes();
                data.setTotalsAxis(null);
                rows.applyGrouping();
                cols.applyGrouping();
            }
            int rowNodeCount = rows.getNodeCount();
            int colNodeCount = cols.getNodeCount();
            // Missing-value cells are added only for leaf pairs visible on both axes, and only
            // when data fields and missing items exist and at least one of the row and column axes
            // has fields.
            if (data.getDataFieldCount() > 0 && sheet.getMissingItemCount() > 0) {
                // add cells for missing values
                for (int r = 0; r < rowNodeCount; r++) {
                    AxisNode rowNode = rows.getNode(r);
                    if (rowNode.isLeaf()) {
                        for (int c = 0; c < colNodeCount; c++) {
                            AxisNode colNode = cols.getNode(c);
                            if (colNode.isLeaf() && rows.isVisible(rowNode) && cols.isVisible(colNode) && (rows.getFieldCount() > 0 || cols.getFieldCount() > 0))
                                data.addMissingCell(rowNode, colNode);
                        }
                    }
                }
            }

            // Every pair of leaf nodes gets a data cell.
            for (int r = 0; r < rowNodeCount; r++)
            {
                AxisNode rowNode = rows.getNode(r);
                if (!rowNode.isLeaf())
                    continue;
                for (int c = 0; c < colNodeCount; c++)
                {
                    AxisNode colNode = cols.getNode(c);
                    if (colNode.isLeaf())
                        data.addCell(rowNode, colNode);
                }
            }

            // Totals stay off while calculated items are computed and until after layout; they are
            // switched back on below.
            rows.setTotalsEnabled(false);
            cols.setTotalsEnabled(false);
            // Calculated items are computed for every row and column node index pair.
            if (data.hasCalculatedItems())
            {
                int rowTotal = rows.getNodeCount();
                int colTotal = cols.getNodeCount();
                for (int r = 0; r < rowTotal; r++)
                {
                    for (int c = 0; c < colTotal; c++)
                        data.computeCell(r, c);
                }
            }
        }
        // An extent of 1073741823 or more on either axis throws TOO_LARGE before any layout work.
        int rowExtent = rows.getExtent();
        int colExtent = cols.getExtent();
        if (rowExtent >= 1073741823 || colExtent >= 1073741823)
            throw new PivotException(PivotException.TOO_LARGE);
        // Passing true checks overlap and clears the old cells before writing.
        layoutAxes(true);
        this.commitLayout();
        applyOptionLists();
        applyFormatEntries();
        rows.setTotalsEnabled(true);
        cols.setTotalsEnabled(true);
        // The sheet index is rebuilt again and items renumbered after the layout has written
        // cells.
        sheet.rebuildIndex();
        renumberItems();
        workbook.setModified(true);
        if (isNotifyPageFields()) {
            showPageFields();
        }
        if (isNotifyDataFields()) {
            showDataFields();
        }
        // Fires the pivot updated event as the final step.
        applyLayout();
    }

    /**
     * Compact when the options ask for compact rows or there are 2 or more column fields.
     * Otherwise, with data on the column axis, compact means at most one data field and exactly
     * one column field; in other modes, more than one data field or any column field. Example:
     * data on rows with 2 data fields and no column fields is compact.
     */
    protected boolean needsCompactLayout()
    {
        int dv = dataAxis().getDataFieldCount();
        int col = columnAxis().getFieldCount();

        boolean compact = options.isCompactRows() || col > 1;
        if (!compact)
        {
            if (getActiveAxis() == columnAxis())
                compact = dv <= 1 && col == 1;
            else
                compact = dv > 1 || col > 0;
        }
        return compact;
    }

    protected void refreshCells() throws SheetException
    {
        this.getPivotSheet().refresh();
    }

    /**
     * A shared result object: lookups return it directly, so a caller that changed it would change
     * every later failed lookup.
     */
    private static Variant EMPTY_RESULT = new Variant();
    // never assigned; lookups of empty data cells return it as is
    private static Variant BLANK_CELL;

    /**
     * Sets error code 4 on the shared result once, when the class loads.
     */
    static
    {
        EMPTY_RESULT.setError((short) 4);
    }

    /**
     * True when any of the four axes owns a cell at that position.
     */
    protected boolean hasCellAt(int r, int c)
    {
        return rowAxis.hasCell(r, c) || columnAxis.hasCell(r, c) || pageAxis.hasCell(r, c) || dataAxis.hasCell(r, c);
    }

    /**
     * Reads the first n entries of fields and values, so both arrays must hold at least n
     * elements. The data field is found by name and then by caption; a field name or value that
     * cannot be resolved gives the shared empty result.
     */
    public Variant lookupValue(int n, Text fieldName, Text[] fields, Variant[] values)
    {
        // The scratch lists are created on first use and reused, so concurrent lookups on one
        // table would share them.
        if (this.itemList == null) {
            this.itemList = new PivotFieldBase.FieldList();
        }
        if (this.valueList == null) {
            this.valueList = new PivotItem.ItemList();
        }

        itemList.clear();
        valueList.clear();

        // data field from its name or caption
        int dataIndex = dataAxis().indexOfName(fieldName);
        // -1 from the name search falls back to the caption search; a negative caption result ends
        // the lookup.
        if (dataIndex == -1) {
            dataIndex = dataAxis().indexOfCaption(fieldName);
            if (dataIndex < 0) {
                return PivotTable.EMPTY_RESULT;
            }
        }

        DataField dataField = dataAxis().getDataField(dataIndex);

        // parse the field names and values into the item lists
        for (int i = 0; i < n; i++) {
            // indexOfName returns -1 for the header field as well as for unknown names, so the
            // header cannot be used as a lookup field.
            int index = indexOfName(fields[i]);
            if (index == -1) {
                return PivotTable.EMPTY_RESULT;
            }

            PivotField item = getItem(index);
            itemList.add(item);
            int valueIndex = item.indexOfValue(values[i]);
            if (valueIndex == -1) {
                return PivotTable.EMPTY_RESULT;
            }
            valueList.add(item.getItem(valueIndex));
        }
        // itemList and valueList hold matching field and item entries in the order given.
        return lookupDataValue(dataField, itemList, valueList);
    }

    /**
     * A null data field is allowed only when the table has exactly one data field, which is then
     * used.
     */
    public Variant lookupDataValue(DataField dataField, PivotFieldBase.FieldList fields, PivotItem.ItemList values)
    {
        PageAxis pages = pageAxis();
        RowColumnAxis rows = rowAxis();
        RowColumnAxis columns = columnAxis();
        if (dataField == null)
        {
            // default to the only data field, otherwise fail
            DataAxis data = dataAxis();
            if (data.getDataFieldCount() != 1)
            {
                return PivotTable.EMPTY_RESULT;
            }
            dataField = data.getDataField(0);
        }
        // every field must be on the page, row or column axis
        for (int i = 0; i < fields.size(); i++)
        {
            // Each given field must lie on the page, row or column axis; a field on the data axis
            // or on no axis fails the lookup.
            PivotAxis axis = fields.get(i).getAxis();
            if (axis != pages && axis != rows && axis != columns)
                return PivotTable.EMPTY_RESULT;
        }

        // The page axis must accept the given field values before row and column offsets are
        // sought.
        if (!pages.matches(fields, values)) {
            return PivotTable.EMPTY_RESULT;
        }

        // Each axis returns the offset of the matching node or a negative value when none matches.
        int rowOffset = rows.findOffset(dataField, fields, values);
        int columnOffset = columns.findOffset(dataField, fields, values);

        if ((rowOffset > -1) && (columnOffset > -1))
        {
            // The value is read from the sheet at the data origin plus the offsets: data row 5 and
            // row offset 2 read row 7.
            Variant cellValue = worksheet.getCell(dataRow + rowOffset, dataCol + columnOffset);
            if (cellValue == null)
            {
                cellValue = BLANK_CELL;
            }
            return cellValue;
        }
        else
        {
            return PivotTable.EMPTY_RESULT;
        }
    }

    /**
     * Uses a non-raw cache, so values are formatted and filtered. A missing value writes error
     * code 4 into result, an empty value writes 0.0, and any other value is copied; the cache goes
     * back to the pool on both paths.
     */
    public Variant lookupFilterValue(Text name, Variant result)
    {
        FilterCache cache = this.obtainFilterCache(false);
        if (cache.find(name)) {
            Variant value = cache.getValue();
            if (value == null) {
                result.setError((short) 4);
            } else if (value.isEmpty()) {
                result.setNumber(0.0);
            } else {
                result.assign(value);
            }
            this.releaseFilterCache(cache);
            return result;
        }
        // The not-found path returns the shared empty result rather than the caller's object.
        Variant empty = PivotTable.EMPTY_RESULT;
        this.releaseFilterCache(cache);
        return empty;
    }

    // takes a cache from the pool when given null, otherwise returns the given one to the pool
    protected synchronized FilterCache takeFilterCache(FilterCache cache)
    {
        // Synchronized, so getting and returning caches are serialized. The pool is a stack: the
        // last released cache is the next one handed out, and a new cache is created when the pool
        // is empty.
        if (cache == null) {
            FilterCache head = this.filterCache;
            if (this.filterCache == null) {
                head = new FilterCache(this);
            } else {
                this.filterCache = this.filterCache.getNext();
            }
            return head;
        }
        // Returning a cache pushes it on top of the list and gives back null.
        cache.setNext(this.filterCache);
        this.filterCache = cache;
        return null;
    }

    /**
     * Adds a calculated field through the pivot sheet and returns it; a missing or empty name is
     * replaced by a generated unique name.
     */
    protected PivotField addItemWithName(Text name, Text formula, Settings settings)
            throws SheetException
    {
        // The cache is passed to the pivot sheet while it builds the field and is returned to the
        // pool afterwards.
        FilterCache cache = takeFilterCache(null);
        if (name == null || name.count == 0)
        {
            name = uniqueName(PivotResources.forEnvironment(getWorkbook().getEnvironment()).getString(1073741824));
        }
        getPivotSheet().addCalculatedField(name, formula, cache, settings);

        // The new field is found by the name just used, so the name must be unique among fields
        // for this to find it.
        PivotField result = getItem(indexOfName(name));
        // A field that is not yet a data field is put on the data axis and the whole table is
        // marked dirty.
        if (!result.isDataField())
        {
            dataAxis().insertField(null, result, -1, true);
            markAllDirty();
        }
        PivotField added = result;
        releaseFilterCache(cache);
        return added;
    }

    /**
     * Tries 1, 2, 3 and so on through the resource pattern until the result matches no entry in
     * items, the header included. Example: if the texts for 1 and 2 exist, the text for 3 is
     * returned.
     */
    protected Text uniqueName(String name)
    {
        Text newName = new Text();
        for (int i = 1; ; i++) {
            newName.set(PivotResources.format(name, Integer.toString(i)));
            boolean unique = true;
            for (int j = 0; j < items.size(); j++)
            {
                Text existing = items.get(j).getName();
                // The comparison uses the pivot sheet's comparator over the raw character buffers.
                int v = getComparator().compare(newName.chars, newName.count, existing.chars, existing.count, true);
                if (v == 0)
                {
                    unique = false;
                    break;
                }
            }

            if (unique)
                break;
        }
        return newName;
    }

    protected final TextComparator getComparator()
    {
        return getPivotSheet().getComparator();
    }

    /**
     * New fields are appended, so the new field's index equals the field count before the call.
     */
    protected PivotField addItem(int fieldIndex, int position, Text name)
    {
        PivotField item = new PivotField(this, getPivotSheet().getField(fieldIndex), position, name);
        items.add(item);
        return item;
    }

    /**
     * Same append rule as addItem, with the field built from the cache field alone.
     */
    protected PivotField createItem(CacheField cell)
    {
        PivotField item = new PivotField(this, cell);
        items.add(item);
        return item;
    }

    /**
     * Matches by cache field identity, scanning from the last field; null when no field wraps it.
     */
    protected PivotField findItem(CacheField cell)
    {
        int i = getItemCount();
        while (--i >= 0)
        {
            PivotField item = getItem(i);
            if (item.getCacheField() == cell)
                return item;
        }
        return null;
    }

    protected PivotField findItemByName(String name)
    {
        // Reuses the shared lookupName text; indexOfName then turns the list position into a field
        // index.
        lookupName.set(name);
        int i = indexOfName(lookupName);
        return i != -1 ? getItem(i) : null;
    }

    /**
     * Removes the field from the first of the row, column or page axes that holds it, and
     * separately from the data axis, since a field can sit on a layout axis and be a data field at
     * once; it is then removed, detached and disposed.
     */
    protected void removeItem(PivotField item) throws SheetException
    {
        if (rowAxis().indexOfField(item) >= 0) {
            rowAxis().removeField(item, false);
        } else if (columnAxis().indexOfField(item) >= 0) {
            columnAxis().removeField(item, false);
        } else if (pageAxis().indexOfField(item) >= 0) {
            pageAxis().removeField(item, false);
        }
        if (dataAxis().indexOfField(item) >= 0) {
            dataAxis().removeField(item, false);
        }
        items.remove(item);
        item.detach();
        item.dispose();
    }

    /**
     * The header name is tested first because indexOfName cannot return the header; the data axis
     * is searched last, by the name as a string.
     */
    protected PivotFieldBase resolveItem(Text name)
    {
        DataAxis.HeaderField hi = headerItems();
        if (name.equalsText(hi.getName()))
            return hi;
        int i = indexOfName(name);
        if (i != -1)
            return getItem(i);
        else
            return dataAxis().findField(name.toString());
    }

    protected void setSpan(int rows, int cols)
    {
        spanRows = rows;
        spanCols = cols;
    }

    /**
     * The range is copied into sourceRange, so later changes to the argument do not move the
     * table.
     */
    protected void copySourceRange(CellRange2 range)
    {
        sourceRange.assign(range);
    }

    protected void setSourceRange(int r1, int c1, int r2, int c2)
    {
        sourceRange.set(r1, c1, r2, c2);
    }

    private final CellRange2 usedRange;

    public CellRange2 getUsedRange()
    {
        return usedRange;
    }

    /**
     * The update event goes to the workbook's pivot manager.
     */
    protected void applyLayout() throws SheetException
    {
        getWorkbook().getPivotManager().firePivotUpdated(this);
    }

    /**
     * Sets each field's legacy index to its current position, last field first, then lets the data
     * axis renumber its own fields.
     */
    protected void renumberItems()
    {
        int i = getItemCount();
        while (--i >= 0) {
            getItem(i).setLegacyNewIndex(i);
        }
        dataAxis().renumber();
    }

    /**
     * Evaluates one value per cache item of the field into values, so the array must hold at least
     * that many elements.
     */
    void fillValues(PivotField field, CacheField cacheField, int index, double[] values)
        throws PivotException
    {
        // The evaluator is initialised on the given cache field and index before any record is
        // added.
        PivotEvaluator evaluator = new PivotEvaluator(this);
        evaluator.init(cacheField, index);
        // Renumbering first makes each legacy index match the field positions used to fill the
        // record.
        renumberItems();
        RecordItems record = new RecordItems();
        record.setSize(getItemCount(), true);
        PivotSheet sheet = getPivotSheet();
        for (int r = 0; r < sheet.getRecordCount(); r++)
        {
            int f = sheet.getFieldCount();
            while (--f >= 0)
            {
                CacheField other = getPivotSheet().getField(f);
                CacheItem value = other.getRecordItem(r);
                record.set(other.getLegacyNewIndex(), value);
            }
            // Only records that pass checkAllItems are added, each under its item's legacy index
            // for the field.
            if (checkAllItems(record))
            {
                evaluator.addRecord(field.getCacheField().getRecordItem(r).getLegacyNewIndex(), 0, r);
            }
        }

        // With calculated fields, and a base field whose cache field is not a formula, a temporary
        // format is resolved and applied for each shared cache item.
        if (sheet.getCalculatedFieldCount() > 0 && !(field.getBaseLink().getField().getCacheField() instanceof FormulaField))
        {
            CacheField base = field.getCacheField();
            // One format with one reference is reused for every item; the reference's item is
            // swapped on each pass.
            PivotFormat format = PivotFormat.create(sheet, false, true);
            PivotFormatReference reference = new PivotFormatReference(format, cacheField, true);
            // Aggregation 1 is set on the temporary reference before it is added.
            reference.setAggregation(1);
            format.addReference(reference);
            PivotFormatList.Resolver resolver = sheet.getFormatResolver(this);
            for (int i = 0; i < base.getItemCount(); i++)
            {
                CacheItem item = base.getItem(i);
                // Only shared items get a format; other item kinds are skipped.
                if (item.isShared())
                {
                    reference.setCacheItem((SharedItem) item);
                    PivotFormat resolved = resolver.resolve(format);
                    dataAxis().setCalculating(false);
                    evaluator.applyFormat(i, 0, resolved, -1, field, 3);
                    // Dropping the item leaves the reference empty for the next pass.
                    reference.truncateItems(0);
                }
            }

            setNotifyDataFields(false);
        }
        int count = field.getCacheField().getItemCount();
        // The source is the linked source field's cache field when a link exists, else the field's
        // own cache field; formulas are bound from it.
        CacheField source = field.getSourceLink() != null ? field.getSourceLink().getField().getCacheField() : field.getCacheField();
        if (source instanceof FormulaField)
        {
            FieldFormula.Bindings bindings = ((FormulaField) source).getFormula();
            for (int i = 0; i < count; i++)
                evaluator.bindFormula(i, 0, bindings, null, 3);
        }
        // Each item's value is evaluated with the field's subtotal function.
        for (int i = 0; i < count; i++)
        {
            values[i] = evaluator.evaluate(i, 0, source.getLegacyNewIndex(), index, field.getSubtotalFunction());
        }
    }

    /**
     * Throws while the pivot sheet is not ready, so API changes are refused rather than delayed.
     */
    protected void ensureRefreshable() throws PivotBusyException
    {
        if (isBusy()) {
            throw new PivotBusyException(PivotBusyException.BUSY);
        }
    }

    /**
     * Confirmation, truncation and overwrite questions are all answered by the workbook's pivot
     * manager.
     */
    protected boolean confirmAction(String title, String message)
    {
        return getWorkbook().getPivotManager().confirm(title, message);
    }

    protected boolean canTruncate()
    {
        return getWorkbook().getPivotManager().canTruncate();
    }

    protected boolean canOverwrite()
    {
        return getWorkbook().getPivotManager().canOverwrite();
    }

    protected void showDataFields()
        throws SheetException
    {
        getWorkbook().getPivotManager().fireEvent(PivotEvent.Type.DATA_FIELDS);
    }

    protected void showPageFields()
        throws SheetException
    {
        getWorkbook().getPivotManager().fireEvent(PivotEvent.Type.PAGE_FIELDS);
    }

    // source PivotSheet loading

    public void loadSheet(PivotSheet sheet)
    {
        // Every field is marked unused, then each cache field of the new sheet reuses its field
        // (reset) or gets a new one, marked used. Unused fields are dropped and the rest
        // reordered, names are made distinct, the data axis is validated and everything is marked
        // dirty. A SheetException ends the load silently.
        try {
            items.markUnused();
            setSheet(sheet);
            int count = getPivotSheet().getFieldCount();
            for (int j = 0; j < count; j++) {
                CacheField field = getPivotSheet().getField(j);
                PivotField item = findItem(field);
                if (item == null) {
                    item = createItem(field);
                } else {
                    item.reset(false, true);
                }
                item.setUsed();
            }
            // Reordering must come before name clashes are resolved, since that step walks fields
            // by index.
            compactItems();
            resolveNameClashes();
            dataAxis().validate();
            this.markAllDirty();
        } catch (SheetException e) {
        }
    }

    /**
     * Copies per-field state back into the cache fields: sort direction for fields on a non-data
     * axis, and the used flag for fields that have items. Formula fields and cache fields without
     * a pivot field are skipped.
     */
    public void syncFromSheet(PivotSheet sheet)
    {
        setSheet(sheet);
        int count = getPivotSheet().getFieldCount();
        for (int j = 0; j < count; j++)
        {
            CacheField field = getPivotSheet().getField(j);
            if (field.isFormula())
                continue;
            PivotField item = findItem(field);
            if (item == null)
                continue;
            PivotAxis axis = item.getAxis();
            if (axis != null && axis != dataAxis())
                field.setAscending(!item.isDescending());
            if (!field.isUsed() && item.getItemCount() > 0)
                field.setUsedFlag(true);
        }
    }

    // drops unused fields and moves the others to their cache field index
    private void compactItems()
        throws SheetException
    {
        // Walks from the last field down. Unused fields are removed. A field not at its cache
        // index is swapped into place, and the displaced field is followed around the cycle until
        // a field belonging at position i arrives or an unused field is removed; the walk then
        // restarts from the end.
        int i = getItemCount();
        do
        {
            if (--i < 0)
                break;
            PivotField item = getItem(i);
            if (item.isUnusedIndexFlag())
            {
                removeItem(item);
            } else
            {
                // A field already at its cache index is left alone.
                if (item.getCacheField().getLegacyNewIndex() == i)
                    continue;
                do
                {
                    int j = item.getCacheField().getLegacyNewIndex();
                    PivotField other = getItem(j);
                    // List positions are field index plus one because entry 0 holds the header
                    // field.
                    items.set(j + 1, item);
                    items.set(i + 1, other);
                    if (other.isUnusedIndexFlag())
                    {
                        removeItem(other);
                        break;
                    }
                    item = other;
                } while (item.getCacheField().getLegacyNewIndex() != i);
                // After a swap the scan starts again from the last field, since several positions
                // may have changed.
                i = getItemCount();
            }
        } while (true);
        items.compact();
    }

    /**
     * Makes every field name differ from all the others. Example: two fields named A: the first
     * compares equal to the second, so it is retried with appendNumber(2), no longer clashes, and
     * is renamed; the second then no longer clashes and keeps A.
     */
    private void resolveNameClashes()
    {
        int count = getItemCount();
        for (int j = 0; j < count; j++)
        {
            PivotField item = getItem(j);
            // k counts attempts: attempt 1 uses the plain name, later attempts append k, and a
            // rename happens only when k has reached 2.
            int k = 0;
            do
            {
                Text newName = new Text(item.getName());
                if (k++ > 0)
                    newName.appendNumber(k);
                int l = 0;
                do
                {
                    if (l >= count)
                        break;
                    if (l != j)
                    {
                        PivotField other = getItem(l);
                        int v = newName.compare(getEventBus(), other.getName(), true);
                        if (v == 0)
                            break;
                    }
                    l++;
                } while (true);
                // A clash was found before reaching the end, so the next attempt is tried.
                if (l < count)
                    continue;
                if (k >= 2)
                    item.setName(newName);
                break;
            } while (true);
        }
    }

    /**
     * For each field up to the pivot sheet's field count, removes the pivot items backed by cache
     * items flagged unused, then marks everything dirty.
     */
    public void pruneUnused()
    {
        int i = 0;
        while (i < getPivotSheet().getFieldCount()) {
            PivotField field = getItem(i);
            int j = field.getItemCount();
            // Walking backwards keeps the remaining item indices valid while items are removed.
            while (j-- > 0) {
                PivotItem itemEntry = field.getItem(j);
                CacheItem entry = itemEntry.getCacheItem();
                if (itemEntry.isCacheItem() && entry.isUnusedIndexFlag()) {
                    field.removeItem(itemEntry);
                }
            }
            i++;
        }
        markAllDirty();
    }

    // source sheet events

    public void onCellAdded(CacheField cell)
    {
        // For a parent group: a field not yet on an axis is put at position 0 of the first axis of
        // a group ancestor that is not of type 3 (the code getAxis maps to the page axis). The
        // fields of every child in the chain are then removed. A SheetException is swallowed.
        try
        {
            FieldGroup group = cell.getGroup();
            if (group instanceof ParentGroup)
            {
                PivotField item = findItem(cell);
                if (item.getAxis() == null)
                {
                    PivotAxis axis = null;
                    // Walks from the group's source field up through the parent chain until an
                    // ancestor's field is on a qualifying axis.
                    for (CacheField parent = group.getSourceField(); parent != null; parent = parent.getGroup().getParentField())
                    {
                        axis = findItem(parent).getAxis();
                        if (axis != null && axis.getAxisType() != 3)
                            break;
                        axis = null;
                    }

                    if (axis != null)
                        axis.addField(null, item, 0);
                }
                // Follows the child chain to its end, removing the pivot field of each child.
                for (CacheField child = group.getChildField(); child != null; child = child.getGroup().getChildField())
                    removeItem(findItem(child));
            }
        }
        catch (SheetException e)
        { }
    }

    /**
     * For a parent group, each child field joins the removed field's axis at position 0, unless
     * that axis is of type 3 or absent; the table is then marked dirty. For another group, the
     * next field inherits the removed field's axis position, unless it is already on a row or
     * column axis.
     */
    public void onCellRemoved(CacheField cell)
    {
        try
        {
            FieldGroup group = cell.getGroup();
            if (group instanceof ParentGroup)
            {
                PivotField item = findItem(cell);
                PivotAxis axis = item.getAxis();
                if (axis != null && axis.getAxisType() != 3)
                {
                    for (CacheField child = group.getChildField(); child != null; child = child.getGroup().getChildField())
                        axis.addField(null, findItem(child), 0);
                }
                markAllDirty();
            } else
            if (group != null)
            {
                CacheField nextCell = group.getChildField();
                if (nextCell != null)
                {
                    PivotField field = findItem(cell);
                    PivotField fieldForNextCell = findItem(nextCell);
                    PivotAxis newAxis = fieldForNextCell.getAxis();
                    if (!(newAxis instanceof RowColumnAxis))
                    {
                        PivotAxis oldAxis = field.getAxis();
                        if (oldAxis != null)
                        {
                            // The next field is inserted at the index the removed field held, then
                            // told its axis changed.
                            oldAxis.addField(newAxis, fieldForNextCell, oldAxis.indexOfField(field));
                            fieldForNextCell.onAxisChanged();
                        }
                    }
                }
            }
        }
        catch (SheetException e) { }
    }

    /**
     * When a grouped field moves, a preceding field that is on no axis takes over the moved
     * field's position on its axis. For a discrete group the previous cell is used; for a range
     * group the previous cell's child is used if it is grouped and has one.
     */
    public void onCellMoved(CacheField cell)
    {
        FieldGroup group = cell.getGroup();
        try
        {
            if (group instanceof DiscreteGroup)
            {
                PivotField field = findItem(cell);
                PivotAxis axis = field.getAxis();
                if (axis != null)
                {
                    CacheField precedingCell = cell.getPrevious();
                    // With no previous cell there is nothing to swap in.
                    if (precedingCell == null)
                        return;
                    PivotField precedingItem = findItem(precedingCell);
                    // A preceding field already on an axis is left where it is.
                    if (precedingItem.getAxis() != null)
                        return;
                    // The moved field's position is read before it is detached, then reused for
                    // the preceding field.
                    int index = field.getPosition();
                    axis.detachField(field);
                    axis.addField(null, precedingItem, index);
                }
                return;
            }
            // Groups other than discrete and range groups are ignored.
            if (!(group instanceof RangeGroup))
                return;
            PivotField field = findItem(cell);
            PivotAxis axis = field.getAxis();
            if (axis == null)
                return;
            CacheField precedingCell = cell.getPrevious();
            CacheField effectivePreceding;
            if (!precedingCell.isGrouped())
            {
                effectivePreceding = precedingCell;
            } else
            {
                CacheField child = precedingCell.getGroup().getChildField();
                effectivePreceding = child != null ? child : precedingCell;
            }
            PivotField precedingItem = findItem(effectivePreceding);
            if (precedingItem.getAxis() == null)
            {
                int index = field.getPosition();
                axis.detachField(field);
                axis.addField(null, precedingItem, index);
                return;
            }
            return;
        }
        catch (SheetException e)
        {
            // Unlike the other source sheet handlers, this one prints the exception's stack trace
            // before returning.
            e.printStackTrace();
            return;
        }
    }

    /**
     * For a formula field, looks at the format of each non-constant formula part's field: one
     * distinct non-default spec is returned, two different ones fall back to the workbook default,
     * and none gives the default. Other fields return their own spec.
     */
    protected FormatSpec resolveFieldInfo(PivotField field)
    {
        if (field.isFormulaField())
        {
            FormatSpec defaultSpec = this.getWorkbook().getDefaultFormat();
            FormulaPart.PartList parts = ((FormulaField) field.getCacheField()).getFormula().getParts();
            FormatSpec found = null;
            for (int i = 0; i < parts.size(); i++)
            {
                FormulaPart part = parts.get(i);
                if (!part.isConstant())
                {
                    FormatSpec spec = getItem(part.getField().getLegacyNewIndex()).getFormatSpec();
                    // Specs are compared by identity, so equal but separate spec objects count as
                    // different.
                    if (spec != null && spec != defaultSpec)
                    {
                        if (found == null)
                        {
                            found = spec;
                        } else if (found != spec)
                        {
                            found = defaultSpec;
                            break;
                        }
                    }
                }
            }

            return found != null ? found : defaultSpec;
        }
        return field.getFormatSpec();
    }

    /**
     * Lazily created, so every caller gets the same handle for this table.
     */
    public PivotTableApi getApiHandle()
    {
        if (apiHandle == null) {
            apiHandle = new PivotHandle();
        }
        return apiHandle;
    }

    /**
     * The given object must be a handle created by getApiHandle; any other implementation fails
     * the cast.
     */
    public static PivotTable fromApi(PivotTableApi api)
    {
        return ((PivotHandle) api).getPivotTable();
    }

    protected void setOrdering(int[] sortIndices)
    {
        columnAxis().setOrder(sortIndices);
    }

    /**
     * null gives null; any other key must be a BodyRegion of a pivot table.
     */
    public static PivotTable fromKey(Region key)
    {
        return key != null ? ((BodyRegion) key).getPivotTable() : null;
    }

    /**
     * Errors are swallowed; the dirty flags then stay set, so the next flush tries again.
     */
    public void refreshQuietly()
    {
        try {
            flushPending();
        } catch (SheetException e) {
        }
    }

    /**
     * true selects layout mode 1 (data on the row axis), false mode 2 (column axis).
     */
    public void setClassicLayout(boolean classic)
    {
        setLayoutMode(classic ? (short) 1 : (short) 2);
    }

    public void applyShowValueNames(boolean flag)
    {
        setShowValueNames(flag);
    }

    public void applyShowAllItems(boolean flag)
    {
        setShowAllItems(flag);
    }

    public void applyShowEmptyCols(boolean v)
    {
        this.setShowEmptyCols(v);
    }

    public void applyRowGrandTotals(boolean v)
    {
        this.setRowGrandTotals(v);
    }

    /**
     * These settings setters keep nothing; the matching getters return fixed values.
     */
    public void setShowDrillIndicators(boolean flag) {}

    public void setEnableDrilldown(boolean flag) {}

    /**
     * Sets both the column subtotal flag and the data-cells flag from one value.
     */
    public void applyColSubtotalsOption(boolean flag)
    {
        colSubtotals = flag;
        hasDataCells = flag;
    }

    public void setEnableFieldList(boolean flag) {}

    public void setSuppressEmpty(boolean v)
    {
        this.suppressEmpty = v;
    }

    public void setRowItemsExist(boolean v)
    {
        this.hasRowItems = v;
    }

    public void applyColSubtotals(boolean flag)
    {
        setColSubtotals(flag);
    }

    public void setEnableWizard(boolean flag) {}

    public void applyRowHeadersVisible(boolean flag)
    {
        setRowHeadersVisible(flag);
    }

    public void applyManualLayout(boolean flag)
    {
        setManualLayout(flag);
    }

    public void applyMergeLabels(boolean flag)
    {
        setMergeLabels(flag);
    }

    public void applyRowTotalsVisible(boolean flag)
    {
        setRowTotalsVisible(flag);
    }

    public void applyColTotalsVisible(boolean flag)
    {
        setColTotalsVisible(flag);
    }

    public void setTabularLayout(boolean b)
    {
        getOptions().setTabularLayout(b);
    }

    public void setCompactLayout(boolean b)
    {
        getOptions().setCompactLayout(b);
    }

    public void applyShowDataHeader(boolean flag)
    {
        setShowDataHeader(flag);
    }

    public void setPrintTitles(boolean flag) {}

    public void setPageWrap(int count) {}

    public void setSubtotalHiddenItems(boolean flag) {}

    public void setVisualTotals(boolean flag) {}

    public void setColItemsExist(boolean v)
    {
        this.hasColItems = v;
    }

    public void setClassicLayoutFlag(boolean v)
    {
        this.classicLayout = v;
    }

    public void setAutoSort(boolean v)
    {
        this.autoSort = v;
    }

    public void setAutoShow(boolean v)
    {
        this.autoShow = v;
    }

    public void setTabularLayoutFlag(boolean v)
    {
        this.tabularLayout = v;
    }

    public void setAllowOverflow(boolean v)
    {
        this.allowOverflow = v;
    }

    public void setApplyFormats(boolean v)
    {
        this.applyFormats = v;
    }

    public void setShowCalcMembers(boolean flag) {}

    public void setShowPivotHeader(boolean v)
    {
        this.showPivotHeader = v;
    }

    public void setCompactForm(boolean v)
    {
        this.compactForm = v;
    }

    public void setShowMemberPropertyTips(boolean flag) {}

    public void setDataPosition(int i)
    {
        setActiveIndex(i);
    }

    public void applyShowEmptyRows(boolean flag)
    {
        setShowEmptyRows(flag);
    }

    public void applyOutline(boolean flag)
    {
        setOutline(flag);
    }

    public void applyAutoFitColumns(boolean flag)
    {
        setAutoFitColumns(flag);
    }

    public void applyTabular(boolean flag)
    {
        setTabular(flag);
    }

    public void applyCompact(boolean flag)
    {
        setCompact(flag);
    }

    public void applyColHeadersVisible(boolean flag)
    {
        setColHeadersVisible(flag);
    }

    public void setDataHeaderCaption(String s)
    {
        headerItems().setName(new Text(s));
    }

    /**
     * Only a null caption is rejected; the value is not stored, and getCustomCaption always
     * returns null.
     */
    public void setCustomCaption(String s)
    {
        if (s == null) {
            throw new AssertionError();
        }
    }

    /**
     * A null name clears the row field name, since setRowFieldName stores null for null input.
     */
    public void applyRowFieldName(String s)
    {
        setRowFieldName(s);
    }

    public void applyColFieldName(String s)
    {
        setColFieldName(s);
    }

    public void applyPageFieldName(String s)
    {
        setPageFieldName(new Text(s));
    }

    public void applySortFieldName(String s)
    {
        setSortFieldName(new Text(s));
    }

    public void applyDataLabelName(String s)
    {
        setDataLabelName(new Text(s));
    }

    public void applyDataFieldName(String s)
    {
        setDataFieldName(new Text(s));
    }

    public void setPivotVersion(int v)
    {
        this.pivotVersion = v;
    }

    public int getPivotVersion()
    {
        return pivotVersion;
    }

    public void setIndent(int indent) {}

    public void setAutoFormat(int format) {}

    public void setStyle(int n1)
    {
        this.styleIndex = n1;
    }

    public void setDataName(String s)
    {
        this.dataName = s;
    }

    public void setPageName(String s)
    {
        this.pageName = s;
    }

    public void setTableRange(CellRange2 range)
    {
        copySourceRange(range);
    }

    /**
     * The stored span is kept only until layoutAxes recomputes it, which it does whenever page
     * fields exist.
     */
    public void setPageRows(int rows)
    {
        storeSpanRows(rows);
    }

    private void storeSpanRows(int rows)
    {
        spanRows = rows;
    }

    public void setPageCols(int cols)
    {
        storeSpanCols(cols);
    }

    private void storeSpanCols(int cols)
    {
        spanCols = cols;
    }

    /**
     * Creates the field for the cache field at the current field count, so repeated calls add
     * fields in cache order.
     */
    public PivotField createNextItem()
    {
        return createItem(getPivotSheet().getField(getItemCount()));
    }

    /**
     * Registers the table with its worksheet, marks layout dirty, rebuilds the sheet index,
     * renumbers fields, then rebinds each field and the row and column axes.
     */
    void attach()
    {
        getCellStore().addPivot(this);
        // Flag 1 queues a layout-only refresh, not a full rebuild.
        markDirty(1);
        getPivotSheet().rebuildIndex();
        renumberItems();
        for (int i = 0; i < getItemCount(); i++) {
            getItem(i).rebind();
        }
        rowAxis().rebind();
        columnAxis().rebind();
    }

    /**
     * True when the layout mode selects the row axis for the data field.
     */
    public boolean isDataOnRows()
    {
        return getActiveAxis() == rowAxis();
    }

    public int getDataPosition()
    {
        return getActiveIndex();
    }

    public boolean showsEmptyRows()
    {
        return isShowEmptyRows();
    }

    public boolean usesOutline()
    {
        return isOutline();
    }

    public boolean autoFitsColumns()
    {
        return isAutoFitColumns();
    }

    public boolean usesTabular()
    {
        return isTabular();
    }

    public boolean usesCompact()
    {
        return isCompact();
    }

    public boolean showsColHeaders()
    {
        return isColHeadersVisible();
    }

    public String getDataHeaderCaption()
    {
        return headerItems().getName().toString();
    }

    public String getCustomCaption()
    {
        return null;
    }

    public String getRowFieldNameText()
    {
        Text n = getRowFieldName();
        return n != null ? n.toString() : null;
    }

    public String getColFieldNameText()
    {
        Text n = getColFieldName();
        return n != null ? n.toString() : null;
    }

    public boolean showsValueNames()
    {
        return isShowValueNames();
    }

    public boolean showsAllItems()
    {
        return isShowAllItems();
    }

    public String getPageFieldNameText()
    {
        Text n = getPageFieldName();
        return n != null ? n.toString() : null;
    }

    public String getSortFieldNameText()
    {
        Text n = getSortFieldName();
        return n != null ? n.toString() : null;
    }

    public String getDataLabelNameText()
    {
        Text n = getDataLabelName();
        return n != null ? n.toString() : null;
    }

    public String getDataFieldNameText()
    {
        Text n = getDataFieldName();
        return n != null ? n.toString() : null;
    }

    int getCacheId()
    {
        return getPivotSheet().getCacheId();
    }

    public boolean showsEmptyCols()
    {
        return isShowEmptyCols();
    }

    public boolean isEnableDrilldown()
    {
        return true;
    }

    public boolean isEnableFieldList()
    {
        return true;
    }

    public boolean hasDataCells()
    {
        return hasDataCells;
    }

    public boolean isPrintTitles()
    {
        return false;
    }

    public boolean isSuppressEmpty()
    {
        return suppressEmpty;
    }

    public boolean hasRowItems()
    {
        return hasRowItems;
    }

    public boolean showsColSubtotals()
    {
        return isColSubtotals();
    }

    public boolean isShowDrillIndicators()
    {
        return true;
    }

    public boolean showsRowHeaders()
    {
        return isRowHeadersVisible();
    }

    public boolean usesManualLayout()
    {
        return isManualLayoutSet();
    }

    public boolean mergesLabels()
    {
        return isMergeLabels();
    }

    public boolean showsRowTotals()
    {
        return isRowTotalsVisible();
    }

    public boolean showsColTotals()
    {
        return isColTotalsVisible();
    }

    public boolean usesTabularOption()
    {
        return getOptions().isTabularLayout();
    }

    public boolean usesCompactOption()
    {
        return getOptions().isCompactLayout();
    }

    public boolean showsDataHeader()
    {
        return isShowDataHeader();
    }

    public boolean isEnableWizard()
    {
        return true;
    }

    public int getRefreshVersion()
    {
        return getPivotSheet().getRefreshVersion();
    }

    public int getPageWrap()
    {
        return 0;
    }

    public boolean isSubtotalHiddenItems()
    {
        return false;
    }

    public boolean isShowMemberPropertyTips()
    {
        return false;
    }

    public boolean hasColItems()
    {
        return hasColItems;
    }

    public boolean isClassicLayout()
    {
        return classicLayout;
    }

    public boolean isAutoSort()
    {
        return autoSort;
    }

    public boolean isAutoShow()
    {
        return autoShow;
    }

    public boolean isTabularLayout()
    {
        return tabularLayout;
    }

    public boolean isAllowOverflow()
    {
        return allowOverflow;
    }

    public boolean isApplyFormats()
    {
        return applyFormats;
    }

    public boolean isVisualTotals()
    {
        return true;
    }

    public boolean isShowPivotHeader()
    {
        return showPivotHeader;
    }

    public int getStyle()
    {
        return styleIndex;
    }

    public String getDataName()
    {
        return this.dataName;
    }

    public String getPageName()
    {
        return this.pageName;
    }

    public boolean isCompactForm()
    {
        return compactForm;
    }

    public boolean isShowCalcMembers()
    {
        return true;
    }

    public CellRange2 getTableRange()
    {
        return getSourceRangeRef();
    }

    public int getPageRows()
    {
        return getSpanRows();
    }

    public int getPageCols()
    {
        return getSpanCols();
    }

    /**
     * A descriptor built with no format is detached: it keeps its own values until used to create
     * a format.
     */
    public PivotFormatDescriptor createFormatDescriptor()
    {
        return new FormatDescriptor(null);
    }

    /**
     * Builds a format from a descriptor: the descriptor's flags are copied onto it, its references
     * are rebuilt from field and item indices, and a visible part holding the cell format is
     * attached before the format is added to the list.
     */
    public void addFormatFromDescriptor(CellFormat cellFormat, PivotFormatDescriptor descriptor) throws PivotFormatException
    {
        int position = descriptor.getFieldPosition();
        int formatIndex = descriptor.getFormatIndex();
        // The format is created with the descriptor's field position, and the same position is set
        // again below with the other values.
        PivotFormat format = PivotFormat.fromDescriptor(descriptor, this, position, false, null);
        format.setGrandRow(descriptor.isGrandRow());
        format.setLabelOnly(descriptor.isDataOnly());
        format.setSelection(descriptor.isSelection());
        format.setGrandCol(descriptor.isGrandCol());
        format.setOutline(descriptor.isOutline());
        format.setFieldIndex(descriptor.getFieldIndex());
        format.setFieldPosition(position);
        format.setFormatIndex(formatIndex);
        format.conditional = descriptor.isConditional();
        // Field index -2 means the data header field; any other index goes through getItem, so it
        // must be a valid field index.
        for (int i = 0; i < descriptor.getReferenceCount(); i++) {
            PivotReferenceDescriptor ref = descriptor.getReference(i);
            int fieldIndex = ref.getFieldIndex();
            // -2 refers to the data header field
            if (fieldIndex == -2) {
                // Item indices are resolved against the header field's own items.
                DataAxis.HeaderField header = headerItems();
                PivotFormatReference reference = createReference(format, ref, header);
                for (int k = 0; k < ref.getItemCount(); k++) {
                    reference.addItem(header.getItem(ref.getItemIndex(k)));
                }
                format.addReference(reference);
            } else {
                PivotField field = getItem(fieldIndex);
                PivotFormatReference reference = createReference(format, ref, field);
                for (int k = 0; k < ref.getItemCount(); k++) {
                    reference.addItem(field.getItem(ref.getItemIndex(k)));
                }
                format.addReference(reference);
            }
        }
        // The part refers back to the format and the format to the part, so each can reach the
        // other.
        PivotFormatPart part = new PivotFormatPart(this);
        part.setFormat(cellFormat);
        part.setVisible(true);
        part.setOwner(format);
        format.setPart(part);
        addFormat(format);
    }

    /**
     * The new reference takes the descriptor's relative flag and aggregation; items are added by
     * the caller.
     */
    private PivotFormatReference createReference(PivotFormat format, PivotReferenceDescriptor ref, PivotFieldBase field)
    {
        PivotFormatReference reference = new PivotFormatReference(format, field, ref.isRelative());
        reference.setAggregation(ref.getAggregation());
        return reference;
    }

    /**
     * Internal formats are refused with an AssertionError; the returned descriptor writes through
     * to the format.
     */
    public PivotFormatDescriptor getFormatDescriptor(int i)
    {
        PivotFormat format = getFormat(i);
        if (format.isInternal()) {
            throw new AssertionError();
        }
        return new FormatDescriptor(format);
    }

    public SubtotalLayout createSubtotalLayout()
    {
        return new SubtotalLayout();
    }

    /**
     * Adds a format covering one area type. A null cell format is replaced by a new one that
     * applies font and fill.
     */
    public void addFormatOfType(CellFormat cellFormat, int type) throws SheetException
    {
        // A fresh descriptor has no references, so the reference loop below adds none.
        PivotFormatDescriptor descriptor = new FormatDescriptor(null);
        descriptor.setAreaType(type);
        if (cellFormat == null) {
            cellFormat = new CellFormat(null);
            cellFormat.setApplyFont(true);
            cellFormat.setApplyFill(true);
        }
        PivotFormat format = PivotFormat.fromDescriptor(descriptor, this, descriptor.getFieldPosition(), false, null);
        format.setGrandRow(descriptor.isGrandRow());
        format.setLabelOnly(descriptor.isDataOnly());
        format.setGrandCol(descriptor.isGrandCol());
        format.setOutline(descriptor.isOutline());
        format.setFieldIndex(descriptor.getFieldIndex());
        for (int i = 0; i < descriptor.getReferenceCount(); i++) {
            PivotReferenceDescriptor ref = descriptor.getReference(i);
            int fieldIndex = ref.getFieldIndex();
            if (fieldIndex == -2) {
                DataAxis.HeaderField header = headerItems();
                PivotFormatReference reference = createReference(format, ref, header);
                for (int k = 0; k < ref.getItemCount(); k++) {
                    reference.addItem(header.getItem(ref.getItemIndex(k)));
                }
                format.addReference(reference);
            } else {
                PivotField field = getItem(fieldIndex);
                PivotFormatReference reference = createReference(format, ref, field);
                for (int k = 0; k < ref.getItemCount(); k++) {
                    reference.addItem(field.getItem(ref.getItemIndex(k)));
                }
                format.addReference(reference);
            }
        }
        PivotFormatPart part = new PivotFormatPart(this);
        part.setFormat(cellFormat);
        part.setVisible(true);
        part.setOwner(format);
        format.setPart(part);
        addFormat(format);
    }

    /**
     * Adds a conditional format over the data area for the data item itemIndex. The sheet gets the
     * conditional format over the computed ranges and the table gets a matching pivot format.
     * Scope 1 maps to data scope, scope 2 to field scope with totals trimmed and first row and
     * column fields referenced. cellFormat must be a ConditionalFormat.
     */
    public void addConditionalFormat(CellFormat cellFormat, int itemIndex, int scope) throws SheetException
    {
        PivotFormatDescriptor descriptor = new FormatDescriptor(null);
        // The descriptor targets area type 1, data only, and is marked conditional only for scope
        // 2.
        descriptor.setAreaType(1);
        descriptor.setDataOnly(true);
        if (scope == 2) {
            descriptor.setConditional(true);
        }
        // The first reference is the data header field (-2) with a single item, the chosen data
        // item.
        PivotReferenceDescriptor dataRef = descriptor.addReference(-2, false);
        dataRef.setItemCount(1);
        dataRef.addItem(itemIndex);
        RowColumnAxis rows = rowAxis();
        RowColumnAxis cols = columnAxis();
        int rowSubtotalCount = 0;
        int colSubtotalCount = 0;
        int rowFieldCount = rows.getFieldCount();
        // Counts row fields with subtotals when the row axis shows subtotals, and marks each such
        // field's subtotal as shown; columns are counted below without that mark.
        for (int i = 0; i < rowFieldCount; i++) {
            PivotFieldBase entry = rows.getField(i);
            if (entry != null && entry instanceof PivotField && ((PivotField) entry).hasSubtotals() && rows.hasSubtotals()) {
                rowSubtotalCount++;
                ((PivotField) entry).setSubtotalShown(true);
            }
        }
        int colFieldCount = cols.getFieldCount();
        for (int i = 0; i < colFieldCount; i++) {
            PivotFieldBase entry = cols.getField(i);
            if (entry != null && entry instanceof PivotField && ((PivotField) entry).hasSubtotals() && cols.hasSubtotals()) {
                colSubtotalCount++;
            }
        }
        // Scope 2 adds references with no items to the first row field and the first column field,
        // when present.
        if (scope == 2) {
            PivotFieldBase firstRowField = rows.getField(0);
            if (firstRowField != null) {
                descriptor.addReference(firstRowField.getFieldIndex(), false).setItemCount(0);
            }
            PivotFieldBase firstColField = cols.getField(0);
            if (firstColField != null) {
                descriptor.addReference(firstColField.getFieldIndex(), false).setItemCount(0);
            }
        }
        int dataCount = dataAxis().getDataFieldCount();
        // Layout mode 1 puts data fields on rows, so the stripes below run along rows; any other
        // mode runs them along columns.
        int onRows = layoutMode == 1 ? 1 : 0;
        ConditionalFormat conditional = (ConditionalFormat) cellFormat;
        CellRange2 range = sourceRange;
        int firstRow = dataRow;
        int firstCol = dataCol;
        int lastRow = range.getLastRow();
        int lastCol = range.getLastCol();
        // In scope 2 the last row and column are left out when row and column totals are shown.
        if (scope == 2) {
            if (rowTotalsVisible) {
                lastRow--;
            }
            if (colTotalsVisible) {
                lastCol--;
            }
        }
        ArrayList list = new ArrayList<>();
        // With several data fields the item's cells form stripes, one per block. Example on rows:
        // data row 4, last row 13, 2 data fields, no subtotals, item 1 give a step of 3 and single
        // rows 5, 8 and 11.
        if (dataCount > 1) {
            int start = itemIndex;
            if (onRows != 0) {
                int offset = start + rowSubtotalCount;
                for (int r = firstRow; r < lastRow; r = r + dataCount + rowSubtotalCount, r++) {
                    list.add(new CellRange2(r + offset, firstCol, r + offset, lastCol));
                }
            } else {
                int offset = start + colSubtotalCount;
                for (int c = firstCol; c < lastCol; c = c + dataCount + colSubtotalCount, c++) {
                    list.add(new CellRange2(firstRow, c + offset, lastRow, c + offset));
                }
            }
        } else {
            // With one data field the whole data rectangle is one range.
            list.add(new CellRange2(firstRow, firstCol, lastRow, lastCol));
        }
        CellRange2[] ranges = (CellRange2[]) list.toArray(new CellRange2[0]);
        // The format is set on the sheet first, and the formatting at the first range is then
        // marked as owned by the pivot table.
        worksheet.setConditionalFormats(new ConditionalFormat[]{conditional}, ranges);
        worksheet.getFormattingAt(ranges[0]).pivotOwned = true;
        if (cellFormat == null) {
            cellFormat = new CellFormat(null);
            cellFormat.setApplyFont(true);
            cellFormat.setApplyFill(true);
        }
        int position = descriptor.getFieldPosition();
        int formatIndex = descriptor.getFormatIndex();
        // The pivot format is built from the same descriptor as addFormatFromDescriptor does.
        PivotFormat format = PivotFormat.fromDescriptor(descriptor, this, position, false, null);
        format.setGrandRow(descriptor.isGrandRow());
        format.setLabelOnly(descriptor.isDataOnly());
        format.setGrandCol(descriptor.isGrandCol());
        format.setOutline(descriptor.isOutline());
        format.setFieldIndex(descriptor.getFieldIndex());
        format.setFieldPosition(position);
        format.setFormatIndex(formatIndex);
        format.conditional = descriptor.isConditional();
        for (int i = 0; i < descriptor.getReferenceCount(); i++) {
            PivotReferenceDescriptor ref = descriptor.getReference(i);
            int fieldIndex = ref.getFieldIndex();
            if (fieldIndex == -2) {
                DataAxis.HeaderField header = headerItems();
                PivotFormatReference reference = createReference(format, ref, header);
                for (int k = 0; k < ref.getItemCount(); k++) {
                    reference.addItem(header.getItem(ref.getItemIndex(k)));
                }
                format.addReference(reference);
            } else {
                PivotField field = getItem(fieldIndex);
                PivotFormatReference reference = createReference(format, ref, field);
                for (int k = 0; k < ref.getItemCount(); k++) {
                    reference.addItem(field.getItem(ref.getItemIndex(k)));
                }
                format.addReference(reference);
            }
        }
        PivotFormatPart part = new PivotFormatPart(this);
        part.setFormat(cellFormat);
        part.setVisible(true);
        part.setOwner(format);
        format.setPart(part);
        if (part != null) {
            // The part gets priority 1 and no top-N filter; scopes other than 1 and 2 leave the
            // part's scope unchanged.
            part.priority = 1;
            if (scope == 1) {
                part.scope = PivotScope.data;
            } else if (scope == 2) {
                part.scope = PivotScope.field;
            }
            part.topNType = PivotTopNType.none;
        }
        addFormat(format);
    }

    /**
     * Free text stored by setDescription; it takes no part in layout.
     */
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String s)
    {
        this.description = s;
    }

    /**
     * Converts a layout code into the options' stored code and back.
     */
    public class SubtotalLayout {
        public void setLayoutCode(int code) {
            // A code with all bits of 0x15 set is stored as 21; any other keeps its low byte plus
            // one. Example: 3 is stored as 4, 0x17 as 21.
            if ((code & 0x15) == 21) {
                PivotTable.this.getOptions().setLayoutCode((short) 21);
            } else {
                PivotTable.this.getOptions().setLayoutCode((short) ((code & 0xff) + 1));
            }
        }

        /**
         * Reported only when row headers are shown and rows are not compact; otherwise -1. The
         * stored code loses one unless indent-first is set, so setting 3 reads back 3.
         */
        public int getLayoutCode() {
            if (PivotTable.this.isRowHeadersVisible() && !PivotTable.this.getOptions().isCompactRows()) {
                return PivotTable.this.getOptions().getLayoutCode() - (PivotTable.this.getOptions().isIndentFirst() ? 0 : 1);
            }
            return -1;
        }
    }

    // descriptor that either stores values itself or writes through to an existing format
    private class FormatDescriptor implements PivotFormatDescriptor {
        /**
         * null makes the descriptor detached: values live in its own fields. Otherwise most
         * getters read the format and most setters write to it; setFormatIndex, setFieldPosition
         * and setConditional do nothing then, and setAreaType throws.
         */
        private final PivotFormat format;
        private int formatIndex;
        private int areaType;
        private boolean dataOnly;
        private boolean grandRow;
        private boolean grandCol;
        private boolean outline;
        private boolean selection;
        private int fieldIndex;
        private ArrayList references;
        private int fieldPosition;
        private CellRange2 offsetRange;
        private boolean conditional;

        /**
         * Describes one format reference. Detached, it stores the field index and item indices
         * itself; attached, fieldIndex is the reference's position in the format and values are
         * read from that reference.
         */
        private class ReferenceDescriptor implements PivotReferenceDescriptor {
            private int fieldIndex;
            private boolean relative;
            private int resolvedFieldIndex;
            private int aggregation;
            private PivotFormatReference reference;
            private int itemCount;
            private final ArrayList itemIndices;
            final FormatDescriptor owner;
            final FormatDescriptor descriptor;

            /**
             * Attached, the field index comes from the reference's field through
             * PivotTable.indexOf, so a reference on the header field gives -1.
             */
            public int getFieldIndex() {
                if (descriptor.isDetached()) {
                    return fieldIndex;
                }
                return resolvedFieldIndex;
            }

            public void setItemCount(int count) {
                if (descriptor.isDetached()) {
                    this.itemCount = count;
                }
            }

            /**
             * Attached, the count comes from the reference; setItemCount has no effect then.
             */
            public int getItemCount() {
                if (descriptor.isDetached()) {
                    return itemCount;
                }
                return getReferenceEntry().getItemCount();
            }

            public boolean isRelative() {
                return relative;
            }

            public void addItem(int index) {
                if (descriptor.isDetached()) {
                    itemIndices.add(Integer.valueOf(index));
                }
            }

            /**
             * Detached, an index outside the stored list gives 0; attached, the item's legacy
             * index is returned.
             */
            public int getItemIndex(int i) {
                int result = 0;
                if (descriptor.isDetached()) {
                    int size = itemIndices.size();
                    if (size > 0 && i < size) {
                        result = (Integer) itemIndices.get(i);
                    }
                } else {
                    result = getReferenceEntry().getItem(i).getLegacyNewIndex();
                }
                return result;
            }

            public int getAggregation() {
                return aggregation;
            }

            /**
             * Detached, the reference field is never set in this class, so callers here use it
             * only when attached.
             */
            private PivotFormatReference getReferenceEntry() {
                if (descriptor.isDetached()) {
                    return reference;
                }
                return (PivotFormatReference) descriptor.format.getReference(fieldIndex);
            }

            /**
             * Attached, the relative flag passed in is replaced by the reference's own flag, and
             * aggregation and resolved field index are read from it; detached, aggregation stays
             * 0.
             */
            public ReferenceDescriptor(int fieldIndex, boolean relative) {
                descriptor = FormatDescriptor.this;
                itemIndices = new ArrayList<>();
                owner = FormatDescriptor.this;
                this.fieldIndex = fieldIndex;
                this.relative = relative;
                if (!FormatDescriptor.this.isDetached()) {
                    PivotFormatReference entry = getReferenceEntry();
                    this.relative = entry.isRelative();
                    aggregation = entry.getAggregation();
                    resolvedFieldIndex = PivotTable.this.indexOf(entry.getField());
                }
            }
        }

        /**
         * Always true in this class, so setDataFieldMode and setOffsetRange never throw.
         */
        private boolean relaxed = true;

        public void setFormatIndex(int index) {
            if (isDetached()) {
                formatIndex = index;
            }
        }

        public int getFormatIndex() {
            if (isDetached()) {
                return formatIndex;
            }
            return format.getFormatIndex();
        }

        public void setFieldPosition(int position) {
            if (isDetached()) {
                this.fieldPosition = position;
            }
        }

        public int getFieldPosition() {
            if (isDetached()) {
                return fieldPosition;
            }
            return format.getFieldPosition();
        }

        /**
         * Area type can only be set before the descriptor is bound to a format.
         */
        public void setAreaType(int type) {
            if (isDetached()) {
                areaType = type;
                return;
            }
            throw new UnsupportedOperationException();
        }

        public int getAreaType() {
            if (isDetached()) {
                return areaType;
            }
            return format.getAreaType();
        }

        /**
         * Attached, data-only is stored inverted as the format's label-only flag.
         */
        public void setDataOnly(boolean flag) {
            if (isDetached()) {
                dataOnly = flag;
            } else {
                format.setLabelOnly(!flag);
            }
        }

        public boolean isDataOnly() {
            if (isDetached()) {
                return dataOnly;
            }
            return format.isDataOnly();
        }

        public void setGrandRow(boolean flag) {
            if (isDetached()) {
                this.grandRow = flag;
            } else {
                format.setGrandRow(flag);
            }
        }

        public boolean isGrandRow() {
            if (isDetached()) {
                return grandRow;
            }
            return format.isGrandRow();
        }

        public void setGrandCol(boolean flag) {
            if (isDetached()) {
                grandCol = flag;
            } else {
                format.setGrandCol(flag);
            }
        }

        public boolean isGrandCol() {
            if (isDetached()) {
                return grandCol;
            }
            return format.isGrandCol();
        }

        public void setOutline(boolean flag) {
            if (isDetached()) {
                this.outline = flag;
            } else {
                format.setOutline(flag);
            }
        }

        public boolean isOutline() {
            if (isDetached()) {
                return outline;
            }
            return format.isOutline();
        }

        /**
         * Accepts any value and stores nothing; isDataFieldMode always reports false.
         */
        public void setDataFieldMode(boolean flag) {
            if (!relaxed && flag) {
                throw new AssertionError();
            }
        }

        public boolean isDataFieldMode() {
            return false;
        }

        public void setSelection(boolean flag) {
            if (isDetached()) {
                selection = flag;
            } else {
                format.setSelection(flag);
            }
        }

        public boolean isSelection() {
            if (isDetached()) {
                return selection;
            }
            return format.isSelection();
        }

        /**
         * Attached, the range is ignored because relaxed is true.
         */
        public void setOffsetRange(CellRange2 range) {
            if (isDetached()) {
                this.offsetRange = range;
            } else if (!relaxed) {
                throw new AssertionError("not supported for writing at this time");
            }
        }

        public void setConditional(boolean flag) {
            if (isDetached()) {
                conditional = flag;
            }
        }

        public boolean isConditional() {
            if (isDetached()) {
                return conditional;
            }
            return format.conditional;
        }

        public void setFieldIndex(int index) {
            if (isDetached()) {
                fieldIndex = index;
            } else {
                format.setFieldIndex(index);
            }
        }

        public int getFieldIndex() {
            if (isDetached()) {
                return fieldIndex;
            }
            return format.getFieldIndex();
        }

        public int getReferenceCount() {
            if (isDetached()) {
                return references.size();
            }
            return format.getReferenceCount();
        }

        /**
         * Attached, a new reference with the format's default field and aggregation 1 is also
         * appended to the format. In both modes the descriptor is kept in the references list.
         */
        public PivotReferenceDescriptor addReference(int fieldIndex, boolean relative) {
            if (!isDetached()) {
                PivotFormatReference reference = new PivotFormatReference(format, format.getDefaultField(), relative);
                reference.setAggregation(1);
                format.addReference(reference);
            }
            ReferenceDescriptor descriptor = new ReferenceDescriptor(fieldIndex, relative);
            references.add(descriptor);
            return descriptor;
        }

        /**
         * Attached, a new wrapper is built on each call for the reference at position i.
         */
        public PivotReferenceDescriptor getReference(int i) {
            Object descriptor;
            if (isDetached()) {
                descriptor = references.get(i);
            } else {
                descriptor = new ReferenceDescriptor(i, true);
            }
            return (PivotReferenceDescriptor) descriptor;
        }

        /**
         * Detached means no format was given at construction; the mode never changes.
         */
        private boolean isDetached() {
            return format == null;
        }

        public FormatDescriptor(PivotFormat format) {
            references = new ArrayList<>();
            this.format = format;
        }
    }

    /**
     * Sheet region over the table body. It blocks direct edits and deletes, follows moves by
     * shifting the table, and attaches and detaches the header region with itself.
     */
    public class BodyRegion extends BoundRegion {
        private boolean moving = false;

        /**
         * Copying the region clones the whole table and registers the clone with its worksheet,
         * then returns the clone's body region.
         */
        @Override
        protected Const createCopy(CopyInfo info) {
            SheetCopyInfo copyInfo = (SheetCopyInfo) info;
            PivotTable copy = (PivotTable) PivotTable.this.clone(copyInfo);
            copy.getCellStore().addPivot(copy);
            return copy.bodyView;
        }

        /**
         * Only type 7 is accepted.
         */
        @Override
        public boolean acceptsType(short type) {
            return type == 7;
        }

        /**
         * Protected for types with bit 4 set, except while the table is clearing its own cells.
         */
        @Override
        public boolean isProtected(short type) {
            return !PivotTable.this.refreshing && (type & 4) != 0;
        }

        /**
         * Action 0 is allowed only with flags exactly 4. Action 2 with flags 1 is allowed; other
         * action 2 cases and action 1 are allowed only while refreshing. Other actions pass.
         */
        @Override
        public void checkEdit(Region.Cursor cursor) throws PivotException {
            switch (cursor.getAction()) {
                case 0:
                    if (cursor.getFlags() != 4) {
                        throw new PivotException(PivotException.READ_ONLY);
                    }
                    break;
                case 2:
                    if (cursor.getFlags() == 1) {
                        break;
                    }
                    // falls through
                case 1:
                    if (!PivotTable.this.refreshing) {
                        throw new PivotException(PivotException.READ_ONLY);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Deleting cells inside the body is always refused.
         */
        @Override
        public void checkDelete(Region.Cursor cursor) throws RangeException {
            throw new PivotException(PivotException.READ_ONLY);
        }

        public PivotTable getPivotTable() {
            return PivotTable.this;
        }

        /**
         * Ignores moves while recomputeUsedRange is running. Otherwise the table range is shifted
         * so its first row sits below the region's first row plus the page rows and one gap row.
         * Example: region row 10, two page rows and table first row 5 give an offset of 8, so the
         * table starts at row 13.
         */
        @Override
        protected void onMoved() {
            if (PivotTable.this.busy) {
                return;
            }
            moving = true;
            int pageRows = PivotTable.this.getSpanRows();
            CellRange2 range = PivotTable.this.tempRange;
            range.assign(PivotTable.this.getSourceRangeRef());
            range.offset(getFirstRow() + (pageRows != 0 ? pageRows + 1 : 0) - range.getFirstRow(), getFirstCol() - range.getFirstCol());
            PivotTable.this.copySourceRange(range);
            // Marking the axes dirty queues a relayout at the new place.
            PivotTable.this.markDirty(2);
            moving = false;
        }

        /**
         * Removing the region resets the table and leaves its cells on the sheet.
         */
        @Override
        protected void onRemoved() {
            PivotTable.this.reset(false);
        }

        /**
         * The table range, header region and page axis move by the same delta as the body.
         */
        @Override
        public void moveBy(int rows, int cols) {
            super.moveBy(rows, cols);
            PivotTable.this.sourceRange.offset(rows, cols);
            PivotTable.this.headerView.moveBy(rows, cols);
            PivotTable.this.pageAxis().moveBy(rows, cols);
        }

        @Override
        public Region getCopy(CopyInfo info) {
            SheetCopyInfo copyInfo = (SheetCopyInfo) info;
            return ((PivotTable) PivotTable.this.duplicate(info)).bodyView;
        }

        /**
         * Detach takes the header off before the body; attach adds it after the body, the reverse
         * order.
         */
        @Override
        public void detach(Worksheet sheet, boolean flag) {
            PivotTable.this.headerView.detach(sheet, flag);
            super.detach(sheet, flag);
        }

        @Override
        public void attach(Worksheet sheet, boolean flag) {
            super.attach(sheet, flag);
            PivotTable.this.headerView.attach(sheet, flag);
        }

        /**
         * Bounds come from sourceRange when the table is built; recomputeUsedRange sets the real
         * range later.
         */
        protected BodyRegion(Worksheet sheet) {
            super(sheet, PivotTable.this.sourceRange.getFirstRow(), PivotTable.this.sourceRange.getFirstCol(), PivotTable.this.sourceRange.getLastRow(), PivotTable.this.sourceRange.getLastCol(), Region.PIVOT_BODY, 62);
        }
    }

    /**
     * Sheet region over the row, column and data cells. It routes typed input to the axis under
     * the cell and lets axes approve resizes.
     */
    protected class HeaderRegion extends BoundRegion {
        public PivotTable getPivotTable() {
            return PivotTable.this;
        }

        @Override
        public Region getCopy(CopyInfo info) {
            return ((PivotTable) PivotTable.this.duplicate(info)).headerView;
        }

        /**
         * Only single-row or single-column resizes starting inside the header are checked. They
         * pass when flag is set or when the row, column or data axis accepts them; otherwise they
         * are refused as read-only.
         */
        @Override
        public void checkResize(int firstRow, int firstCol, int lastRow, int lastCol, boolean flag) throws PivotException {
            if (firstRow != lastRow && firstCol != lastCol) {
                return;
            }
            if (PivotTable.this.headerView.containsCell(firstRow, firstCol)) {
                if (flag) {
                    return;
                }
                if (PivotTable.this.rowAxis().acceptsResize(firstRow, firstCol, lastRow, lastCol)) {
                    return;
                }
                if (PivotTable.this.columnAxis().acceptsResize(firstRow, firstCol, lastRow, lastCol)) {
                    return;
                }
                if (PivotTable.this.dataAxis().acceptsResize(firstRow, firstCol, lastRow, lastCol)) {
                    return;
                }
                throw new PivotException(PivotException.READ_ONLY);
            }
        }

        /**
         * Same refresh exception as the body region, on top of the base protection.
         */
        @Override
        public boolean isProtected(short type) {
            return !PivotTable.this.refreshing && super.isProtected(type);
        }

        /**
         * Input in a header cell marks the whole table dirty before the axis handles it; input
         * outside any axis returns false.
         */
        @Override
        public boolean handleInput(int row, int col, CellInput input, boolean flag) throws SheetException {
            if (PivotTable.this.headerView.containsCell(row, col)) {
                PivotAxis axis = PivotTable.this.findAxisAt(row, col);
                if (axis != null) {
                    PivotTable.this.markAllDirty();
                    return axis.handleInput(row, col, input);
                }
            }
            return false;
        }

        @Override
        public void checkDelete(Region.Cursor cursor) throws RangeException {
            throw new PivotException(PivotException.READ_ONLY);
        }

        protected HeaderRegion(Worksheet sheet) {
            super(sheet, PivotTable.this.sourceRange.getFirstRow(), PivotTable.this.sourceRange.getFirstCol(), PivotTable.this.sourceRange.getLastRow(), PivotTable.this.sourceRange.getLastCol(), Region.PIVOT_HEADER, 255);
        }
    }

    // cache items of one source record, indexed by cache field
    protected static class RecordItems extends TypedArray {
        /**
         * Typed view of the backing array, refreshed on every change through onArrayChanged.
         */
        private CacheItem[] values;

        @Override
        public Mutable newInstance(CopyInfo copyinfo) {
            return new RecordItems();
        }

        @Override
        protected void onArrayChanged(Object[] array) {
            super.onArrayChanged(array);
            values = (CacheItem[]) array;
        }

        protected RecordItems() {
            super(CacheItem.class);
        }
    }

    /**
     * API facade: each call runs between lock and unlock, which map to the workbook's beginCalc
     * and endCalc.
     */
    public class PivotHandle implements PivotTableApi {
        public final void lock() {
            getPivotTable().beginCalc();
        }

        public final void unlock() {
            getPivotTable().endCalc();
        }

        /**
         * Fails at once while the sheet is not ready. The field is added inside a calc scope,
         * which is applied on success and ended in every case.
         */
        private FieldApi createField(String name, String formula, Settings settings) throws SheetException {
            getPivotTable().ensureRefreshable();
            CalcScope scope = CalcScope.begin(PivotTable.this.getRecalcEngine(), PivotTable.this.getWorkbook());
            try {
                PivotField field = PivotTable.this.addItemWithName(new Text(name), new Text(formula), settings);
                scope.apply();
                return field.getApi();
            } finally {
                scope.end();
            }
        }

        public FieldApi addField(String name, String formula) throws SheetException {
            lock();
            try {
                // Settings for new fields come from the environment.
                return createField(name, formula, PivotTable.this.getEventBus().getSettings(536870912));
            } finally {
                unlock();
            }
        }

        /**
         * The key's axis code goes through getAxis, so it must be 1 to 4 or getApi is called on
         * null.
         */
        public AxisApi getAxis(PivotTableApi.AxisKey key) {
            lock();
            AxisApi api = getPivotTable().getAxis(key.getAxisCode()).getApi();
            unlock();
            return api;
        }

        /**
         * The range view covers the table's source range on its worksheet.
         */
        public Range getRange() {
            lock();
            RangeView view = new RangeRef(PivotTable.this.getCellStore(), PivotTable.this.getSourceRangeRef()).toView();
            unlock();
            return view;
        }

        public int getFieldCount() {
            lock();
            int count = getPivotTable().getItemCount();
            unlock();
            return count;
        }

        /**
         * getFieldCount locks again, so lock is called a second time before the outer unlock.
         */
        public FieldApi getFieldAt(int index) {
            lock();
            try {
                if (index >= 0 && index < getFieldCount()) {
                    return getPivotTable().getItem(index).getApi();
                }
                throw new IndexOutOfBoundsException();
            } finally {
                unlock();
            }
        }

        /**
         * Returns null for unknown names and for the data header name.
         */
        public FieldApi getFieldByName(String name) {
            lock();
            PivotField field = PivotTable.this.findItemByName(name);
            FieldApi api = field != null ? field.getApi() : null;
            unlock();
            return api;
        }

        public String getCaption() {
            lock();
            String s = getPivotTable().getCaption().toString();
            unlock();
            return s;
        }

        public final PivotTable getPivotTable() {
            return PivotTable.this;
        }

        /**
         * Refreshes through the pivot sheet inside a calc scope, which is applied on success and
         * ended in every case.
         */
        public void refresh() throws SheetException {
            lock();
            try {
                CalcScope scope = CalcScope.begin(PivotTable.this.getRecalcEngine(), PivotTable.this.getWorkbook());
                try {
                    PivotTable.this.refreshCells();
                    scope.apply();
                } finally {
                    scope.end();
                }
            } finally {
                unlock();
            }
        }

        /**
         * Only this class creates handles, through getApiHandle.
         */
        protected PivotHandle() {}
    }
}
