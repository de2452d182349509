/*
 * Workbook model holding an ordered list of worksheets, shared style, format and extra tables,
 * defined names, cell listeners and pooled sheet views, and driving loading, saving and structural
 * sheet edits. Sheet removal, insertion and reordering follow one sequence: tell the calc engine,
 * change sheetsList, shrink, refresh the views, report the shift to the engine, renumber with
 * applyFlags, then request a recalculation. Change notices flow from invalidate or applyFlagsTo
 * through applyFlagsAll to notifyChange, which fans out to every registered CellListener. Agent,
 * scheduler and calc engine calls go through workbookOwner, which setSettings looks up. Loading
 * passes through readFile, which sends compound input to readWorkbook and imports other text into
 * sheet 0, and saving passes through writeSheet, which saveAs wraps with a temporary-file replace.
 */
package com.selnotia.ss;

import com.selnotia.Sheet;
import com.selnotia.Table;
import com.selnotia.core.BookBase;
import com.selnotia.graphics.DrawContext;
import com.selnotia.graphics.Font;
import com.selnotia.graphics.Palette;
import com.selnotia.graphics.Renderer;
import com.selnotia.io.FileRef;
import com.selnotia.io.MemoryStream;
import com.selnotia.io.OutputTarget;
import com.selnotia.io.RandomFile;
import com.selnotia.io.RandomInput;
import com.selnotia.io.StreamInput;
import com.selnotia.io.StreamOutput;
import com.selnotia.io.TextReader;
import com.selnotia.io.compound.CompoundFile;
import com.selnotia.model.BookAccess;
import com.selnotia.model.BookHandle;
import com.selnotia.model.CellCache;
import com.selnotia.model.DrawingList;
import com.selnotia.model.ViewConfig;
import com.selnotia.options.ChartSettings;
import com.selnotia.options.PrintSettings;
import com.selnotia.ss.pivot.PivotAxis;
import com.selnotia.ss.pivot.PivotCache;
import com.selnotia.util.BaseException;
import com.selnotia.util.BookSettings;
import com.selnotia.util.Cacheable;
import com.selnotia.util.CharClass;
import com.selnotia.util.CharEncoder;
import com.selnotia.util.Const;
import com.selnotia.util.ContextRegistry;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Env;
import com.selnotia.util.ExternalRef;
import com.selnotia.util.FormatEntry;
import com.selnotia.util.GlobalSettings;
import com.selnotia.util.IndexedTable;
import com.selnotia.util.LazyValue;
import com.selnotia.util.Mutable;
import com.selnotia.util.NameFilter;
import com.selnotia.util.ObjectList;
import com.selnotia.util.ParseOptions;
import com.selnotia.util.ParsedString;
import com.selnotia.util.SXException;
import com.selnotia.util.SheetHint;
import com.selnotia.util.StringBuf;
import com.selnotia.util.Translation;
import com.selnotia.util.WrappedException;
import com.selnotia.util.WrapperException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Extends BookBase, whose shrink, clear, setSettings and copyFrom this class overrides and chains
 * to; the Runnable run method has an empty body.
 */
public class Workbook2 extends BookBase implements SheetRef, Runnable {

    /**
     * Indexed by format position k in initDefaults to give each new FormatEntry its code;
     * positions at or beyond the array length get code 0.
     */
    static final short[] columnIndexMap = {
            0, 1, 257, 513, 769, 1025, 1281, 1537, 1793, 2, 258, 514, 770,
            5, 261, 7, 6, 262, 3, 259, 515, 771, 4, 260, 516, 772, 1028,
    };
    /**
     * One entry per default cell style 0 to 4 in initDefaults; bit 0x02 and bit 0x01 of an entry
     * each become one boolean argument to Font.init.
     */
    static final byte[] defaultFlags = {0, 0x02, 0x01, 0x03, 0x02};

    /**
     * Listeners that are notified of workbook changes.
     */
    CellListener[] listeners = new CellListener[2];

    /**
     * Number of registered listeners.
     */
    int listenerCount;

    /**
     * Listener handed to the built-in activeSheet view; its cellChanging returns 0 whatever flags
     * and texts it receives.
     */
    private final CellListener defaultListener = new CellListener.Base() {
        @Override
        public short cellChanging(Sheet sheet, int col, int row, short flags, StringBuf oldText, StringBuf newText) {
            return 0;
        }
    };

    /**
     * Must stay declared above sheetPool: the SheetPool constructor runs during field
     * initialization and resets and acquires this view, so it takes slot 0 of the pool.
     */
    final SheetView activeSheet = new SheetView(this, defaultListener);

    /**
     * Only set, by OR-ing in the snapshot state in copyFrom, so once true it stays true for this
     * instance; while true SheetPool.releaseUnused does nothing and refreshSheets skips compacting
     * and filtering the defined names.
     */
    private boolean recalcPending = false;

    boolean queued = false;

    /**
     * Created in the constructor from the calc engine's formatter factory and linked to the
     * source's formatter by copyFrom when there is no cache.
     */
    public SheetFormatter sheetFormatter;

    /**
     * Looked up from the settings in setSettings and set to null when settings are null;
     * getCalcEngine, notifyChange and the agent notifications dereference it without a null check.
     */
    public WorkbookOwner workbookOwner;

    /**
     * The object last passed to setSettings; initDefaults, the reference conversions in
     * setCellFlags and the path helpers read it directly.
     */
    BookSettings settings;

    /**
     * Set by markDirty; beginUpdate saves it, endUpdate restores it on cancel and clears it on
     * commit.
     */
    public boolean needsRefresh;

    /**
     * State of needsRefresh during a change session.
     */
    boolean savedDirty;

    /**
     * When true, notifyChange skips waking the scheduler and bookChanged, bookSaved and
     * sheetsChanged are not sent to the owner; each new Worksheet receives the same value.
     */
    public final boolean headless;

    /**
     * Set while a load is in progress.
     */
    boolean loading;

    /**
     * Increments whenever touch() is called
     */
    int modCount;

    /**
     * Number of registered references
     */
    short pendingUpdates;

    /**
     * Replaced by a fresh BookProperties in initialize and by one derived from the previous
     * instance at the start of readFile and writeSheet, so callers holding an older reference see
     * stale values.
     */
    BookProperties properties;

    /**
     * Created on demand by getViewCache; stays null if construction failed.
     */
    ViewCache viewCache;

    /**
     * Counter behind nextId(), which returns the current value and then increments it.
     */
    private int nextId = 0;

    /**
     * Handle through which other components reach this workbook as a BookHandle or BookAccess;
     * fromContext casts such a handle back to get the workbook.
     */
    private final BookContext bookContext = new BookContext();

    /**
     * Either the factory passed to the package constructor or one built for this workbook; saving
     * passes it to SaveRequest.getOptions.
     */
    private final ContextFactory contextFactory;

    /**
     * Initialized after activeSheet, which its constructor needs already in place.
     */
    private final SheetPool sheetPool = new SheetPool();

    /**
     * Filled on first getRenderer call and then reused; initialize resets and clear clears it only
     * when it exists.
     */
    private Renderer renderer;

    /**
     * Table of Font objects read by getCellStyle; initDefaults fills slots 0 to 4 and
     * compactIndexes passes the same count 5 to clearUsage and compact.
     */
    public final IndexedTable cellStyles = new IndexedTable(Font.class, 255);

    /**
     * Table of FormatEntry objects read by getFont and getOrCreateColumn; initDefaults fills it
     * from the global settings' format list.
     */
    public final IndexedTable fontTable = new IndexedTable(FormatEntry.class, 511);

    /**
     * Table of ExtraEntry objects; slot 0 is created by initDefaults and serves as the root extra
     * for the default row attributes.
     */
    public final IndexedTable extraTable = new IndexedTable(ExtraEntry.class, 4094);

    /**
     * RowAttribute table; initDefaults creates 21 default entries and compactIndexes passes 21 to
     * clearUsage and compact.
     */
    public StyleTable styles;

    /**
     * Defined names, searched linearly by indexOfNameIn; storeCell appends new names at the end.
     */
    final DefinedNames definedNames = new DefinedNames(16383);

    /**
     * Holds the worksheets in display order; applyFlags writes each sheet's position into its
     * index field after every structural change.
     */
    private Worksheet.Factory sheetsList = new Worksheet.Factory();

    /**
     * Set at the start of readFile and by setFileRef; resolveSourceFile derives a file name from
     * it.
     */
    private FileRef fileRef = null;

    /**
     * Created on first get from the book context; create calls invalidate(16384) before handing
     * the cache back, and hasCellCache reports whether that has happened yet.
     */
    private final LazyValue cellCache = new LazyValue() {
        @Override
        protected Cacheable create() {
            CellCache cache = new CellCache(bookContext);
            invalidate(16384);
            return cache;
        }
    };

    /**
     * Built exactly like cellCache but held separately; hasRowCache reports whether it exists.
     */
    private final LazyValue rowCache = new LazyValue() {
        @Override
        protected Cacheable create() {
            CellCache cache = new CellCache(bookContext);
            invalidate(16384);
            return cache;
        }
    };

    /**
     * PivotCache created on first get; getFormulaCount, refreshSheets and compactIndexes check
     * hasFormulaCache first so they do not force its creation.
     */
    private final LazyValue formulaCache = new LazyValue() {
        @Override
        protected Cacheable create() {
            PivotCache cache = new PivotCache(Workbook2.this);
            invalidate(16384);
            return cache;
        }
    };

    /**
     * Worksheet.Ref entries; ensureChartSheets fills new slots and refreshSheets and
     * compactIndexes walk them.
     */
    final IndexedTable chartSheets = new IndexedTable(Worksheet.Ref.class);

    /**
     * True if workbook password protected
     */
    boolean passwordSet;

    /**
     * Document protection flags
     */
    int passwordFlags;

    /**
     * Password hash
     */
    short passwordHash;

    /**
     * Starts as "Workbook"; toString, getNameString and matchesActivePath read it, and
     * matchesActivePath calls length() on it, so it must not be null there.
     */
    String activeSheetName;

    /**
     * Set to "ThisWorkbook" by initialize; isSelectedName compares against it using the settings'
     * name comparison.
     */
    String selectedSheetName;

    FileRef sourceFile;

    /**
     * Initialize sets it to .001; setZoomLevel stores 0.0 for any non-positive value.
     */
    public double zoomLevel;

    boolean editable;

    public boolean hidden;

    /**
     * Set by initialize; writeSheet notifies the agent before saving when the book is editable or
     * this flag is set.
     */
    boolean needsInit;

    public boolean protectedBook;

    /**
     * False until initialization is finished
     */
    boolean initialized;

    boolean recalcOnReady;

    /**
     * Initialize sets it to 100; setZoomPercent stores 0 for any non-positive value.
     */
    public int zoomPercent;

    /**
     * This flag and the others down to hasMacros are read or written in this class only by
     * copyFrom.
     */
    boolean printGridlines;

    boolean printHeaders;

    boolean autoFilter;

    boolean backupFlag;

    boolean compatMode;

    boolean mirrored;

    boolean rightToLeft;

    boolean frozen;

    boolean hasMacros;

    /**
     * Next workbook in the chain.
     */
    Workbook2 nextBook;

    /**
     * Vector of ViewListeners.
     */
    Vector changeListeners;

    /**
     * insertRange declares a local variable of the same name, which hides this field inside that
     * method.
     */
    int lastIndex = -1;

    private String ownerName = null;

    private short version = 1;

    /**
     * Raised by incRowRef and lowered by decRowRef around insertRange; notifyChange wakes the
     * scheduler only while it is zero.
     */
    int refCount = 0;

    public Embedded.Part embeddedPart;

    public String title;
    public String subject;
    public String author;
    public String keywords;

    private String codeName;

    private String fileHash;

    /**
     * Creates a workbook with no settings that is not headless.
     */
    public Workbook2() {
        this(null, false);
    }

    public Workbook2(BookSettings s) {
        this(s, false);
    }

    public Workbook2(BookSettings s, boolean h) {
        this(null, s, h);
    }

    /**
     * If ct is null, a default ContextFactory is created.
     */
    Workbook2(ContextFactory ct, BookSettings s, boolean h) {
        // Superclass state is built first, then Env.init runs before any settings or style work.
        super();
        Env.init();
        // Assigned before anything else because the final field cannot change later.
        headless = h;
        activeSheetName = "Workbook";
        // The style table and properties are created before the settings are attached.
        styles = new StyleTable(this);
        properties = new BookProperties(this);
        attachSettings(s);
        // getCalcEngine dereferences workbookOwner, so this line relies on the settings attachment
        // just above having set the owner.
        sheetFormatter = getCalcEngine().createFormatter(this);
        // A null ct yields a factory built around this workbook, created last so the rest of the
        // state already exists.
        contextFactory = ct != null ? ct : new ContextFactory(this);
    }

    /**
     * Copies get the same settings object; a snapshot copy context produces a headless workbook.
     */
    @Override
    protected Mutable createCopy(CopyContext t) {
        return new Workbook2(settings, t.isSnapshot());
    }

    public ContextFactory getContextFactory() {
        return contextFactory;
    }

    /**
     * Calls notifyWorkbook with false, so the editable check there does not apply.
     */
    public void refreshAll() {
        notifyWorkbook(false);
    }

    /**
     * Looks up a defined name, not a sheet, through indexOfName, which also understands a
     * "Sheet!Name" prefix; an unknown name raises code 33, otherwise the name's reference and link
     * flags are cleared by unlinkName.
     */
    public void selectSheet(String name) throws SXException {
        int index = indexOfName(name);
        if (index == -1)
            throwSXException((short) 33);
        unlinkName(index);
    }

