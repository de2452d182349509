/*
 * Formula engine for a set of books: it parses text into token chains, evaluates them, turns them
 * back into text, and keeps the shared tables that formulas point into. Those tables are external
 * book lists, sheet ranges, slot sets and rules, watched formulas and an interning pool of chains.
 * Edits mark tables dirty and call schedule(), which submits this Runnable to the environment's
 * dispatcher; run() then flushes pending rebuilds under the engine lock, recalculates each open
 * book and sweeps unused entries. Moving cells or sheets and rebinding names go through walkCells,
 * which hands every formula in cells, names, records, conditional formats and sheet objects to a
 * CellVisitor; the visitor rewrites references and copies a shared chain before its first change.
 * The object pools and the rewrite fields are plain instance fields shared by every call.
 */
package com.selnotia.formula;

import com.selnotia.objects.SheetObject;
import com.selnotia.ss.Area;
import com.selnotia.ss.Book;
import com.selnotia.ss.BookCalc;
import com.selnotia.ss.BookSet;
import com.selnotia.ss.CellArea;
import com.selnotia.ss.CellEntry;
import com.selnotia.ss.CellIterator;
import com.selnotia.ss.CellRangeVisitor;
import com.selnotia.ss.CellRecord;
import com.selnotia.ss.CellSelection;
import com.selnotia.ss.ConditionalFormat;
import com.selnotia.ss.DefinedName;
import com.selnotia.ss.EvalContext;
import com.selnotia.ss.EvalResult;
import com.selnotia.ss.FormatRule;
import com.selnotia.ss.FormulaCell;
import com.selnotia.ss.FormulaEngine;
import com.selnotia.ss.FormulaException;
import com.selnotia.ss.FormulaExpr;
import com.selnotia.ss.FormulaList;
import com.selnotia.ss.FormulaWatch;
import com.selnotia.ss.ParseScope;
import com.selnotia.ss.RangeCalcCursor;
import com.selnotia.ss.RangeCalculator;
import com.selnotia.ss.RangeList;
import com.selnotia.ss.RangeView;
import com.selnotia.ss.ReferenceException;
import com.selnotia.ss.Sheet;
import com.selnotia.ss.SlotBinding;
import com.selnotia.ss.SlotRule;
import com.selnotia.ss.tree.FormulaTree;
import com.selnotia.util.BookEnvironment;
import com.selnotia.util.ByteData;
import com.selnotia.util.CharClass;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.DataException;
import com.selnotia.util.ErrorHolder;
import com.selnotia.util.IndexedList;
import com.selnotia.util.Mutable;
import com.selnotia.util.NameString;
import com.selnotia.util.RangeException;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TaskDispatcher;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextBuilder;
import com.selnotia.util.Value;

/**
 * Also serves as its own background task: run() is the method schedule() submits to the
 * dispatcher.
 */
public class Recalculator extends BaseCalcEngine implements FormulaEngine, Runnable
{
    /**
     * Supplies the lock, the task dispatcher, text buffers for parsing names, and the interrupt
     * checks used during a deep sweep.
     */
    public BookEnvironment engine;

    /**
     * Set to true by copyFrom when copying into a fresh context.
     */
    boolean changed;
    /**
     * True from markDirty until collectUnused completes; it keeps markDirty from scheduling twice
     * and gates calcWhenEnabled, so an interrupted sweep leaves it set and is retried.
     */
    boolean queued;
    /**
     * Pending-work flags: listsDirty asks flushRebuild to rebuild links, and the column, row and
     * merge flags ask the matching flush method to rebind slotA, slotB or slotC against ruleA,
     * ruleB or ruleC.
     */
    boolean listsDirty;
    boolean colDirty;
    boolean rowDirty;
    boolean mergeDirty;
    /**
     * While true the column, row and merge flushes keep their dirty flags and do nothing.
     */
    boolean suspended;
    SlotRule colRule;
    SlotRule rowRule;
    SlotRule mergeRule;
    /**
     * Returned by getCellListener; the anonymous listener overrides nothing.
     */
    private final FormulaCell.Listener rangeHook;
    /**
     * Built with the same type code and flag values that evaluateRange uses for a multi-cell area.
     */
    AreaToken areaTemplate;
    /**
     * scheduled is true from the moment schedule() submits this task until run() finishes;
     * wakePending and sleeping, read and written inside synchronized(this), coordinate the single
     * retry run() makes after an interruption.
     */
    private boolean scheduled;
    private boolean wakePending;
    private boolean sleeping;

    /**
     * Created lazily by cellIterator and dropped by collectUnused; besides walking cells, the
     * rewrite code reads it to know the book and sheet currently being processed.
     */
    CellIterator cellIter;
    BookSet books;
    boolean calcFlag;
    /**
     * Shared tables that formulas refer to, all compacted by collectUnused: ExternalBook lists,
     * SheetRange entries pointing into those lists, three SlotRule lists, three SlotSet lists
     * bound against them, linked items and watched formulas.
     */
    IndexedList listEntries;
    IndexedList refEntries;
    IndexedList ruleA;
    IndexedList slotA;
    IndexedList slotB;
    IndexedList slotC;
    IndexedList ruleB;
    IndexedList ruleC;
    IndexedList extList;
    IndexedList evalList;
    /**
     * Interning pool used by adjustChain so that equal rewritten chains end up as one shared
     * instance.
     */
    FormulaPool nameCache;
    MathFunctions mathFunctions;
    LookupFunctions exactLookups;
    LookupFunctions approxLookups;
    TextFunctions textFunctions;
    LogicalFunctions logicalFunctions;
    DateFunctions dateFunctions;
    InfoFunctions infoFunctions;
    StatFunctions statFunctions;
    FinancialFunctions financialFunctions;
    DatabaseFunctions databaseFunctions;
    EngineeringFunctions engineeringFunctions;
    MatrixFunctions matrixFunctions;
    CompareFunctions compareFirst;
    CompareFunctions compareSecond;
    CompareFunctions compareThird;
    CompareFunctions compareFourth;
    TrigFunctions trigFunctions;
    ArrayFunctions arrayFunctions;
    /**
     * Destination bounds read by adjustRange: lo1 and hi1 bound sheet indexes, lo2 and hi2 rows,
     * lo3 and hi3 columns; moveReferences fills lo1..lo3 from its 2nd to 4th parameters and
     * hi1..hi3 from its 5th to 7th.
     */
    Book targetSheet;
    int lo1;
    int lo2;
    int lo3;
    int hi1;
    int hi2;
    int hi3;
    /**
     * Source bounds filled the same way: sLo and sHi bound sheet indexes, rLo and rHi rows, cLo
     * and cHi columns; bindAll reuses refSheet as the book whose sheets are remapped.
     */
    Book refSheet;
    int sLo;
    int rLo;
    int cLo;
    int sHi;
    int rHi;
    int cHi;
    /**
     * Indexed by a sheet number of targetSheet; a non-null entry is the sheet that number maps to.
     * sheetUsed flags the sheet numbers that appear as entries, and bindAll visits only those
     * sheets.
     */
    Sheet[] books2;
    boolean[] sheetUsed;
    /**
     * Option bits from moveReferences: flag1 lets adjustRange clip ranges that partly overlap the
     * source block, flag4 skips a leading type-1 token, and modeRel, modeAbs and modeNone choose
     * how range edges on the block boundary are treated.
     */
    boolean flag80;
    boolean flag1;
    boolean flag4;
    boolean modeRel;
    boolean modeAbs;
    boolean modeNone;
    /**
     * When non-null, rewriteForSheet leaves references alone and only rebinds name tokens that
     * point at this name.
     */
    DefinedName formulaTarget;
    /**
     * Absolute position of the formula being rewritten; relative token offsets are added to it
     * before the bounds tests and subtracted again when the token is written back.
     */
    int curRow;
    int curCol;
    /**
     * Shift applied to references that lie inside the destination bounds, set by moveReferences
     * from the row and column starts.
     */
    int dRow;
    int dCol;
    /**
     * While true, adjustRange treats the relative row and column parts of a reference as not
     * movable; walkCells and adjustConditionalFormats switch it per pass.
     */
    boolean sheetDone;
    /**
     * True only while moveReferences walks cell formulas; several of adjustRange's boundary
     * exceptions test it.
     */
    boolean lastCellsFlag;
    /**
     * True while chainHead is still the caller's shared chain; detachChain copies the chain before
     * the first change and clears it.
     */
    boolean chainDirty;
    /**
     * Set for a formula whose position lies in the source rows and columns on a source sheet of
     * refSheet; it makes the relative conversions subtract dRow and dCol and lets adjustRange
     * process references outside both sheet spans.
     */
    boolean chainFlag;
    Token chainCur;
    /**
     * Set by adjustRange when a moved reference would leave the grid or lies wholly inside the
     * source block; the token is then turned into an error.
     */
    boolean overflow;
    Formula chainHead;
    /**
     * Free lists of parsers, evaluators and writers, linked through nextFree; collectUnused drops
     * them all, and textBuffers is one array of 128 builders shared by every writer.
     */
    private FormulaParser parserPool;
    Evaluator evalPool;
    FormulaWriter iterPool;
    TextBuilder[] textBuffers;
    /**
     * Free list of builders linked through next, taken by freeContext and returned by
     * attachContext.
     */
    protected FormulaBuilder ctxPool;

    /**
     * Book that adjustCell localizes name tokens to; the bindAll visitor sets it before each
     * chain.
     */
    Sheet currentBook;


    /**
     * Visitor over every cell of one sheet that converts each shared cell record once:
     * refreshTable marks all records unused, the first cell that meets an unused record stores a
     * rewritten clone and remembers its index, and each later cell sharing that record is pointed
     * at the same clone.
     */
    class ChangeWatcher extends CellRangeVisitor
    {
        void refreshTable()
        {
            // Marking first makes onEvent clone and rewrite each record on its first visit and
            // reuse the stored index afterwards.
            book.records.markAllUnused();
            visit(false);
        }

        @Override
        public void onBeforeEvent(CellEntry jevent)
        {
        }

        @Override
        public void onEvent(CellEntry jevent)
        {
            CellRecord fmt = jevent.getRecord();
            if (fmt != null)
            {
                if (fmt.isUnusedIndexFlag())
                {
                    // The clone receives the rewritten formula, so the record still attached to
                    // other cells is not edited; addOrFind's returned index is remembered on the
                    // old record.
                    CellRecord old = (CellRecord) fmt.clone(book.getCopyContext());
                    Formula expr = (Formula) fmt.formula;
                    if (expr != null)
                    {
                        Formula e2 = rewriteChain(expr);
                        if (e2 != expr)
                            old.formula = e2;
                    }
                    fmt.setLegacyNewIndex(book.records.addOrFind(old));
                }
                // Every cell that has a record, whether seen before or not, is redirected to the
                // record at the remembered index.
                jevent.setRecord(book.getRecord(fmt.getLegacyNewIndex()));
            }
        }

        ChangeWatcher(Sheet book)
        {
            // Covers rows 0 to 1073741823 and columns 0 to 32767, the same grid limits adjustRange
            // uses; writable lets onEvent replace records and fireEvents is off during the pass.
            super(book, new Area(0, 0, 1073741823, 32767));
            writable = true;
            fireEvents = false;
        }
    }


