/*
 * Recursive-descent parser that turns formula text into a postfix token list through a
 * FormulaEmitter, then optionally checks that the result has an allowed reference shape. parse
 * decodes the flag bits into mode fields, reads the first token with nextToken and calls
 * parseLevel(9), which descends through operator precedence levels down to parseOperand. nextToken
 * acts as the lexer: it stores the token code in token and leaves its data in shared fields
 * (cellRect, refFlags, refRange, literalBuffer, nameRef, nameRefHolder, currentFunc, nameToken),
 * which parseOperand and parseFunction read right away. Because all of this is instance state, one
 * parser handles one formula at a time, and each consumer must run before the next nextToken call
 * overwrites it. finishParse applies the shape check selected by the low flag bits, evaluating the
 * formula when needed.
 */
package com.selnotia.formula;

import com.selnotia.ss.AddinTokenTable;
import com.selnotia.ss.AreaList;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellRect;
import com.selnotia.ss.DefinedName;
import com.selnotia.ss.FormulaException;
import com.selnotia.ss.RefParser;
import com.selnotia.ss.Sheet;
import com.selnotia.ss.TableCache;
import com.selnotia.ss.TableInfo;
import com.selnotia.ss.Workbook;
import com.selnotia.util.ArrayLiteral;
import com.selnotia.util.CharTable;
import com.selnotia.util.ErrorCodes;
import com.selnotia.util.FormatRecord;
import com.selnotia.util.FuncName;
import com.selnotia.util.Lexer;
import com.selnotia.util.LiteralValue;
import com.selnotia.util.NameException;
import com.selnotia.util.Separator;
import com.selnotia.util.StringBuf;
import com.selnotia.util.StringUtil;
import com.selnotia.util.SyntaxOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 公式解析.
 *
 */
class FormulaParser extends FormulaBase {

    /**
     * Flag word given to parse; its low 11 bits (0x7ff) select which result shapes finishParse
     * accepts, and the higher bits set the mode booleans below.
     */
    int flags;
    /**
     * Set in parse: arrayMode from bit 0x4000, allowNames from 0x1000 and useArrayType from 0x2000
     * (8192).
     */
    boolean arrayMode, allowNames, useArrayType;
    /**
     * Set in parse: sheetScoped from 0x100000, absoluteRefs from 0x200000, sheetRefAllowed from
     * 0x10000 and allowIntersect from 0x40000; allowIntersect is what enables '#' literals in
     * nextToken.
     */
    boolean sheetScoped, sheetRefAllowed, absoluteRefs, allowIntersect;
    /**
     * Value class expected for the argument being parsed (32, 64 or 96); adjustType reads it, and
     * parseFunction saves and restores it around each call.
     */
    short argType;
    boolean argSpecial;
    /**
     * Code of the current token, written by nextToken and its helpers and passed through
     * adjustType before use.
     */
    short token;

    /**
     * Number of function calls currently open; nextToken turns argSeparator into the separator
     * token 16387 only while this is nonzero, and parentheses zero it for their contents.
     */
    int nestDepth;
    /**
     * Operator found by matchNameEntry, or Operator.forCode(15) when nextToken treats a blank as
     * an operator; parseLevel reads its precedence, prefix and postfix flags.
     */
    Operator nameToken;
    /**
     * Function matched for the current call token; parseFunction restores it on exit because
     * nested calls overwrite it.
     */
    FunctionDef currentFunc;
    /**
     * Sheet span from parseSheetRef, kept so that sheetIndex1 is never greater than sheetIndex2;
     * -1 marks an explicit book with no matching sheet, and -2 marks a whole open book.
     */
    int sheetIndex1, sheetIndex2;
    /**
     * First error code passed to raiseError; later errors in the same parse do not overwrite it.
     */
    short errorCode;
    SheetRangeRef refRange;
    /**
     * Format index from the first referenced cell that has one, or from the current function's
     * numberFormat; -1 means none, and parse copies it to pCellFound[0].
     */
    short cellResult;
    boolean cellFound;
    DefinedName nameRef;
    ExternName nameRefHolder;
    PendingRef pendingRef;

    CellRect cellRect;
    Lexer lexer;
    CharTable charTable;
    StringBuf nameBuffer;
    LiteralValue literalBuffer;
    RefParser refFlags;
    Recalculator recalc;
    FormulaEmitter emitter;
    SyntaxOptions options;
    FunctionTable funcTable;
    Separator argSeparator, rowSeparator, colSeparator;
    char[] nameTerminators;
    /**
     * Value class of the last emitted operand or operator (32, 64, 96 or the function's return
     * type).
     */
    int argAlign;
    AddinTokenTable addinNames;
    /**
     * Array context for adjustType: it stays 0 when useArrayType is set; otherwise it starts at 1,
     * parseLevel raises 1 to 2 while an operand is parsed, and aggregate function arguments reset
     * it to 1.
     */
    int arrayLevel;
    boolean argAggregate;
    FormulaParser parent;
    boolean negated;
    TableCache nameCache;
    /**
     * When set, parseRange uses refFlags.parseAt with the current cell and the wider row and
     * column masks.
     */
    boolean extended = false;

    /**
     * Allocates the reusable buffers once per parser; charTable is taken from the lexer so both
     * classify characters the same way.
     */
    FormulaParser(Recalculator recalc) {
        this.recalc = recalc;
        cellRect = new CellRect();
        lexer = new Lexer(this.recalc.context);
        charTable = lexer.charTable;
        nameBuffer = new StringBuf();
        literalBuffer = new LiteralValue();
        refFlags = new RefParser();
    }

    /**
     * Records only the first error code, then always throws a SYNTAX FormulaException, so control
     * never returns to the caller after this call.
     */
    void raiseError(short error) throws FormulaException {
        if (errorCode == 0)
            errorCode = error;
        throw new FormulaException(FormulaException.SYNTAX);
    }

    /**
     * Gathers the tables of every sheet into one list and a shared column-name map; nameCache
     * stays null when no table exists, which makes nextToken skip parseStructuredRef. A null
     * workbook returns before nameCache is touched, so it keeps its earlier value.
     */
    void buildNameCache() {
        if (workbook == null) {
            return;
        }
        nameCache = null;
        int nCount = workbook.sheetCount();
        ArrayList tableLs = new ArrayList();
        HashMap colNames = new HashMap();
        for (int i = 0; i < nCount; i++) {
            workbook.sheetAt(i).getTables().collect(tableLs, colNames);
        }
        if (tableLs.size() > 0) {
            nameCache = new TableCache(tableLs, colNames);
        }
    }

    /**
     * Every operator goes through here with getFlags(), which is 0.
     */
    void emitNameToken(Operator nameToken) {
        emitter.emitOperator(nameToken, getFlags());
    }