    /**
     * b is the last index removed; for 3 sheets, a = 1 and count = 2 gives b = 2 and leaves 3 - 2
     * = 1 sheet, which passes, while a = 0 and count = 3 is rejected because no sheet would
     * remain.
     */
    public void removeSheets(int a, int count) throws SXException {
        int b = a + count - 1;
        if (a < 0 || b > 0x7fff || count < 1 || getSheetCount() - count < 1) {
            throwBadArgument();
        }
        // At least one visible sheet has to remain
        boolean visible = false;
        // The assignment inside the condition stops the scan at the first visible sheet before the
        // range; the second loop runs only when none was found and checks sheets after the range.
        for (int k = 0; k < a; k++) {
            if (visible = (sheetsList.get(k).getHiddenState() == 0))
                break;
        }
        for (int k = a + count; k < getSheetCount() && !visible; k++) {
            visible = (sheetsList.get(k).getHiddenState() == 0);
        }
        // Code 55 means every sheet left after the removal would be hidden.
        if (!visible)
            throw new SXException((short) 55);

        // Pivot ranges on every doomed sheet are marked removed before any sheet runs
        // prepareRemove, so no sheet prepares while another's ranges are still live.
        for (int k = a; k <= b; k++) {
            Worksheet sht = sheetsList.get(k);
            for (int i = sht.getPivotRangeCount(); --i >= 0; ) {
                sht.getPivotRange(i).markRemoved(true);
            }
        }

        for (int k = a; k <= b; k++) {
            Worksheet sht = sheetsList.get(k);
            sht.prepareRemove();
        }

        // The engine is told about the removal before sheetsList changes, and sheetsShifted
        // follows after the names and views are fixed.
        CalcEngine engine = getCalcEngine();
        engine.beginSheetRemoval();

        sheetsList.removeRange(a, count);
        super.shrink();
        // Walks the names downward so removeRange(i, 1) does not skip the entry that slides into
        // slot i.
        for (int i = getDefinedNameCount(); --i >= 0; ) {
            DefinedName name = getDefinedName(i);
            Worksheet sht = name.sheet;
            // Only names scoped to a sheet that is no longer in sheetsList are touched.
            if (sht != null && indexOfSheet(sht) < 0) {
                // When getName finds a match for the base name with no sheet, the orphaned local
                // name is dropped and detached from the engine; otherwise it is kept as a
                // workbook-level name with its references released.
                if (getName(name.getBaseName(), null) != null) {
                    definedNames.removeRange(i, 1);
                    getCalcEngine().detachName(name);
                } else {
                    name.releaseRefs();
                    name.sheet = null;
                }
            }
        }
        refreshViews();
        // A negative count reports that sheets after b moved down by count positions.
        engine.sheetsShifted(this, a, b, -count);
        applyFlags(256);
        requestRecalc();
    }

    /**
     * Moves the sheets selected in set to dstIndex; the set's view must belong to this workbook or
     * throwBadArgument is called.
     */
    public void insertSheets(int dstIndex, SheetSet set) throws BaseException {
        SheetView view = SheetView.from(set);
        if (view.getBook() != this)
            throwBadArgument();
        // sel2 is filled in ascending sheet order, which the offset loop in insertSheetsAt depends
        // on.
        int sel = view.getSelectionSize();
        if (sel > 0) {
            Worksheet[] sel2 = new Worksheet[sel];
            for (int i = 0, k = 0; i < getSheetCount(); i++) {
                if (view.isSelected(i)) {
                    sel2[k++] = sheetsList.get(i);
                }
            }
            insertSheetsAt(dstIndex, sel2);
        }
    }

    /**
     * Moves the given sheets to a new position in the workbook.
     */
    private void insertSheetsAt(int a, Worksheet[] sheetList) throws BaseException {
        // Positions past the last sheet are clamped to the sheet count, so a large dstIndex
        // appends the moved sheets.
        if (a < 0 || a > 0x7fff)
            throwBadArgument();
        a = Math.min(a, getSheetCount());
        // Adjust insert position to account for moved sheets
        // currently below it
        int adj = a;
        // Counts moved sheets that sit before the target, stopping at the first that does not;
        // with five sheets, moving sheets 1 and 3 to a = 4 gives adj = 2.
        for (int k = 0; k < sheetList.length && sheetList[k].getSheetNumber() < a; k++) {
            --adj;
        }
        // Build index list based upon sheet number
        int[] sheetIndices = new int[getSheetCount()];
        // Moved sheets get consecutive slots from adj with the top bit set, so even a target of 0
        // is non-zero and the next loop can tell them apart from unassigned sheets.
        for (int k = adj, i = 0; i < sheetList.length; i++) {
            sheetIndices[sheetList[i].getSheetNumber()] = 0x80000000 | k++;
        }
        // Remaining sheets fill the other positions in order, skipping the block reserved at adj;
        // in the example sheets 0, 2 and 4 get 0, 1 and 4, and sheets 1 and 3 get 2 and 3, giving
        // order 0, 2, 1, 3, 4.
        for (int k = 0, n = 0; k < getSheetCount(); k++) {
            Worksheet sht = sheetsList.get(k);
            if (sheetIndices[sht.getSheetNumber()] != 0)
                continue;
            if (n == adj)
                n += sheetList.length;
            sheetIndices[sht.getSheetNumber()] = n++;
        }
        reorderSheets(sheetIndices);
    }

    /**
     * Reorders the sheets in this workbook. Element [idx] of the table contains
     * the new location of the sheet which is currently at location idx.
     */
    private void reorderSheets(int[] indexTable) {
        // Check if need to reorder
        for (int k = 0; k < indexTable.length; k++) {
            // The top bit is masked off for the comparison; an identity table leaves everything
            // untouched, otherwise the whole reorder sequence runs once and the method returns.
            if ((indexTable[k] & 0x7fffffff) != k) {
                CalcEngine engine = getCalcEngine();
                engine.beginSheetRemoval();
                sheetsList.reorder(indexTable);
                super.shrink();
                refreshViews();
                engine.sheetsReordered(this, indexTable);
                // applyFlags writes the new positions into each sheet's index field before the
                // recalculation request.
                applyFlags(768);
                requestRecalc();
                return;
            }
        }
    }

    public SheetRef getSheetByName(String sheetName) {
        // Asks the owner, which may look beyond this workbook; findSheetByName searches only this
        // workbook's sheets.
        return workbookOwner.findSheet(sheetName);
    }

    public void markDirty() {
        // The flag is set before the agent is told the book was saved.
        needsRefresh = true;
        notifyBookSaved();
    }

    /**
     * Multi-thread access guard method.
     *
     * @throws ConcurrentModificationException if called from a thread that does not own the settings
     */
    public void updateState(boolean c, boolean w) {
        // Any thread other than the settings' owner thread gets ConcurrentModificationException
        // before any work is done.
        if (!getSettings().isOwnerThread()) {
            throw new ConcurrentModificationException();
        }
        // c compacts the index tables through compactIndexes; w flushes the owner's agent when one
        // exists.
        if (c) {
            compactIndexes();
        }
        if (w && workbookOwner.agent != null) {
            workbookOwner.agent.flush();
        }
    }

    public ViewCache getViewCache() {
        // Creation is retried on each call while viewCache is null; any failure other than
        // OutOfMemoryError is dropped and null is returned.
        if (viewCache == null) {
            try {
                viewCache = new ViewCache(this);
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
            }
        }
        return viewCache;
    }

    public SheetView getActiveSheet() {
        return activeSheet;
    }

    public RangeRef createRange(int firstRow, int firstCol, int totalRows, int totalCols, int initalValue, int defaultColWidth) throws SXException {
        // beginWrite and endWrite bracket the construction, and endWrite runs even if the RangeRef
        // constructor throws.
        beginWrite();
        try {
            return new RangeRef(this, firstRow, firstCol, totalRows, totalCols, initalValue, defaultColWidth);
        } finally {
            endWrite();
        }
    }

    public String formatText(String text, int rowValue, int colValue) throws SXException {
        // The text is resolved as a defined name by formatTextWith and rendered at the given row
        // and column with the settings' options for bit 1 << 29.
        return formatTextWith(text, rowValue, colValue, getSettings().getOptions(1 << 29));
    }

    public final CellCache getCellCache() {
        return (CellCache) cellCache.get();
    }

    public final CellCache getRowCache() {
        return (CellCache) rowCache.get();
    }

    public final PivotCache getFormulaCache() {
        return (PivotCache) formulaCache.get();
    }

    public int getZoomPercent() {
        return zoomPercent;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }

    public long getModCount() {
        return modCount;
    }

    public String getActiveSheetName() {
        return activeSheetName;
    }

    public String getSelectedSheetName() {
        return selectedSheetName;
    }

    /**
     * Returns the source file for this workbook, or one derived from the file
     * reference when none is set and newFile is true.
     */
    public FileRef resolveSourceFile(boolean newFile) {
        // Only when no source file is set and newFile is true is a name derived; otherwise
        // sourceFile is returned as it is, possibly null.
        if (sourceFile == null && newFile) {
            try {
                FileRef parent = fileRef.relativeTo(fileRef);
                // Appends ".xls" to the parent path and resolves it against fileRef.
                FileRef child = FileRef.of(parent.getPath() + ".xls");
                FileRef ref = fileRef.resolve(child);
                File file = ref.toFile();
                // If the result ends in a doubled extension such as "book.xls.xls" and does not
                // exist, the 8-character tail is replaced by ".xls", giving "book.xls", which is
                // used only if that file exists.
                if (file != null
                        && file.getPath().endsWith(".xls.xls") && !file.exists()) {
                    String pathName = file.getPath();
                    pathName = pathName.substring(0, pathName.length() - 8)
                            + ".xls";
                    file = new File(pathName);
                    if (file.exists()) {
                        ref = FileRef.of(file);
                    }
                }
                return ref;
            } catch (Exception e) {
                return null;
            }
        }
        return sourceFile;
    }

    /**
     * Returns the renderer of the first listener that has one, or a new
     * renderer if none has.
     */
    public Renderer getRenderer() {
        // The first listener that returns a renderer supplies it; when no listener does, a new
        // Renderer is made, and the chosen renderer is reset and kept for later calls.
        if (renderer == null) {
            for (int i = 0;; i++) {
                if (i == listenerCount) {
                    renderer = new Renderer();
                    break;
                }
                if ((renderer = listeners[i].getRenderer()) != null)
                    break;
            }
            // Runs once per creation; later calls return the cached renderer without resetting it.
            renderer.reset();
        }
        return renderer;
    }

    public BookProperties getProperties() {
        return properties;
    }

    private RangeResult rangeOf(ParsedRef A) throws SXException {
        RangeResult rg = new RangeResult();
        // Code 7 is raised when the reference cannot be resolved, has no sheet, or points into
        // another workbook.
        if (!A.resolveInto(rg) || rg.sheet == null || rg.sheet.getBook() != this) {
            throwSXException((short) 7);
        }
        return rg;
    }

    public RangeResult rangeOf(String name, int refSheetNum, int rowIndex, int colIndex,
                               ParseOptions A) throws SXException {
        // The name is parsed relative to sheet refSheetNum and the given row and column, then
        // resolved by the private rangeOf.
        return rangeOf(workbookOwner.getCalcEngine().parseReference(name,
                sheetsList.get(refSheetNum), rowIndex, colIndex, false,
                A));
    }

    public Sheet getSheet(int i) {
        // Returns null for an index at or beyond the sheet count instead of failing.
        return (sheetsList != null && i < sheetsList.size()) ? sheetsList
                .get(i) : null;
    }

    public Worksheet getSheetAt(int index) {
        return sheetsList.get(index);
    }

    /**
     * Returns the number of sheets in this workbook.
     */
    public int getSheetCount() {
        return sheetsList != null ? sheetsList.size() : 0;
    }

    public FileRef getFileRef() {
        return fileRef;
    }

    public void setFileRef(FileRef newRef) {
        fileRef = newRef;
    }

    public boolean hasCellCache() {
        return cellCache.isCreated();
    }

    public boolean hasRowCache() {
        return rowCache.isCreated();
    }

    public boolean hasFormulaCache() {
        return formulaCache.isCreated();
    }