    public Recalculator()
    {
        changed = false;
        suspended = false;
        colRule = null;
        rowRule = null;
        mergeRule = null;
        rangeHook = new FormulaCell.Listener()
        {
        };
        areaTemplate = new AreaToken(0, 0, 0, 0, false, false, false, false, (short) 0x25, 0);
    }


    /**
     * Creates the empty tables; init calls it, and copyFrom needs them to exist.
     */
    public void createLists()
    {
        listEntries = new IndexedList(ExternalBook.class);
        refEntries = new IndexedList(SheetRange.class);
        ruleA = new IndexedList(SlotRule.class);
        slotA = new IndexedList(SlotSet.class);
        slotB = new IndexedList(SlotSet.class);
        slotC = new IndexedList(SlotSet.class);
        ruleB = new IndexedList(SlotRule.class);
        ruleC = new IndexedList(SlotRule.class);
        extList = new IndexedList(LinkedItem.class);
        evalList = new IndexedList(WatchedFormula.class);
    }

    /**
     * Stores the book set and environment, then builds one instance of each function group
     * (lookups and comparisons in flag variants), the tables and the name cache.
     */
    public void init(BookSet books, BookEnvironment engine)
    {
        this.books = books;
        this.engine = engine;
        mathFunctions = new MathFunctions();
        exactLookups = new LookupFunctions(true);
        approxLookups = new LookupFunctions(false);
        textFunctions = new TextFunctions();
        logicalFunctions = new LogicalFunctions();
        dateFunctions = new DateFunctions();
        infoFunctions = new InfoFunctions();
        statFunctions = new StatFunctions();
        financialFunctions = new FinancialFunctions();
        databaseFunctions = new DatabaseFunctions();
        engineeringFunctions = new EngineeringFunctions();
        matrixFunctions = new MatrixFunctions();
        compareFirst = new CompareFunctions(true, false);
        compareSecond = new CompareFunctions(false, false);
        compareThird = new CompareFunctions(true, true);
        compareFourth = new CompareFunctions(false, true);
        trigFunctions = new TrigFunctions();
        arrayFunctions = new ArrayFunctions();
        createLists();
        nameCache = new FormulaPool();
    }


    static final boolean isSupported()
    {
        return true;
    }


    /**
     * Calculates at most one book of the group linked to book: scanning linkedBooks from the last
     * entry down, it stops at the first that needs a full calculation or reports needsRecalc, or
     * at the last entry when isActiveBook is false. Example: with three linked books where only
     * index 0 reports work and isActiveBook true, indexes 2 and 1 are skipped and index 0 is
     * calculated; if none qualifies nothing is calculated.
     */
    public void recalcBook(Book book, boolean onlyDirty, boolean isActiveBook) throws InterruptedException
    {
        // Pending rebuilds go first so linkedBooks reflects the current links.
        flushAll();
        BookCalc calc = book.calc;
        if (!calc.active)
            return;
        Book[] sheets = calc.linkedBooks;
        int i = sheets.length;
        Book sheet;
        do
        {
            if (i-- <= 0)
                return;
            sheet = sheets[i];
        }
        while (!sheet.fullCalc && isActiveBook && !sheet.needsRecalc());
        calcBook(sheet, onlyDirty, sheet.fullCalc);
    }

    public void flushRebuild()
    {
        if (listsDirty)
            rebuildLinks();
    }


    /**
     * Rebinds every column slot set against ruleA; while suspended the flag stays set for a later
     * flush.
     */
    public void flushColPending()
    {
        if (colDirty && !suspended)
        {
            bindSlots(slotA, ruleA);
            colDirty = false;
        }
    }


    public void flushRowPending()
    {
        if (rowDirty && !suspended)
        {
            bindSlots(slotB, ruleB);
            rowDirty = false;
        }
    }


    public void flushMergePending()
    {
        if (mergeDirty && !suspended)
        {
            bindSlots(slotC, ruleC);
            mergeDirty = false;
        }
    }

    /**
     * Links are rebuilt first, then the three slot tables are rebound; each step does nothing
     * unless its own dirty flag is set.
     */
    public void flushAll()
    {
        flushRebuild();
        flushColPending();
        flushRowPending();
        flushMergePending();
    }

    /**
     * Only a book with an active calculator causes a run to be scheduled.
     */
    public void attachSheet(Book book)
    {
        if (book.calc.active)
            schedule();
    }

    public EvalResult evaluateInto(FormulaExpr expr, Sheet book, int row, int col, boolean raw)
    {
        return evaluate(expr, book, row, col, raw, false);
    }

    /**
     * Flushes pending work, then lets the book's BookCalculator evaluate; refOnly and
     * keepFormatting pass through unchanged.
     */
    public EvalResult evaluate(FormulaExpr expr, Sheet book, int row, int col, boolean refOnly, boolean keepFormatting)
    {
        flushAll();
        return ((BookCalculator) book.book.calc).evaluate(expr, book, row, col, refOnly, keepFormatting);
    }

    /**
     * Parses with flag 0x100000 relative to the given cell and evaluates there; empty text makes
     * evaluateFormula return null, which is raised as BAD_FORMULA.
     */
    public EvalResult evaluateText(String text, Sheet book, int row, int col, boolean raw, ErrorHolder target) throws FormulaException
    {
        FormulaExpr expr = evaluateFormula(text, (Book) book.getBook(), book, row, col, 0x100000, null, target);
        if (expr == null)
            throw new FormulaException(FormulaException.BAD_FORMULA);
        return evaluateInto(expr, book, row, col, raw);
    }

    /**
     * Runs the chain token by token in a pooled Evaluator with the position fixed at 0,0 and
     * target as context; the value reaches the caller only through target.setValue, and the method
     * returns null on both paths.
     */
    public EvalResult evaluateInto(FormulaExpr expr, Sheet book, EvalContext target)
    {
        Evaluator ev = acquireEval((BookCalculator) book.book.calc);
        ev.result = ev.baseResult;
        try
        {
            ev.context = target;
            ev.row = 0;
            ev.col = 0;
            ev.sheet = book;
            ev.book = book.book;
            ev.current = ((Formula) expr).first;
            // The loop ends only when a token's evaluate leaves ev.current null, so each token
            // must move it on.
            while (ev.current != null)
                ev.current.evaluate(ev);
            ev.result.resolve();
            target.setValue(ev.result);
            ev.result = ev.baseResult;
        }
        catch (Exception ex)
        {
            // Any failure stores an error value with code 3 in target instead of propagating the
            // exception.
            Value result = new Value();
            result.setError((short) 3);
            target.setValue(result);
            return null;
        }
        finally
        {
            // The context is cleared before the evaluator returns to the pool, where
            // releaseEvaluator resets it.
            ev.context = null;
            if (ev != null)
                releaseEvaluator(ev);
        }
        return null;
    }

    /**
     * Rewrites every formula in all books after a block moves between the source and destination
     * bounds. The bounds and decoded flags go into fields that adjustRange reads while walkCells
     * passes each chain through rewriteForSheet; watched formulas are moved last in finish with
     * the same arguments. rebindName calls it with all bounds and flags zero.
     */
    public void moveReferences
            (Book dstSheet, int dstRow1, int dstCol1, int dstRow2, int dstCol2,
                    int dstWidth, int dstHeight, Book srcSheet, int srcRow1,
                    int srcCol1, int srcRow2, int srcCol2, int srcWidth,
                    int srcHeight, int flags)
    {
        targetSheet = dstSheet;
        lo1 = dstRow1;
        lo2 = dstCol1;
        lo3 = dstRow2;
        hi1 = dstCol2;
        hi2 = dstWidth;
        hi3 = dstHeight;
        refSheet = srcSheet;
        sLo = srcRow1;
        rLo = srcCol1;
        cLo = srcRow2;
        sHi = srcCol2;
        rHi = srcWidth;
        cHi = srcHeight;
        // Worked flags: 0x10 alone gives modeAbs and 0x20 alone gives modeRel, while adding 0x40
        // to either gives modeNone, because both masks require that bit clear.
        flag80 = (flags & 0x80) != 0;
        flag1 = (flags & 1) != 0;
        flag4 = (flags & 4) != 0;
        modeAbs = (flags & 0x50) == 16;
        modeRel = (flags & 0x60) == 32;
        modeNone = !(modeAbs | modeRel);
        // Destination start 4 and source start 10 give dRow 6, so in adjustRange a reference at
        // row 5 inside the destination rows becomes row 11.
        dRow = srcCol1 - dstCol1;
        dCol = srcRow2 - dstRow2;
        // Cell formulas are walked first with lastCellsFlag set; beginSheet clears it before each
        // book's names and records.
        sheetDone = false;
        lastCellsFlag = true;

        walkCells(new CellVisitor()
        {
            boolean acceptsCell(CellFormula celllink)
            {
                return true;
            }

            // Records the cell position that relative references and the chainFlag test use, and
            // stores it on the cell link.
            void visitCell(CellIterator cells, CellFormula celllink)
            {
                celllink.setPosition(curRow = cells.getRow(), curCol = cells.getCol());
            }

            Formula rewriteFor(Sheet book, Formula expr)
            {
                return rewriteForSheet(book, expr);
            }

            boolean acceptsSheet(Book book)
            {
                return true;
            }

            void beginSheet()
            {
                curRow = curCol = 0;
                lastCellsFlag = chainFlag = false;
            }

            boolean acceptsFormula(DefinedName fmt)
            {
                return true;
            }

            // True makes walkCells rewrite each book's records directly, so this visitor's
            // visitGrid is never called.
            boolean wantsSheet(Book book)
            {
                return true;
            }

            void endSheet()
            {
                chainCur = null;
                chainHead = null;
            }

            boolean acceptsGrid(Sheet book)
            {
                return true;
            }

            void visitGrid(Sheet book)
            {
            }

            // Conditional formats are rewritten per range, because relative references resolve
            // from each range's top-left cell.
            void processGrid(Book book, Sheet book2)
            {
                adjustConditionalFormats(book, book2);
            }

            // Watched formulas get the method's original arguments, not the field values derived
            // from them.
            void finish()
            {
                int q = evalList.size();
                while (q-- > 0)
                    ((WatchedFormula) evalList.get(q)).moveRange(Recalculator.this, dstSheet, dstRow1, dstCol1,
                            dstRow2, dstCol2, dstWidth, dstHeight, srcSheet, srcRow1, srcCol1, srcRow2, srcCol2,
                            srcWidth, srcHeight, flags);
            }
        });
    }