    /**
     * Resets all parse state, parses the whole text into a new emitter and returns finishParse's
     * result; the finally block runs whether parsing succeeds or throws.
     */
    ParsedFormula parse(Lexer expr, int flags, short[] pCellFound, SyntaxOptions RefSyntax) throws FormulaException {
        // The special value -12288 becomes 12288, which is 0x2000 | 0x1000 (useArrayType and
        // allowNames), and sets negated, which lets an unterminated string end at the end of the
        // input instead of raising error 5.
        if (flags == -12288) {
            flags = -flags;
            negated = true;
        } else {
            negated = false;
        }
        this.flags = flags;
        // A new emitter for each call; the finally block hands it to recalc.attachContext unless
        // finishParse has already done so and set it to null.
        emitter = recalc.newEmitter();

        try {
            buildNameCache();
            cellFound = false;
            cellResult = -1;

            arrayMode = (flags & 0x4000) != 0;
            emitter.setArrayMode(arrayMode);
            errorCode = 0;
            lexer.reset(expr);
            boolean extendedPrecedence = (flags & 8192) != 0;
            useArrayType = extendedPrecedence;
            sheetScoped = (flags & 1048576) != 0;
            absoluteRefs = (flags & 2097152) != 0;
            sheetRefAllowed = (flags & 65536) != 0;
            // At top level an operand is expected as class 64 in useArrayType mode and class 32
            // otherwise; parseFunction changes this for each argument.
            argType = useArrayType ? (short) 64 : (short) 32;
            allowNames = (flags & 0x1000) != 0;
            argSpecial = false;
            allowIntersect = (flags & 262144) != 0;
            argAggregate = !useArrayType;
            arrayLevel = useArrayType ? 0 : 1;

            options = RefSyntax;
            // With no language code, commas separate arguments and items within an array row and a
            // semicolon ends an array row; otherwise all separators come from the SyntaxOptions.
            if (StringUtil.isEmpty((RefSyntax.languageCode))) {
                argSeparator = rowSeparator = new Separator(recalc.context, RefSyntax.locale, ',');
                colSeparator = new Separator(recalc.context, RefSyntax.locale, ';');
                nameTerminators = new char[]{','};
            } else {
                argSeparator = options.argSeparator;
                nameTerminators = options.nameTerminators;
                rowSeparator = options.rowSeparator;
                colSeparator = options.colSeparator;
            }
            funcTable = FunctionTable.forLocale(recalc.context, RefSyntax.locale);

            // At depth 0 a comma is not an argument separator, so nextToken gives it to
            // matchNameEntry, where operator code 16 matches nameTerminators.
            nestDepth = 0;
            if (!nextToken((short) 0))
                throw new FormulaException(FormulaException.SYNTAX);
            parseLevel(9);
            // parseLevel stops at the first token it cannot use; anything other than the
            // end-of-input token 16393 at that point is leftover text and a syntax error.
            if (token != 16393)
                throw new FormulaException(FormulaException.SYNTAX);
            // Bit 0x8000 asks the emitter to optimize the token list before the shape check.
            if ((flags & 0x8000) != 0)
                emitter.optimize();
            return finishParse();
        } finally {
            if (emitter != null)
                recalc.attachContext(emitter);
            emitter = null;
            // pCellFound gets cellResult even when parsing throws, so callers always receive -1 or
            // a format index.
            if (pCellFound != null)
                pCellFound[0] = cellResult;
        }
    }

    /**
     * Returns the list unchanged when no shape bits are set, or when a quick structural check
     * proves the shape; otherwise it evaluates the formula and rebuilds it from the evaluated
     * bounds. Bits 1, 2 and 4 accept a single cell, bits 2 and 4 an area, bit 4 a multi-area, bit
     * 8 a name and bit 16 a class-32 operand. With flags 2, for example, a cell or an area passes
     * and a multi-area ends in INVALID_REF.
     */
    private ParsedFormula finishParse() throws FormulaException {
        ParsedFormula formula = (ParsedFormula) emitter.getResult();
        if ((flags & 0x7ff) == 0) {
            return formula;
        }
        // A leading reference is followed in postfix order as ref, ref, 16, ref, 16…; if the list
        // is exactly that chain it is evaluated once to learn its shape, and bit 0x800 skips this
        // walk.
        if (formula.head.isReference() && (flags & 0x800) == 0) {
            FormulaToken x = formula.head.next;
            do {
                if (x == null) {
                    EvalResult r = (EvalResult) recalc.evaluate(formula, sheet, baseRow(), baseCol(), false);
                    if (r.isCell()) {
                        if ((flags & 7) != 0)
                            return formula;
                    } else if (r.isArea() || r.isAreaSet()) {
                        if ((flags & 6) != 0)
                            return formula;
                    } else if (r.isMultiArea()) {
                        if ((flags & 4) != 0)
                            return formula;
                    }
                    break;
                }
                if (!x.isReference())
                    break;
                FormulaToken next = x.next;
                if (next == null || next.code != 16)
                    break;
                x = next.next;
            } while (true);
        } else if (formula.head.next == null && formula.head.isOperand()) {
            if (formula.head.isCellRef()) {
                if ((flags & 7) != 0)
                    return formula;
            } else if (formula.head.isAreaRef()) {
                if ((flags & 6) != 0)
                    return formula;
            } else if (formula.head.valueClass() == 32) {
                if ((flags & 16) != 0)
                    return formula;
            } else if (formula.isNameRef()) {
                if ((flags & 8) != 0)
                    return formula;
            }
        } else if (formula.head.isOperand() && (flags & 4) != 0) {
            FormulaToken x = formula.head.next;
            do {
                if (x == null)
                    return formula;
                if (!x.isOperand())
                    break;
                x = x.next;
                if (x == null || !x.isOperand())
                    break;
                x = x.next;
            } while (true);
        }

        // The emitter is handed off here and set to null so the finally block in parse does not
        // attach it a second time.
        recalc.attachContext(emitter);
        emitter = null;
        EvalResult r = (EvalResult) recalc.evaluate(formula, sheet, baseRow(), baseCol(), false);
        if (r.isCell()) {
            if ((flags & 7) != 0) {
                r.getBounds(cellRect);
                // The result is rebuilt from the tokens and the evaluated bounds rather than from
                // the parsed list, so a cell that is reached indirectly is returned as a plain
                // reference.
                return (ParsedFormula) recalc.rebuild(r.getTokens(), workbook, cellRect);
            }
        } else if (r.isArea() || r.isAreaSet()) {
            if ((flags & 6) != 0) {
                r.getBounds(cellRect);
                return (ParsedFormula) recalc.rebuild(r.getTokens(), workbook, cellRect);
            }
        } else if (r.isMultiArea()) {
            if ((flags & 4) != 0) {
                AreaList p = r.getAreas();
                return (ParsedFormula) recalc.rebuildAreas(r.getTokens(), workbook, p);
            }
        }
        throw new FormulaException(ErrorCodes.INVALID_REF);
    }

    /**
     * Reads the token after an operator, which must start an operand; a ')' or an argument
     * separator there raises error 1.
     */
    void expectCloseParen() throws FormulaException {
        nextToken((short) 0);
        if ((token == 16386) || (token == 16387))
            raiseError((short) 1);
    }