    public void clearAll() {
        reset(true);
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isProtected() {
        return protectedBook;
    }

    public boolean isHidden() {
        return hidden;
    }

    public short loadBytes(byte[] bytes) throws SXException {
        // Uses default load options and returns only the format code from the loaded properties.
        return readBytes(bytes, new LoadOptions()).getFormat();
    }

    public BookProperties readBytes(byte[] bytes, LoadOptions options) throws SXException {
        // The bytes are read through an in-memory stream whose FileRef is made from that stream.
        MemoryStream c = new MemoryStream(bytes);
        try {
            BookProperties p = readFile(c, FileRef.of(c),
                    options.getCodePage());
            c.close();
            return p;
        } catch (Exception e) {
            // Any failure, an SXException included, is rewrapped as code 12 with the original as
            // its cause.
            throw new SXException((short) 12, e.getMessage(), e);
        }
    }

    public short readStream(InputStream i) throws IOException, SXException {
        return readStream(i, new LoadOptions()).getFormat();
    }

    public BookProperties readStream(InputStream i, LoadOptions options) throws IOException, SXException {
        FileRef ref = FileRef.of(i);
        // The stream is wrapped in a FileRef and the data is then read from the stream that ref
        // opens.
        return readStream(ref.openStream(), ref, options);
    }

    public BookProperties readStream(InputStream i, FileRef ref, LoadOptions options) throws IOException, SXException {
        StreamInput c = new StreamInput(i);
        // readFileSafe closes the input when loading fails; a failure while closing after success
        // is dropped.
        BookProperties p = readFileSafe(c, ref, options.getCodePage());
        try {
            c.close();
        } catch (Exception virt) {
        }
        return p;
    }

    public short loadFile(String filename) throws IOException, SXException {
        return readFile(filename, new LoadOptions()).getFormat();
    }

    public BookProperties readFile(String file, LoadOptions options) throws IOException, SXException {
        try {
            File f = new File(file);
            RandomFile raf = RandomFile.open(f, "r");
            // The FileRef uses the absolute path so later path comparisons and relative resolution
            // do not depend on the working directory.
            readFileSafe(raf, FileRef.of(new File(f.getAbsolutePath())), options.getCodePage());
            // readOnly is taken from the file's writability after the load, since readFile
            // replaces the properties object.
            properties.readOnly = !f.canWrite();
            raf.close();
        } catch (Throwable t) {
            throw t;
        }
        return properties;
    }

    public short read(byte[] bytes) throws IOException, SXException {
        return loadBytes(bytes);
    }

    public void recalculate() throws SXException {
        try {
            // The agent is told the book changed before it is asked to recalculate, and an
            // interruption during recalculation ends the call quietly.
            notifyBookChanged();
            if (workbookOwner.agent != null) {
                workbookOwner.agent.recalculate(this, false, true);
            }
        } catch (InterruptedException e) {
        }
    }

    public void setEditable(boolean edit) {
        // setDirtyFlag(true) increments modCount and sends invalidate(0) before the flag changes.
        setDirtyFlag(true);
        editable = edit;
        // With true as argument, notifyWorkbook reaches the agent only when the book is now
        // editable.
        notifyWorkbook(true);
    }

    public void setCellFormula(String address, String formula, Sheet sheetName,
                               int colValue, int rowValue) throws SXException {
        // address becomes the defined name and formula its value text; the Sheet argument is cast
        // to Worksheet as the parse target, and the null context lets storeCell take a sheet from
        // a "Sheet!" prefix in address.
        setCell(null, (Worksheet) sheetName, colValue, rowValue,
                address, formula, getSettings().getOptions(1 << 29));
    }

    public void applySettings(String settings) throws SXException {
        getSettings().apply(settings, this);
    }

    public void setProtected(boolean protecting) {
        protectedBook = protecting;
        notifyBookChanged();
    }

    public void setZoomPercent(int zoom) {
        // Zero and negative values both store 0.
        zoomPercent = zoom <= 0 ? 0 : zoom;
        notifyBookChanged();
    }

    public void setZoomLevel(double zoom) {
        zoomLevel = (zoom <= 0) ? 0.0 : zoom;
        notifyBookChanged();
    }

    public void setSheetCount(int sheetIndex) throws SXException {
        // Trims trailing sheets or appends empty ones; with 3 sheets, 5 inserts two at index 3, 1
        // removes sheets 1 and 2, and an equal count does nothing.
        if (sheetIndex < getSheetCount()) {
            removeSheets(sheetIndex, getSheetCount() - sheetIndex);
        } else if (sheetIndex > getSheetCount()) {
            insertSheetRange(getSheetCount(), sheetIndex - getSheetCount());
        }
    }

    /**
     * Detects if s is the selected name
     */
    boolean isSelectedName(String s) {
        // Uses the settings' name comparison, which may differ from String.equals.
        return getSettings().namesEqual(selectedSheetName, s);
    }

    public void setActiveSheetName(String name) {
        setActiveName(name, true);
    }

    /**
     * @throws DuplicateNameException if the name is already in use
     */
    public void setSelectedSheetName(String s) throws SXException {
        // Validated with no excluded sheet, so the comparison against the current selected name is
        // skipped while code names of all sheets are still checked.
        validateSheetName(s, null);
        selectedSheetName = s;
    }

    /**
     * Validate a sheet name
     */
    public void validateSheetName(String s, Worksheet exceptSheet) throws SXException {
        if (s == null)
            throw new InvalidNameException(InvalidNameException.INVALID);
        // The first character is checked through the parsed string and its character class, and
        // the remaining characters of the raw string from index 1 are classified with the same
        // class.
        ParsedString nm = getSettings().parse(s);
        CharClass set = nm.charClass;
        if (!isNameStart(set, nm.firstChar()))
            throw new InvalidNameException(InvalidNameException.INVALID);
        for (int i = 1; i < s.length(); i++) {
            if (!isNameChar(set, set.classify(s.charAt(i))))
                throw new InvalidNameException(InvalidNameException.INVALID);
        }
        // The clash with the selected name is tested only when a sheet to exclude is given.
        if (exceptSheet != null && isSelectedName(s)) {
            throw new DuplicateNameException(DuplicateNameException.DUPLICATE);
        }
        // Any sheet other than exceptSheet whose code name matches raises DuplicateNameException.
        for (int k = getSheetCount(); --k >= 0; ) {
            Worksheet sheet = getSheetAt(k);
            if (sheet != exceptSheet && sheet.getCodeName() != null
                    && sheet.matchesCodeName(s)) {
                throw new DuplicateNameException(DuplicateNameException.DUPLICATE);
            }
        }
    }

    private static boolean isNameStart(CharClass set, short ch) {
        return set.isStart(ch);
    }

    private static boolean isNameChar(CharClass set, short ch) {
        // The underscore is accepted after the first character even when the character class would
        // refuse it.
        return set.isPart(ch) || ch == '_';
    }

    public void setSourceFile(FileRef file) {
        sourceFile = file;
    }

    public void addView(SheetView a) {
        // The view's settings are copied into the built-in active view and modCount is incremented
        // without an invalidation.
        activeSheet.assign(a);
        setDirtyFlag(false);
    }

    public byte[] saveBytes(Sheet srcSheet, SaveRequest params) throws SXException {
        // The agent is given a chance to update first; any failure while writing into memory
        // becomes code 19.
        notifyWorkbook(false);
        MemoryStream bp = new MemoryStream();
        try {
            writeSheet(srcSheet, bp, params.getMode(), params
                    .getOptions(contextFactory));
            byte[] buf = bp.toByteArray();
            bp.close();
            return buf;
        } catch (Exception e) {
            throw new SXException((short) 19, e);
        }
    }

    public boolean writeTo(Sheet srcSheet, OutputStream os, SaveMode type, SaveOptions options)
            throws IOException, SXException {
        // Any failure during the write, other than one from the constructor above, becomes code 19
        // with the original as its cause.
        StreamOutput oh = new StreamOutput(os);
        try {
            boolean status = writeSheetSafe(srcSheet, oh, type, options);
            oh.close();
            return status;
        } catch (Exception e) {
            throw new SXException((short) 19, e);
        } finally {
            oh.close();
        }
    }

    public boolean writeTo(Sheet srcSheet, OutputStream os, SaveRequest params) throws IOException, SXException {
        // Mode and options come from the request, with options built from this workbook's context
        // factory.
        return writeTo(srcSheet, os, params.getMode(), params
                .getOptions(contextFactory));
    }

    /**
     * Generates a file in the same directory as the given file whose name is
     * the given name followed by ".$" and further '$' characters.
     */
    public static File uniqueTempFile(File f, BookSettings s) throws IOException {
        // A file without a parent directory cannot get a sibling, so an IOException is thrown.
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir == null) {
            throw new IOException(Messages.of(s).format(
                    1073741828, f.toString()));
        }
        String name = f.getName();
        name += ".$";
        File f3;
        int count = 0;
        // Tries "a.xls.$", then "a.xls.$$" and so on, adding one '$' per taken name; if
        // "a.xls.$$$$$" is also taken the count reaches 5 and an IOException is thrown.
        while ((f3 = new File(dir, name)).exists()) {
            count++;
            if (count >= 5) {
                throw new IOException(Messages.of(s).format(
                        1073741828, f.toString()));
            }
            name += '$';
        }
        return f3;
    }

    /**
     * Saves the sheet to a file. An existing file is replaced through a
     * temporary file.
     */
    public boolean saveAs(Sheet sheet, String filename, SaveRequest params) throws IOException,
            SXException {
        File f = new File(filename);
        // Existence is recorded before writing so the later replace knows whether an original must
        // be deleted.
        boolean initialFileExists = f.exists();
        boolean success = false;
        boolean written = false;

        // Don't try to overwrite the original file if it cannot be written
        if (initialFileExists && !f.canWrite()) {
            throw new IOException(Messages.of(getSettings()).format(
                    1073741828, f.toString()));
        }

        File destFile = f;
        // An existing target is never written directly: output goes to a sibling temporary file
        // that later replaces it.
        if (initialFileExists) {
            destFile = uniqueTempFile(f, getSettings());
        }
        RandomFile raf = RandomFile.open(destFile, "rw");
        try {
            // An exception from the write is printed and not rethrown, leaving written false.
            success = writeSheetSafe(sheet, raf, params
                    .getMode(), params.getOptions(contextFactory));
            written = true;
            raf.close();
        } catch (Exception e) {
            raf.close();
            e.printStackTrace();
        }
        // Delete file if there was an error during execution
        if (!written) {
            destFile.delete();
        }
        // Deleting the original or renaming the temporary file can fail; then the temporary file
        // is removed if both files still exist, and code 19 is thrown.
        if (!written || (initialFileExists && !f.delete())
                || !destFile.renameTo(f)) {
            if (f.exists() && destFile.exists()) {
                try {
                    destFile.delete();
                } catch (Throwable t3) {
                }
            }
            throw new SXException((short) 19);
        }

        return success;
    }

    public byte[] toBytes(Sheet sheet, SaveRequest params) throws SXException {
        // Same as saveBytes.
        return saveBytes(sheet, params);
    }

    /**
     * Returns the workbook for the context.
     */
    public static Workbook2 fromContext(BookHandle ctx) {
        // Valid only for handles that are this class's BookContext; any other BookHandle causes a
        // ClassCastException.
        return ((BookContext) ctx).getWorkbook();
    }

    /**
     * Reset the workbook so that it can be used for loading
     *
     * @param clearFormat Reset default formats when resetting workbook
     */
    public void reset(boolean clearFormat) {
        // clear empties every table and sheet, initialize restores default state with one sheet,
        // and clearFormat then rebuilds the default styles and formats, which marks the book
        // initialized through endLoad.
        clear();
        initialize();
        if (clearFormat) {
            initDefaults();
            markAllDirty();
        }
        // Listeners are flushed last, after the book holds its new state.
        flushListeners();
    }

    String formatTextWith(String formatString, int rowValue, int colValue,
                          ParseOptions options) throws SXException {
        // Code 6 is raised when no defined name matches the text.
        DefinedName m = findDefinedName(formatString);
        if (m == null) {
            throwSXException((short) 6);
        }
        return m.getText(this, rowValue, colValue, options);
    }

    public String getFormulaText(Worksheet sheet, ParseOptions options) {
        // Reads built-in name 6 scoped to the sheet, or returns an empty string when it is
        // missing.
        return getCellText(sheet, (short) 6, options);
    }

    public void setFormulaText(Worksheet sheet, String formula, ParseOptions options)
            throws SXException {
        // Stores the text as built-in name 6 scoped to the sheet, parsed at row and column 0.
        setCell(sheet, sheet, 0, 0, DefinedName.builtinName(6),
                formula, options);
    }

    public String getValueText(Worksheet sheet, ParseOptions options) {
        // Same lookup as getFormulaText using built-in name 7.
        return getCellText(sheet, (short) 7, options);
    }

    public void setValueText(Worksheet sheet, String formula, ParseOptions options)
            throws SXException {
        // Same store as setFormulaText using built-in name 7.
        setCell(sheet, sheet, 0, 0, DefinedName.builtinName(7),
                formula, options);
    }

    private String getCellText(Worksheet sheet, short function, ParseOptions options) {
        DefinedName rec = findName(DefinedName.builtinName(function), sheet);
        // findName prefers a sheet-local built-in name when it has a value, otherwise the
        // workbook-level one.
        return rec != null ? rec.getText(this, 0, 0, options) : "";
    }

    public void setText(String s, int cnt) {
        setTextAt(s, cnt, 0);
    }

    public void setTextAt(String s, int cnt, int format) {
        // Modifies the root cell style in place, so everything inheriting it changes; sizes above
        // 32767 wrap when cast to short.
        Font r = getCellStyle(0);
        r.setName(s);
        r.setSize((short) cnt);
        r.setStyle(format);
        refreshDrawings();
        // 144 is 0x90, which contains 0x80, so applyFlagsAll also resets every sheet's layout.
        invalidate(144);
    }

    /**
     * Returns the CalcEngine in use by this workbook.
     */
    public CalcEngine getCalcEngine() {
        // Needs workbookOwner to be set, which only happens when settings are attached.
        return workbookOwner.getCalcEngine();
    }

    int getDefaultWidth() {
        // 200 scaled by the locale's font scale and rounded half up: scale 1.0 gives 200 and scale
        // 1.0025 gives 200.5 + 0.5, so 201.
        return (int) (200.0 * Env.fontScale(getSettings().getLocale()) + 0.5);
    }

    public final CalcContext getCalcContext() {
        return workbookOwner.getCalcContext();
    }

    public void run() {
    }

    @Override
    public void setSettings(BookSettings x) {
        // Detaches from the previous owner only when the settings object changes; passing the same
        // settings again looks up the owner and attaches anew.
        if (x != settings && workbookOwner != null)
            workbookOwner.detach(this);
        workbookOwner = null;
        settings = x;
        super.setSettings(x);
        // With null settings workbookOwner stays null, so owner-dependent calls fail until
        // settings are attached.
        if (x != null) {
            workbookOwner = WorkbookOwner.forSettings(x);
            workbookOwner.attach(this);
        }
    }

    /**
     * Releases a reference taken by addRef().
     */
    void releaseRef() {
        // pendingUpdates counts references taken by addListener; removeListener and
        // releaseNextBook release them, and onReleased runs when the count drops exactly to zero.
        if (--pendingUpdates == 0) {
            onReleased();
        }
    }

    /**
     * Initializes the internal workbook state.
     */
    public void initialize() {
        // Ends any agent session first, which also clears initialized, so listeners receive no
        // notices until endLoad sets it again.
        endSession();

        properties = new BookProperties(this);
        recalcOnReady = false;
        editable = true;
        needsInit = true;

        protectedBook = false;
        zoomPercent = 100;
        zoomLevel = .001;
        passwordSet = false;
        // Only the top bit is set, which passes setPassword's check that no bit in 0x3fffffff is
        // set.
        passwordFlags = Integer.MIN_VALUE;
        passwordHash = 0;

        selectedSheetName = "ThisWorkbook";
        sourceFile = null;

        if (renderer != null)
            renderer.reset();
        activeSheet.reset();
        // Appends a sheet whatever the current count; reset calls this right after clear, so the
        // book then holds exactly one sheet.
        appendSheet();
        refreshViews();
        markAllDirty();
    }

    /**
     * Renumbers the sheets and applies the given flags.
     */
    void applyFlags(int aps) {
        // Writes each sheet's list position into its index field before the flags are sent out.
        for (int k = 0; k < getSheetCount(); k++) {
            sheetsList.get(k).index = k;
        }
        // 4 contains none of the bits applyFlagsAll maps, so aps goes to the listeners unchanged.
        applyFlagsTo(4, aps);
        notifyBookSaved();
        // Increments modCount without a second invalidation.
        setDirtyFlag(false);
    }