    /**
     * bindAll counterpart of adjustConditionalFormats: both conditions of every rule are passed
     * through rewriteChain and edited in place, with the iterator pointed at this sheet while it
     * runs and released afterwards.
     */
    private void rebindConditionalFormats(Sheet book)
    {
        cellIter.setBook(book.book);
        cellIter.setSheet(book);
        int b = book.getConditionalFormatCount();
        do
        {
            if (b-- <= 0)
                break;
            ConditionalFormat formats = book.getConditionalFormat(b);
            int e = formats.getRuleCount();
            do
            {
                if (e-- <= 0)
                    break;
                FormatRule slot = formats.getRule(e);
                Formula a1 = (Formula) slot.condition1.formula;
                if (a1 != null)
                {
                    Formula e2 = rewriteChain(a1);
                    if (e2 != a1)
                        slot.condition1.formula = e2;
                }
                Formula a2 = (Formula) slot.condition2.formula;
                if (a2 != null)
                {
                    Formula e2 = rewriteChain(a2);
                    if (e2 != a2)
                        slot.condition2.formula = e2;
                }
            }
            while (true);
        }
        while (true);
        cellIter.rewind();
        cellIter.release();
    }


    /**
     * Rules are rewritten on a clone for every range of a format, each with curRow and curCol at
     * the range's top-left cell. A range whose result equals the previous range's keeps sharing
     * the format; any other range is removed and given a new format holding its own rules.
     * Example: a format on two ranges whose rule points relatively into the moved block can come
     * out as two formats.
     */
    private void adjustConditionalFormats(Book sheet, Sheet book)
    {
        // sheetDone false lets relative parts move while rules are rewritten.
        sheetDone = false;

        cellIter.setBook(sheet);
        cellIter.setSheet(book);
        int b = book.getConditionalFormatCount();
        do
        {
            if (b-- <= 0)
                break;
            ConditionalFormat formats = book.getConditionalFormat(b);
            FormatRule.RuleList entries = formats.getRules();
            FormatRule.RuleList previous = null;
            int c = formats.getRangeCount();
            do
            {
                if (c-- <= 0)
                    break;
                CellArea cur = formats.getRange(c);
                curRow = cur.getFirstRow();
                curCol = cur.getFirstCol();
                // chainFlag is set when this range starts inside the source rows and columns on a
                // source sheet of refSheet.
                chainFlag = (sheet == refSheet) && (book.getSheetNumber() >= sLo) && (book.getSheetNumber() <= sHi) && inTargetRows(curRow, curCol);
                FormatRule.RuleList r = rewriteRules(entries, book);
                if (previous == null || previous.equals(r))
                {
                    formats.setRules(r);
                    previous = r;
                }
                else
                {
                    formats.removeRange(cur);
                    ConditionalFormat f = ConditionalFormat.create(book);
                    f.addRange(cur);
                    f.setRules(r);
                    book.addConditionalFormat(f);
                }
            }
            while (true);
        }
        while (true);
        // Position and flags are reset afterwards; sheetDone ends true, and walkCells sets it
        // false again for sheet objects.
        cellIter.rewind();
        cellIter.release();
        curCol = 0;
        curRow = 0;
        chainFlag = false;
        lastCellsFlag = false;
        sheetDone = true;
    }


    /**
     * Returns a rewritten clone, so the format keeps its current rules until the caller decides
     * whether to split the range off; the CopyContext is released after the work.
     */
    private FormatRule.RuleList rewriteRules(FormatRule.RuleList table, Sheet book)
    {
        CopyContext store = CopyContext.obtain();
        FormatRule.RuleList r = (FormatRule.RuleList) table.clone(store);
        int idx = r.size();
        do
        {
            if (idx-- <= 0)
                break;
            FormatRule entry = r.get(idx);
            Formula i = (Formula) entry.condition1.formula;
            if (i != null)
            {
                Formula e2 = rewriteForSheet(book, i);
                if (e2 != i)
                    entry.condition1.formula = e2;
            }
            Formula i2 = (Formula) entry.condition2.formula;
            if (i2 != null)
            {
                Formula e2 = rewriteForSheet(book, i2);
                if (e2 != i2)
                    entry.condition2.formula = e2;
            }
        }
        while (true);
        store.release();
        return r;
    }


    /**
     * Localizes every reference to fmt across all formulas: with formulaTarget set,
     * rewriteForSheet skips reference adjustment and only replaces name tokens for fmt by
     * fmt.localize(book). moveReferences runs with all bounds and flags zero.
     */
    public void rebindName(DefinedName fmt)
    {
        formulaTarget = fmt;
        Book book = fmt.getBook();
        moveReferences(book, 0, 0, 0, 0, 0, 0, book, 0, 0, 0, 0, 0, 0, 0);
        // Cleared so later moves adjust references again.
        formulaTarget = null;
    }


    /**
     * bindAll's per-chain rewrite: each token goes through adjustCell, and if any token changed,
     * the copied chain is interned by adjustChain. The chain needs at least one token, since the
     * loop uses first before testing for null.
     */
    Formula rewriteChain(Formula expr)
    {
        chainHead = expr;
        chainDirty = true;
        chainCur = expr.first;
        do
            adjustCell(chainCur);
        while ((chainCur = chainCur.next) != null);
        // chainHead differs from expr only after detachChain copied it.
        if (expr != chainHead)
            expr = adjustChain(chainHead);
        return expr;
    }


    /**
     * Remaps sheet references after sheets of sheet have been matched to sheets of dstSheet:
     * books2 maps a sheet number of sheet to its matched sheet, and only sheets of dstSheet that
     * appear there are visited. Cell formulas, sheet-scoped names, cell records through
     * ChangeWatcher and conditional formats on those sheets are rewritten with rewriteChain.
     */
    public void bindAll(Book sheet, Book dstSheet, Sheet books2[])
    {
        targetSheet = sheet;
        refSheet = dstSheet;
        this.books2 = books2;
        // Sized by refSheet's sheet count, so every books2 entry must have a sheet number below
        // that count.
        sheetUsed = new boolean[refSheet.getSheetCount()];
        for (int i = 0; i < books2.length; i++)
            if (books2[i] != null)
                sheetUsed[books2[i].getSheetNumber()] = true;

        walkCells(new CellVisitor()
        {
            boolean acceptsCell(CellFormula celllink)
            {
                return acceptsGrid(celllink.sheet);
            }

            void visitCell(CellIterator cells, CellFormula celllink)
            {
            }

            Formula rewriteFor(Sheet book, Formula expr)
            {
                currentBook = book;
                return rewriteChain(expr);
            }

            boolean acceptsSheet(Book book)
            {
                return book == refSheet;
            }

            void beginSheet()
            {
            }

            boolean acceptsFormula(DefinedName fmt)
            {
                return fmt.scopeSheet != null && acceptsGrid(fmt.scopeSheet);
            }

            boolean wantsSheet(Book book)
            {
                // false sends records through visitGrid's ChangeWatcher instead of walkCells'
                // per-book record loop.
                return false;
            }

            void endSheet()
            {
            }

            boolean acceptsGrid(Sheet book)
            {
                return book.book == refSheet && sheetUsed[book.getSheetNumber()];
            }

            void visitGrid(Sheet book)
            {
                new ChangeWatcher(book).refreshTable();
            }

            void processGrid(Book book, Sheet book2)
            {
                rebindConditionalFormats(book2);
            }

            void finish()
            {
            }
        });
    }

    /**
     * Applies a sheet reorder to every SheetRange of sheet: map[i] is the new index of old sheet
     * i, with the sign bit marking the moved block, and when the new endpoints come out reversed
     * the range's inner sheets are searched for a replacement endpoint. Example: range 1..3 with
     * map {0, 3 with sign bit, 1, 2} gives first 3 and last 2, the forward search reaches old
     * sheet 2 with new index 1, and the range becomes 1..2.
     */
    public void remapSheets(Book sheet, int map[])
    {
        int q = refEntries.size();
        while (q-- > 0)
        {
            SheetRange range = getSheetRange(q);
            if (range.book.book == sheet && range.firstSheet >= 0)
            {
                if (range.lastSheet < range.firstSheet)
                    throw new AssertionError();
                // The mask drops the sign bit so new indexes can be compared.
                int first = map[range.firstSheet] & 0x7fffffff;
                int last = map[range.lastSheet] & 0x7fffffff;
                if (first > last)
                {
                    if (map[range.firstSheet] < 0)
                    {
                        // the moved block starts here: search forward for the new first sheet
                        int idx = range.firstSheet;
                        do
                        {
                            if (idx > range.lastSheet)
                                throw new AssertionError();
                            first = map[idx++] & 0x7fffffff;
                        }
                        while (first > last);
                    }
                    else
                    {
                        // otherwise search backward for the new last sheet
                        int idx = range.lastSheet;
                        do
                        {
                            if (idx < range.firstSheet)
                                throw new AssertionError();
                            last = map[idx--] & 0x7fffffff;
                        }
                        while (first > last);
                    }
                }
                if (first > last)
                    throw new AssertionError();
                range.firstSheet = (short) first;
                range.lastSheet = (short) last;
            }
        }
        // The ranges changed, so links are rebuilt on the next flush.
        markListsDirty();
    }

    /**
     * Handles only deletions (negative amt): a range of sheet that overlaps the deleted block
     * delRow1..delRow2 without enclosing it is clipped, and a range wholly inside becomes -1..-1.
     * Example: with 5..8 deleted, 2..6 becomes 2..4, 6..7 becomes -1..-1, and 1..9 encloses the
     * block and is left as is.
     */
    public void moveSheets(Book sheet, int delRow1, int delRow2, int amt)
    {
        int q = refEntries.size();
        while (q-- > 0)
        {
            SheetRange range = getSheetRange(q);
            if (range.book.book == sheet && amt < 0)
            {
                int first = range.firstSheet;
                int last = range.lastSheet;
                if (last >= delRow1 && first <= delRow2 && (first >= delRow1 || last <= delRow2))
                {
                    if (first < delRow1)
                        last = delRow1 - 1;
                    else if (last > delRow2)
                        first = delRow2 + 1;
                    else
                    {
                        last = -1;
                        first = -1;
                    }
                    range.firstSheet = (short) first;
                    range.lastSheet = (short) last;
                }
            }
        }
        markListsDirty();
    }


    public FormulaCell.Listener getCellListener()
    {
        return rangeHook;
    }


    public FormulaCell newCell(Sheet book, CellEntry event, int base, int slot, FormulaExpr expr)
    {
        CellFormula cell;
        cell = new CellFormula(book, event, base, slot);
        cell.formula = (Formula) expr;
        return cell;
    }

    /**
     * Finds the add-in library by id and scans its function table for the code; names sit at the
     * same index as their functions. Null slots are skipped, and null is returned when the library
     * or code is not found.
     */
    public String funcName(int extId, short internalCode)
    {
        AddInLibrary desc;
        desc = AddInLibrary.find(engine, extId);
        if (desc != null)
        {
            AddInFunction funcs[] = desc.functions;
            NameString strings[] = desc.names;
            int rows = funcs.length;
            for (int row = 0; row < rows; row++)
            {
                if (funcs[row] == null)
                    continue;
                if (funcs[row].m_eFuncNum == internalCode)
                    return strings[row].toString();
            }
        }
        return null;
    }

    public RangeCalculator newCalcAccess(Book sheet, short mode, boolean flag)
    {
        return new BookCalcAccess(this, sheet, mode, flag);
    }


    public BookCalc sheetCalcPool(Book book)
    {
        return new BookCalculator(book);
    }

    public EvalResult emptyCells()
    {
        return new EmptyResult(null, engine);
    }