    /**
     * Precedence climbing from level 9 down to 0, where level 0 is a single operand, so tokens
     * come out in postfix order. A prefix operator at this level reads its operand at the same
     * level, so prefixes can repeat. A binary operator parses its right side one level lower and
     * loops, so it is left-associative: for 1-2-3 the output is 1 2 - 3 -. A postfix operator is
     * emitted at once and the next token is read in operator mode.
     */
    void parseLevel(int Opr) throws FormulaException {
        if (((token == 16388) && (Opr == nameToken.precedence)) && nameToken.prefix) {
            Operator opname = nameToken;
            expectCloseParen();
            parseLevel(Opr);
            emitNameToken(opname);
            argAlign = opname.returnsValue ? 32 : 64;
        } else {
            if (Opr > 0) {
                parseLevel(Opr - 1);
            } else {
                int savedLevel = arrayLevel;
                // While an operand is parsed, arrayLevel 1 becomes 2 and 0 stays 0; the saved
                // value is restored afterwards so the context does not leak to sibling operands.
                arrayLevel = arrayLevel == 0 ? 0 : 2;
                parseOperand();
                arrayLevel = savedLevel;
            }
            while ((token == 16388) && (Opr == nameToken.precedence)) {
                Operator op1 = nameToken;
                if (op1.postfix) {
                    emitNameToken(op1);
                    argAlign = op1.returnsValue ? 32 : 64;
                    nextToken((short) 1);
                } else {
                    int savedLevel = arrayLevel;
                    arrayLevel = arrayLevel == 0 ? 0 : 2;
                    expectCloseParen();
                    if (Opr > 0)
                        parseLevel(Opr - 1);
                    else
                        parseOperand();
                    arrayLevel = savedLevel;
                    emitNameToken(op1);
                    argAlign = op1.returnsValue ? 32 : 64;
                }
            }
        }
    }

    /**
     * Returns 0, so every token the emitter creates is given the flags value 0.
     */
    int getFlags() {
        return 0;
    }

    /**
     * Only the first reference with a format counts, because cellFound then blocks later calls.
     * Relative parts are stored as offsets, so the base is added back and the sum is wrapped with
     * the same masks parseRange uses: with base row 10 and a stored offset of 0xFFFFF, (10 +
     * 0xFFFFF) & 0xFFFFF gives row 9.
     */
    void resolveCell(Sheet sheet) {
        if (sheet != null && !cellFound) {
            Cell cell = sheet.getCell(refFlags.isRow1Relative() ? baseRow() + cellRect.row1() & 0xFFFFF : cellRect.row1(),
                    refFlags.isCol1Relative() ? baseCol() + cellRect.col1() & 0x3FFF : cellRect.col1());
            if (cell != null) {
                FormatRecord e = cell.getFormat();
                // The cell's format is turned into its index in the sheet's format table; a
                // negative index leaves cellFound false, so a later reference can still supply
                // one.
                cellResult = (short) sheet.formatTable.indexOf(e);
                cellFound = cellResult >= 0;
            }
        }
    }

    /**
     * When no cell format has been found yet, the current function's numberFormat is used instead;
     * the values 18 and 19 are replaced by the workbook's date format index, requested with false
     * and true.
     */
    void resolveFuncResult() {
        if (currentFunc != null && cellResult < 0) {
            cellResult = currentFunc.numberFormat;
            switch (cellResult) {
                case 18:
                    cellResult = workbook.getSettings().dateFormats().formatIndex(false);
                    break;
                case 19:
                    cellResult = workbook.getSettings().dateFormats().formatIndex(true);
                    break;
            }
        }
    }

    /**
     * Emits one operand for the current token, then, unless the token was ')' or a separator,
     * reads the next token in operator mode. Codes below 16385 pass through normalizeToken before
     * they are matched, and codes at or above 16385 are structural tokens that are matched as they
     * stand.
     */
    void parseOperand() throws FormulaException {
        boolean advance = true;

        operand:
        switch (token >= 16385 ? token : normalizeToken(token)) {

            // String (23), parsed number (28), boolean (29) and special-value (31) tokens, all
            // held in literalBuffer by nextToken.
            case 23:
            case 28:
            case 29:
            case 31:
                emitter.emitLiteral(literalBuffer, getFlags());
                argAlign = 64;
                break;

            // Function tokens: the format fallback is taken from currentFunc before parseFunction
            // reads the argument list.
            case 33:
            case 34:
                resolveFuncResult();
                parseFunction();
                break;

            case 35:
                emitNameRef(false);
                argAlign = 32;
                break;

            // absoluteRefs clears every relative bit, so the reference is emitted fixed even
            // though parseRange stored relative parts as offsets.
            case 36:
                emitter.emitRef(cellRect.row1(), cellRect.col1(),
                        (!absoluteRefs && refFlags.isRow1Relative()), (!absoluteRefs && refFlags.isCol1Relative()),
                        token, getFlags());
                argAlign = 32;
                resolveCell(sheet);
                break;
            case 37:
                emitter.emitArea(cellRect.row1(), cellRect.col1(),
                        cellRect.row2(), cellRect.col2(),
                        (!absoluteRefs && refFlags.isRow1Relative()), (!absoluteRefs && refFlags.isCol1Relative()),
                        (!absoluteRefs && refFlags.isRow2Relative()), (!absoluteRefs && refFlags.isCol2Relative()),
                        token, getFlags());
                argAlign = 32;
                resolveCell(sheet);
                break;

            case 57:
                emitNameRef(true);
                argAlign = 32;
                break;

            case 58:
            case 60:
                emitter.emitRef3d(refRange, cellRect.row1(), cellRect.col1(),
                        (!absoluteRefs && refFlags.isRow1Relative()), (!absoluteRefs && refFlags.isCol1Relative()),
                        token, getFlags());
                argAlign = 32;
                // The referenced cell's format is looked up only when sheetIndex1 is a real sheet
                // of a loaded book, so the -1 and -2 markers and unloaded books are skipped.
                if (refRange.book.workbook != null && sheetIndex1 >= 0 && sheetIndex1 < refRange.book.workbook.sheetCount())
                    resolveCell(refRange.book.workbook.sheetAt(sheetIndex1));
                break;

            case 59:
                emitter.emitArea3d(refRange, cellRect.row1(), cellRect.col1(),
                        cellRect.row2(), cellRect.col2(),
                        (!absoluteRefs && refFlags.isRow1Relative()), (!absoluteRefs && refFlags.isCol1Relative()),
                        (!absoluteRefs && refFlags.isRow2Relative()), (!absoluteRefs && refFlags.isCol2Relative()),
                        token, getFlags());
                argAlign = 32;
                if (refRange.book.workbook != null && sheetIndex1 >= 0 && sheetIndex1 < refRange.book.workbook.sheetCount())
                    resolveCell(refRange.book.workbook.sheetAt(sheetIndex1));
                break;

            case 2176:
                emitter.emitAddinToken(token, addinNames.value(), getFlags());
                argAlign = 64;
                break;
            case 2464:
                emitter.emitPendingRef(pendingRef, token, getFlags());
                argAlign = 32;
                break;
            case 2688:
                argAlign = 64;
                break;

            // Structured table reference resolved by parseStructuredRef; the four relative flags
            // are fixed at 0, so every table reference is emitted absolute with type 59 and the
            // table parts taken from nameCache.
            case 6424: {
                int row1Rel = 0;
                int row2Rel = 0;
                int col1Rel = 0;
                int col2Rel = 0;
                int tableId = nameCache.tableId;
                int firstColumn = nameCache.firstColumn;
                int lastColumn = nameCache.lastColumn;
                int itemSpec = nameCache.itemSpec;
                int rowSpec = nameCache.rowSpec;
                emitter.emitTableRef(refRange, tableId, firstColumn, lastColumn, itemSpec, rowSpec,
                        cellRect.row1(), cellRect.col1(),
                        cellRect.row2(), cellRect.col2(),
                        (!absoluteRefs && row1Rel != 0), (!absoluteRefs && col1Rel != 0),
                        (!absoluteRefs && row2Rel != 0), (!absoluteRefs && col2Rel != 0),
                        (short) 59, getFlags());
                argAlign = 32;
                break;
            }

            case 16385: {
                // commas inside parentheses are not argument separators
                int savedDepth = nestDepth;
                // Saving and zeroing nestDepth makes a comma inside the parentheses count as an
                // operator, even within a function argument, until the closing parenthesis
                // restores the depth.
                nestDepth = 0;
                nextToken((short) 0);
                if (token == 16386)
                    raiseError((short) 1);	// open+close implies missing argument
                parseLevel(9);
                if (token != 16386)
                    raiseError((short) 2);
                emitter.emitParen();
                nestDepth = savedDepth;
                break;
            }

            // A ')' or a separator where an operand was expected emits nothing and stays as the
            // current token, so the caller decides whether it is an error.
            case 16386:
            case 16387:
                advance = false;
                break;

            // Array constant: elements must be literal tokens; an item followed by rowSeparator
            // stays in the same row, and colSeparator or '}' ends the row. With default
            // separators, {1,2;3,4} gives numCols 2 from the first row, the second row also
            // reaches 2, and '}' emits a 2×2 array; {1,2;3} raises error 1 because its rows differ
            // in length. An array constant is rejected with error 18 when addinNames is set.
            case 16392: {
                if (addinNames != null)
                    raiseError((short) 18);
                int rows = 0, cols = 0, numCols = 0;
                ArrayLiteral buffer = new ArrayLiteral();
                while (true) {
                    nextToken((short) 0);
                    switch (token) {
                        case 23:
                        case 28:
                        case 29:
                        case 31:
                            // The buffer grows only when a new row or column index is reached, so
                            // the first row sets its width.
                            if (rows >= buffer.rowCount() || cols >= buffer.columnCount())
                                buffer.resize(rows + 1, cols + 1);
                            buffer.cellAt(rows, cols).set(literalBuffer);
                            cols++;
                            lexer.skipWhitespace();
                            // The separator after each item is read straight from the lexer rather
                            // than through nextToken.
                            short nextChar = lexer.next();
                            if (nextChar != rowSeparator.ch) {
                                if (nextChar != colSeparator.ch && nextChar != '}') {
                                    raiseError((short) 1);
                                    continue;
                                }
                                // The first completed row fixes numCols, and every later row must
                                // match it.
                                if (rows++ == 0)
                                    numCols = cols;
                                else if (cols != numCols)
                                    raiseError((short) 1);
                                if (nextChar == '}') {
                                    emitter.emitArray(buffer, true, adjustType(currentFunc, (short) 64), getFlags());
                                    argAlign = 96;
                                    break operand;
                                }
                                cols = 0;
                            }
                            continue;
                        default:
                            raiseError((short) 1);
                            return;
                    }
                }
            }

            default:
                raiseError((short) 1);
                break;
        }
        // After an operand only an operator, ')', a separator or the end may follow, so mode 1 is
        // used, in which names and numbers are not matched.
        if (advance)
            nextToken((short) 1);
    }