    /**
     * Clears all data in the workbook.
     */
    @Override
    public void clear() {
        endSession();
        styles.clear();
        fontTable.clear();
        extraTable.clear();
        chartSheets.clear();
        cellStyles.clear();
        definedNames.clear();
        if (renderer != null)
            renderer.clear();
        activeSheet.clear();
        cellCache.clear();
        rowCache.clear();
        formulaCache.clear();
        // releaseNextBook unlinks the head of the chain each time, so this loop releases every
        // chained workbook.
        while (nextBook != null)
            releaseNextBook();
        sheetsList.clear();
        if (tables != null)
            tables.clear();
        // The superclass is cleared after every table here, and invalidate(-1) then reports a full
        // change.
        super.clear();
        invalidate(-1);
    }

    /**
     * Sets up the default styles, formats and row attributes.
     */
    public void initDefaults() {
        // settings must be non-null here; it supplies the default format list, shared flags and
        // kinds.
        GlobalSettings globalSettings = settings.getGlobalSettings();

        endSession();

        cellStyles.ensureSize(5);
        // Fills the five default cell styles with the default width and the locale's font, leaving
        // styles that already have a name untouched; style 4 is marked skipped.
        for (int k = 0; k < 5; k++) {
            Font r = getOrCreateCellStyle(k);
            if (r.getName() == null) {
                r.init(getDefaultWidth(), Env.defaultFontName(getSettings().getLocale()),
                        (defaultFlags[k] & 0x02) != 0,
                        (defaultFlags[k] & 0x01) != 0);
            }
            if (k == 4)
                r.skipped = true;
        }

        final int fcount = globalSettings.formats.length;
        fontTable.ensureSize(fcount);
        StringBuf nsb = new StringBuf();
        for (int k = 0; k < fcount; k++) {
            nsb.set(globalSettings.formats[k]);
            FormatEntry old = getFont(k);

            // Codes come from columnIndexMap, and positions past its end get code 0.
            short ft = k >= columnIndexMap.length ? (short) 0 : columnIndexMap[k];
            boolean shared = globalSettings.sharedFlags[k];
            FormatEntry fe;
            // An existing entry of type 9 is updated in place; any other slot gets a fresh entry,
            // which is then parsed from the format text.
            if (old != null && old.getType() == 9) {
                fe = old;
                old.code = ft;
                fe.shared = shared;
            } else {
                fe = new FormatEntry(ft, shared);
            }
            fe.kind = globalSettings.kinds[k];
            fe.parse(settings, nsb, null, settings.getOptions(1610612736));
            // When a different existing entry is replaced, it is appended to the end so it stays
            // in the table; an equal one leaves the slot as it is.
            if (old != fe) {
                if (old != null) {
                    if (!old.equals(fe)) {
                        // Replace the existing entry
                        fontTable.set(k, fe);
                        fontTable.add((Object) old);
                    }
                } else {
                    fontTable.set(k, fe);
                }
            }
        }

        // Setup default extra for use by index 0
        if (getExtraCount() < 1) {
            extraTable.ensureSize(1);
            extraTable.set(0, new ExtraEntry());
        }

        styles.ensureSize(21);
        // Only empty slots among the first 21 are built; the two arguments computed from k put
        // entries 0 to 15 and 16 to 20 into separate groups.
        for (int k = 0; k < 21; k++) {
            if (styles.get(k) == null) {
                RowAttribute ra = new RowAttribute();
                ra.init(getRootCellStyle(), getRootFont(), getRootExtra(), true,
                        false, true, false, 0xfff, null, (short) 0, 0, false,
                        (short) 2, (short) 0, false, (short) 0, k <= 15,
                        k >= 16, true, true, true, true, 0, 0, 1, false);
                switch (k) {
                    // Entry 15 becomes a child of entry 0, which an earlier pass of this loop has
                    // already filled, and then falls through to drop all apply flags like entry 0.
                    case 15:
                        ra.isStyle = false;
                        ra.parent = styles.get(0);
                        // falls through
                    case 0:
                        ra.applyFill = false;
                        ra.applyBorder = false;
                        ra.applyAlignment = false;
                        ra.applyFont = false;
                        ra.applyFormat = false;
                        break;
                    // Entries 1 and 2 use cell style 1 and entries 3 and 4 use cell style 2, both
                    // set up by the loop above.
                    case 1:
                    case 2:
                        ra.setFont(getCellStyle(1));
                        break;
                    case 3:
                    case 4:
                        ra.setFont(getCellStyle(2));
                        break;
                    // Entries 16 to 20 take their number formats from format positions 43, 41, 44,
                    // 42 and 9, which the format loop above must already have filled.
                    case 16:
                        ra.setNumberFormat(getFont(43));
                        break;
                    case 17:
                        ra.setNumberFormat(getFont(41));
                        break;
                    case 18:
                        ra.setNumberFormat(getFont(44));
                        break;
                    case 19:
                        ra.setNumberFormat(getFont(42));
                        break;
                    case 20:
                        ra.setNumberFormat(getFont(9));
                        break;
                    default:
                        break;
                }
                styles.set(k, ra);
            }
        }

        // Add the first sheet
        if (getSheetCount() < 1) {
            appendSheet();
        }
        for (int k = 0; k < getSheetCount(); k++) {
            sheetsList.get(k).rows.rebuild();
            sheetsList.get(k).columns.rebuild();
        }

        refreshViews();
        // endLoad clears loading, sets initialized and asks the agent to refresh, so listener
        // notices start flowing from here on.
        endLoad();
    }

    /**
     * Adds a sheet at the end of the workbook.
     */
    private void appendSheet() {
        // The new sheet's sequence number is its position at the end of the list.
        Worksheet sht = newSheet(getSheetCount());
        sht.init();
        sheetsList.add((Object) sht);
        // Tells the owner the sheet set changed, unless the book is headless.
        markSheetsChanged();
    }

    public RowAttribute internRowAttribute(RowAttribute ka) {
        return (RowAttribute) styles.intern(ka);
    }

    public Font internCellStyle(Font s) {
        return (Font) cellStyles.intern(s);
    }

    public FormatEntry internFont(FormatEntry fe) {
        return (FormatEntry) fontTable.intern(fe);
    }

    /**
     * Returns the string form of a cell reference.
     */
    public String formatAddress(int rowValue, int colValue,
                                boolean absC, boolean absR) {
        StringBuf formatString = new StringBuf(8);
        // Builds the text in an 8-character buffer through AddressFormat, with absC and absR
        // choosing absolute column and row parts.
        AddressFormat.format(rowValue, colValue, absC, absR, formatString);
        return formatString.toString();
    }

    /**
     * Adds a listener that is notified of cell and range changes to the
     * workbook.
     *
     * @see #removeListener(CellListener)
     */
    public void addListener(CellListener listener) {
        // The array doubles when full, starting from 2: the third listener grows it to 4 and the
        // fifth to 8.
        if (listenerCount == listeners.length) {
            CellListener[] clone = new CellListener[listeners.length * 2];
            System.arraycopy(listeners, 0, clone, 0, listenerCount);
            listeners = clone;
        }
        listeners[listenerCount++] = listener;
        // Each registration takes one reference, balanced by one releaseRef per removed entry in
        // removeListener.
        addRef();
    }

    /**
     * Removes a listener from this workbook.
     *
     * @see #addListener(CellListener)
     */
    public void removeListener(CellListener remove) {
        // The owner's active listener is cleared first if it is the one leaving.
        if (workbookOwner.activeListener == remove) {
            workbookOwner.activeListener = null;
        }
        // Compacts the array, dropping every occurrence: removing A from [A, B, A] leaves [B] and
        // releases two references.
        int t = 0;
        for (int i = 0; i < listenerCount; i++)
            if (listeners[i] != remove)
                listeners[t++] = listeners[i];
        while (listenerCount > t) {
            --listenerCount;
            releaseRef();
        }
    }

    public int getListenerCount() {
        return listenerCount;
    }

    public CellListener getListener(int index) {
        return listeners[index];
    }

    void flushListeners() {
        for (int i = 0; i < listenerCount; i++) {
            listeners[i].flush();
        }
    }

    /**
     * Notifies the listeners of a cell that is about to change.
     *
     * @return applied flags
     */
    short notifyCell(Worksheet sht, int colValue, int rowValue, short flags,
                     StringBuf currval, StringBuf newval) {
        // Flags pass through every listener in registration order, each receiving the previous
        // listener's result; before initialization they are returned unchanged.
        if (isInitialized())
            for (int i = 0; i < listenerCount; i++) {
                flags = listeners[i].cellChanging(sht, colValue, rowValue,
                        flags, currval, newval);
            }
        return flags;
    }

    /**
     * Notifies the listeners of records that have been changed.
     */
    public void notifyChange(int aps, int sps, int l, int t, int r, int b, int fm, int rf) {
        if (isInitialized()) {
            // The scheduler is woken only when no insertRange is running and the book is not
            // headless.
            if (refCount == 0 && !headless)
                workbookOwner.scheduler.wake();
            for (int i = 0; i < listenerCount; i++) {
                listeners[i].changed(aps, sps, l, t, r, b, fm, rf);
            }
        }
    }

    /**
     * @see #endUpdate
     */
    public void beginUpdate() {
        if (isInitialized()) {
            // The snapshot lets endUpdate(true, ...) restore needsRefresh.
            savedDirty = needsRefresh;
            for (int i = 0; i < listenerCount; i++) {
                listeners[i].beginUpdate();
            }
        }
    }

    /**
     * @see #beginUpdate
     */
    public void endUpdate(boolean cancel, boolean e) {
        if (isInitialized()) {
            // Cancel restores the saved state; commit clears both flags and invalidates every
            // drawing's layout.
            if (cancel) {
                needsRefresh = savedDirty;
            } else {
                savedDirty = false;
                needsRefresh = false;
                refreshDrawings();
            }
            // Each sheet applies its pending entries, walking from the last to the first, and
            // refreshes its calc only when it has one.
            for (int k = getSheetCount(); --k >= 0; ) {
                Worksheet sht = sheetsList.get(k);
                for (int v = sht.getPendingCount(); --v >= 0; )
                    sht.applyPending(sht.getPending(v), e);
                if (!sht.hasCalc())
                    continue;
                sht.getCalc().refresh();
            }
            // Listeners hear about the end only after every sheet has finished.
            for (int i = 0; i < listenerCount; i++) {
                listeners[i].endUpdate(cancel);
            }
        }
    }

    void resetLayouts() {
        for (int k = 0; k < getSheetCount(); k++) {
            // Resets each sheet's layout from 0 up to 0x3fffffff.
            sheetsList.get(k).resetLayout(0, 0x3fffffff);
        }
    }

    void applyFlagsAll(int pps, int aps, int l, int t, int r, int b, int fm, int rf) {
        // pps bit 0x80 resets all layouts, 0x02 adds 0x40 to aps and 0x08 adds 0x80;
        // invalidate(-1) sets all of these, so aps becomes 0x3f | 0x40 | 0x80 = 0xff.
        if ((pps & 0x80) != 0)
            resetLayouts();
        if ((pps & 0x02) != 0)
            aps |= 0x40;
        if ((pps & 0x08) != 0)
            aps |= 0x80;
        notifyChange(pps, aps, l, t, r, b, fm, rf);
    }

    public void invalidate(int pps) {
        // aps starts at 0x3f here, so listeners always see at least those bits plus any mapped
        // from pps.
        applyFlagsAll(pps, 0x3f, 0, 0, 0, 32767, 1073741823, 32767);
    }

    void applyFlagsTo(int ca_dirty, int aps) {
        applyFlagsAll(ca_dirty, aps, 0, 0, 0, 32767, 1073741823, 32767);
    }

    void markAllDirty() {
        // -1 sets every pps bit, so layouts are reset and the full aps is sent.
        applyFlagsTo(-1, 0xff);
    }

    /**
     * Same as touch(dirty, 0).
     *
     * @see #touch(boolean, int)
     */
    public void setDirtyFlag(boolean dirty) {
        // setDirtyFlag(false) only increments modCount; true also sends invalidate(0), which
        // resets no layouts but still notifies listeners.
        touch(dirty, 0);
    }

    /**
     * Increments the modification count and, if dirty, invalidates with the
     * given flags.
     */
    public void touch(boolean dirty, int affecting) {
        modCount++;
        if (dirty) {
            invalidate(affecting);
        }
    }

    /**
     * Returns the active sheet name without its path.
     */
    public String getNameString() {
        // Keeps the part of the active name after the last character that isPathSeparator accepts.
        ParsedString parsed8 = settings.parse(activeSheetName);
        stripPath(parsed8);
        settings.release(parsed8);
        return parsed8.toString();
    }

    void setActiveName(String name, boolean reset) {
        // Changes only when the value really differs, null included; with reset true the owner is
        // told about the sheets before the name is assigned.
        if ((activeSheetName == null) != (name == null)
                || (name != null && !name.equals(activeSheetName))) {
            if (reset)
                markSheetsChanged();
            activeSheetName = name;
        }
    }

    /**
     * Strips the path from a file name
     */
    static void stripPath(ParsedString parsed) {
        int k;
        // Scans back from end; start lands just after the last separator, or stays unchanged when
        // there is none, so "/dir/a.xls" keeps "a.xls" if '/' is a separator.
        for (k = parsed.end; k > parsed.start; k--) {
            char ch = parsed.charAt(k - 1);
            if (isPathSeparator(ch))
                break;
        }
        parsed.start = k;
    }

    /**
     * Compares the file names of two parsed paths.
     */
    public static boolean isSamePath(ParsedString s1, ParsedString s2,
                                     boolean stripLocalPath) {
        boolean same = false;
        // An empty string on either side never matches.
        if (s1.end != 0 && s2.end != 0) {
            int saveStart = s2.start;
            stripPath(s1);
            stripPath(s2);

            // With stripLocalPath, when both strings carried a path, the full strings are compared
            // instead of the file names, so "/a/x.xls" and "/b/x.xls" differ.
            if (stripLocalPath && s2.start > saveStart && s1.start > 0) {
                s2.start = saveStart;
                s1.start = 0;
            }
            same = s2.sameAs(s1);
            // Only s2's start is restored; s1 keeps its moved start.
            s2.start = saveStart;
        }
        return same;
    }