    public RangeCalcCursor newCalcCursor(Book book, short mode, boolean flag)
    {
        return new BookCalcAccess(this, book, mode, flag);
    }


    /**
     * Zeroing changeStamp before invalidating is what separates a rebuild from refreshSheet.
     */
    public void rebuildSheet(Book book)
    {
        ((BookCalculator) book.calc).changeStamp = 0;
        refreshSheet(book);
    }

    public void refreshSheet(Book book)
    {
        book.calc.invalidate();
        schedule();
    }

    public void markListsDirty()
    {
        listsDirty = true;
        schedule();
    }


    /**
     * Each marker only records the work and schedules a run; flushAll performs it.
     */
    public void markColChanged()
    {
        colDirty = true;
        schedule();
    }


    public void markRowChanged()
    {
        rowDirty = true;
        schedule();
    }


    /**
     * Unlike the column and row markers, this one does not call schedule; the merge rebind happens
     * at the next flushAll.
     */
    public void markMergeChanged()
    {
        mergeDirty = true;
    }


    public void markDirty()
    {
        if (!queued)
        {
            queued = true;
            schedule();
        }
    }


    /**
     * Submits this task at most once until run() clears scheduled, and returns false when there is
     * no dispatcher, leaving the work for the next explicit flush. Clearing wakePending tells a
     * run() waiting to retry that a fresh pass is already queued.
     */
    private boolean schedule()
    {
        if (!scheduled)
        {
            TaskDispatcher dispatcher = engine.getDispatcher();
            if (dispatcher != null)
            {
                scheduled = true;
                synchronized (this)
                {
                    wakePending = false;
                }
                dispatcher.submit(this);
            }
        }
        return scheduled;
    }

    /**
     * Works only when markDirty queued work: flushes, then sweeps unused entries, interruptible
     * when allowYield is true and with kill_last when the book set is empty.
     */
    public void calcWhenEnabled(boolean allowYield) throws InterruptedException
    {
        if (queued)
        {
            flushAll();
            collectUnused(allowYield, books.size() == 0);
        }
    }

    /**
     * Background pass under the engine lock: flush, recalculate each open book, then sweep. An
     * InterruptedException ends the pass; an interruption while no retry is pending earns one
     * retry, after a yield if it came during recalculation or after a one-second sleep if it came
     * during the sweep.
     */
    public void run()
    {
        boolean needsRetry = false;
        boolean claimedEnabled = false;
        try
        {
            engine.lock();
            flushAll();
            for (int b = 0; b < books.size(); b++)
            {
                Book book = books.get(b);
                if (!book.closed)
                    recalcBook(book, true, true);
            }
            // From here on, an interruption comes from the sweep, which selects the longer pause.
            claimedEnabled = true;
            calcWhenEnabled(true);
        }
        catch (InterruptedException e)
        {
            synchronized (this)
            {
                // A pass interrupted while another is already waiting to retry does not retry
                // itself; it only sets wakePending so the waiting one resubmits.
                needsRetry = !sleeping;
                wakePending = true;
                sleeping = true;
            }
        }
        finally
        {
            // Cleared before unlocking, so later schedule() calls submit again.
            scheduled = false;
            engine.unlock();
        }

        if (!needsRetry)
            return;
        if (!claimedEnabled)
            Thread.yield();
        else
            try
            {
                Thread.sleep(1000);
            }
            catch (Throwable t)
            {
            }
        // If a schedule() during the pause cleared wakePending, a new pass is already queued and
        // this one stops.
        synchronized (this)
        {
            if (!wakePending)
            {
                sleeping = false;
                return;
            }
        }
        // Checked again under the engine lock; only if wakePending is still set does this task
        // resubmit itself.
        engine.lock();
        try
        {
            synchronized (this)
            {
                sleeping = false;
                if (!wakePending)
                    return;
            }
        }
        finally
        {
            engine.unlock();
        }
        schedule();
    }


    /**
     * Every builder method below borrows a builder from the pool, begins a chain, adds tokens,
     * builds and returns the builder; here the tokens come from serialized data via addData.
     */
    public FormulaExpr evaluateFormulaData(ByteData expr) throws DataException
    {
        FormulaExpr result;
        FormulaBuilder ctx;
        ctx = freeContext();
        ctx.begin(false);
        ctx.addData(expr, true, (short) 64, 0);
        result = ctx.build();
        attachContext(ctx);
        return result;
    }

    public FormulaExpr evaluateBytes(Value bytes)
    {
        FormulaExpr result;
        FormulaBuilder ctx;
        ctx = freeContext();
        ctx.begin(false, false);
        ctx.addValue(bytes, 0);
        result = ctx.build();
        attachContext(ctx);
        return result;
    }