    /**
     * Emits a workbook-local name token, an external name tied to a sheet range when either bound
     * is not -2, or an external name tied only to the book.
     */
    void emitNameRef(boolean extern) {
        if (!extern)
            emitter.addToken(new NameToken(nameRef, token, getFlags()), 1);
        else if (refRange != null && (refRange.firstSheet != -2 || refRange.lastSheet != -2))
            emitter.addToken(new ExternNameToken(refRange, nameRef, nameRefHolder, token, getFlags()), 1);
        else
            emitter.addToken(new ExternNameToken(refRange.book, nameRef, nameRefHolder, token, getFlags()), 1);
    }

    /**
     * True only when the name carries a function name that FunctionTable.lookup resolves.
     */
    boolean matchFunctionNameCheck(DefinedName name) {
        String fnc = name.getFunctionName();
        return fnc == null ? false : FunctionTable.lookup(fnc) != null;
    }

    /**
     * Parses the parenthesized argument list for currentFunc and emits a fixed-count or
     * variable-count function token. Function number 255 accepts any number of arguments, and a
     * name that resolves to a known function gets class-32 arguments. Each argument n+1 gets its
     * own argType, argSpecial, arrayLevel and argAggregate from the definition, and the outer
     * values are restored after it. For f(a,,b) with maxArgs 3: a is parsed, the second comma
     * yields a missing argument because 2 < 3, b is parsed, and ')' ends the list with nargs 3.
     */
    void parseFunction() throws FormulaException {
        FunctionDef func = currentFunc;

        boolean unknownOK = func.m_eFuncNum == 255;
        boolean nameRefFunc = (func.m_eFuncNum == 255) && (nameRef != null)
                && (nameRef.getFunctionName() != null) && matchFunctionNameCheck(nameRef);
        short funcnum = func.m_eFuncNum;
        short origToken;
        origToken = token;
        int nargs = 0;
        // Raising the depth makes commas inside this call argument separators.
        nestDepth++;
        short savedArgType = argType;
        if (addinNames != null && func.restricted)
            raiseError((short) 18);
        if (!nextToken((short) 0) || token != 16385)
            raiseError((short) 3);
        while (true) {
            if (nameRefFunc)
                argType = 32;
            else
                argType = func.getArgType(nargs + 1);
            argSpecial = func.getSpecial(nargs + 1);
            int savedArrayLevel = arrayLevel;
            if (func.getAggregate(nargs + 1))
                arrayLevel = 1;
            else if (arrayLevel == 1)
                arrayLevel = 2;
            boolean savedArgAggregate = argAggregate;
            argAggregate = !useArrayType
                    || (arrayMode && (argAggregate || func.getAggregate(nargs + 1)));
            // For specialKind 2, array context and aggregation are turned off for every argument.
            if (func.specialKind == 2) {

                arrayLevel = 0;
                argAggregate = false;
            }
            if (!nextToken((short) 0))
                break;
            // A ')' right after '(' means no arguments; after a separator it means a trailing
            // empty argument, which is emitted as missing.
            if (token == 16386) {
                if (nargs != 0) {
                    nargs++;
                    emitter.emitMissingArg((short) 22, getFlags(), 1);
                }
                if (!unknownOK && nargs < func.m_nMinArgs)
                    break;
            } else {
                if (!unknownOK && (nargs == func.maxArgs)) {
                    raiseError((short) 2);
                } else if ((token == 16387) && (unknownOK || (nargs + 1 < func.maxArgs))) {
                    emitter.emitMissingArg((short) 22, getFlags(), 1);
                } else {
                    parseLevel(9);
                }
                nargs++;
            }
            arrayLevel = savedArrayLevel;
            argAggregate = savedArgAggregate;
            // Function numbers 1 and 100 tell the emitter when the first argument ends
            // (afterCondition or afterSelector) and when each later argument ends (afterBranch).
            if ((funcnum == 1) || (funcnum == 100)) {
                if (nargs != 1)
                    emitter.afterBranch();
                else if (funcnum == 1)
                    emitter.afterCondition();
                else
                    emitter.afterSelector();
            }
            if (token != 16387)
                break;
            if (!unknownOK && (nargs == func.maxArgs))
                raiseError((short) 2);
        }
        if (!unknownOK) {
            if (nargs < func.m_nMinArgs)
                raiseError((short) 7);
            else if (nargs > func.maxArgs)
                raiseError((short) 2);
        }
        if (token != 16386)
            raiseError((short) 2);
        // A variable-count token is emitted for unknown functions and for functions whose minimum
        // and maximum differ; for unknown functions the stored count is one more than the parsed
        // arguments.
        if (unknownOK || (func.m_nMinArgs != func.maxArgs)) {
            if (unknownOK)
                nargs++;
            emitter.emitFuncVar(funcnum, nargs, origToken, getFlags());
            argAlign = func.getReturnType();
        } else {
            emitter.emitFunc((int) funcnum, origToken, getFlags());
            argAlign = func.getReturnType();
        }
        argType = savedArgType;
        argSpecial = false;
        nestDepth--;
        // Nested calls in the arguments overwrite currentFunc, so it is set back to this call's
        // function for adjustType and later tokens.
        currentFunc = func;
    }