    /**
     * Compares a path with the active sheet name.
     */
    boolean matchesActivePath(ParsedString s, boolean stripLocalPath) {
        boolean same = false;
        // An empty active name never matches; the parsed copy of the active name is released and
        // s's start restored after the comparison.
        if (activeSheetName.length() != 0) {
            int saveStart = s.start;
            ParsedString active = settings.parse(activeSheetName);
            stripPath(s);
            stripPath(active);

            if (stripLocalPath && s.start > saveStart && active.start > 0) {
                s.start = saveStart;
                active.start = 0;
            }
            same = s.sameAs(active);
            settings.release(active);
            s.start = saveStart;
        }
        return same;
    }

    public int indexOfSheet(Worksheet sheetObject) {
        return sheetsList.indexOf(sheetObject);
    }

    /**
     * Finds the sheet with the matching name.
     */
    public Worksheet findSheetByName(String name) {
        // Returns the first sheet in list order whose name matches, skipping null entries.
        for (int k = 0; k < getSheetCount(); k++) {
            Worksheet sht = sheetsList.get(k);
            if (sht != null && sht.matchesName(name))
                return sht;
        }
        return null;
    }

    /**
     * Finds the sheet with the code name.
     */
    public Worksheet findSheetByCodeName(String name) {
        for (int k = 0; k < getSheetCount(); k++) {
            Worksheet sht = sheetsList.get(k);
            if (sht != null && sht.matchesCodeName(name))
                return sht;
        }
        return null;
    }