    /**
     * A single cell becomes a reference token and anything larger an area token; neither carries a
     * sheet entry, unlike evaluateSheetRange.
     */
    public FormulaExpr evaluateRange(Area range)
    {
        FormulaExpr result;
        FormulaBuilder ctx;
        ctx = freeContext();
        ctx.begin(false, false);
        if (range.isSingleCell())
            ctx.addRef(range.getFirstRow(), range.getFirstCol(), false, false, (short) 0x24, 0);
        else
            ctx.addArea(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), false, false, false, false, (short) 0x25, 0);
        result = ctx.build();
        attachContext(ctx);
        return result;
    }

    /**
     * Finds or adds a one-sheet SheetRange for the cell's sheet with sheet as its user, so the
     * reference carries that sheet.
     */
    public FormulaExpr evaluateSheetRange(Sheet book, Book sheet, Area range)
    {
        FormulaExpr result;
        FormulaBuilder ctx = freeContext();
        SheetRange entry = findOrAddRange(book.book, book.getSheetNumber(),
                book.getSheetNumber(), sheet);
        ctx.begin(false, false);
        if (range.isSingleCell())
            ctx.addRef(entry, range.getFirstRow(), range.getFirstCol(), false, false, (short) 0x3a, 0);
        else
            ctx.addArea(entry, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), false,
                    false, false, false, (short) 0x3b, 0);
        result = ctx.build();
        attachContext(ctx);
        return result;
    }

    public FormulaExpr evaluateCellFormula(DefinedName fmt)
    {
        FormulaExpr result;
        FormulaBuilder ctx;
        ctx = freeContext();
        ctx.begin(false, false);
        ctx.addToken(new NameToken(fmt, (short) 0x43, 0), 1);
        result = ctx.build();
        attachContext(ctx);
        return result;
    }

    /**
     * Finds or adds the list for targetSheet with holderSheet as a user, through a range whose
     * sheet indexes are -2,-2; an external name keyed by targetSheet's link key is added only when
     * the two books differ.
     */
    public FormulaExpr evaluateFormulaBetween(Book holderSheet,
                                              Book targetSheet, DefinedName fmt)
    {
        FormulaExpr result;
        FormulaBuilder ctx;
        ExternalBook holderStorage = findOrAddRange(targetSheet, -2, -2, holderSheet).book;
        ExternalName externalName = null;
        if (holderSheet != targetSheet)
            externalName = holderStorage.addName(targetSheet.getLinkKey(), null, -1);
        ctx = freeContext();
        ctx.begin(false, false);
        ctx.addToken(new ExternalNameToken(holderStorage, fmt, externalName, (short) 0x59, 0), 1);
        result = ctx.build();
        attachContext(ctx);
        return result;
    }

    /**
     * Each range after the first is followed by operator 0x10, so three ranges give R0 R1 op R2
     * op, each operator joining the running result with the next range; all ranges point at the
     * origin sheet's SheetRange.
     */
    public FormulaExpr evaluateRefs(Sheet originBook, Book targetSheet, RangeList ranges)
    {
        FormulaExpr result;
        FormulaBuilder ctx = freeContext();
        SheetRange entry = findOrAddRange(originBook.book, originBook.getSheetNumber(), originBook.getSheetNumber(), targetSheet);
        ctx.begin(false, false);
        for (int row = 0; row < ranges.size(); row++)
        {
            CellArea ph = ranges.get(row);
            if (ph.isSingleCell())
                ctx.addRef(entry, ph.getFirstRow(), ph.getFirstCol(), false, false, (short) 0x3a, 0);
            else
                ctx.addArea(entry, ph.getFirstRow(), ph.getFirstCol(), ph.getLastRow(), ph.getLastCol(), false, false, false, false, (short) 0x3b, 0);
            if (row > 0)
                ctx.addToken(OperatorToken.create((short) 0x10), 0);
        }

        result = ctx.build();
        attachContext(ctx);
        return result;
    }

    /**
     * Null or empty text returns null without parsing; otherwise the text is parsed through an
     * environment buffer that is released afterwards.
     */
    public FormulaExpr evaluateFormula(String text, Book targetSheet, Sheet book,
                                       int row, int col, int flags, short answerType[],
                                       ErrorHolder ret_err) throws FormulaException
    {
        if (text == null || text.length() == 0)
            return null;
        TextBuffer exp = engine.parse(text);
        FormulaExpr result = evaluateParsed(exp, targetSheet, book, row, col, flags,
                answerType, ret_err);
        engine.release(exp);
        return result;
    }

    /**
     * Parsers come from the pool; relaxed is set to false explicitly here, while
     * evaluateParsedFlag sets it to the caller's value.
     */
    public FormulaExpr evaluateParsed(TextBuffer exp, Book defaultSheet, Sheet book,
                                      int row, int col, int flags, short answerType[],
                                      ErrorHolder ret_err) throws FormulaException
    {
        flushAll();

        {
            FormulaParser calc = acquireParser(defaultSheet, book, row, col);
            calc.relaxed = false;
            Formula e = calc.parse(exp, flags, answerType, ret_err);
            releaseCalc(calc);
            return e;
        }
    }

    public FormulaExpr evaluateParsedFlag(TextBuffer exp, Book defaultSheet, Sheet book,
                                          int row, int col, int flags, short answerType[],
                                          ErrorHolder ret_err, boolean flag) throws FormulaException
    {
        flushAll();
        FormulaParser calc = acquireParser(defaultSheet, book, row, col);
        calc.relaxed = flag;
        Formula e = calc.parse(exp, flags, answerType, ret_err);
        releaseCalc(calc);
        return e;
    }

    public FormulaExpr evaluateParsedWith(TextBuffer exp, ParseScope scope, Book defaultSheet, Sheet book, int row, int col,
                                          int flags, short answerType[], ErrorHolder ret_err) throws FormulaException
    {
        flushAll();

        {
            FormulaParser calc = acquireParser(defaultSheet, book, row, col);
            calc.scope = scope;
            Formula e = calc.parse(exp, flags, answerType, ret_err);
            releaseCalc(calc);
            return e;
        }
    }


    public FormulaExpr evaluateNamed(TextBuilder name, Book targetSheet, Sheet book, int row,
                                     int col, int flags, short answerType[],
                                     ErrorHolder ret_err) throws FormulaException
    {
        FormulaExpr result;
        TextBuffer parsed = engine.parse(name);
        result = evaluateParsed(parsed, targetSheet, book, row, col, flags, answerType, ret_err);
        engine.release(parsed);
        return result;
    }


    /**
     * Parses for an evaluation context instead of a cell position, with flag 0x2000; only the link
     * rebuild is flushed here, not the slot bindings.
     */
    public FormulaExpr evaluateNamedEy(TextBuilder name, Book templateSheet,
                                       EvalContext ey_obj, short answerType[], ErrorHolder ret_err) throws FormulaException
    {
        flushRebuild();
        TextBuffer parsed = engine.parse(name);
        Formula e = acquireParserEy(templateSheet, ey_obj).parse(parsed, 0x2000, answerType, ret_err);
        engine.release(parsed);
        return e;
    }

    /**
     * labelOnly and allSheets pass straight to BookCalculator.recalc after the flush.
     */
    public void calcBook(Book book, boolean labelOnly,
                         boolean allSheets) throws InterruptedException
    {
        flushAll();
        ((BookCalculator) book.calc).recalc(labelOnly, allSheets);
    }

    public void calcCells(Sheet targetBook, int row, int col)
    {
        flushAll();
        ((BookCalculator) targetBook.book.calc).recalcCell(targetBook, row, col);
    }

    public TextBuilder evaluateCellValue(FormulaExpr expr, Book refSheet, Sheet book,
                                         int row, int col, ErrorHolder ret_err)
    {
        return evaluateCellValueAt(expr, refSheet, book, row, col, ret_err, 0);
    }

    /**
     * Turns a chain back into text at the given cell through a pooled writer; direct is set false
     * here and to the caller's value in evaluateCellValueFlag.
     */
    public TextBuilder evaluateCellValueAt(FormulaExpr expr, Book refSheet, Sheet book,
                                           int row, int col, ErrorHolder ret_err, int flags)
    {
        FormulaWriter iter;
        iter = acquireIter(refSheet, book, (Formula) expr, row, col);
        iter.direct = false;
        return iter.toText(-1, ret_err, flags, null);
    }

    public TextBuilder evaluateCellValueFlag(FormulaExpr expr, Book refSheet, Sheet book,
                                             int row, int col, ErrorHolder ret_err, int flags, boolean direct)
    {
        FormulaWriter iter;
        iter = acquireIter(refSheet, book, (Formula) expr, row, col);
        iter.direct = direct;
        return iter.toText(-1, ret_err, flags, null);
    }

    /**
     * The context is set on the writer for this conversion and cleared afterwards.
     */
    public TextBuilder evaluateEy(FormulaExpr expr, Book refSheet, EvalContext context,
                                  ErrorHolder ret_err)
    {
        TextBuilder result;
        FormulaWriter iter;
        iter = acquireIter(refSheet, null, (Formula) expr, 0, 0);
        iter.setContext(context);
        result = iter.toText(-1, ret_err, 0, null);
        iter.setContext(null);
        return result;
    }

    /**
     * Always throws; copyShared and copyFrom are the copy path for this class.
     */
    @Override
    protected final Mutable createMutable(CopyContext om)
    {
        throw new UnsupportedOperationException();
    }


    /**
     * After the base class copy, puts this instance into om under sharedKey.
     */
    @Override
    protected void copyShared(SharedConst src, CopyContext om, boolean flag)
    {
        super.copyShared(src, om, flag);
        om.put(sharedKey, this);
    }


    /**
     * Copies every table from source through om; the three rule lists use copyShared and the other
     * tables use copy.
     */
    @Override
    protected void copyFrom(Const source, CopyContext om)
    {
        Recalculator saved = (Recalculator) source;
        if (om.isFresh())
            changed = true;
        listEntries.copy(saved.listEntries, om);
        refEntries.copy(saved.refEntries, om);
        ruleA.copyShared(saved.ruleA, om);
        slotA.copy(saved.slotA, om);
        slotB.copy(saved.slotB, om);
        slotC.copy(saved.slotC, om);
        ruleB.copyShared(saved.ruleB, om);
        ruleC.copyShared(saved.ruleC, om);
        extList.copy(saved.extList, om);
        evalList.copy(saved.evalList, om);
    }

    /**
     * Turns a relative row offset into an absolute row at curRow, also subtracting dRow when
     * chainFlag is set, and keeps the low 20 bits. Example: offset 2 at curRow 5 gives 7; with
     * chainFlag and dRow 6 it gives 1; offset -1 at row 0 wraps to 1048575.
     */
    int adjustRowRef(int row)
    {
        int adjusted;
        adjusted = chainFlag ? row + curRow - dRow : row + curRow;
        adjusted &= 0xfffff;
        return adjusted;
    }

    /**
     * Column counterpart keeping the low 14 bits: offset 3 at curCol 4 gives 7, and offset -1 at
     * column 0 gives 16383.
     */
    int adjustColRef(int col)
    {
        int adjusted;
        adjusted = chainFlag ? col + curCol - dCol : col + curCol;
        adjusted &= 0x3fff;
        return adjusted;
    }

    /**
     * moveReferences' per-chain rewrite. Normally every token gets adjust(this), with a leading
     * type-1 token skipped when flag4 is set; with formulaTarget set, only tokens of code 0x23 are
     * treated as NameToken and rebound. If any token changed, the copy is interned.
     */
    Formula rewriteForSheet(Sheet book, Formula chain)
    {
        chainHead = chain;
        chainDirty = true;
        chainCur = chain.first;
        if (formulaTarget == null)
        {
            if (chainCur.type == 1 && flag4)
                chainCur = chainCur.next;
            do
                chainCur.adjust(this);
            while ((chainCur = chainCur.next) != null);
        }
        else
            do
            {
                if (chainCur.getCode() == 0x23)
                {
                    DefinedName fmt = ((NameToken) chainCur).name;
                    DefinedName f2 = rebindFormula(book, fmt);
                    if (f2 != fmt)
                        ((NameToken) chainCur).name = f2;
                }
            }
            while ((chainCur = chainCur.next) != null);
        if (chain != chainHead)
            chain = adjustChain(chainHead);
        return chain;
    }

    /**
     * Only the target name is localized; if that yields a different name the chain is copied
     * first, so the assignment at the call site lands on the copy through chainCur.
     */
    private DefinedName rebindFormula(Sheet book, DefinedName fc)
    {
        if (fc == formulaTarget)
        {
            fc = fc.localize(book);
            if (fc != formulaTarget && chainDirty)
                detachChain(false);
        }
        return fc;
    }


    /**
     * Copy-on-write for the chain being rewritten: on the first change chainHead is copied and
     * chainCur moved to the token at the same position in the copy, so later edits never touch the
     * shared chain. With detach true, the current token is then replaced by an error token with
     * code 4 and value 4, keeping the current token's class.
     */
    void detachChain(boolean detach)
    {
        Token e;
        if (chainDirty)
        {
            // copy the shared chain before changing it and move to the same position in the copy
            Formula newHead = chainHead.copy(books.getAllocator());
            Token chainPrev = chainHead.first;
            e = newHead.first;
            for (; chainPrev != chainCur; chainPrev = chainPrev.next)
                e = e.next;

            chainCur = e;
            chainHead = newHead;
            chainDirty = false;
        }
        if (detach)
        {
            ErrorToken err = new ErrorToken((short) 0x1c, chainCur.getTokenClass());
            err.errorCode = 4;
            err.errorValue = 4D;
            chainHead.first = FormulaBuilder.replaceToken(chainHead.first, chainCur, err);
            chainCur = err;
        }
    }


    /**
     * bindAll's token step: a sheet reference into targetSheet whose both ends are mapped in
     * books2 is replaced by the refSheet range between the mapped sheets; then, when currentBook
     * is set, name and external-name tokens are localized to it. Each change copies the chain
     * first and re-reads e from chainCur so the copy is edited.
     */
    void adjustCell(Token e)
    {
        SheetRange r = e.getSheetRef();
        if (r != null && inTargetRange(r))
        {
            // Example: a range over sheets 1..2 with books2[1] numbered 3 and books2[2] numbered 4
            // becomes a refSheet range 3..4.
            int b1 = books2[r.firstSheet].getSheetNumber();
            int b2 = books2[r.lastSheet].getSheetNumber();
            SheetRange nr = findOrAddRange(refSheet, b1, b2, refSheet);
            if (nr != r)
            {
                if (chainDirty)
                {
                    detachChain(false);
                    e = chainCur;
                }
                e.setSheetRef(nr);
            }
        }
        if (currentBook == null)
            return;
        if (e instanceof NameToken || e instanceof ExternalNameToken)
        {
            if (e instanceof NameToken)
            {
                DefinedName fc = ((NameToken) e).name;
                DefinedName fn = fc.localize(currentBook);
                if (fn != fc)
                {
                    if (chainDirty)
                    {
                        detachChain(false);
                        e = chainCur;
                    }
                    ((NameToken) e).name = fn;
                }
            }
            else if (e instanceof ExternalNameToken)
            {
                DefinedName fc = ((ExternalNameToken) e).name;
                DefinedName fn = fc.localize(currentBook);
                if (fn != fc)
                {
                    if (chainDirty)
                    {
                        detachChain(false);
                        e = chainCur;
                    }
                    ((ExternalNameToken) e).name = fn;
                }
            }
        }
    }


    /**
     * Core of moveReferences for one reference token. It finds the token's sheet span, makes
     * relative parts absolute, decides which ends lie in the destination block, shifts or
     * stretches them by dRow and dCol, handles references hitting the source block, and writes the
     * result back as offsets only when something changed. A reference pushed off the grid or lying
     * wholly in the source block is replaced by an error token.
     */
    void adjustRange(Token e)
    {
        SheetRange ext = e.getSheetRef();
        SheetRange newExt = ext;
        Book extSheet;
        int start;
        int end;
        if (ext != null)
        {
            extSheet = ext.book.book;
            // A reversed sheet pair is put in order; a pair whose last index is negative is left
            // as stored.
            if ((start = ext.firstSheet) > (end = ext.lastSheet) && end >= 0)
            {
                int tmp = start;
                start = end;
                end = tmp;
            }
        }
        else
        {
            // A reference with no sheet part belongs to the sheet the iterator is on.
            extSheet = cellIter.getBook();
            start = end = cellIter.getSheetIndex();
        }
        boolean extInTarget = extSheet == targetSheet && start >= lo1 && end <= hi1;
        boolean extInRef = extSheet == refSheet && start >= sLo && end <= sHi;
        boolean oldNeedsFix = !sheetDone;
        // References outside both sheet spans stay unchanged unless the formula itself sits in the
        // source block.
        if (!extInTarget && !extInRef && !chainFlag)
            return;
        // known: destination and source name the same book and the same sheet span; the partial
        // stretches below apply only then.
        boolean known = targetSheet == refSheet && lo1 == sLo && hi1 == sHi;

        int firstRow = e.getFirstRow();
        int tokenFirstRow = firstRow;
        boolean firstRowMovable = true;
        boolean firstRowRel = e.isFirstRowRelative();
        if (firstRowRel)
        {
            // Relative parts can move only while sheetDone is false, that is outside the name and
            // record passes.
            firstRowMovable = oldNeedsFix;
            firstRow = adjustRowRef(firstRow);
        }
        int firstCol = e.getFirstCol();
        int tokenFirstCol = firstCol;
        boolean firstColMovable = true;
        boolean firstColRel = e.isFirstColRelative();
        if (firstColRel)
        {
            firstColMovable = oldNeedsFix;
            firstCol = adjustColRef(firstCol);
        }
        int lastRow = e.getLastRow();
        int tokenLastRow = lastRow;
        boolean lastRowMovable = true;
        boolean lastRowRel = e.isLastRowRelative();
        if (lastRowRel)
        {
            lastRowMovable = oldNeedsFix;
            lastRow = adjustRowRef(lastRow);
        }
        // After conversion the row ends may cross; they are swapped only when both are of the same
        // kind and both movable.
        if (firstRow > lastRow && firstRowRel == lastRowRel && firstRowMovable && lastRowMovable)
        {
            int tmp = firstRow;
            firstRow = lastRow;
            lastRow = tmp;
        }
        int lastCol = e.getLastCol();
        int tokenLastCol = lastCol;
        boolean lastColMovable = true;
        boolean lastColRel = e.isLastColRelative();
        if (lastColRel)
        {
            lastColMovable = oldNeedsFix;
            lastCol = adjustColRef(lastCol);
        }
        if (firstCol > lastCol && firstColRel == lastColRel && firstColMovable && lastColMovable)
        {
            int tmp = firstCol;
            firstCol = lastCol;
            lastCol = tmp;
        }
        // Full-column and full-row references are noted here and restored after adjustment, so
        // they keep spanning the whole grid.
        boolean fullCol = firstCol == 0 && lastCol == 32767;
        boolean fullRow = firstRow == 0 && lastRow == 1073741823;

        // Rows count as inside when the destination spans every row; otherwise each end is tested
        // against lo2..hi2, and only when both ends are movable.
        boolean rowsInside = lo2 == 0 && hi2 == 1073741823;
        boolean firstRowIn = rowsInside;
        boolean lastRowIn = rowsInside;
        if (!rowsInside && (firstRowMovable & lastRowMovable))
        {
            firstRowIn = firstRow >= lo2 && firstRow <= hi2;
            lastRowIn = lastRow >= lo2 && lastRow <= hi2;
            // For a range under a row shift, edges on the block boundary get special cases: in
            // modeRel a range ending at lo2 - 1 is counted as reaching in, otherwise a range
            // starting exactly at lo2 is counted as not starting inside, each subject to the
            // lastCellsFlag, sheet span and position exceptions listed.
            if (!modeNone && dRow != 0 && e.isRange())
            {
                if (modeRel)
                {
                    if (lastRow == lo2 - 1 && (!lastCellsFlag || !extInTarget || lastRow > firstRow || firstRow != curRow || !extInRef || curCol < lo3 || curCol > hi3))
                        lastRowIn = true;
                }
                else if (firstRow == lo2 && (!lastCellsFlag || !extInRef || lastRow > firstRow || firstRow != curRow - dRow || !extInRef || curCol < lo3 || curCol > hi3))
                    firstRowIn = false;
            }
            rowsInside = firstRowIn & lastRowIn;
        }
        boolean rowTouched = firstRowIn | lastRowIn;

        // Column counterpart of the row tests, using lo3..hi3 and columns up to 32767.
        boolean colsInside = lo3 == 0 && hi3 == 32767;
        boolean firstColIn = colsInside;
        boolean lastColIn = colsInside;
        if (!colsInside && (firstColMovable & lastColMovable))
        {
            firstColIn = firstCol >= lo3 && firstCol <= hi3;
            lastColIn = lastCol >= lo3 && lastCol <= hi3;
            if (!modeNone && dCol != 0 && e.isRange())
            {
                if (modeRel)
                {
                    if (lastCol == lo3 - 1 && (!lastCellsFlag || !extInTarget || lastCol > firstCol || firstCol != curCol || !extInRef || curRow < lo2 || curRow > hi2))
                        lastColIn = true;
                }
                else if (firstCol == lo3 && (!lastCellsFlag || !extInRef || lastCol > firstCol || firstCol != curCol - dCol || !extInRef || curRow < lo2 || curRow > hi2))
                    firstColIn = false;
            }
            colsInside = firstColIn & lastColIn;
        }
        boolean colTouched = firstColIn | lastColIn;
        overflow = false;

        int adjFirstRow = firstRow;
        int adjFirstCol = firstCol;
        int adjLastRow = lastRow;
        int adjLastCol = lastCol;
        // Labelled block so a multi-sheet reference can skip the move with break.
        moveBlock:
        {
            if (extInTarget)
            {
                // Whole reference inside: every movable end shifts by dRow and dCol, and an end
                // leaving 0..1073741823 rows or 0..32767 columns sets overflow. Example: rows 2..4
                // with dRow -3 give -1 for the first row and overflow.
                if (rowsInside && colsInside)
                {
                    // Across different books or sheet spans, only a single-sheet reference with a
                    // single-sheet source is moved, and it is re-pointed at source sheet sLo.
                    if (!known && ext != null)
                    {
                        if (start != end || sLo != sHi)
                            break moveBlock;
                        newExt = findOrAddRange(refSheet, sLo, sLo, cellIter.getBook());
                    }
                    if (firstRowMovable && ((firstRow += dRow) < 0 || firstRow > 1073741823)
                            || lastRowMovable && ((lastRow += dRow) < 0 || lastRow > 1073741823)
                            || firstColMovable && ((firstCol += dCol) < 0 || firstCol > 32767)
                            || lastColMovable && ((lastCol += dCol) < 0 || lastCol > 32767))
                        overflow = true;
                }
                else if (rowsInside && colTouched && dRow == 0 && !fullCol && known)
                {
                    // Rows wholly inside, one column end inside, no row shift and the same sheets:
                    // that end moves by dCol only if the range stays ordered. Example: columns
                    // 3..10 with lo3..hi3 8..12 and dCol 2 become 3..12.
                    if (firstColIn)
                    {
                        if (firstColMovable && firstCol + dCol <= lastCol)
                            firstCol += dCol;
                    }
                    else if (lastColMovable && lastCol + dCol >= firstCol)
                        lastCol += dCol;
                }
                else if (colsInside && rowTouched && dCol == 0 && !fullRow && known)
                {
                    // Row counterpart, when the columns are wholly inside and there is no column
                    // shift.
                    if (firstRowIn)
                    {
                        if (firstRowMovable && firstRow + dRow <= lastRow)
                            firstRow += dRow;
                    }
                    else if (lastRowMovable && lastRow + dRow >= firstRow)
                        lastRow += dRow;
                }
            }
        }
        // Source handling applies only when the move left the reference unchanged and its ends are
        // movable, or the source spans every row and column respectively.
        if (extInRef && firstRow == adjFirstRow && lastRow == adjLastRow && firstCol == adjFirstCol && lastCol == adjLastCol
                && ((firstRowMovable & lastRowMovable) || rLo == 0 && rHi == 1073741823)
                && ((firstColMovable & lastColMovable) || cLo == 0 && cHi == 32767))
        {
            if (firstRow >= rLo && lastRow <= rHi)
            {
                // Wholly inside the source block sets overflow, so the token becomes an error
                // below.
                if (firstCol >= cLo && lastCol <= cHi)
                    overflow = true;
                else if (flag1)
                {
                    // With flag1, a range overlapping the source block on one side is clipped to
                    // end before it or start after it. Example: columns 2..6 with cLo..cHi 5..9
                    // become 2..4.
                    if (firstCol < cLo)
                    {
                        if (lastCol >= cLo && lastCol <= cHi)
                            lastCol = cLo - 1;
                    }
                    else if (lastCol > cHi && firstCol <= cHi)
                        firstCol = cHi + 1;
                }
            }
            else if (firstCol >= cLo && lastCol <= cHi && flag1)
            {
                if (firstRow < rLo)
                {
                    if (lastRow >= rLo && lastRow <= rHi)
                        lastRow = rLo - 1;
                }
                else if (lastRow > rHi && firstRow <= rHi)
                    firstRow = rHi + 1;
            }
        }
        // Error replacement needs a current token in the chain being rewritten.
        if (overflow && chainCur != null)
        {
            detachChain(true);
        }
        else
        {
            if (fullCol)
            {
                firstCol = 0;
                lastCol = 32767;
            }
            if (fullRow)
            {
                firstRow = 0;
                lastRow = 1073741823;
            }
            // Relative parts go back to offsets from the formula's cell.
            if (firstRowRel)
                firstRow -= curRow;
            if (firstColRel)
                firstCol -= curCol;
            if (lastRowRel)
                lastRow -= curRow;
            if (lastColRel)
                lastCol -= curCol;
            // Rows keep 30 bits and columns 15, so negative offsets wrap: -1 is stored as
            // 1073741823 and 32767.
            int newFirstRow = firstRow & 0x3fffffff;
            int newFirstCol = firstCol & 0x7fff;
            int newLastRow = lastRow & 0x3fffffff;
            int newLastCol = lastCol & 0x7fff;
            // Nothing is written, and no copy is made, unless an edge or the sheet entry differs
            // from the token's current values.
            if (newFirstRow != tokenFirstRow | newFirstCol != tokenFirstCol | newLastRow != tokenLastRow | newLastCol != tokenLastCol || newExt != ext)
            {
                if (chainDirty)
                {
                    detachChain(false);
                    e = chainCur;
                }
                e.setFirstRow(newFirstRow);
                e.setFirstCol(newFirstCol);
                e.setLastRow(newLastRow);
                e.setLastCol(newLastCol);
                if (newExt != ext)
                    e.setSheetRef(newExt);
            }
        }
    }


    /**
     * A sheet pair is mappable only when books2 has an entry for both ends.
     */
    boolean inSheetRange(int sh1, int sh2)
    {
        return books2[sh1] != null && books2[sh2] != null;
    }


    boolean inTargetRange(SheetRange base)
    {
        return base.book.book == targetSheet && inSheetRange(base.firstSheet, base.lastSheet);
    }


    /**
     * Tests a position against the source rows rLo..rHi and columns cLo..cHi.
     */
    boolean inTargetRows(int row, int col)
    {
        return row >= rLo && row <= rHi && col >= cLo && col <= cHi;
    }


    /**
     * Rebuilds links in five passes: drop list users no longer in the book set and refresh each
     * list; give any book whose calculator links other than exactly one book a new BookCalculator;
     * link each open owner's calculator to its open users; clamp every sheet range to its list's
     * sheet count; rebind watched formulas. Ends by scheduling a run and clearing listsDirty.
     */
    void rebuildLinks()
    {

        int listIdx = listEntries.size();
        do
        {
            if (listIdx-- <= 0)
                break;
            ExternalBook elist = getList(listIdx);
            for (int c = elist.getUserCount(); c-- > 0; )
            {
                Book sh = elist.getUser(c);
                if (!books.contains(sh))
                    elist.removeUser(sh);
            }
            elist.refresh(engine);
        }
        while (true);
        for (int s = 0; s < books.size(); s++)
        {
            Book sheet = books.get(s);
            if (sheet.calc.linkedBooks.length != 1)
                sheet.calc = new BookCalculator(sheet);
        }
        listIdx = listEntries.size();
        do
        {
            if (listIdx-- <= 0)
                break;
            ExternalBook elist = getList(listIdx);
            Book owner = elist.book;
            if (owner != null && !owner.closed)
            {
                int c = elist.getUserCount();
                do
                {
                    if (c-- <= 0)
                        break;
                    Book sh = elist.getUser(c);
                    if (!sh.closed && !owner.calc.isLinked(sh))
                    {
                        BookCalculator calc = (BookCalculator) owner.calc;
                        calc.addLink(sh);
                    }
                }
                while (true);
            }
        }
        while (true);
        for (int s = 0; s < sheetCount(); s++)
        {
            SheetRange r = getSheetRange(s);
            int start = r.firstSheet;
            int end = r.lastSheet;
            ExternalBook elist = r.book;
            Book csheet = elist.book;
            // Clamped only when the list has no book or its book is loaded and open. Example: with
            // 3 sheets, 2..5 becomes 2..2 and 4..1 becomes 2..1, then 1..2; pairs left negative
            // become -1..-1, except -2..-2.
            if (csheet == null || csheet.isLoaded() && !csheet.closed)
            {
                int num = elist.getSheetCount();
                if (start >= num)
                    start = num - 1;
                if (end >= num)
                    end = num - 1;
                if (start >= 0 && end >= 0)
                {
                    if (start > end)
                    {
                        int tmp = start;
                        start = end;
                        end = tmp;
                    }
                }
                else if (start != -2 || end != -2)
                {
                    end = -1;
                    start = -1;
                }
                r.firstSheet = (short) start;
                r.lastSheet = (short) end;
            }
        }

        int k = evalList.size();
        do
        {
            if (k-- <= 0)
                break;
            WatchedFormula ev = (WatchedFormula) evalList.get(k);
            ev.rebind(this);
        }
        while (true);
        schedule();
        listsDirty = false;
    }


    /**
     * Flush and shallow sweep with every Throwable discarded.
     */
    public void resetQuietly()
    {
        try
        {
            flushAll();
            collectUnused(false, false);
        }
        catch (Throwable e)
        {
        }
    }


    /**
     * Mark-and-sweep over the shared tables: every table is marked unused, each book marks what
     * its formulas reference, and the tables are compacted, with lists pointed at by surviving
     * sheet ranges flagged used first. deep lets checkInterrupted abort between books. Returns
     * true when the name cache, list table or range table shrank; a rule list that shrinks
     * triggers the matching slot rebind.
     */
    public boolean collectUnused(boolean deep, boolean kill_last) throws InterruptedException
    {
        boolean result;
        // Pools, the cell iterator and rewrite references are dropped first; each is recreated on
        // demand.
        cellIter = null;
        refSheet = null;
        targetSheet = null;
        chainCur = null;
        chainHead = null;
        parserPool = null;
        evalPool = null;
        iterPool = null;
        textBuffers = null;
        result = false;
        int namePre = nameCache.size();
        int listPre = listEntries.size();
        int rangePre = refEntries.size();
        nameCache.markAllUnused();
        listEntries.markAllUnused();
        refEntries.markAllUnused();
        slotA.markAllUnused();
        slotB.markAllUnused();
        slotC.markAllUnused();
        extList.markAllUnused();
        evalList.markAllUnused();
        ruleA.markAllUnused();
        ruleB.markAllUnused();
        ruleC.markAllUnused();
        int s = 0;
        do
        {
            if (s >= books.size())
                break;
            if (deep)
                engine.checkInterrupted();
            Book sheet = books.get(s);
            sheet.markReferences(true, false, null, true, true, deep, (short) 0);
            s++;
        }
        while (true);
        if (deep)
            engine.checkInterrupted();
        evalList.compact(0);
        extList.compact(0);
        slotC.compact(0);
        slotB.compact(0);
        slotA.compact(0);
        refEntries.compact(0);
        // Ranges are compacted before lists, so each list a surviving range points at is flagged
        // used in addition to whatever the marking pass flagged.
        int r = sheetCount();
        do
        {
            if (r-- <= 0)
                break;
            ExternalBook col = getSheetRange(r).book;
            col.setUsedIndexFlag();
        }
        while (true);
        listEntries.compact(0);
        int c = columnCount();
        do
        {
            if (c-- <= 0)
                break;
            ExternalBook lst = getList(c);
            lst.entries.compact(0);
        }
        while (true);
        nameCache.sweep();
        result = namePre != nameCache.size() ||
                listPre != listEntries.size() ||
                rangePre != refEntries.size();
        int ax1Pre = ruleA.size();
        int ax2Pre = ruleB.size();
        int ax3Pre = ruleC.size();
        // The rule lists were marked unused with the others, before the marking pass. finishCompact
        // runs even if compacting throws, and a change in size rebinds the matching slot sets.
        try
        {
            ruleA.compact(0);
            ruleB.compact(0);
            ruleC.compact(0);
        }
        finally
        {
            ruleA.finishCompact();
            ruleB.finishCompact();
            ruleC.finishCompact();
            if (ax1Pre != ruleA.size())
                markColChanged();
            if (ax2Pre != ruleB.size())
                markRowChanged();
            if (ax3Pre != ruleC.size())
                markMergeChanged();
        }
        // queued is cleared only after a complete sweep; an interruption leaves it set, so
        // calcWhenEnabled runs the sweep again.
        engine.recalcFinished();
        queued = false;
        return result;
    }


    CellIterator cellIterator()
    {
        if (cellIter == null)
            cellIter = new CellIterator(books);
        return cellIter;
    }


    FormulaParser acquireParser(Book book, Sheet tc, int row, int col)
    {
        FormulaParser c1;
        c1 = parserPool;
        if (c1 != null)
        {
            parserPool = c1.nextFree;
            c1.nextFree = null;
        } else
        {
            c1 = new FormulaParser(this);
        }
        c1.reset(book, tc, null, row, col);
        return c1;
    }

    FormulaParser acquireParserEy(Book book, EvalContext context)
    {
        FormulaParser c1;
        c1 = parserPool;
        if (c1 != null)
        {
            parserPool = c1.nextFree;
            c1.nextFree = null;
        } else
        {
            c1 = new FormulaParser(this);
        }
        c1.reset(book, null, null, 0, 0);
        c1.context = context;
        return c1;
    }


    void releaseCalc(FormulaParser calc)
    {
        calc.nextFree = parserPool;
        parserPool = calc;
    }


    /**
     * The evaluator is bound to the book's calculator on each use; releaseEvaluator resets it
     * before pooling.
     */
    Evaluator acquireEval(BookCalculator calc)
    {
        Evaluator e1;
        e1 = evalPool;
        if (e1 != null)
        {
            evalPool = e1.nextFree;
            e1.nextFree = null;
        } else
        {
            e1 = new Evaluator(this);
        }
        e1.calculator = calc;
        return e1;
    }


    void releaseEvaluator(Evaluator ev)
    {
        ev.reset();
        ev.nextFree = evalPool;
        evalPool = ev;
    }


    /**
     * The 128 text builders are created once and shared by every writer made here.
     */
    FormulaWriter acquireIter(Book targetSheet, Sheet currentBook,
                              Formula expr, int row, int col)
    {
        FormulaWriter iter;
        if (textBuffers == null)
        {
            int nCap = 128;
            TextBuilder[] ns = new TextBuilder[nCap];
            for (int i = 0; i < nCap; i++)
                ns[i] = new TextBuilder();

            textBuffers = ns;
        }

        {
            iter = iterPool;
            if (iter != null)
            {
                iterPool = iter.nextFree;
                iter.nextFree = null;
            } else
            {
                iter = new FormulaWriter(this, textBuffers);
            }
            iter.reset(targetSheet, currentBook, expr, row, col);
            return iter;
        }
    }

    public final SheetRange getSheetRange(int i)
    {
        return (SheetRange) refEntries.get(i);
    }


    public final int sheetCount()
    {
        return refEntries.size();
    }


    /**
     * Finds or adds the list for ss with tsOwner as a user, then the range on that list.
     */
    SheetRange findOrAddRange(Book ss, int sr, int er, Book tsOwner)
    {
        return addRange(findOrAddList(ss, false, null, tsOwner), sr, er);
    }


    /**
     * Linear search for an equal list, first and last triple; found or new, the entry's position
     * is stored with setLegacyNewIndex.
     */
    SheetRange addRange(ExternalBook list, int sr, int er)
    {
        int i = 0;
        do
        {
            if (i >= refEntries.size())
                break;
            SheetRange r = getSheetRange(i);
            if (r.book == list && r.firstSheet == sr && r.lastSheet == er)
            {
                r.setLegacyNewIndex(i);
                return r;
            }
            i++;
        }
        while (true);
        SheetRange nr = new SheetRange(list, sr, er);
        nr.setLegacyNewIndex(refEntries.size());
        refEntries.addOrFind(nr);
        return nr;
    }


    SheetRange findRange(ExternalBook ls, int sr, int er)
    {
        int i = 0;
        do
        {
            if (i >= refEntries.size())
                break;
            SheetRange r = getSheetRange(i);
            if (r.book == ls && r.firstSheet == sr && r.lastSheet == er)
                return r;
            i++;
        }
        while (true);
        return null;
    }


    public final int columnCount()
    {
        return listEntries.size();
    }


    public final ExternalBook getList(int i)
    {
        return (ExternalBook) listEntries.get(i);
    }


    /**
     * Finds a list matching ss and adds tsOwner as a user; a new user or a new list sets
     * listsDirty, and a new list is named after ss, or after name when ss is null.
     */
    ExternalBook findOrAddList(Book ss, boolean anon, String name, Book tsOwner)
    {
        int i = 0;
        do
        {
            if (i >= listEntries.size())
                break;
            ExternalBook list = getList(i);
            if (list.matches(ss, anon, name))
            {
                list.setLegacyNewIndex(i);
                if (list.addUser(tsOwner))
                    listsDirty = true;
                return list;
            }
            i++;
        }
        while (true);
        ExternalBook list = new ExternalBook(this);
        list.book = ss;
        list.anonymous = anon;
        list.setName(ss == null ? name : ss.getName());
        list.setLegacyNewIndex(listEntries.size());
        list.addUser(tsOwner);
        listEntries.addOrFind(list);
        listsDirty = true;
        return list;
    }


    ExternalBook findListFor(Book ss)
    {
        int i = 0;
        do
        {
            if (i >= listEntries.size())
                break;
            ExternalBook list = getList(i);
            if (list.matches(ss, false, null))
                return list;
            i++;
        }
        while (true);
        return null;
    }


    /**
     * Binds every slot set in rules against each rule in sheets, then schedules a run.
     */
    protected void bindSlots(IndexedList rules, IndexedList sheets)
    {
        int i = rules.size();
        do
        {
            if (i-- <= 0)
                break;
            SlotSet rs = (SlotSet) rules.get(i);
            bindOne(rs, sheets);
        }
        while (true);
        schedule();
    }


    /**
     * bindings is reused when long enough, otherwise reallocated to the rule count; entry i is
     * rule i bound to the set's key, and a longer existing array keeps its extra entries.
     */
    protected void bindOne(SlotSet rs, IndexedList sheets)
    {
        int i = sheets.size();
        if (rs.bindings == null || rs.bindings.length < i)
            rs.bindings = new SlotBinding[i];
        do
        {
            if (i-- <= 0)
                break;
            SlotRule entry = (SlotRule) sheets.get(i);
            rs.bindings[i] = entry.bind(rs.key);
        }
        while (true);
    }


    /**
     * Interning keeps one shared instance for each distinct chain.
     */
    Formula adjustChain(Formula e)
    {
        return nameCache.intern(e);
    }


    /**
     * The pool starts with one builder and a new one is made whenever the list is empty, so nested
     * calls each get their own.
     */
    public FormulaBuilder freeContext()
    {
        if (ctxPool == null)
            ctxPool = new FormulaBuilder(this);
        FormulaBuilder ctx;
        ctx = ctxPool;
        ctxPool = ctx.next;
        ctx.next = null;
        return ctx;
    }


    public void attachContext(FormulaBuilder ctx)
    {
        ctx.next = ctxPool;
        ctxPool = ctx;
    }


    /**
     * Interning returns an equal watch already in evalList instead of the new one.
     */
    public FormulaWatch openCellKey(Sheet targetBook, FormulaExpr expr,
                                    boolean recalc, boolean force) throws RangeException, ReferenceException
    {
        return (WatchedFormula) evalList.intern(new WatchedFormula(this, targetBook, expr, recalc, force));
    }


    public FormulaWatch openNamedRange(Book refSheet,
                                       String name, Area ref)
    {
        WatchedFormula e = (WatchedFormula) evalList.intern(new WatchedFormula(this, ref.getFirstRow(), ref.getFirstCol(), ref.getLastRow(), ref.getLastCol(),
                false));
        e.bindName(this, refSheet, null, null, name);
        return e;
    }


    public RangeView newRangeView(Book book)
    {
        return BookRangeView.create(book);
    }


    public RangeView newRangeView(Book book, CellSelection range)
    {
        return BookRangeView.create(book, range);
    }

    /**
     * Letters, underscore (95) and backslash (92), plus the codes -4 and -3, may start a name.
     */
    public final boolean isNameStart(CharClass names, short ch)
    {
        return names.isLetter(ch) ||
                ch == 95 ||
                ch == 92 ||
                ch == -4 ||
                ch == -3;
    }


    /**
     * Inside a name, digits, period (46), question mark (63) and the CharClass extras are also
     * allowed.
     */
    public final boolean isNameChar(CharClass names, short ch)
    {
        return names.isLetterOrDigit(ch) ||
                ch == 95 ||
                ch == 46 ||
                ch == 92 ||
                ch == 63 ||
                ch == -4 ||
                ch == -3 ||
                names.isNameExtra(ch);
    }


    public FormulaTree newFormulaTree()
    {
        return new FormulaTreeImpl();
    }


    /**
     * Drives every rewrite pass: first each formula cell the iterator yields, then for each open
     * book the visitor accepts its defined names, its records when wantsSheet is true, and for
     * each accepted sheet its grid, conditional formats and sheet-object formulas. Each rewriteFor
     * result that differs from the chain passed in is stored in its place.
     */
    private void walkCells(CellVisitor visitor)
    {
        CellIterator cells = cellIterator();
        if (cells.first())
        {
            do
            {
                CellFormula detail = (CellFormula) cells.current();
                int cat = detail.getCategory();
                int ty = detail.getType();
                if (cat == 172 && ty == 14)
                {
                    int marker = ty;
                }
                else if (cat == 171 && ty == 14)
                {
                    int marker = ty;
                }
                if (visitor.acceptsCell(detail))
                {
                    visitor.visitCell(cells, detail);
                    Formula value = detail.formula;
                    // Array formulas share one chain across their cells, so only the cell with no
                    // neighbour above or to the left holding that chain is rewritten.
                    boolean isArray = value.isArrayFormula();
                    if (isArray)
                    {
                        // an array formula is handled once, at its top-left cell
                        int row = cells.getRow();
                        int col = cells.getCol();
                        if (row > 0)
                        {
                            FormulaCell nb = cells.getSheet().getCell(row - 1, col);
                            if (nb != null && nb.getFormula() == value)
                                continue;
                        }
                        if (col > 0)
                        {
                            FormulaCell nb = cells.getSheet().getCell(row, col - 1);
                            if (nb != null && nb.getFormula() == value)
                                continue;
                        }
                    }
                    // Recomputed per cell from the position the visitor last recorded.
                    chainFlag = cells.getBook() == refSheet && cells.getSheetIndex() >= sLo && cells.getSheetIndex() <= sHi && inTargetRows(curRow, curCol);
                    Formula rewritten = visitor.rewriteFor(detail.sheet, value);
                    if (rewritten != value)
                    {
                        // The rewritten chain goes to every cell of the array area given by its
                        // first token, each stamped with the book's current change stamp.
                        int bits = cells.getBook().calc.getChangeStamp();
                        if (isArray)
                        {
                            ArrayToken r = (ArrayToken) rewritten.first;
                            for (int rr = r.firstRow; rr <= r.lastRow; rr++)
                                for (int cc = r.firstCol; cc <= r.lastCol; cc++)
                                {
                                    CellFormula d2 = (CellFormula) cells.getSheet().getCell(rr, cc);
                                    d2.formula = rewritten;
                                    d2.setChangeStamp(bits);
                                }

                        }
                        else
                        {
                            detail.formula = rewritten;
                            detail.setChangeStamp(bits);
                        }
                    }
                }
            }
            while (cells.next());
        }
        BookSet cells2 = books;
        for (int j = 0; j < cells2.size(); j++)
        {
            Book sheet = cells2.get(j);
            if (!sheet.closed && visitor.acceptsSheet(sheet))
            {
                visitor.beginSheet();
                // Names and records are rewritten with sheetDone true, so their relative parts
                // stay unchanged.
                sheetDone = true;
                int b = sheet.getNameCount();
                while (b-- > 0)
                {
                    DefinedName fc = sheet.getDefinedName(b);
                    if (visitor.acceptsFormula(fc))
                    {
                        Formula expr = (Formula) fc.getFormula();
                        if (expr != null)
                        {
                            // Pointing the iterator at the name's scope sheet makes adjustRange
                            // treat sheetless references as being on that sheet.
                            cellIter.setSheet(fc.scopeSheet);
                            Formula e2 = visitor.rewriteFor(null, expr);
                            if (e2 != expr)
                                fc.formula = e2;
                        }
                    }
                }
                cellIter.rewind();
                if (visitor.wantsSheet(sheet))
                {
                    int i = sheet.getRecordCount();
                    while (i-- > 0)
                    {
                        CellRecord ns = sheet.getRecord(i);
                        Formula expr = (Formula) ns.formula;
                        if (expr != null)
                        {
                            Formula e2 = visitor.rewriteFor(null, expr);
                            if (e2 != expr)
                                ns.formula = e2;
                        }
                    }
                }
                visitor.endSheet();
                b = sheet.getSheetCount();
                while (b-- > 0)
                {
                    Sheet tc = sheet.getSheet(b);
                    if (!visitor.acceptsGrid(tc))
                        continue;
                    sheetDone = true;
                    // visitGrid runs only for visitors that skip the book-level record loop.
                    if (!visitor.wantsSheet(sheet))
                        visitor.visitGrid(tc);
                    visitor.processGrid(sheet, tc);
                    // Sheet-object formulas are rewritten with sheetDone false, so their relative
                    // parts can move.
                    sheetDone = false;
                    for (int i = 0; i < tc.objects.size(); i++)
                    {
                        SheetObject cb = (SheetObject) tc.objects.get(i);
                        if (cb == null)
                            continue;
                        FormulaList items = cb.formulas;
                        int k = items.size();
                        while (k-- > 0)
                        {
                            Formula item = (Formula) items.getFormula(k);
                            Formula item2 = visitor.rewriteFor(tc, item);
                            if (item2 != item)
                                items.getItem(k).setFormula(item2);
                        }
                    }
                }
            }
        }
        // endSheet runs once more after all books, then finish.
        visitor.endSheet();
        visitor.finish();
    }

    public ExternalBook newCellList()
    {
        return new ExternalBook(this);
    }


    /**
     * Adds template to the table or finds an equal entry; when an equal one already existed, each
     * template sheet records the index of the same-named sheet in that entry.
     */
    public ExternalBook registerList(ExternalBook template, Book ss)
    {
        ExternalBook old = template;

        int idx = listEntries.addOrFind(old);
        old.setLegacyNewIndex(idx);
        ExternalBook nw = getList(idx);
        nw.addUser(ss);
        if (nw != old)
        {
            for (int i = 0; i < old.getSheetCount(); i++)
            {
                ExternalSheet piece = old.getSheet(i);
                piece.setLegacyNewIndex(nw.indexOfSheet(piece.name));
            }

        }
        markListsDirty();
        return nw;
    }


    /**
     * Compares names through parsed buffers with namesEqual; both buffers are released on every
     * return path.
     */
    public ExternalBook findListByName(String name)
    {
        TextBuffer knownExp = engine.parse(name);
        for (int i = 0; i < listEntries.size(); i++)
        {
            ExternalBook list = getList(i);
            TextBuffer scanExp = engine.parse(list.getName());
            if (Book.namesEqual(knownExp, scanExp, false))
            {
                engine.release(scanExp);
                engine.release(knownExp);
                return list;
            }
            engine.release(scanExp);
        }
        engine.release(knownExp);
        return null;
    }

    public ExternalBook listAtIndex(int listIndex)
    {
        return getList(listIndex);
    }

    /**
     * Moves the list for ref to index 0, creating it if absent, and flags it used.
     */
    public void ensureSheetList(Book ref)
    {
        int listIdx = -1;
        int num = listEntries.size();
        for (int i = 0; i < num; i++)
        {
            ExternalBook list = getList(i);
            if (ref != list.getLinkedBook())
                continue;
            listIdx = i;
            break;
        }

        if (listIdx == -1)
        {
            ExternalBook newList = new ExternalBook(this);
            newList.book = ref;
            newList.setUsedIndexFlag();
            listEntries.insert(newList, 0);
        }
        else
        {
            ExternalBook list = (ExternalBook) listEntries.get(listIdx);
            listEntries.remove(list);
            listEntries.insert(list, 0);
            list.setUsedIndexFlag();
        }
    }

    /**
     * Hooks walkCells calls: the accept tests filter cells, books, names and sheets, rewriteFor
     * returns the rewritten chain, and the remaining hooks bracket books and sheets or run at the
     * end.
     */
    private abstract class CellVisitor
    {
        abstract boolean acceptsCell(CellFormula celllink);
        abstract void visitCell(CellIterator cells, CellFormula celllink);
        abstract Formula rewriteFor(Sheet book, Formula expr);
        abstract boolean acceptsSheet(Book book);
        abstract void beginSheet();
        abstract boolean acceptsFormula(DefinedName fmt);
        abstract boolean wantsSheet(Book book);
        abstract void endSheet();
        abstract boolean acceptsGrid(Sheet book);
        abstract void visitGrid(Sheet book);
        abstract void processGrid(Book book, Sheet book2);
        abstract void finish();
    }
}