    /**
     * Reads one token. Mode 0 expects an operand and mode 1 an operator. It returns false only at
     * the end of the input; every other failure throws through raiseError after rewinding to
     * start. The order of checks matters: special values, then a separator inside a call, then
     * brackets and strings, then '#' literals, the end of input, symbolic operators and, in mode
     * 0, functions, external references, ranges, table references, names, add-ins and numbers, so
     * an earlier match hides a later one.
     */
    boolean nextToken(short lexerMode) throws FormulaException {
        final FunctionDef func = currentFunc;
        int start = lexer.pos;
        // In operator mode a single leading space is remembered; if it is followed by '(' or by
        // nothing else recognised, it becomes operator code 15, and pos is set to start+1 so the
        // following text is read again as the next token.
        boolean blank = lexerMode == 1 && lexer.accept((short) ' ');
        lexer.skipWhitespace();
        boolean flag = true;
        short c1 = lexer.peek();
        do {
            if ((lexerMode == 0) && lexer.matchAny(options.specialValues)) {
                literalBuffer.setValue(lexer.value);
                token = 31;
                break;
            }
            if (c1 == argSeparator.ch && nestDepth != 0) {
                token = 16387;
                lexer.advance();
                break;
            }
            if (c1 == '{') {
                token = 16392;
                lexer.advance();
                break;
            }
            if (c1 == '(') {
                if (blank) {
                    token = 16388;
                    nameToken = Operator.forCode((short) 15);
                    lexer.pos = start + 1;
                } else {
                    token = 16385;
                    lexer.advance();
                }
                break;
            }
            if (c1 == ')') {
                token = 16386;
                lexer.advance();
                break;
            }
            // String literal: a doubled quote adds one quote character. A plain character that
            // arrives when 256 are already buffered raises error 6, and reaching the end of input
            // raises error 5 unless negated is set.
            if (c1 == '\"') {
                lexer.advance();
                StringBuf strbuf = literalBuffer.stringBuffer(0);
                while (true) {
                    short c;
                    if ((c = lexer.next()) == 0) {
                        if (!negated) {
                            lexer.pos = start;
                            raiseError((short) 5);
                        }
                        token = 23;
                        break;
                    } else if (c == '\"') {
                        if (lexer.peek() != '\"') {
                            token = 23;
                            break;
                        }
                        lexer.advance();
                    } else if (strbuf.length > 255) {
                        lexer.pos = start;
                        raiseError((short) 6);
                    }
                    strbuf.append(lexer.relChar(-1));
                }
                break;
            }
            // Only with allowIntersect: after stepping past the '#', a second '#' accepted by the
            // lexer followed by a literal that matchLiteral recognises gives token 31; otherwise
            // the position goes back to the '#'.
            if (allowIntersect && (c1 == '#')) {
                int savedindex = lexer.pos++;
                if (lexer.accept((short) '#') && lexer.matchLiteral()) {
                    literalBuffer.setValue(lexer.value);
                    token = 31;
                    break;
                }
                lexer.pos = savedindex;
            }
            if (c1 == 0) {
                token = 16393;
                flag = false;
                break;
            }
            // Operator text is tried only when the character is not a letter, so text starting
            // with a letter is never read as an operator here.
            if (!charTable.isLetter(c1) && matchNameEntry(lexerMode)) {
                break;
            }
            if (lexerMode == 0) {
                // A function name is tried before a cell reference, and external references,
                // ranges and names are skipped while addin names are in use.
                if (matchFunctionName()
                        || addinNames == null && parseExternalRef()
                        || addinNames == null && parseRange(false)
                        || nameCache != null && parseStructuredRef(workbook, null)
                        || addinNames == null && parseNameOrSheet(workbook, null)) {
                    break;
                }
                if (addinNames != null && addinNames.match(lexer)) {
                    token = addinNames.token();
                    break;
                }
                if (literalBuffer.parse(lexer)) {
                    token = 28;
                    break;
                }
            } else if (blank) {
                token = 16388;
                nameToken = Operator.forCode((short) 15);
                lexer.pos = start + 1;
                break;
            }
            lexer.pos = start;
            raiseError((short) 1);
            token = 16393;
            flag = false;
        } while (false);
        // Every token passes through the class adjustment before callers see it.
        token = adjustType(func, token);
        return flag;
    }

    /**
     * Changes the value class of a token whose 0x60 bits equal 64, adding 0x20 to reach class 96
     * or subtracting it to reach class 32, based on argType, arrayLevel, argAggregate, argSpecial
     * and the current function. Tokens 65 and 66 are function tokens, which also depend on the
     * function's returnClass. For example, a cell token 68 with useArrayType off, argType 32,
     * arrayLevel 1 and argSpecial false becomes 36, the case parseOperand emits as a cell
     * reference.
     */
    short adjustType(FunctionDef func, short tok) {
        if ((tok & 0x60) == 64) {
            boolean funcptr = (tok == 65) || (tok == 66);
            if (useArrayType && !arrayMode) {
                if ((argType == 96) && (!funcptr || (currentFunc.returnClass == 96)))
                    tok += 0x20;
                else if ((argType == 32) && (!funcptr || (currentFunc.returnClass == 32))) {
                    tok -= 0x20;
                    // The bare value 64 minus 0x20 gives 32, which is then set to 64 at arrayLevel
                    // 0 or to 96 at any other level.
                    if (tok == 32)
                        tok = (arrayLevel == 0) ? (short) 64 : (short) 96;
                } else if ((argType == 64) && !funcptr && (arrayLevel == 2))
                    tok += 0x20;
                else if ((tok == 64) && !funcptr && (arrayLevel != 0))
                    tok = 96;
            } else if ((funcptr && (currentFunc.specialKind != 2))
                    && (argAggregate || (argType == 96)
                    && ((currentFunc.returnClass == 96) || (currentFunc.returnClass == 79)))
                    || (!funcptr) && ((arrayLevel == 2) || (argType == 96)
                    || (tok == 64 && (arrayLevel == 1)) || argSpecial)) {
                tok += 0x20;
            } else if ((argType == 32)
                    && (!funcptr || ((funcptr) && currentFunc.specialKind == 2))
                    && (((arrayLevel == 0) && (tok != 64)) || (arrayLevel == 1))) {
                tok -= 0x20;
            }
        }
        return tok;
    }