    public void notifyWorkbook(boolean updateState) {
        // Skipped while loading, without an agent, or when an update was requested on a
        // non-editable book; any throwable from the agent is dropped.
        if ((!updateState || editable) && workbookOwner.agent != null && !loading) {
            try {
                workbookOwner.agent.update(this, false, updateState);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Finds a defined name, preferring a name local to origin.
     */
    public DefinedName findName(String name, Worksheet origin) {
        // Check for global name match
        int globalIndex = indexOfNameIn(name, null);
        // The workbook-level match is found first.
        DefinedName sheetName = globalIndex >= 0 ? getDefinedName(globalIndex)
                : null;

        if (origin != null) {
            // Check for a local name match
            int localIndex = indexOfNameIn(name, origin);
            if (localIndex >= 0) {
                DefinedName xp2 = getDefinedName(localIndex);
                // A local match replaces it only when there is no global name or the local name
                // has a value; a global "Rate" beside a valueless local "Rate" returns the global
                // one.
                if (sheetName == null || xp2.value != null) {
                    sheetName = xp2;
                }
            }
        }
        return sheetName;
    }

    /**
     * Finds a defined name using the full name.
     */
    public DefinedName findDefinedName(String name) {
        int k = indexOfName(name);
        return k == -1 ? null : getDefinedName(k);
    }

    /**
     * Finds a defined name using the full name.
     *
     * @return the index in the defined names table.
     */
    public int indexOfName(String name) {
        Worksheet refSheet = null;
        // "Sheet1!Total" searches "Total" scoped to Sheet1 when that sheet exists; if the prefix
        // is not a sheet name, the whole text, "!" included, is searched at workbook level.
        int bang = name.indexOf('!');
        if (bang > 0 && (refSheet = findSheetByName(name.substring(0, bang))) != null) {
            name = name.substring(bang + 1);
        }
        return indexOfNameIn(name, refSheet);
    }

    public DefinedName findNameInSheet(String s, Worksheet ctx) {
        // Returns the first name whose matchesIn accepts the text and sheet, or null.
        for (int k = 0; k < definedNames.size(); k++) {
            DefinedName ptg = (DefinedName) definedNames.get(k);
            if (ptg.matchesIn(s, ctx))
                return ptg;
        }
        return null;
    }

    public DefinedName getName(String name, Worksheet worksheet) {
        int k = indexOfNameIn(name, worksheet);
        return k == -1 ? null : getDefinedName(k);
    }

    public int indexOfNameIn(String name, Worksheet worksheet) {
        for (int k = 0; k < definedNames.size(); k++) {
            DefinedName xp2 = (DefinedName) definedNames.get(k);
            // Null slots are skipped; the first matching index wins and -1 means no match.
            if (xp2 != null && xp2.matches(name, worksheet))
                return k;
        }
        return -1;
    }

    void refreshDrawings() {
        for (int m = getSheetCount(); --m >= 0; ) {
            Worksheet sheet = sheetsList.get(m);
            // Only sheets that have drawings are visited, and each drawing's layout is
            // invalidated.
            if (sheet.hasDrawing()) {
                DrawingList dc = sheet.getDrawings();
                for (int k = 0; k < dc.size(); k++)
                    dc.get(k).layout.invalidate();
            }
        }
    }

    /**
     * Takes a reference; balanced by releaseRef().
     */
    private void addRef() {
        pendingUpdates++;
    }

    public void notifyBookChanged() {
        // Only non-headless books with an agent send this; notifyBookSaved below follows the same
        // rule.
        if (!headless && workbookOwner.agent != null)
            workbookOwner.agent.bookChanged(this);
    }

    void notifyBookSaved() {
        if (!headless && workbookOwner.agent != null)
            workbookOwner.agent.bookSaved(this);
    }

    /**
     * Marks the sheets collection as changed.
     */
    public void markSheetsChanged() {
        if (!headless) {
            workbookOwner.sheetsChanged();
        }
    }

    public int getDefinedNameCount() {
        return definedNames.size();
    }

    public DefinedName getDefinedName(int index) {
        return (DefinedName) definedNames.get(index);
    }

    /**
     * Access the specific defined name, creating it if it doesn't exist
     */
    public DefinedName getOrCreateDefinedName(int index) {
        DefinedName name = getDefinedName(index);
        if (name == null) {
            // Grows the table to index + 1 before storing a fresh name in the empty slot.
            definedNames.ensureSize(index + 1);
            definedNames.set(index, name = new DefinedName(this));
        }
        return name;
    }

    protected Worksheet getOrAddSheet(int index, SheetHint useThis) {
        // Expand sheets table as needed
        while (getSheetCount() <= index)
            appendSheet();
        return sheetsList.get(index);
    }

    public FormatEntry getOrCreateColumn(int k, int userStyle, boolean shared) {
        FormatEntry col = getFont(k);
        if (col == null) {
            fontTable.ensureSize(k + 1);
            fontTable.set(k, col = new FormatEntry(userStyle, shared));
        } else if (col.getType() == 9) {
            col.code = userStyle;
            col.shared = shared;
        }
        return col;
    }

    public ExtraEntry getOrCreateExtra(int index) {
        ExtraEntry st = getExtra(index);
        if (st == null) {
            // Grows the table to index + 1 before storing a new entry.
            extraTable.ensureSize(index + 1);
            extraTable.set(index, st = new ExtraEntry());
        }
        return st;
    }

    /**
     * Grows the chart sheets table to count entries.
     */
    public void ensureChartSheets(int count) {
        int k = chartSheets.size();
        chartSheets.ensureSize(count);
        // Only slots from the old size up to count get new references; a smaller count leaves the
        // table as it is.
        while (k < count) {
            chartSheets.set(k++, Worksheet.createRef(this));
        }
    }

    public Worksheet.Ref getChartSheet(int sheetnum) {
        return (Worksheet.Ref) chartSheets.get(sheetnum);
    }

    public Font getOrCreateCellStyle(int index) {
        Font style = getCellStyle(index);
        if (style == null) {
            cellStyles.ensureSize(index + 1);
            cellStyles.set(index, style = new Font(getSettings()));
        }
        return style;
    }

    public int getCellStyleCount() {
        return cellStyles.size();
    }

    public IndexedTable getCellStyles() {
        return cellStyles;
    }

    public Font getCellStyle(int index) {
        return (Font) cellStyles.get(index);
    }

    public int getFontCount() {
        return fontTable.size();
    }

    public int getExtraCount() {
        return extraTable.size();
    }

    public FormatEntry getFont(int index) {
        return (FormatEntry) fontTable.get(index);
    }

    public int indexOfFont(FormatEntry fe) {
        return fontTable.indexOf(fe);
    }

    public ExtraEntry getExtra(int index) {
        return (ExtraEntry) extraTable.get(index);
    }

    public int getRowAttributeCount() {
        return styles.size();
    }

    public final RowAttribute getRowAttr(int rowNumber) {
        return styles.get(rowNumber);
    }

    public final RowAttribute getRowAttrAlt(int rowNumber) {
        // Returns the entry the style table resolves for the number, where getRowAttr returns the
        // stored one.
        return styles.getResolved(rowNumber);
    }

    void beginLoad() {
        // While loading is true notifyWorkbook does nothing.
        loading = true;
    }

    void endLoad() {
        loading = false;
        // Marks the book initialized, which turns on listener notification and lets endSession
        // inform the agent later.
        initialized = true;
        if (workbookOwner.agent != null) {
            try {
                workbookOwner.agent.refresh(false);
            } catch (InterruptedException virt) {
            }
        }
    }

    void endSession() {
        // The agent hears about the end only if a session had started.
        if (initialized && workbookOwner.agent != null)
            workbookOwner.agent.endSession();
        initialized = false;
    }

    /**
     * Returns false until initialization is finished
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the active sheet name.
     */
    @Override
    public String toString() {
        return getActiveSheetName();
    }

    /**
     * Creates a new sheet. Override this to insert a special sheet class.
     */
    protected Worksheet newSheet(int sequence) {
        // Each sheet receives this workbook, its sequence number and the headless flag.
        return new Worksheet(this, sequence, headless);
    }

    static BookProperties readWorkbook(LoadState x) throws Exception {
        try {
            SaveMode format = x.getFormat();
            Workbook2 w = x.book;
            // Records the format code of the detected save mode in the workbook's current
            // properties.
            w.properties.format = format.getFormatCode();

            String propsString = x.reader.getPropertiesText();
            Properties props = x.reader.getProperties();
            // When a properties text exists the parsed Properties are discarded; when only the
            // Properties exist, hasProperties is set.
            if (propsString != null || props != null) {
                if (propsString != null)
                    props = null;
                else if (props != null)
                    w.properties.hasProperties = true;
            }
            w.markAllDirty();
            return w.properties;
        } catch (Exception e) {
            // When the reader recorded an error, its cause is unwrapped through WrapperException
            // layers and rethrown as an Error, an Exception, or wrapped in
            // UndeclaredThrowableException; otherwise the caught exception is rethrown.
            if (x.reader.getError() != null) {
                // Unwrap the cause
                Throwable c = x.reader.getError().getCause();
                while (c instanceof WrapperException && c.getCause() != null)
                    c = c.getCause();
                if (c instanceof Error)
                    throw (Error) c;
                else if (c instanceof Exception)
                    throw (Exception) c;
                else
                    throw new UndeclaredThrowableException(c);
            }
            throw e;
        }
    }

    /**
     * Loads a compound workbook or a text file.
     */
    BookProperties readFile(RandomInput fromRandomAccess, FileRef newFileRef, CodePage cp)
            throws Exception {
        BookProperties backupProps = properties;
        // Reading works on a properties object derived from the previous one.
        properties = new BookProperties(backupProps, true);
        fileRef = newFileRef;

        // Determine the type of file and position at the beginning
        boolean compound = false;
        final int headerlen = 256;
        byte[] data = new byte[headerlen];
        boolean unknownData = false;
        // Six bytes are enough to test the compound signature; fewer skips the compound path.
        int datalen = fromRandomAccess.read(data, 0, 6);
        if (datalen == 6) {
            LoadState x = null;
            if (CompoundFile.isCompound(data, 6)) {
                // A stream that cannot seek is replaced by a memory stream that replays the six
                // bytes and then reads the rest, so the seek back to 0 works.
                if (!fromRandomAccess.isSeekable()) {
                    RandomInput buffered = new MemoryStream(data,
                            datalen, fromRandomAccess);
                    if (compound)
                        fromRandomAccess.close();
                    compound = true;
                    fromRandomAccess = buffered;
                }
                fromRandomAccess.seek(0L);
                x = new LoadState(this, fromRandomAccess,
                        cp);
            }

            if (x != null) {
                BookProperties p2 = readWorkbook(x);
                // The load state is finished and any wrapper made here is closed before returning.
                x.finish();
                if (compound)
                    fromRandomAccess.close();
                return p2;
            }
        }

        // Check for UTF-16 byte order marks
        boolean utf16 = false;
        // FF FE marks UTF-16 little-endian and FE FF big-endian, recorded as code pages 1200 and
        // 1201.
        if (data[0] == (byte) 0xff && data[1] == (byte) 0xfe) {
            cp = new CodePage();
            properties.codePage = 1200;
            cp = cp.withCodePage(1200);
            utf16 = true;
        } else if (data[0] == (byte) 0xfe && data[1] == (byte) 0xff) {
            cp = new CodePage();
            properties.codePage = 1201;
            cp = cp.withCodePage(1201);
            utf16 = true;
        } else {
            // Any control byte among those read, other than newline, tab and carriage return,
            // marks the data as unknown and raises code 12.
            for (int i = 0; i < datalen; i++) {
                char ch = (char) (data[i] & 0xff);
                if (ch < 0x20 && ch != '\n' && ch != '\t' && ch != '\r') {
                    unknownData = true;
                }
            }
        }

        if (unknownData) {
            throwSXException((short) 12);
        }

        // Rewind the file to the beginning
        if (fromRandomAccess.isSeekable())
            fromRandomAccess.seek(0L);
        else if (datalen >= 0) {
            RandomInput ra = new MemoryStream(data, datalen,
                    fromRandomAccess);
            compound = true;
            fromRandomAccess = ra;
        }

        TextReader in = new TextReader();

        // reset replaces the properties object, so the code page detected above is set again
        // afterwards.
        reset(true);
        if (utf16 && data[0] == (byte) 0xff)
            properties.codePage = 1200;
        else if (utf16)
            properties.codePage = 1201;

        in.open(fromRandomAccess, (short) cp.getValue());
        // Text is imported into the first sheet, starting at row and column 0, with the detected
        // or given code page.
        sheetsList.get(0).importText(new TableSpec(0, 0), in, false, true);
        in.close();

        // UTF-16 input records format 15 and other text format 3.
        properties.format = utf16 ? (short) 15 : (short) 3;

        if (compound)
            fromRandomAccess.close();

        return properties;
    }

    /**
     * Same as readFile but closes the input on failure and wraps checked
     * exceptions other than IOException and SXException into IOException.
     */
    public BookProperties readFileSafe(RandomInput rb, FileRef newFileRef, CodePage cp)
            throws IOException, SXException {
        boolean success = true;
        try {
            return readFile(rb, newFileRef, cp);
        } catch (IOException e) {
            success = false;
            throw e;
        } catch (SXException e) {
            success = false;
            throw e;
        } catch (Error e) {
            success = false;
            throw e;
        } catch (RuntimeException e) {
            success = false;
            throw e;
        } catch (Exception e) {
            // Checked exceptions other than IOException and SXException become an IOException with
            // the original as cause.
            IOException e2 = new IOException(e.getMessage());
            e2.initCause(e);
            success = false;
            throw e2;
        } finally {
            // The input is closed only when readFile failed; after success the caller still owns
            // it.
            if (!success && rb != null) {
                rb.close();
            }
        }
    }

    public boolean writeSheet(Sheet sheet, OutputTarget generatedstream,
                              SaveMode type, SaveOptions options) throws Exception {

        // Validate format.
        if (type != SaveMode.EXCEL
                && type != SaveMode.TEXT
                && type != SaveMode.TEXT_QUOTED
                && type != SaveMode.UNICODE
                && type != SaveMode.UNICODE_QUOTED)
            throw new SXException((short) 45);
        // A non-empty open password needs a mode that supports passwords, otherwise code 65.
        if (options.getSecurity().getOpenPassword() != null
                && options.getSecurity().getOpenPassword().length() > 0
                && !type.supportsPassword()) {
            throw new SXException((short) 65);
        }
        if (options.getSecurity().getWritePassword() != null
                && options.getSecurity().getWritePassword().length() > 0) {
            // A non-empty write password needs password support, and legacy encryption is refused
            // when the settings flags masked with 0x3ff800 equal 430080.
            if (!type.supportsPassword()) {
                throw new SXException((short) 45);
            } else if (options.getSecurity().getEncryption().isLegacy()
                    && (getSettings().getFlags() & 0x3ff800) == 430080) {
                throw new SXException((short) 45);
            }
        }

        BookProperties backupProps = properties;
        // The save works on derived properties carrying the target format code.
        properties = new BookProperties(backupProps, true);
        properties.format = type.getFormatCode();

        // The sheet must be a Worksheet; any other Sheet causes a ClassCastException.
        Worksheet sht2 = (Worksheet) sheet;

        boolean compound = false;
        if (isEditable() || needsInit)
            notifyWorkbook(false);

        // Package modes are written entirely by PackageWriter, which is closed even when writing
        // fails.
        if (type.isPackage()) {
            PackageWriter w = PackageWriter.create(this, generatedstream,
                    options);
            try {
                return w.write();
            } finally {
                w.close();
            }
        }

        if (type == SaveMode.TEXT || type == SaveMode.TEXT_QUOTED) {
            // Text modes export from row and column 0 up to 1073741823 and 0x7fff, quoting only
            // for the quoted mode.
            sht2.exportText(0, 0, 1073741823, 0x7fff,
                    type == SaveMode.TEXT_QUOTED, generatedstream, null,
                    (short) options.getCharset());
        } else if (type == SaveMode.UNICODE
                || type == SaveMode.UNICODE_QUOTED) {
            // A charset of 0 defaults to 1200; only 1200 and 1201 are accepted, anything else
            // raises code 2.
            int charSet = options.getCharset() != 0 ? options.getCharset() : 1200;
            if (charSet != 1200 && charSet != 1201) {
                throw new SXException((short) 2);
            }

            sht2.exportText(0, 0, 1073741823, 0x7fff,
                    type == SaveMode.UNICODE_QUOTED, generatedstream, null,
                    (short) charSet);
        }

        generatedstream.flush();
        // compound is not reassigned, so non-package modes return false.
        return compound;
    }

    /**
     * Same as writeSheet but wraps checked exceptions other than IOException
     * and SXException into IOException.
     */
    public boolean writeSheetSafe(Sheet srcsheet, OutputTarget generatedstream,
                                  SaveMode type, SaveOptions options)
            throws IOException, SXException {
        boolean success = false;

        try {
            success = writeSheet(srcsheet, generatedstream, type, options);
        } catch (IOException e) {
            throw e;
        } catch (SXException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            IOException e2 = new IOException(e.getMessage());
            e2.initCause(e);
            throw e2;
        }
        return success;
    }

    public void setCell(Worksheet sheetContext, Worksheet destSheet,
                        int colValue, int rowValue, String formula, String str,
                        ParseOptions options) throws SXException {
        // forceRange defaults to false.
        setCell(sheetContext, destSheet, colValue, rowValue, formula, str, options, false);
    }

    public void setCell(Worksheet sheetContext, Formula refName,
                        String formula, boolean noList, boolean fillIndex)
            throws SXException {
        // fillIndex adds 1024 (0x400), which storeCell stores as the name's indexed flag; noList
        // is passed as forceRange.
        storeCell(sheetContext, refName, formula, fillIndex ? 1024 : 0, noList);
    }

    public void setCell(Worksheet sheetContext, Worksheet destSheet, int colValue, int rowValue,
                        String formula, String str, ParseOptions options, boolean forceRange)
            throws SXException {
        boolean isReference = false;
        boolean linkdef = false;
        short n = 0;

        // Looks the name up in the given sheet's scope, falling back to workbook level.
        DefinedName name = getName(formula, sheetContext);

        // Keep the reference type of an existing name
        if (name != null) {
            // An existing reference name keeps its link flag and type: a linked reference of type
            // 3 gives 512 | 256 | 3 = 771, while new or plain names get 0.
            isReference = name.isReference();
            if (isReference) {
                linkdef = name.isLink();
                n = name.getType();
            }
        }

        short ctx = 0;
        ctx |= isReference ? 512 : 0;
        ctx |= linkdef ? 256 : 0;
        ctx |= 0xf & n;

        setCellFlags(sheetContext, destSheet, colValue, rowValue,
                formula, str, options, ctx, forceRange);
    }

    public void setCellFlags(
            Worksheet sheetContext, Worksheet destSheet,
            int colValue, int rowValue,
            String formula, String str, ParseOptions options,
            short flags, boolean forceRange)
            throws SXException {
        // Convert reference values into formula text
        int type = flags & 0xf;
        // With 0x200 set, str is normalized by the low four bits of flags before parsing; with a
        // null str nothing is converted.
        if ((flags & 0x200) != 0) {
            if (str != null) {
                ParsedString refName = null;
                // Types 3 and 5 accept an optionally quoted reference that must parse completely
                // and is reformatted in the caller's reference style, otherwise code 73.
                if (type == 3 || type == 5) {
                    String value = str.trim();
                    if (value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);

                    refName = settings.parse(value);
                    if (!refName.parseReference(options.refMode, options.refStyle)
                            || !refName.atEnd())
                        throwSXException((short) 73);

                    StringBuf formatString = new StringBuf();
                    settings.formatReference(refName.reference, formatString,
                            options.refStyle);
                    str = formatString.toString();
                }

                // Type 2 accepts an optionally quoted integer: "\"42\"" becomes "42" and "4x"
                // raises code 73.
                if (type == 2) {
                    String value = str.trim();
                    if (value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);

                    refName = settings.parse(value);
                    if (!refName.parseInteger() || !refName.atEnd())
                        throwSXException((short) 73);
                    str = Integer.toString(refName.intValue);
                }

                // Type 4 first tries an external reference; if that fails, the raw text must parse
                // completely as a reference that ExternalRef.isReference accepts, and the result
                // must still be valid.
                if (type == 4) {
                    String values = str.trim();
                    if (values.startsWith("\"") && values.endsWith("\""))
                        values = values.substring(1, values.length() - 1);
                    refName = settings.parse(values);
                    ExternalRef edb = new ExternalRef();
                    if (!edb.parse(settings, refName, null,
                            settings.getOptions(options.dateMode,
                                    options.dateBase))) {
                        ParsedString tmp = settings.parse(str);
                        if (!tmp.parseReference(options.refMode,
                                options.refStyle)
                                || !tmp.atEnd()
                                || !ExternalRef.isReference(tmp.reference)) {
                            throwSXException((short) 73);
                        }
                        settings.release(tmp);
                    }

                    if (!edb.isValid())
                        throwSXException((short) 73);

                    StringBuf formatString = new StringBuf();
                    settings.formatReference(edb.reference, formatString,
                            options.refStyle);
                    str = formatString.toString();
                }

                // Type 1 wraps the raw, untrimmed text in quotes unless it already starts and ends
                // with one: abc becomes "abc".
                if (type == 1) {
                    if (!str.startsWith("\"") || !str.endsWith("\""))
                        str = "\"" + str + "\"";
                } else if (type == 7) {
                    String value = str.trim();
                    if (value.startsWith("\"") && value.endsWith("\""))
                        value = value.substring(1, value.length() - 1);
                    // Type 7 stores "0" for 0 or false in any case, after trimming and unquoting,
                    // and "1" for anything else.
                    if (value.equalsIgnoreCase("0") || value.equalsIgnoreCase("false"))
                        str = "0";
                    else
                        str = "1";
                } else if (type < 2 || type > 5)
                    throwSXException((short) 72);

                if (refName != null) {
                    settings.release(refName);
                }
            } else
                str = null;
        }

        Formula vr = null;
        if (str != null) {
            // Parsed against the destination sheet and cell, with fixed parse flags and the
            // caller's options.
            vr = workbookOwner.getCalcEngine().parseFormula(str, this,
                    destSheet, colValue, rowValue,
                    1085440, null,
                    options);
        }

        // A null value clears the name's value in storeCell.
        storeCell(sheetContext, vr, formula, flags,
                forceRange);
    }

    /**
     * Stores a value into a defined name, creating the name if needed.
     */
    private void storeCell(
            Worksheet sheetContext, Formula cval, String formula,
            int rdbFlags, boolean forceRange)
            throws SXException {
        DefinedName name;

        boolean newbatch = false;

        if (sheetContext == null) {
            // Take the sheet from a "Sheet!" prefix
            ParsedString full = settings.newParsedString();
            full.set(formula);
            // 33 is the code of '!': a "Sheet!" prefix naming an existing sheet picks the context
            // and is cut from the name.
            int off = full.indexOf((short) 33);
            settings.release(full);
            if (off > 0
                    && (sheetContext = findSheetByName(
                    formula.substring(0, off))) != null)
                formula = formula.substring(off + 1);
        }
        name = getName(formula, sheetContext);

        Formula oldValue = null;
        // Unknown names are created scoped to the context sheet and appended to the table.
        if (name == null) {
            name = new DefinedName(this);
            name.setName(formula, true);
            name.sheet = sheetContext;
            definedNames.add((Object) name);
            newbatch = true;
        } else {
            oldValue = name.value;
        }

        if (cval == null) {
            name.value = null;
        } else {
            name.setValue(cval);
        }

        // When a local name gains its first value while a workbook-level name with the same base
        // name exists, the engine detaches the workbook-level one.
        if (sheetContext != null) {
            int index = indexOfNameIn(name.getBaseName(), null);
            if (index >= 0 && oldValue == null) {
                getCalcEngine().detachName(getDefinedName(index));
            }
        }

        // 0x200 sets reference, 0x100 link, the low four bits the type, 0x1000 saved and 0x400
        // indexed.
        name.reference = (rdbFlags & 0x200) != 0;
        name.linkFlag = (rdbFlags & 0x100) != 0;
        name.type = (short) (rdbFlags & 0x000f);
        name.saved = (rdbFlags & 0x1000) != 0;
        name.indexed = (rdbFlags & 0x400) != 0;

        if (0 != 0) {
            selectSheet(formula);
        }

        markSheetsChanged();
        notifyBookSaved();

        // Recalculation is requested only when an existing value was replaced by a different
        // object.
        if (oldValue != null && oldValue != name.value) {
            // Refresh all dependencies of this defined name
            requestRecalc();
        }
        setDirtyFlag(true);
    }

    void requestRecalc() {
        workbookOwner.recalc();
    }

    void compactLayout() {
        for (int k = 0; k < getSheetCount(); k++) {
            Worksheet sheet = sheetsList.get(k);
            sheet.rows.rebuild();
            sheet.columns.rebuild();
        }
        shrink();
        // Rebuilds each sheet's rows and columns, shrinks, then compacts and flushes through
        // updateState, which must run on the settings' owner thread.
        updateState(true, true);
    }

    void unlinkRowAttributes() {
        // Walks from the last row attribute to the first; relinkRowAttributes below does the same.
        for (int k = getRowAttributeCount(); --k >= 0;) {
            getRowAttr(k).unlink();
        }
    }

    void relinkRowAttributes() {
        for (int k = getRowAttributeCount(); --k >= 0;) {
            getRowAttr(k).relink();
        }
    }

    void addViewListener(ViewListener listener) {
        if (changeListeners == null) {
            changeListeners = new Vector<>();
        }
        changeListeners.addElement(listener);
    }

    void removeViewListener(ViewListener listener) {
        // Call only after addViewListener has created the vector.
        changeListeners.removeElement(listener);
    }

    /**
     * Marks the used indexes of all or a single sheet.
     *
     * @param single              sheet to process when computeDeps is false
     * @param computeDeps         if all sheets and names should be processed
     */
    public void refreshSheets(boolean calculatedValues,
                              boolean global, Worksheet single, boolean computeDeps,
                              boolean object, boolean tag, short recalcAffectedDepth)
            throws InterruptedException {
        if (computeDeps) {
            // With computeDeps and calculatedValues, names with a formula or reference are flagged
            // used and all others unused.
            if (calculatedValues) {
                for (int k = 0; k < getDefinedNameCount(); k++) {
                    DefinedName xp2 = getDefinedName(k);
                    if (xp2.getFormula() != null || xp2.isReference()) {
                        xp2.setUsedIndexFlag();
                    } else
                        xp2.setUnusedIndexFlag();
                }
            }

            // Every chart sheet and every worksheet marks its used entries when computeDeps is
            // set; otherwise only single, if given.
            for (int k = chartSheets.size(); --k >= 0;) {
                getChartSheet(k).getSheet().markUsed(calculatedValues,
                        global, tag, recalcAffectedDepth);
            }

            for (int k = getSheetCount(); --k >= 0;) {
                sheetsList.get(k).markUsed(calculatedValues,
                        global, tag, recalcAffectedDepth);
            }
        } else if (single != null) {
            single.markUsed(calculatedValues, global, tag,
                    recalcAffectedDepth);
        }

        // The formula cache is marked only if it already exists, so this pass does not create it.
        if (hasFormulaCache()) {
            getFormulaCache().markUsed(calculatedValues, global, object,
                    tag, recalcAffectedDepth);
        }
        // View listeners take part only when object is set and at least one was added.
        if (object && changeListeners != null) {
            for (int k = changeListeners.size(); --k >= 0;) {
                ((ViewListener) changeListeners.elementAt(k))
                        .markUsed(calculatedValues, global, tag,
                                recalcAffectedDepth);
            }
        }

        // Name and extra formulas are marked used only for a full pass with calculated values.
        if (single == null && calculatedValues) {
            for (int k = getDefinedNameCount(); --k >= 0;) {
                Formula calc8 = getDefinedName(k).getFormula();
                if (calc8 != null) {
                    calc8.setUsed();
                }
            }
            for (int k = getExtraCount(); --k >= 0;) {
                Formula calc8 = getExtra(k).formula;
                if (calc8 != null) {
                    calc8.setUsed();
                }
            }
        }

        // While a snapshot copy is pending, names are neither compacted nor filtered; trim still
        // runs.
        if (!recalcPending) {
            if (computeDeps) {
                definedNames.compact(0);
            }

            if (recalcAffectedDepth == 1) {
                definedNames.filter(new NameFilter(settings));
            }
        }
        definedNames.trim();
    }

    /**
     * Releases unused views and compacts the index tables.
     */
    void compactIndexes() {
        // Unused pooled views are released first, then the usage marks are cleared; 21 and 5 match
        // the default row attributes and cell styles built in initDefaults.
        sheetPool.releaseUnused();
        chartSheets.clearUsage(0);
        styles.clearUsage(21);
        cellStyles.clearUsage(5);
        extraTable.clearUsage(0);
        if (hasFormulaCache())
            getFormulaCache().beginCompact();

        for (int k = getSheetCount(); --k >= 0;)
            sheetsList.get(k).clearUsage();

        for (int k = chartSheets.size(); --k >= 0;) {
            Worksheet.Ref sheetRef = getChartSheet(k);
            if (sheetRef.isMarked()) {
                sheetRef.getSheet().clearUsage();
            }
        }

        // Mark the unused parents of marked row attributes as used
        for (int k = 0; k < getRowAttributeCount(); k++) {
            RowAttribute ka = getRowAttr(k);
            if (ka.isMarked()) {
                // Walks up the parent chain of each marked row attribute, marking parents used
                // until one is already used, so inherited attributes survive compaction.
                while ((ka = ka.parent) != null && ka.isUnusedIndexFlag()) {
                    ka.setUsed();
                }
            }
        }

        chartSheets.compact(0);

        if (styles.hasUnused(21))
            styles.compact(21);

        // Runs after the row attributes are compacted, so only the remaining ones mark their fonts
        // and number formats before the cell styles are compacted.
        for (int k = 0; k < getRowAttributeCount(); k++) {
            RowAttribute ka = getRowAttr(k);
            ka.getFont().setUsed();
            ka.getNumberFormat().setUsed();
        }

        if (cellStyles.hasUnused(5))
            cellStyles.compact(5);

        extraTable.compact(0);

        // Pairs with beginCompact above when the formula cache exists.
        if (hasFormulaCache())
            getFormulaCache().endCompact();
    }

    /**
     * Copies the view settings of the given view into the other views and the
     * sheets.
     */
    public void copyViewsFrom(SheetView view) {
        Workbook2 source = view.getBook();
        // A copy from another workbook gets a CalcContext bound to both books.
        CalcContext sc = source != this ? new CalcContext(
                this, source) : new CalcContext();
        // Every pooled view other than the source copies it inside its own begin and end on the
        // context.
        for (int k = sheetPool.size(); --k >= 0; ) {
            SheetView p = sheetPool.sheetAt(k);
            if (p == view)
                continue;
            sc.begin();
            p.copy(view, sc);
            sc.end();
        }
        // Each sheet then applies the view's state stored for its own index.
        for (int k = getSheetCount(); --k >= 0; ) {
            getSheetAt(k).applyView(view
                    .getSheetState(k), sc);
        }
    }

    /**
     * Copy the data and settings of another workbook into this one.
     */
    @Override
    protected void copyFrom(Const c, CopyContext _h,
                            Translation translation) {
        // A translation that is already done makes this a no-op.
        if (translation.isDone())
            return;

        // No cache means a full copy; a missing or shared cache also copies the cell and row
        // caches and the renderer.
        boolean noContext = _h.getCache() == null;
        boolean shallow = noContext || _h.getCache() == CellCache.SHARED;

        // A snapshot copy sets recalcPending for good, which stops later view releases and name
        // compaction.
        recalcPending |= _h.isSnapshot();

        Workbook2 source = (Workbook2) c;

        if (!(_h instanceof CalcContext)) {
            _h = new CalcContext(_h);
        }

        ((CalcContext) _h).bind(this, source);

        Translation.Copier constructor = translation
                .references();
        // Shared collaborators are linked, not copied, and only for a full copy.
        if (noContext) {
            constructor.link(source.sheetFormatter,
                    sheetFormatter, _h);
            constructor.link(source.workbookOwner,
                    workbookOwner, _h);
            constructor.link(source.settings, settings, _h);
            constructor.link(source.viewCache,
                    viewCache, _h);
            constructor.link(source.bookContext,
                    bookContext, _h);
        }
        // The view pool is always linked through the context-specific translation.
        translation.forContext(_h).link(source.sheetPool,
                sheetPool, _h);
        constructor = translation.values();
        if (shallow || noContext) {
            // Snapshots copy the renderer; other copies link to it, both via getRenderer, which
            // creates renderers if needed.
            if (_h.isSnapshot()) {
                renderer = (Renderer) constructor.copy(source
                                .getRenderer(), renderer,
                        _h);
            } else {
                constructor.link(source.getRenderer(),
                        getRenderer(), _h);
            }
        }
        // Style tables, names, the formula cache, chart sheets and the flags below are copied only
        // for a full copy.
        if (noContext) {
            constructor.copy(source.cellStyles, cellStyles,
                    _h);
            constructor.copy(source.fontTable, fontTable, _h);
            constructor.copy(source.extraTable, extraTable,
                    _h);
            constructor.copy(source.styles, styles, _h);
            constructor.copy(source.definedNames, definedNames,
                    _h);
        }
        if (shallow) {
            constructor.copy(source.cellCache, cellCache, _h);
            constructor.copy(source.rowCache, rowCache, _h);
        }
        if (noContext) {
            constructor.copy(source.formulaCache, formulaCache, _h);
        }
        // The sheet list is always linked and the file reference always copied, whatever the
        // context.
        constructor.link(source.sheetsList, sheetsList, _h);
        fileRef = (FileRef) constructor.copy(source.fileRef, fileRef, _h);
        // Copy all standard flags
        if (noContext) {
            constructor.copy(source.chartSheets, chartSheets,
                    _h);
            passwordSet = constructor.copy(source.passwordSet, passwordSet, _h);
            passwordFlags = constructor.copy(source.passwordFlags,
                    passwordFlags, _h);
            activeSheetName = (String) constructor.copy(
                    source.activeSheetName, activeSheetName, _h);
            selectedSheetName = (String) constructor.copy(
                    source.selectedSheetName, selectedSheetName, _h);
            sourceFile = (FileRef) constructor.copy(source.sourceFile,
                    sourceFile, _h);
            zoomLevel = constructor.copy(source.zoomLevel,
                    zoomLevel, _h);
            editable = constructor.copy(source.editable, editable,
                    _h);
            hidden = constructor.copy(source.hidden, hidden, _h);
            needsInit = constructor.copy(source.needsInit,
                    needsInit, _h);
            protectedBook = constructor.copy(
                    source.protectedBook,
                    protectedBook, _h);
            initialized = constructor.copy(source.initialized, initialized,
                    _h);
            recalcOnReady = constructor.copy(source.recalcOnReady,
                    recalcOnReady, _h);
            zoomPercent = constructor.copy(source.zoomPercent,
                    zoomPercent, _h);
            printGridlines = constructor.copy(source.printGridlines,
                    printGridlines, _h);
            printHeaders = constructor.copy(source.printHeaders,
                    printHeaders, _h);
            autoFilter = constructor.copy(source.autoFilter, autoFilter, _h);
            backupFlag = constructor.copy(source.backupFlag,
                    backupFlag, _h);
            compatMode = constructor.copy(source.compatMode,
                    compatMode, _h);
            mirrored = constructor.copy(source.mirrored, mirrored, _h);
            rightToLeft = constructor.copy(source.rightToLeft,
                    rightToLeft, _h);
            frozen = constructor.copy(source.frozen, frozen, _h);

            hasMacros = constructor.copy(source.hasMacros,
                    hasMacros, _h);
        }

        // The superclass copies after these fields, and the translation finishes before any change
        // is reported.
        super.copyFrom(c, _h, translation);
        translation.finish();

        // Only a translation that changed something marks the book dirty and the sheets changed.
        if (translation.changed()) {
            markAllDirty();
            markSheetsChanged();
        }
    }

    public ViewHandle newView(ViewConfig v) {
        return new ViewHandle(v);
    }

    /**
     * Clears the reference flags of a defined name and releases its value's
     * dependencies.
     */
    public void unlinkName(int i) throws SXException {
        // Reference and link flags are cleared even when the name has no value; the value itself
        // stays assigned.
        DefinedName xp2 = getDefinedName(i);

        xp2.reference = false;
        xp2.link = false;

        // Only a name with a value has its references released, is detached from the engine when
        // it is scoped to a sheet, and triggers a recalculation.
        if (xp2.value != null) {
            xp2.releaseRefs();
            markSheetsChanged();
            notifyBookSaved();
            setDirtyFlag(true);

            if (xp2.sheet != null)
                getCalcEngine().detachName(xp2);
            requestRecalc();
        }
    }

    public void insertSheetRange(int index, int count) throws SXException {
        insertRange(index, count);
    }

    /**
     * Inserts one or more empty sheets. Any sheets at or beyond index will be
     * shifted to index+count.
     *
     * @throws LimitException if the arguments are out of range
     */
    public void insertRange(int index, int count) throws LimitException {
        int lastIndex = index + count - 1;

        // Valid when index lies within 0 to the current count, count is at least 1, the last index
        // is at most 32767 and the total stays at most 32768; 32766 sheets plus 3 is rejected.
        if (index >= 0 && index <= getSheetCount()
                && count >= 1 && lastIndex <= 32767
                && getSheetCount() + count <= 32768) {
            CalcEngine engine = getCalcEngine();
            engine.beginSheetInsertion();
            sheetsList.insertRange(index, count);

            // Sheets are created with their target positions before any of them is initialized.
            for (int k = index; k <= lastIndex; k++) {
                Worksheet sht = newSheet(k);
                sheetsList.set(k, sht);
            }

            // refCount stays raised through init and applyFlags, so their notifyChange calls do
            // not wake the scheduler.
            incRowRef();

            for (int k = index; k <= lastIndex; k++) {
                ((Worksheet) getSheet(k)).init();
            }

            refreshViews();
            engine.sheetsShifted(this, index, lastIndex, count);
            // Renumbers the sheets and reports the insertion while refCount is still raised.
            applyFlags(512);
            decRowRef();
            return;
        }
        throw new LimitException(BaseException.INVALID_INDEX);
    }

    /**
     * Copies the selected sheets of the set to the given position.
     */
    public void copySheets(int dstIndex,
                           SheetSet set) throws BaseException {
        SheetView view = SheetView.from(set);
        // The view must belong to this workbook and dstIndex must lie within 0 to 0x7fff; larger
        // positions are clamped to the sheet count.
        if (view.getBook() != this)
            throwBadArgument();
        if (dstIndex < 0 || dstIndex > 0x7fff)
            throwBadArgument();
        dstIndex = Math.min(dstIndex, getSheetCount());

        // Selected sheets are collected in ascending order before any copy shifts positions.
        Worksheet[] sel = new Worksheet[view.getSelectedSheetCount()];
        for (int i = 0, k = 0; i < getSheetCount(); i++) {
            if (view.isSelected(i)) {
                sel[k++] = getSheetAt(i);
            }
        }

        Worksheet cur = view.getCurrentSheet();
        for (int k = 0; k < sel.length; k++) {
            Worksheet other = sel[k];

            // Copies land at consecutive positions from dstIndex, are selected, and take over the
            // current-sheet role when their source held it.
            addSheet(dstIndex + k, other, false);
            view.select(dstIndex + k, true);

            if (other == cur) {
                view.setCurrent(dstIndex + k);
            }

            view.updateSelection(other.index, false, false);
        }

        getCalcEngine().beginSheetInsertion();
        // Indexed by getSheetNumber of each original, read after the copies were inserted, and
        // pointing at that original's copy.
        Worksheet[] indexTable = new Worksheet[getSheetCount()];
        for (int k = 0; k < sel.length; k++) {
            indexTable[sel[k].getSheetNumber()] = getSheetAt(dstIndex + k);
        }

        getCalcEngine().sheetsCopied(this, this, indexTable);
    }

    /**
     * Adds a copy of a sheet, giving it a unique name.
     *
     * @param index  Target position for new sheet
     * @param source Sheet to add
     */
    private Worksheet addSheet(int index, Worksheet source,
                               boolean toggleCopyMode) throws LimitException {
        String name = source.getName();
        // A clashing name gets a number: "Data" becomes "Data (2)", "Data (2)" becomes "Data (3)",
        // and "Data(4)" becomes "Data(5)".
        if (findSheetByName(name) != null) {
            // Append with a number
            String base = name;
            String brace = " (";
            int num = 2;
            if (base.charAt(base.length() - 1) == ')') {
                int paren = base.lastIndexOf('(');
                if (paren > 0) {
                    String numpart = base.substring(paren + 1, base.length() - 1);
                    try {
                        int labelnum = Integer.decode(numpart);
                        // Catch only plain numbers
                        if (Integer.toString(labelnum).equals(numpart)) {
                            if (paren > 1 && base.charAt(paren - 1) == ' ') {
                                base = base.substring(0, paren - 1);
                            } else {
                                base = base.substring(0, paren);
                                brace = "(";
                            }
                            num = labelnum + 1;
                        }
                    } catch (Throwable t) {
                    }
                }
            }

            found:
            for (; ; ) {
                String numstr = Integer.toString(num++);
                for (; ; ) {
                    name = base + brace + numstr + ')';
                    // Names must stay under 32 characters; a longer candidate drops the last
                    // character of the base and retries with the same number.
                    if (name.length() < 32) {
                        // A free name ends both loops; a taken one moves on to the next number.
                        if (findSheetByName(name) == null)
                            break found;
                        break;
                    }
                    base = base.substring(0, base.length() - 1);
                }
            }
        }
        // The empty sheet is inserted first, then named, then filled from the source.
        insertRange(index, 1);
        Worksheet sheet = sheetsList.get(index);

        try {
            sheet.setName(name);
        } catch (Exception e) {
            throw new WrappedException(e);
        }

        sheet.copyFrom(source, toggleCopyMode);
        // Every pooled view is told a sheet appeared at index.
        for (int k = 0; k < sheetPool.size(); k++) {
            sheetPool.sheetAt(k).updateSelection(index, false, false);
        }
        return sheet;
    }

    public boolean isRecalcOnReady() {
        return recalcOnReady;
    }

    public void setDrawingArea(int hscroll, int vscroll, int width, int height) {
        // 656 is 0x290, which contains 0x80, so applyFlagsAll resets every sheet's layout after
        // the viewport changes.
        getRenderer().setViewport(hscroll, vscroll, width, height);
        invalidate(656);
    }

    @Override
    public void shrink() {
        // Each sheet and each table is shrunk before the superclass.
        for (int i = 0; i < getSheetCount(); i++) {
            sheetsList.get(i).shrink();
        }
        definedNames.shrink();
        chartSheets.shrink();
        cellStyles.shrink();
        fontTable.shrink();
        extraTable.shrink();
        styles.shrink();
        super.shrink();
    }

    /**
     * Release the next book from the chain
     */
    public void releaseNextBook() {
        // Needs a non-null nextBook; the head is unlinked and gives up one reference, so repeated
        // calls empty the chain.
        Workbook2 b = nextBook;
        nextBook = b.nextBook;
        b.nextBook = null;
        b.releaseRef();
    }

    boolean isEnabled() {
        return true;
    }

    /**
     * Returns the drawing context of the first listener that has one.
     */
    public DrawContext getDrawContext() {
        DrawContext h = null;
        // Returns the first non-null context from the listeners, or null; unlike getRenderer the
        // result is not cached.
        for (int i = 0; i < listenerCount; i++)
            if ((h = listeners[i].getDrawContext()) != null) {
                break;
            }
        return h;
    }

    public RowAttribute getRootRowAttribute() {
        return styles.getRoot();
    }

    public Font getRootCellStyle() {
        return getCellStyle(0);
    }

    public FormatEntry getRootFont() {
        return getFont(0);
    }

    public ExtraEntry getRootExtra() {
        return getExtra(0);
    }

    public void checkRange(int minSheet, int maxSheet) throws SXException {
        // Valid only when 0 <= minSheet <= maxSheet < sheet count.
        if (minSheet < 0 || maxSheet >= getSheetCount()
                || minSheet > maxSheet) {
            throwBadArgument();
        }
    }

    int getPaletteLimitA() {
        return Palette.of(getSettings()).getMin();
    }

    int getPaletteLimitB() {
        return Palette.of(getSettings()).getMax();
    }

    public String getOwnerName() {
        return ownerName;
    }

    void incRowRef() {
        refCount++;
    }

    void decRowRef() {
        refCount--;
    }

    /**
     * Tells if sheet is contained by workbook
     */
    public boolean containsSheet(Worksheet sheet) {
        // Compares by identity, not by name.
        for (int k = getSheetCount(); --k >= 0;) {
            if (sheetsList.get(k) == sheet) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells if the defined name is contained by workbook
     */
    public boolean containsName(DefinedName name) {
        // Compares by identity, not by name.
        for (int k = getDefinedNameCount(); --k >= 0;) {
            if (getDefinedName(k) == name) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets or clears the workbook protection.
     *
     * @throws ProtectionException if a different password is already set
     * @throws LimitException if flags has bits outside the allowed mask
     */
    public void setPassword(boolean protect, String password, int flags)
            throws ProtectionException, LimitException {
        short hash = 0;
        // The password is encoded with the settings' encoder into two bytes per character before
        // hashing; a null or empty password gives hash 0.
        if (password != null && password.length() > 0) {
            CharEncoder c = Env.encoderFor(getSettings());
            StringBuf unic = new StringBuf(password);
            byte[] buffer = new byte[password.length() * 2];
            hash = PasswordHash.compute(buffer, c
                    .encode(buffer, unic, 0, unic.length), false);
        }

        // While protection with a non-zero hash is set, any call with a different password fails,
        // so removing protection needs the same password; a stored hash of 0 accepts any password.
        if (passwordSet && passwordHash != 0 && passwordHash != hash) {
            throw new ProtectionException(ProtectionException.WRONG_PASSWORD);
        }

        passwordSet = protect;
        if (passwordSet) {
            // Only the two top bits may be set: 0x40000000 and Integer.MIN_VALUE pass, 1 is
            // rejected; flags are ignored when unprotecting.
            if (0 != (flags & 0x3fffffff)) {
                throw new LimitException(BaseException.INVALID_INDEX);
            }
            passwordFlags = flags;
        }
        // The hash is kept only while protection is on.
        passwordHash = passwordSet ? hash : 0;
        setDirtyFlag(true);
        invalidate(131072);
    }

    public boolean isPasswordSet() {
        return this.passwordSet;
    }

    public boolean isPasswordProtected() {
        // True only when protection is on and a non-empty password produced a non-zero hash.
        return passwordSet && passwordHash != 0;
    }

    public int getPasswordFlags() {
        return passwordFlags;
    }

    /**
     * Tells if the workbook is protected and the given flag is set in its
     * protection flags.
     */
    public boolean hasPasswordFlag(int prohibitedFlag) {
        // Without protection no flag counts; with flags Integer.MIN_VALUE, a query for 0x80000000
        // returns true.
        int allowedFlags = 0;

        if (passwordSet) {
            allowedFlags |= getPasswordFlags();
        }

        return ((allowedFlags & prohibitedFlag) != 0);
    }

    public void checkPasswordFlag(int prohibitedFlag) throws ProtectionException {
        if (hasPasswordFlag(prohibitedFlag)) {
            throw new ProtectionException(ProtectionException.LOCKED);
        }
    }

    boolean isPendingRecalc() {
        return recalcPending;
    }

    /**
     * Returns a new SheetView attached to this workbook.
     */
    public SheetView newSheetView(CellListener listener) {
        // New views start from the active view's settings and are stored in a free pool slot,
        // which also sets their index.
        SheetView psp = new SheetView(this, listener);
        if (activeSheet != null)
            psp.assign(activeSheet);
        return sheetPool.acquire(psp);
    }

    int getViewCount() {
        return sheetPool.size();
    }

    SheetView getView(int index) {
        return sheetPool.sheetAt(index);
    }

    SheetViewState getSheetFormat(SheetView source, int sheetNumber) {
        return getSheetAt(sheetNumber).getViewState(source);
    }

    void refreshViews() {
        // Walks the pool from the end, skipping released slots.
        for (int k = sheetPool.size(); --k >= 0;) {
            SheetView p = sheetPool.sheetAt(k);
            if (p != null) {
                p.refresh();
            }
        }
    }

    int nextId() {
        return nextId++;
    }

    BookAccess getBookContext() {
        return bookContext;
    }

    public PivotAxis getDefinedNamesCache() {
        return getFormulaCache().getFirstAxis();
    }

    public PivotAxis getDefinedNamesCache(int rowIndex) {
        return getFormulaCache().getAxis(rowIndex);
    }

    public void setDefinedNamesCache(PivotAxis table) {
        getFormulaCache().setAxis(table);
    }

    /**
     * Gives tables with duplicate indexes new indexes above the highest one.
     */
    public void renumberTables() {
        // The first table with a given index keeps it; later duplicates get numbers above the
        // highest seen, so indexes 1, 3, 3, 2 give the second 3 the number 4.
        int maxId = 1;
        HashMap indices = new HashMap<>();
        ArrayList dups = new ArrayList<>();
        for (int sq = 0, sz = getSheetCount(); sq < sz; sq++) {
            TableList st = getSheetAt(sq).getTableList();
            for (int sq2 = 0, sz2 = st.size(); sq2 < sz2; sq2++) {
                Table table = st.get(sq2);
                int ref = table.getIndex();
                if (!indices.containsKey(ref)) {
                    indices.put(ref, table);
                } else {
                    dups.add(table);
                }
                // maxId starts at 1, so with all tables at 0 the duplicates get 2, 3 and so on.
                maxId = Math.max(maxId, ref);
            }
        }
        indices.clear();
        for (Object ent : dups) {
            Table table = (Table) ent;
            table.setIndex(++maxId);
        }
        dups.clear();
    }

    public int getFormulaCount() {
        // Returns 0 without creating the formula cache.
        return hasFormulaCache() ? getFormulaCache().size() : 0;
    }

    public void setCodeName(String codeName) {
        this.codeName = codeName;
    }

    public String getCodeName() {
        return codeName;
    }

    public void setFileHash(String hash) {
        fileHash = hash;
    }

    public String getFileHash() {
        return fileHash;
    }

    public char fillChar = '\0';

    private ArrayList tables;

    private ViewSettings viewSettings;

    private CalcSettings calcSettings;

    public boolean optionFlag;

    public ArrayList getTables() {
        // Created on first request; clear empties it only if it exists.
        if (tables == null)
            tables = new ArrayList<>();
        return tables;
    }

    public ViewSettings getViewSettings() {
        // Created on first request and returned directly from the assignment.
        if (viewSettings == null)
            return viewSettings = new ViewSettings();
        return viewSettings;
    }

    public class ViewSettings {
        public String appVersion = "4506";
        public String theme;
        public String defaultVersion = "4";
        public String minVersion = "4";
    }

    public CalcSettings getCalcSettings() {
        // Created on first request with the defaults declared below.
        if (calcSettings == null)
            return calcSettings = new CalcSettings();
        return calcSettings;
    }

    public class CalcSettings {
        public int calcId = 114210;
        public boolean iterate = false;
        public int maxIterations = 100;
        public double maxChange = 0.001;
        public boolean calcOnSave = true;
        public boolean fullCalcOnLoad = true;
    }

    public boolean trackChanges = false;

    public boolean skipRecalc = false;

    public boolean keepLinks = false;

    private PrintSettings printSettings;

    private ChartSettings chartSettings;

    /**
     * Created on first request; getChartSettings below works the same way.
     */
    public PrintSettings getPrintSettings() {
        if (printSettings == null)
            printSettings = new PrintSettings();
        return printSettings;
    }

    public ChartSettings getChartSettings() {
        if (chartSettings == null)
            chartSettings = new ChartSettings();
        return chartSettings;
    }

    public HashMap<String, TableStyle> tableStyles = new HashMap<>();
    public HashMap<String, TableStyle> namedStyles = new HashMap<>();

    private ArrayList extraList;

    public ArrayList getExtraList() {
        if (extraList == null)
            extraList = new ArrayList<>();
        return extraList;
    }

    /**
     * Registry entry for a workbook: contextOf maps a Workbook2 value to its handle, and the other
     * methods forward to the enclosing workbook.
     */
    private class BookContext extends ContextRegistry.Entry
            implements BookHandle, BookAccess {

        @Override
        protected Object contextOf(Object value) {
            return ((Workbook2) value).bookContext;
        }

        Workbook2 getWorkbook() {
            return Workbook2.this;
        }

        @Override
        public CellCache getCellCache() {
            return Workbook2.this.getCellCache();
        }

        @Override
        public BookSettings getSettings() {
            return Workbook2.this.getSettings();
        }

        @Override
        public Renderer getRenderer() {
            return Workbook2.this.getRenderer();
        }

        @Override
        public ViewHandle createView(ViewConfig v) {
            return Workbook2.this.newView(v);
        }

        @Override
        public void dispose() {
            Workbook2.this.dispose();
        }

        private BookContext() {
            super();
        }
    }

    /**
     * List of SheetViews whose slots are reused after release; the public add is disabled so views
     * enter only through acquire, which also sets their index.
     */
    private class SheetPool extends ObjectList {
        private SheetView[] sheets;

        /**
         * Releases the views that are no longer in use.
         */
        void releaseUnused() {
            // Does nothing while a snapshot copy is pending; otherwise views no longer in use are
            // released and their slots set to null, so the other views keep their indexes.
            if (!recalcPending) {
                for (int k = size(); k-- > 0; ) {
                    SheetView p = sheetAt(k);
                    if (p != null && !p.isInUse()) {
                        p.release();
                        set(k, null);
                    }
                }
            }
        }

        @Override
        public int add(Object p2) {
            throw new UnsupportedOperationException();
        }

        /**
         * Stores the view in a free slot, or appends it.
         */
        SheetView acquire(SheetView p2) {
            // Unused views are released first, then the highest free slot is reused: with [A,
            // null, null] the new view goes to slot 2; with no free slot it is appended.
            releaseUnused();
            for (int i = size(); i-- > 0; ) {
                if (sheetAt(i) == null) {
                    set(i, p2);
                    p2.setIndex(i);
                    return p2;
                }
            }
            // Goes through the superclass add because this class's own add throws.
            p2.setIndex(super.add((Object) p2));
            return p2;
        }

        @Override
        protected void setArray(Object[] newElems) {
            // Keeps the typed alias pointing at the current backing array whenever the list
            // replaces it, which relies on the list being built for SheetView.
            super.setArray(newElems);
            sheets = (SheetView[]) newElems;
        }

        SheetView sheetAt(int i) {
            // Returns null for any index at or beyond the size.
            return i < size() ? sheets[i] : null;
        }

        SheetPool() {
            super(SheetView.class);
            // Runs during field initialization of the workbook, so activeSheet must already exist;
            // it lands in slot 0 of the empty pool.
            activeSheet.reset();
            acquire(activeSheet);
        }
    }
}