    /**
     * Walks the operator list in order and takes the first entry whose upper-cased text matches
     * the lookahead. Operator code 16 is matched against nameTerminators instead of its own text.
     * Prefix entries are accepted only in mode 0 and the others only in mode 1, so the same
     * spelling can have both a prefix and an infix entry and the mode picks one.
     */
    boolean matchNameEntry(short lexmode) {
        nameToken = Operator.first;
        while (nameToken != null) {
            char[] terms = nameToken.code != 16 ? nameToken.text : nameTerminators;
            int i = 0;
            for (; i < terms.length; i++)
                if (charTable.toUpper(terms[i]) != lexer.peekAt(i))
                    break;
            if (i == terms.length) {
                final boolean flag = lexmode == 0 ? nameToken.prefix : !nameToken.prefix;
                if (flag) {
                    lexer.skip(i);
                    token = 16388;
                    return true;
                }
            }
            nameToken = nameToken.next;
        }
        return false;
    }

    /**
     * The caller has already matched the first character, so the comparison starts at index 1. A
     * match followed by optional spaces and '(' is a call; without '(' and with no letter or digit
     * right after it, function numbers 34 and 35 become the boolean literals true and false. On
     * success the name and any spaces are consumed, but the '(' is not.
     */
    boolean matchFuncName(FunctionDef func, FuncName pEntry) {
        int i = 1;
        for (; ; i++) {
            short name = lexer.peekAt(i);
            if (i == pEntry.chars.length)
                break;
            if (pEntry.chars[i] != name)
                return false;
        }
        boolean alpha = charTable.isLetterOrDigit(lexer.peekAt(i));
        for (; lexer.isSpaceAt(i); i++) {
        }
        if (lexer.peekAt(i) == '(') {
            currentFunc = func;
            token = func.qualifiable ? (short) 66 : (short) 65;
        } else if (!alpha && func.m_eFuncNum == 34) {
            literalBuffer.setBoolean(true);
            token = 29;
        } else if (!alpha && func.m_eFuncNum == 35) {
            literalBuffer.setBoolean(false);
            token = 29;
        } else
            return false;
        lexer.skip(i);
        return true;
    }

    /**
     * Assumes funcTable.names is in ascending order of first character: it skips entries with a
     * smaller first character, tries each entry with the same first character, and gives up at the
     * first entry with a different one.
     */
    boolean matchFunctionName() {
        short first = lexer.peek();
        final FuncName[] desc = funcTable.names;
        final FunctionDef[] funcs = funcTable.functions;
        for (int i = 0; i < desc.length; i++) {
            if (first > desc[i].chars[0])
                continue;
            for (; i < desc.length; i++) {
                if (first != desc[i].chars[0])
                    return false;
                if (matchFuncName(funcs[i], desc[i]))
                    return true;
            }
            break;
        }
        return false;
    }

    /**
     * A sheet name matches only when it is followed by the end of the text or by ':'; a partial
     * match rewinds the lexer before the next entry is tried, and null entries are skipped.
     */
    private SheetEntry findSheetEntry(ExternBook tr, Lexer lex) {
        for (int i = 0; i < tr.entryCount(); i++) {
            SheetEntry e = tr.entryAt(i);
            int saved = lex.pos;
            if (e != null && lex.matchWord(e.name)) {
                switch (lex.currentChar()) {
                    case 0:
                    case ':':
                        return e;
                }
                lex.pos = saved;
            }
        }
        return null;
    }

    /**
     * Looks up an external book by name; failing that, the text is read as a book index, where 0
     * means the current workbook and other indexes are looked up in the list. Text that is not an
     * index returns null, and an index with no list entry creates a new external book named by the
     * text. The borrowed lexer is released on every path.
     */
    private ExternBook findSheet(String sheetName) {
        ExternBook tr = recalc.findListByName(sheetName);
        if (tr != null)
            return tr;

        Lexer bookTest = recalc.context.lexerFor(sheetName);
        if (!bookTest.parseBookIndex()) {
            recalc.context.releaseLexer(bookTest);
            return null;
        }
        int test = bookTest.bookIndex;
        if (test == 0) {
            tr = recalc.externBook(workbook, false, null, workbook);
            recalc.context.releaseLexer(bookTest);
            return tr;
        }
        tr = recalc.listAtIndex(test);
        if (tr != null) {
            recalc.context.releaseLexer(bookTest);
            return tr;
        }
        recalc.context.releaseLexer(bookTest);

        tr = recalc.externBook(null, false, sheetName, workbook);
        return tr;
    }

    /**
     * Reuses the external-book entry for an open workbook, or creates one and fills in its sheet
     * names in sheet order before flushing the rebuild.
     */
    private ExternBook findSheetByFile(Workbook book) {

        ExternBook e = recalc.findListFor(book);
        if (e == null) {
            e = recalc.externBook(book, false, null, workbook);

            for (int i = 0; i < book.sheetCount(); i++)
                e.addSheet(book.sheetEntryAt(i).getName());
            recalc.flushRebuild();
        }
        return e;
    }

    /**
     * Resolves the text before '!' in forms such as [Book]Sheet1:Sheet3 into an external book and
     * a sheet span. A bracketed name is first looked up among open workbooks; a book that is not
     * open is accepted only if the '[' starts the text. When no sheet matches, an explicit book
     * gives the span -1 and a bare open book name gives -2; any other case returns null.
     */
    private ExternBook parseSheetRef(Lexer lex) {
        ExternBook tr = null;
        int savedIndex = lex.pos;

        int openBracket = lex.indexOf((short) '[');
        boolean explicitBook = false;
        if (openBracket >= 0) {
            lex.substring(0, openBracket);
            int closeBracket = lex.indexOf((short) ']');
            if (closeBracket < 0)
                return null;

            String bookName = lex.substring(openBracket + 1, closeBracket - (openBracket + 1));
            Workbook book = recalc.workbooks.findByName(bookName);
            if (book != null) {
                tr = findSheetByFile(book);
            }
            if (tr == null) {
                tr = findSheet(bookName);
                if (tr == null)
                    return null;
                if (openBracket != savedIndex)
                    return null;
                explicitBook = true;
            }
            lex.pos = closeBracket + 1;
        } else
            tr = findSheetByFile(workbook);

        SheetEntry e1 = findSheetEntry(tr, lex);
        if (e1 == null) {
            if (explicitBook) {
                sheetIndex1 = sheetIndex2 = -1;
                return tr;
            }
            if (lex.pos == savedIndex) {
                Workbook book = recalc.workbooks.findAt(lex);
                if (book != null) {
                    sheetIndex1 = sheetIndex2 = -2;
                    return findSheetByFile(book);
                }
            }
            return null;
        }
        SheetEntry e2 = e1;
        // Anything left after the first sheet must be ':' and a second sheet name.
        if (!lex.atEnd()) {
            if (lex.peek() != ':')
                throw new AssertionError();
            lex.advance();

            if ((e2 = findSheetEntry(tr, lex)) == null)
                return null;

        }

        // Sheets are refreshed before their indices are read, and the span is ordered: first and
        // second sheets resolving to 2 and 0 are stored as 0 and 2.
        tr.sheets.refresh();
        sheetIndex1 = e1.getLegacyNewIndex();
        sheetIndex2 = e2.getLegacyNewIndex();
        if (sheetIndex1 > sheetIndex2) {
            int t = sheetIndex1;
            sheetIndex1 = sheetIndex2;
            sheetIndex2 = t;
        }
        return tr;
    }

    /**
     * Parses a cell or area reference at the lexer. Relative parts are stored as offsets from the
     * base cell, wrapped to the row and column width: with base row 5 and row 3, (3 - 5) & 0xFFFFF
     * gives 0xFFFFE. Tokens are 68 for a cell and 69 for an area, or 90 and 91 when the reference
     * is external or sheetScoped wraps it in the current sheet.
     */
    boolean parseRange(boolean extern) {
        if (extended) {
            if (refFlags.parseAt(lexer, cellRect, true, cellRow, cellCol)) {
                if (!extern && sheetScoped && sheet != null) {
                    int sheetNumber = sheet.getSheetNumber();
                    refRange = recalc.sheetRange(workbook, sheetNumber, sheetNumber, workbook);
                    extern = true;
                }
                token = extern ? (short) 90 : (short) 68;
                if (!absoluteRefs) {
                    if (refFlags.isRow1Relative())
                        cellRect.setRow1((cellRect.row1() - baseRow()) & 0x3FFFFFFF);
                    if (refFlags.isCol1Relative())
                        cellRect.setCol1((cellRect.col1() - baseCol()) & 0x7FFF);
                }
                if (refFlags.isArea()) {
                    token = extern ? (short) 91 : (short) 69;
                    if (!absoluteRefs) {
                        if (refFlags.isRow2Relative())
                            cellRect.setRow2((cellRect.row2() - baseRow()) & 0x3FFFFFFF);
                        if (refFlags.isCol2Relative())
                            cellRect.setCol2((cellRect.col2() - baseCol()) & 0x7FFF);
                    }
                }
                return true;
            }

            return false;
        }
        // In the default mode rows are wrapped with 0xFFFFF and columns with 0x3FFF, the masks
        // resolveCell uses to turn the offsets back into coordinates.
        if (refFlags.parse(lexer, cellRect, true)) {
            if (!extern && sheetScoped && sheet != null) {
                int sheetNumber = sheet.getSheetNumber();
                refRange = recalc.sheetRange(workbook, sheetNumber, sheetNumber, workbook);
                extern = true;
            }
            token = extern ? (short) 90 : (short) 68;
            if (!absoluteRefs) {
                if (refFlags.isRow1Relative())
                    cellRect.setRow1((cellRect.row1() - baseRow()) & 0xFFFFF);
                if (refFlags.isCol1Relative())
                    cellRect.setCol1((cellRect.col1() - baseCol()) & 0x3FFF);
            }
            if (refFlags.isArea()) {
                token = extern ? (short) 91 : (short) 69;
                if (!absoluteRefs) {
                    if (refFlags.isRow2Relative())
                        cellRect.setRow2((cellRect.row2() - baseRow()) & 0xFFFFF);
                    if (refFlags.isCol2Relative())
                        cellRect.setCol2((cellRect.col2() - baseCol()) & 0x3FFF);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reads an optionally quoted prefix up to '!', where a doubled quote inside quotes stands for
     * one quote. Without a '!' the rest of the text is read and then rewound. After the book and
     * sheet are resolved, a range is tried first, then a name, then a literal (token 60). On any
     * failure the lexer goes back to where it started.
     */
    boolean parseExternalRef() {
        boolean extern = false;
        int savedIndex = lexer.pos;
        boolean inQuote = lexer.accept((short) '\'');
        nameBuffer.clear();
        while (true) {
            short c = lexer.next();
            if (inQuote && c == '\'') {
                c = lexer.next();
                if (c == '\'') {
                    nameBuffer.append('\'');
                    continue;
                } else if (c == '!') {
                    inQuote = false;
                    // fall thru..
                } else
                    break;
            }
            if (!inQuote && c == '!') {
                Lexer tempLex = recalc.context.lexerForBuffer(nameBuffer);
                ExternBook tr = parseSheetRef(tempLex);

                if (tr == null) {

                    int testOpen = tempLex.indexOf((short) '[');
                    int testClose = tempLex.indexOf((short) ']');
                    // A '[' with no ']' means this '!' is part of the book name, so it is kept in
                    // the buffer and scanning goes on.
                    if (testOpen >= 0 && testClose < 0) {
                        recalc.context.releaseLexer(tempLex);
                        nameBuffer.append(lexer.relChar(-1));
                        continue;
                    }
                }
                recalc.context.releaseLexer(tempLex);
                if (tr != null) {
                    refRange = recalc.bookRange(tr, sheetIndex1, sheetIndex2);

                    if (!(extern = parseRange(true)) && !(extern = parseNameOrSheet(tr.workbook, refRange.book))) {
                        extern = literalBuffer.parse(lexer);
                        if (extern)
                            token = 60;
                    }
                }
                break;
            } else if (c != 0)
                nameBuffer.append(lexer.relChar(-1));
            else
                break;
        }
        if (!extern)
            lexer.pos = savedIndex;
        return extern;
    }

    /**
     * Records a name in an external book whose workbook is not loaded; sheetNumber is -1 when the
     * name is not tied to one sheet.
     */
    private void addNameRef(String funcName, ExternBook sl, Sheet localSheet) {

        nameRefHolder = new ExternName(recalc);
        nameRefHolder.name = (funcName);
        nameRefHolder.sheetNumber = localSheet != null ? localSheet
                .getSheetNumber() : -1;
        sl.names.add((Object) nameRefHolder);
        token = 89;
    }

    /**
     * Reads a name of at most 255 characters, starting with a letter, '_' or '\' and going on with
     * letters, digits, '_', '.', '\', '?' or other name characters, and resolves it as a defined
     * name, an external name or a function call. When a '(' follows, the function token 34 is left
     * as the current token with currentFunc set, so parseOperand goes on into parseFunction.
     */
    boolean parseNameOrSheet(Workbook book, ExternBook sl) {
        boolean success = false;
        int srcLength = 0;
        short c = lexer.peek();
        if (c == '_' || charTable.isLetter(c) || c == '\\') {
            for (;;) {
                ++srcLength;
                c = lexer.peekAt(srcLength);
                if ((charTable.isLetterOrDigit(c) || (c == '_') || (c == '.')
                        || (c == '\\') || (c == '?') || charTable.isNameChar(c)))
                    if (srcLength < 255)
                        continue;
                break;
            }
        }
        if (srcLength != 0) {
            String src = new String(lexer.buf, lexer.pos, srcLength);
            Sheet localSheet = this.sheet;
            // With sheetRefAllowed and no book context, the name is tied to the current sheet as a
            // one-sheet range.
            if (sl == null && sheetRefAllowed) {
                int sheetNumber = this.sheet.getSheetNumber();
                sheetIndex1 = sheetIndex2 = sheetNumber;
                refRange = recalc.sheetRange(book, sheetNumber, sheetNumber, workbook);
                sl = refRange.book;
            }
            // A sheet-local lookup is used only when the span is one real sheet of a loaded
            // workbook; otherwise the name is searched at workbook scope.
            if (sl != null)
                if (sheetIndex1 >= 0 && sheetIndex1 == sheetIndex2 && sl.workbook != null)
                    localSheet = sl.workbook.sheetAt(sheetIndex1);
                else
                    localSheet = null;
            // No loaded workbook: the name is recorded in the external book as it stands, and a
            // following '(' makes it a call to the open-ended function 255.
            if (book == null) {

                if (!allowNames)
                    throw new AssertionError();
                addNameRef(src, sl, localSheet);
                lexer.skip(srcLength);
                lexer.skipWhitespace();
                success = true;
                if (lexer.peek() == '(') {
                    currentFunc = FunctionDef.m_funcs[255];
                    token = 57;
                    nameRef = null;
                    emitNameRef(true);
                    token = 34;
                }
            } else {
                nameRef = book.findName(src, localSheet);
                // An unknown name is defined on the spot when names are allowed, scoped to the
                // sheet unless the range covers the whole book; a NameException just leaves
                // nameRef null.
                if (nameRef == null && allowNames) {
                    try {
                        if (refRange != null && (refRange.firstSheet != -2 || refRange.lastSheet != -2))
                            book.defineName(localSheet, null, 0, 0, src, null, book.getSettings().option(536870912));
                        else
                            book.defineName(null, null, 0, 0, src, null, book.getSettings().option(536870912));
                        nameRef = book.findName(src, localSheet);
                    } catch (NameException ignored) {
                    }
                }
                if (nameRef != null) {
                    lexer.skip(srcLength);
                    if (sl != null) {
                        DefinedName found = nameRef;
                        if (sl.workbook == workbook) {
                            nameRefHolder = null; // 本表的名字引用
                        } else {

                            nameRefHolder = sl.addName(book.getSettings(), src,
                                    localSheet != null ? localSheet
                                            .getSheetNumber()
                                            : -1);
                            nameRef = null;
                        }

                        // A workbook-scoped name reached through a sheet range is stored against
                        // the whole book (-2, -2) instead.
                        if (found.scope == null
                                && refRange != null
                                && (refRange.firstSheet != -2 || refRange.lastSheet != -2)) {
                            refRange = recalc.sheetRange(sl.workbook, -2,
                                    -2, workbook);
                        }
                        token = 89;
                    } else
                        token = 67;
                    success = true;
                    if (lexer.peek() == '(') {
                        if (sl != null) {
                            currentFunc = FunctionDef.m_funcs[255];
                            emitNameRef(true);
                        } else if ((currentFunc = FunctionDef.getAddin(funcTable, src, recalc.context)) != null
                                && !nameRef.isMacro()) {
                            token = 57;
                            refRange = recalc.bookRange(recalc.externBook(null, true, "", workbook), -2, -2);
                            nameRefHolder = refRange.book.addName(book.getSettings(), src, -1);
                            nameRef = null;
                            emitNameRef(true);
                        } else {
                            currentFunc = FunctionDef.m_funcs[255];
                            emitNameRef(false);
                        }
                        token = 34;
                    }
                } else if (sl == null) {

                    lexer.skip(srcLength);
                    lexer.skipWhitespace();
                    if (lexer.peek() == '('
                            && (currentFunc = FunctionDef.getAddin(funcTable, src, recalc.context)) != null) {
                        token = 57;
                        refRange = recalc.bookRange(recalc.externBook(null, true, "", workbook),
                                -2, -2);
                        nameRefHolder = refRange.book.addName(book.getSettings(), src, -1);
                        nameRef = null;
                        emitNameRef(true);
                        success = true;
                        token = 34;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Parses a table reference: a bare '[' refers to the table that contains the current cell, and
     * a table name can be followed by an optional bracketed spec. nameCache.resolve turns the spec
     * into a cell rectangle on the table's sheet, and token 6424 leaves the table parts in
     * nameCache for parseOperand. When no table is found, the lexer position is restored.
     */
    boolean parseStructuredRef(Workbook book, ExternBook sl) {
        boolean success = false;
        int srcLength = 0, refLength = 0;
        int savedIndex = lexer.pos;
        TableInfo nameRange = null;
        boolean bracketed = true;
        short c = lexer.peek();
        if (c == '[') {
            if (nameCache.hasTableAt(this.sheet, cellRow, cellCol)) {
                nameRange = nameCache.tableAt(this.sheet, cellRow, cellCol);
                lexer.advance();
                refLength = findBracketEnd(lexer.pos, lexer.pos) - lexer.pos;
            }
        } else {
            if (c == '_' || charTable.isLetter(c) || c == '\\') {
                for (;;) {
                    ++srcLength;
                    c = lexer.peekAt(srcLength);
                    if ((charTable.isLetterOrDigit(c) || (c == '_') || (c == '.')
                            || (c == '\\') || (c == '?') || charTable.isNameChar(c)))
                        if (srcLength < 255)
                            continue;
                    break;
                }
            }
            if (srcLength != 0) {
                String src = new String(lexer.buf, lexer.pos, srcLength);
                Sheet localSheet = this.sheet;
                if (book != null) {
                    nameRange = nameCache.findTable(src);
                    if (nameRange != null) {
                        lexer.skip(srcLength);
                        success = true;
                        lexer.skipBlanks();
                        // Without a '[' after the table name, nothing after the name is consumed,
                        // and bracketed stops the final skip.
                        if (lexer.peek() == '[') {
                            lexer.advance();
                            refLength = findBracketEnd(lexer.pos, lexer.pos) - lexer.pos;
                        } else
                            bracketed = false;
                    }
                }
            }
        }
        // A negative refLength means no closing ']' was found, so the reference is not taken.
        if (refLength >= 0 && nameRange != null) {
            Sheet nameRangeSheet = nameRange.getSheet();
            String src = new String(lexer.buf, lexer.pos, refLength);
            Lexer tempLex = recalc.context.lexerFor(src);
            CellRect rect = nameCache.resolve(nameRange, tempLex, cellRow, cellCol);
            recalc.context.releaseLexer(tempLex);

            cellRect.set(rect.row1(), rect.col1(), rect.row2(), rect.col2());

            success = true;
            int sheetNumber = nameRangeSheet.getSheetNumber();
            refRange = recalc.sheetRange(workbook, sheetNumber, sheetNumber, workbook);
            token = 6424;
            if (bracketed)
                lexer.skip(refLength + 1);
        }
        if (!success)
            lexer.pos = savedIndex;
        return success;
    }

    /**
     * Returns the position of the ']' that closes the bracket opened just before start: if a '['
     * comes before the next ']', the search starts again after both. For T[[Col1]] with start and
     * end 2, the inner '[' at 2 and ']' at 7 lead to a second search that finds no '[' and returns
     * the ']' at 8, giving a refLength of 6. When no ']' exists the result is -1, and lexer.pos is
     * restored in every case.
     */
    int findBracketEnd(int start, int end) {
        int res, savedIndex = lexer.pos;
        lexer.pos = start;
        int lb = lexer.indexOf((short) '[') + 1;
        lexer.pos = end;
        int rb = lexer.indexOf((short) ']') + 1;
        if (lb > 1 && lb < rb)
            res = findBracketEnd(lb, rb);
        else
            res = rb - 1;
        lexer.pos = savedIndex;
        return res;
    }
}
