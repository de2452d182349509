package com.selnotia.ss;

import com.selnotia.drawing.CommentShape;
import com.selnotia.drawing.Shape;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.event.SheetListener;
import com.selnotia.format.ColorRef;
import com.selnotia.format.CommentText;
import com.selnotia.format.FontInfo;
import com.selnotia.format.RichTextValue;
import com.selnotia.formula.ArrayFormula;
import com.selnotia.ooxml.PackageArchive;
import com.selnotia.ooxml.Relationship;
import com.selnotia.ooxml.Relationships;
import com.selnotia.ooxml.XmlUtil;
import com.selnotia.ss.filter.AutoFilter;
import com.selnotia.ss.filter.FilterColumn;
import com.selnotia.ss.pivot.PivotCache;
import com.selnotia.ss.pivot.PivotCacheLoader;
import com.selnotia.ss.pivot.PivotTableList;
import com.selnotia.ss.pivot.PivotTableReader;
import com.selnotia.util.EditContext;
import com.selnotia.util.FormatText;
import com.selnotia.util.NumFormat;
import com.selnotia.util.ParseFlags;
import com.selnotia.util.RecordFormatException;
import com.selnotia.util.SpreadsheetException;
import com.selnotia.util.StyleOwner;
import com.selnotia.util.TextValue;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Instance state is filled during load and read back by later steps: style lists, the format
 * string map, merged regions, the shared reader and the open stream. Calls on one instance must
 * therefore not overlap, since every part reader moves the same reader and replaces the same
 * stream field.
 */
public class XlsbWorkbookReader extends BaseSheetReader
{
    
    /**
     * DOM of the XML part being parsed at the moment; loadTheme, readWorkbookRelationships and
     * loadRelationships set it and clear it in their finally blocks, so it never outlives one
     * call.
     */
    private Document xmlDocument = null;
    /**
     * Input of the binary part that reader is reading. loadSharedStrings, readStyles and
     * readSheetNames close it in finally and reset it to null, while readSheet closes it through
     * reader.close instead.
     */
    private InputStream stream = null;
    /**
     * Starts as an empty StyleTable and is replaced once theme1.xml parses, so getTheme and the
     * theme-color branch of readColor still have an object when the theme part is absent or cannot
     * be parsed.
     */
    private StyleTable theme = new StyleTable();
    /**
     * Created when workbook.bin holds a record of type 384, then used by readPivotTables and
     * passed to every PivotTableReader; it stays null for a workbook without that record.
     */
    private PivotCacheLoader pivotCaches;    
    
    /**
     * Shared strings in part order. A cell of type 7 stores an index into this list, so readCell
     * depends on loadSharedStrings having run and on each record of type 19 adding exactly one
     * entry.
     */
    private ArrayList sharedStrings;
    /**
     * FontInfo objects in styles-part order, addressed by the font index of a cell format; entry 0
     * also becomes the workbook default font once the styles part ends.
     */
    private ArrayList fonts;
    /**
     * BorderInfo entries in record order, addressed by the border index of a cell format; each
     * holds five styles and colors, of which readCellFormat copies the first four.
     */
    private ArrayList borderStyles;
    /**
     * RowAttribute cell formats in record order. The style index in row, column and cell records
     * is a position in this list, and the entry is interned on use.
     */
    private ArrayList cellFormats;
    /**
     * Every FillInfo built by readFill, pattern or gradient, in record order, addressed by the
     * fill index of a cell format.
     */
    private ArrayList gradientFills;
    /**
     * Number of sheet entries counted in workbook.bin, set when the record of type 144 that closes
     * the sheet list arrives.
     */
    int sheetCount;
    /**
     * Differential formats (CellFormat) in record order; the position is the dxf id that
     * conditional format rules and getFormatObject use.
     */
    private ArrayList sheetObjects;
    /**
     * Number format code text keyed by format id, filled by readNumberFormat and by differential
     * formats. readCellFormat looks here first, so a custom code is parsed rather than taking
     * whatever workbook format has the same id.
     */
    private HashMap stringMap;
    
    /**
     * Pairs an array formula with the cell range it covers; readCell stores one per column in
     * mergedRegions so later cells in that range reuse the same formula object.
     */
    private static final class StyledRegion extends CellRange2 {
        final ArrayFormula style;

        StyledRegion(ArrayFormula style, CellRange2 range) {
            super(range);
            this.style = style;
        }
    }
    
    // array formula regions, indexed by column
    private StyledRegion[] mergedRegions;
    
    /**
     * Single record reader reused for styles, shared strings, workbook.bin and each sheet part in
     * turn; the formula helpers decode straight from its buffer and position.
     */
    private RecordReader reader;
    /**
     * Formula decoder shared by every read; workbook.bin and external link parts add external
     * books, extern sheets and names to it in the first pass, before the sheet formulas that refer
     * to them are decoded in the second.
     */
    FormulaDecoder context = null;
    
    private Workbook2 workbook;

    public FormulaDecoder getContext() {
        return context;
    }
  
    public Workbook2 getWorkbook() {
        return workbook;
    }
    
    /**
     * The lists start empty so that the position of each entry matches its record order from the
     * first record on; the decoder is created once here, and every later add and decode call goes
     * to this same object.
     */
    public XlsbWorkbookReader(PackageArchive archive, Workbook2 workbook)
    {
        super(archive, workbook);
        this.workbook = workbook;
        sharedStrings = new ArrayList();
        fonts         = new ArrayList();
        gradientFills = new ArrayList();
        borderStyles  = new ArrayList();
        cellFormats   = new ArrayList();
        sheetObjects  = new ArrayList();
        stringMap     = new HashMap();
        reader        = new RecordReader(workbook, this);
        context = workbook.getFormulaEngine().createDecoder(workbook, (short) 3, false);
    }

    /**
     * Order matters: readStyles needs the theme for theme colors, cells need the style lists and
     * shared strings, and loadSheets needs all of them. Each step before loadSheets catches its
     * own exceptions, so a damaged part leaves its list partly filled and loading goes on; compact
     * runs after every part.
     */
    @Override
    public void load() throws SpreadsheetException {
        loadTheme();
        readStyles();
        loadSharedStrings();
        loadSheets();
        workbook.compact();
    }

    /**
     * Parses the theme XML, loads it into a new StyleTable and stores a serialized copy of the
     * root on the workbook. A failure before the new table is assigned leaves the initial empty
     * table and returns quietly; a failure while serializing is only printed, so theme colors stay
     * usable without the stored XML.
     */
    private void loadTheme() {
        try {
            xmlDocument = XmlUtil.parse(archive.getInputStream("/xl/theme/theme1.xml"));
            Element root = xmlDocument.getDocumentElement();
            theme = new StyleTable();
            theme.load(root);

            // Writes the parsed root through an identity Transformer into a string, giving the
            // workbook the theme as text.
            StringWriter writer = new StringWriter();
            try {
                TransformerFactory.newInstance().newTransformer()
                        .transform(new DOMSource(root), new StreamResult(writer));
                String xml = writer.toString();
                workbook.setThemeXml(xml);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            return;
        } finally {
            xmlDocument = null;
        }
    }

    @Override
    public StyleTable getTheme() {
        return theme;
    }

    public FontInfo getFont(int idx) {
        return (FontInfo) fonts.get(idx);
    }

    /**
     * Reads every record of the shared strings part into sharedStrings. A missing part returns at
     * once with the list empty, and any exception stops reading with the strings read so far kept.
     */
    private void loadSharedStrings() {
        try {
            stream = archive.getInputStream("/xl/sharedStrings.bin");
            if (stream == null) return;
            
            reader.open(stream);
       
            int state = 0;
            int size = 0;
            while (true) {
                reader.nextRecord();
                int type = reader.getRecordType();
                
                // A record type of -1 marks the end of the part; returning here still runs the
                // finally block that closes the stream.
                if (type == -1) return;
               
                switch (type) {
                    // Each type 19 record adds one entry, an empty TextValue when readRichString
                    // gives null, so the index of every later string still equals its position in
                    // the part.
                    case 19: {
                        TextValue string = reader.readRichString();
                        if (string == null) {
                            string = new TextValue();
                        }
                        sharedStrings.add(string);
                        continue;
                    }
                    // Two ints are read so this record's body is consumed; type 160 has no data
                    // read, and every other type goes through skipRecord.
                    case 159: {
                        reader.readInt();
                        reader.readInt();
                        continue;
                    }
                    case 160:
                        continue;
                    default:
                        reader.skipRecord(type);
                        continue;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            stream = null;
        }
    }
      
    /**
     * Reads an 8-byte color: a flag byte, an index byte, a 16-bit tint, then red, green, blue and
     * alpha bytes. Bit 0 of the flag byte is the auto flag and bits 1-2 give the kind: 0 none, 1
     * indexed, 2 RGB, 3 theme. RGB and theme colors are added to the workbook palette and their
     * palette position is returned inside the ColorRef.
     */
    ColorRef readColor() throws RecordFormatException, IOException {
        int pos = 0;
        
        byte fAuto = reader.readByte();
        byte idx = reader.readByte();
        short tint = reader.readShort();
        
        byte red = reader.readByte();
        byte green = reader.readByte();
        byte blue = reader.readByte();
        byte alpha = reader.readByte();
        
        // Example: flag byte 0x05 gives colorType 2 and bauto true, so the RGB branch runs; 0x06
        // gives colorType 3 and bauto false, which fails the indexed and RGB tests and reaches the
        // theme branch.
        byte colorType = (byte) (fAuto >> 1);
        boolean bauto = (fAuto & 1) != 0;
        boolean bnone = (colorType & 3) == 0;
        boolean bindex = (colorType & 3) == 1;
        boolean brgb = (colorType & 3) == 2;
        // btheme is true for every kind except none, so the order of the tests decides the branch:
        // RGB is handled first, indexed returns before the theme test, leaving only kind 3 for the
        // theme lookup.
        boolean btheme = (colorType & 3) != 0;
        
        try {
            if (bnone) return new ColorRef(pos);
            int pure = -1;
            if (brgb) {
                // Packs the bytes as ARGB with each masked to 0-255; for example alpha 0xFF, red
                // 0x10, green 0x20, blue 0x30 give 0xFF102030, which is then added to the palette
                // with its position kept in pos.
                pure = (alpha & 0xff) << 24 | (red & 0xff) << 16
                        | (green & 0xff) << 8 | (blue & 0xff) << 0;
                pos = workbook.getPalette().addColor(pure, 8);
            } else {
                // Indexed colors bypass the palette and the tint and come back as a ColorRef
                // holding the value from getIndexedColor.
                if (bindex) return new ColorRef(getIndexedColor(idx, 0));
                if (btheme) {
                    pure = theme.getColor(idx).getRGB();
                    pos = workbook.getPalette().addColor(pure, 8);
                }
            }

            // A non-zero tint on a non-auto color recolors it: the base is pure when set,
            // otherwise the palette RGB at pos, applyTint receives the 16-bit tint converted to a
            // double, and the tinted color gets its own palette entry that is returned with it.
            if (!bauto && tint != 0) {
                double lumPos = tint;
                double lumNeg = 1.0 - lumPos;

                workbook.getPalette().getRed(pos);
                workbook.getPalette().getGreen(pos);
                workbook.getPalette().getBlue(pos);
                int ppure = workbook.getPalette().getRGB(pos);
                if (pure != -1) ppure = pure;
                final Color c = new Color(ppure);
                int nc = applyTint(new Color(ppure), lumPos).getRGB();
                
                pos = workbook.getPalette().addColor(nc, 8);
                return new ColorRef(nc, pos);
            }
            
            return new ColorRef(pure, pos);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
            return new ColorRef(pos);
        }
    }

    /**
     * Reads one border side: a style byte, one byte skipped, then an 8-byte color, stored in slot
     * pos of the styles and colors arrays.
     */
    private void readBorderFlags(BaseSheetReader.BorderInfo border, int pos) throws RecordFormatException, IOException 
    {       
        border.styles[pos] = reader.readByte();
        reader.skip(1);
        border.colors[pos] = readColor();
    }
    
    /**
     * Same layout as the other overload, used for slot 4; start is stored as diagonalDown and end
     * as diagonalUp, both taken from bits 0 and 1 of the border record's first byte.
     */
    private void readBorderFlags(BaseSheetReader.BorderInfo border, int pos, boolean start, boolean end) throws RecordFormatException, IOException 
    {       
        border.styles[pos] = reader.readByte();
        reader.skip(1);
        border.colors[pos] = readColor();
        border.diagonalDown = start;
        border.diagonalUp = end;
    }

    /**
     * Reads a font field by field, since each read must consume exactly its size for the next one
     * to line up: height, flags, weight, script, underline, family, charset, a skipped byte, a
     * color, a scheme byte, then a length-prefixed name. The font is appended to fonts, so its
     * list position is the font index that cell formats use.
     */
    private void readFont() throws RecordFormatException, IOException
    {
        short height    = reader.readShort();
        short flags     = reader.readShort();
        short weight    = reader.readShort();
        short script    = reader.readShort();
        byte underline  = reader.readByte();
        byte family     = reader.readByte();
        byte charset    = reader.readByte();
        reader.skip(1);
        ColorRef color = readColor();
        byte scheme = reader.readByte();
        
        int size = reader.readInt();
        TextValue name = reader.readText((RichTextValue) null, 0, size);
        
        FontInfo font = new FontInfo((StyleOwner) null);
        font.name = name.toString();
        font.height = height;
        // Masking with 0xff keeps byte values above 127 positive; for example charset byte 0x80 is
        // stored as 128 rather than -128.
        font.charset = charset & 0xff;
        font.family = family & 0xff;
        font.scheme = scheme & 0xff;
        
        if ((script & 1) != 0)
            font.superscript = true;
        if ((script & 2) != 0)
            font.subscript = true;
        // Any weight other than 400 counts as bold, so 700 and also 300 set it; the numeric weight
        // itself is not stored on the font.
        if (weight != 400)
            font.bold = true;
        if ((flags & 2) != 0)
            font.italic = true;
        // A non-zero underline byte both turns underline on and is kept as the underline style.
        if (underline != 0)
        {            
            font.underlined = true;
            font.underlineStyle = underline;              
        }
        if ((flags & 8) != 0)
            font.strikeout = true;
        if ((flags & 0x20) != 0)
            font.shadow = true;
          
        font.setColor(color);
        fonts.add(font);
    }
    
    /**
     * Reads a number format id and its code text, records the text in stringMap for
     * readCellFormat, and parses it into the workbook's format table at that id.
     */
    private void readNumberFormat() throws RecordFormatException, IOException
    {
        short flag = reader.readShort();
        int size = reader.readInt();
        TextValue format = reader.readText((RichTextValue) null, 0, size);
        stringMap.put((int) flag, format);

        if (flag != -1)
        {
            Workbook2 wb = workbook;
            
            // getNumFormat(flag) below must not be null, so every missing slot from 0 up to the id
            // is filled with a placeholder first; for example id 164 on a table holding 0-49 adds
            // slots 50 through 164. An id of -1 skips this and the parse.
            for (int i = 0; i <= flag; i++) {
                if (wb.getNumFormat(i) == null)
                {
                    wb.addNumFormat(i, i, false);
                }
            }
            
            NumFormat style = workbook.getNumFormat(flag);
            // The parse flags come from the workbook's format context with the same constant used
            // wherever this class parses a format code, so all codes are parsed alike.
            ParseFlags flags = wb.getFormatContext().getParseFlags(1073741825);
            FormatText sfRows = new FormatText(wb.getFormatContext(), new TextValue(format));
            style.parse(wb.getFormatContext(), sfRows, null, flags);
        }
    }
    
    /**
     * Reads a fill: a pattern type and two colors, and for pattern type 40 gradient data that
     * replaces them. Every fill is appended to gradientFills, so its list position matches the
     * fill index that cell formats use.
     */
    private void readFill() throws RecordFormatException, IOException
    {
        int patternType = reader.readInt();
        ColorRef fore = readColor();
        ColorRef back = readColor();

        BaseSheetReader.FillInfo fill = new BaseSheetReader.FillInfo();
        fill.pattern = patternType;
        fill.foreground = fore;
        fill.background = back;
        // gradient fill
        if (patternType == 40) {
            // Gradient header: a fill type int and an angle double. Type 1 is followed by four
            // edge doubles (left, right, top, bottom) that pick the style and variant below; any
            // other type skips those 32 bytes.
            int fillType = reader.readInt();
            double startAngle = reader.readDouble();
            if (fillType == 1) {
                double left = reader.readDouble();
                double right = reader.readDouble();
                double top = reader.readDouble();
                double bottom = reader.readDouble();

                // Edges map to styles: all 0.5 is From_Center variant 1; all 1.0 is From_Corner
                // variant 4; top and bottom 1.0 only is variant 3; left and right 1.0 only is
                // variant 2; all 0.0 is variant 1. Other mixes leave style and variant as they
                // were.
                if (top == 0.5 && bottom == 0.5 && left == 0.5 && right == 0.5) {          
                    fill.gradientStyle = toGradientStyle("From_Center");
                    fill.gradientVariant = 1;
                } else if (top == 1.0 && bottom == 1.0 && left == 1.0 && right == 1.0) {
                    fill.gradientStyle = toGradientStyle("From_Corner");
                    fill.gradientVariant = 4;
                } else if (top == 1.0 && bottom == 1.0) {	
                    fill.gradientStyle = toGradientStyle("From_Corner");
                    fill.gradientVariant = 3;
                } else if (left == 1.0 && right == 1.0) {
                    fill.gradientStyle = toGradientStyle("From_Corner");
                    fill.gradientVariant = 2;
                } else if (top == 0.0 && bottom == 0.0 && left == 0.0 && right == 0.0) {
                    fill.gradientStyle = toGradientStyle("From_Corner");
                    fill.gradientVariant = 1;
                }
            } else {
                reader.skip(32);
            }
            // One int before the stop list is read and not kept.
            reader.readInt();

            ArrayList list = new ArrayList();
            // Stops are read while at least 8 bytes remain; each stop is an 8-byte color followed
            // by a double position that is read past, so the list holds only the colors, in record
            // order.
            while (reader.remaining() >= 8) {
                ColorRef color = readColor();
                reader.readDouble();
                list.add(color);
            }
            
            // For fill type 0 with three stops the angle picks the style with variant 3: 90
            // Horizontal, 135 Diagonl_Down, 0 Vertical, 45 Diagonl_Up; another angle sets no
            // style. Other stop counts hand the angle to setGradientAngle.
            if (fillType == 0) {
                double ag = startAngle;
                
                if (list.size() == 3) {
                    fill.gradientVariant = 3;
                    if (ag == 90.0) fill.gradientStyle = toGradientStyle("Horizontal");
                    if (ag == 135.0) fill.gradientStyle = toGradientStyle("Diagonl_Down");
                    if (ag == 0.0) fill.gradientStyle = toGradientStyle("Vertical");
                    if (ag == 45.0) fill.gradientStyle = toGradientStyle("Diagonl_Up");
                } else {
                    setGradientAngle(fill, ag);
                }
            }
            // The first two stops become foreground and background and the pattern becomes 51, so
            // a gradient record needs at least two stops.
            fill.foreground = (ColorRef) list.get(0);
            fill.background = (ColorRef) list.get(1);
            fill.pattern = 51;
        }
        gradientFills.add(fill);
    }

    /**
     * Builds one cell format from an xf record. It starts from the workbook's first font, number
     * format and style with vertical alignment 2, locked and not hidden, then overrides each part
     * whose index in the record is above 0; index 0 keeps the default. The result goes into
     * cellFormats as built, and rows, columns and cells intern it when used.
     */
    private void readCellFormat() throws SpreadsheetException, IOException
    {
        Workbook2 wb = workbook;
        RowAttribute attr = new RowAttribute();
        attr.verticalAlignment = 2;
        attr.locked = true;
        attr.hidden = false;
        attr.apply(wb.getFontAt(0));
        attr.apply(wb.getNumFormat(0));
        attr.apply(wb.getStyleAt(0));
        // Set again after the apply calls above, so these two values are the starting point for
        // the protection bits read at the end.
        attr.locked = true;
        attr.hidden = false;

        // Record layout: a 16-bit value not kept, then number format, font, fill and border
        // indexes, rotation, indent, the alignment byte, the flag byte and one byte not kept.
        reader.readShort();
        short formatId = reader.readShort();
        short fontId = reader.readShort();
        short fillId = reader.readShort();
        short borderId = reader.readShort();
        byte rotation = reader.readByte();
        byte indent = reader.readByte();
        byte alignment = reader.readByte();
        byte flags = reader.readByte();
        reader.readByte();

        // A code saved in stringMap under this id is parsed into a new NumFormat and interned, so
        // equal codes share one workbook entry; without one, the id is looked up directly in the
        // workbook's format table.
        if (formatId > 0)
        {
            attr.applyNumberFormat = true;
            TextValue pattern = (TextValue) stringMap.get((int) formatId);
            if (pattern != null) {
                NumFormat format = new NumFormat(0, false);
                ParseFlags parseFlags = wb.getFormatContext().getParseFlags(1073741825);
                FormatText sfRows = new FormatText(wb.getFormatContext(), pattern);
                format.parse(wb.getFormatContext(), sfRows, null, parseFlags);
                attr.apply(wb.internNumFormat(format));
            } else {
                attr.apply(wb.getNumFormat(formatId));
            }
        }

        if (fontId > 0)
        {
            attr.applyFont = true;
            // The font is interned first so equal fonts share one workbook object; when its color
            // type is 4, the format's own font style gets ColorRef(0) as its color.
            FontInfo font = wb.internFont((FontInfo) fonts.get(fontId));
            attr.apply(font);
            if (font.getColor().getType() == 4)
                attr.fontStyle.setColor(new ColorRef(0));
        }

        if (fillId > 0) {            
            // The fill index selects from gradientFills and copies gradient style and variant
            // together with pattern and colors.
            BaseSheetReader.FillInfo fill = (BaseSheetReader.FillInfo) gradientFills.get(fillId);
            attr.gradientStyle = fill.gradientStyle;
            attr.gradientVariant = fill.gradientVariant;
            attr.setFill(fill.pattern, fill.foreground, fill.background);
            attr.applyFill = true;
        }

        if (borderId > 0) {
            attr.applyBorder = true;
            // Only sides with a non-zero style are copied, in the order top, bottom, left, right
            // for slots 0-3; slot 4 is not applied to the format.
            BaseSheetReader.BorderInfo border = (BaseSheetReader.BorderInfo) borderStyles.get(borderId);
            if (border.styles[0] != 0) {
                attr.borders.topStyle = (byte) border.styles[0];
                attr.borders.topColor = border.colors[0];
            }
            if (border.styles[1] != 0) {
                attr.borders.bottomStyle = (byte) border.styles[1];
                attr.borders.bottomColor = border.colors[1];
            }
            if (border.styles[2] != 0) {
                attr.borders.leftStyle = (byte) border.styles[2];
                attr.borders.leftColor = border.colors[2];
            }
            if (border.styles[3] != 0) {
                attr.borders.rightStyle = (byte) border.styles[3];
                attr.borders.rightColor = border.colors[3];
            }
        }

        attr.applyAlignment = true;
        // Bits 0-2 give horizontal and bits 3-5 vertical alignment, bit 6 wrap. Example: alignment
        // 0x4A gives horizontal 2, vertical (0x4A >> 3) & 7 = 1, and wrap on. Both values are
        // masked to 0-7, so the -1 tests below always pass.
        int horizontal = alignment & 7;
        int orientation = alignment >> 3 & 7;
        if (orientation > -1)
        {
            switch (orientation)
            {
            // Values 0-3 are copied as they are; 4-7 leave the vertical alignment at the value set
            // before this switch.
            case 0:
                attr.verticalAlignment = 0;
                break;
            case 1:
                attr.verticalAlignment = 1;
                break;
            case 2:
                attr.verticalAlignment = 2;
                break;
            case 3:
                attr.verticalAlignment = 3;
                break;
            default:
                break;
            }
        }

        if (horizontal > -1)
        {
            switch (horizontal)
            {
                // Values 0-6 are copied as they are; 7 leaves the horizontal alignment unchanged.
                case 0:
                    attr.setHorizontalAlignment((short) 0);
                    break;
                case 1:
                    attr.setHorizontalAlignment((short) 1);
                    break;
                case 2:
                    attr.setHorizontalAlignment((short) 2);
                    break;
                case 3:
                    attr.setHorizontalAlignment((short) 3);
                    break;
                case 4:
                    attr.setHorizontalAlignment((short) 4);
                    break;
                case 5:
                    attr.setHorizontalAlignment((short) 5);
                    break;
                case 6:
                    attr.setHorizontalAlignment((short) 6);
                    break;
                default:
                    break;
            }
        }

        // Flag byte: bit 0 shrink to fit, bits 2-3 reading order, bit 4 locked, bit 5 hidden.
        // Protection counts as applied only when bit 4 or 5 is set, and since locked is already
        // true a clear bit 4 does not unlock the format.
        if (indent != 0) attr.setIndent((int) indent);
        if ((alignment & 0x40) != 0) attr.wrapText = true;
        if ((flags & 1) != 0) attr.shrinkToFit = true;
        // rotation is stored as an unsigned byte
        if (rotation != 0) attr.rotation = (short) convertRotation(rotation & 0xff);
        attr.readingOrder = (short) (flags >> 2 & 3);
        if ((flags & 0x30) != 0) {
            attr.applyProtection = true;
            if ((flags & 0x10) != 0) attr.locked = true;
            if ((flags & 0x20) != 0) attr.hidden = true;
        }

        cellFormats.add(attr);
    }

    /**
     * Maps the stored rotation to the model's value: 0-90 stay as they are, 91-180 become 90 minus
     * the value (135 gives -45, 180 gives -90), 255 becomes 91, and any other value above 180
     * becomes 0.
     */
    private int convertRotation(int deg)
    {
        int cd;
        if (deg > 90)
        {
            if (deg > 180)
            {
                if (deg == 255)
                    cd = 91; // vertical orientation
                else
                    cd = 0;
            }
            else
                cd = 90 - deg;
        }
        else
            cd = deg;
        return cd;
    }
	
    /**
     * Reads a differential format: a flag word, two skipped bytes and a property count, then that
     * many properties, each a 16-bit type and a 16-bit value that is read past. The type alone
     * decides how many payload bytes follow; types in the default branch read none. Each property
     * sets a value and its changed flag on a CellFormat built for sheet 0, and the result is
     * appended to sheetObjects so its position is the dxf id.
     */
    private void readDifferentialFormat() throws SpreadsheetException, IOException
    {
        BookHolder nt = workbook.getSheet(0);
        CellFormat cf = new CellFormat(nt);

        int stripe = (reader.readShort() & 0x100) != 0 ? 1 : 0;
        short numFmtId = 0;
        reader.skip(2);
        short count = reader.readShort();
        byte fillPattern = 0;
        // Property order matters: fillPattern and numFmtId are remembered from earlier properties,
        // so a fill pattern must come before the background color, and a format id before the
        // format text, to take effect.
        for (int i = 0; i < count; i++) {
            short propType = reader.readShort();
            reader.readShort();
            switch (propType)
            {
                case 0:
                case 15:
                case 16:
                case 17:
                case 19:
                case 20:
                case 21:
                case 22:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 37:
                case 43:
                case 44: {
                    // One-byte properties. Type 0 is the fill pattern; 15 and 16 horizontal and
                    // vertical alignment, copying 0-6 and 0-3 and otherwise only marking the
                    // change; 17 rotation; 19 reading order; 20 wrap, 28 italic and 29 strikeout
                    // when the byte is 1. The other listed types just consume their byte.
                    byte val = reader.readByte();
                    if (propType == 0) {
                        cf.setFillChanged(true);
                        cf.setPatternChanged(true);
                        cf.setFillPattern(val);
                        fillPattern = val;
                    }
                    if (propType == 28 && val == 1) {
                        cf.setFontChanged(true);
                        cf.setFontStyleChanged(true);
                        cf.setItalicChanged(true);
                        cf.setItalic(true);
                    }
                    if (propType == 29 && val == 1) {
                        cf.setFontChanged(true);
                        cf.setStrikeoutChanged(true);
                        cf.setStrikeout(true);
                    }
                    if (propType == 20 && val == 1) {
                        cf.setAlignmentChanged(true);
                        cf.setWrapChanged(true);
                        cf.setWrapText(true);
                    }
                    if (propType == 17) {
                        cf.setAlignmentChanged(true);
                        cf.setRotationChanged(true);
                        cf.setRotation(val);
                    }
                    if (propType == 19) {
                        cf.setAlignmentChanged(true);
                        cf.setReadingOrderChanged(true);
                        cf.setReadingOrder((int) val);
                    }
                    if (propType == 16) {
                        byte verticalAlignment = val;
                        cf.setAlignmentChanged(true);
                        cf.setVerticalAlignmentChanged(true);
                        if (verticalAlignment == 0)
                            cf.setVerticalAlignment(0);
                        else if (verticalAlignment == 1)
                            cf.setVerticalAlignment(1);
                        else if (verticalAlignment == 2)
                            cf.setVerticalAlignment(2);
                        else if (verticalAlignment == 3)
                            cf.setVerticalAlignment(3);
                    }
                    if (propType == 15) {
                        byte horizontalAlignment = val;
                        cf.setAlignmentChanged(true);
                        cf.setHorizontalAlignmentChanged(true);
                        if (horizontalAlignment == 0)
                            cf.setHorizontalAlignment(0);
                        else if (horizontalAlignment == 1)
                            cf.setHorizontalAlignment(1);
                        else if (horizontalAlignment == 2)
                            cf.setHorizontalAlignment(2);
                        else if (horizontalAlignment == 3)
                            cf.setHorizontalAlignment(3);
                        else if (horizontalAlignment == 4)
                            cf.setHorizontalAlignment(4);
                        else if (horizontalAlignment == 5)
                            cf.setHorizontalAlignment(5);
                        else if (horizontalAlignment == 6)
                            cf.setHorizontalAlignment(6);
                    }
                    break;
                }
                case 1:
                case 2:
                case 5: {
                    // Color properties: 5 font color, 1 pattern color, 2 background color. When
                    // the earlier fill pattern is 1, a background color is stored as the pattern
                    // color instead, which is the color a solid fill shows.
                    ColorRef color = readColor();
                    if (propType == 5) {
                        cf.setFontChanged(true);
                        cf.setFontColorChanged(true);
                        cf.setFontColor(color);
                    }
                    if (propType == 1) {
                        cf.setFillChanged(true);
                        cf.setPatternColorChanged(true);
                        cf.setPatternColor(color);
                    }
                    if (propType == 2) {
                        cf.setFillChanged(true);
                        if (fillPattern == 1) {
                            cf.setPatternColorChanged(true);
                            cf.setPatternColor(color);
                            break;
                        }
                        cf.setPatternBackgroundChanged(true);
                        cf.setPatternBackground(color);
                    }
                    break;
                }
                case 6: // top border
                case 7: // bottom border
                case 8: // left border
                case 9: // right border
                case 10:
                case 11:
                case 12:
                case 13:
                case 14: {
                    // Border properties carry a color and then a 16-bit style; types 6-9 set top,
                    // bottom, left and right, while 10-14 only mark the border as changed.
                    ColorRef color = readColor();
                    short borderStyle = reader.readShort();
                    cf.setBorderChanged(true);
                    if (propType == 6) {
                        cf.setTopBorderChanged(true);
                        cf.getBorders().topStyle = (byte) borderStyle;
                        cf.getBorders().topColor = color;
                    }
                    if (propType == 7) {
                        cf.setBottomBorderChanged(true);
                        cf.getBorders().bottomStyle = (byte) borderStyle;
                        cf.getBorders().bottomColor = color;
                    }
                    if (propType == 8) {
                        cf.setLeftBorderChanged(true);
                        cf.getBorders().leftStyle = (byte) borderStyle;
                        cf.getBorders().leftColor = color;
                    }
                    if (propType == 9) {
                        cf.setRightBorderChanged(true);
                        cf.getBorders().rightStyle = (byte) borderStyle;
                        cf.getBorders().rightColor = color;
                    }
                    break;
                }
                case 18:
                case 25:
                case 26:
                case 27:
                case 41:
                case 42: {
                    // 16-bit properties: 18 indent, 41 number format id kept for a later type 38,
                    // 25 weight where any value other than 400 means bold, 26 underline where any
                    // non-zero value sets underline 1.
                    short val = reader.readShort();
                    if (propType == 18) {
                        cf.setAlignmentChanged(true);
                        cf.setIndentChanged(true);
                        cf.setIndent(val);
                    }
                    if (propType == 41) {
                        numFmtId = val;
                    }
                    if (propType == 25 && val != 400) {
                        cf.setFontChanged(true);
                        cf.setFontStyleChanged(true);
                        cf.setBoldChanged(true);
                        cf.setBold(true);
                    }
                    if (propType == 26 && val != 0) {
                        cf.setFontChanged(true);
                        cf.setUnderlineChanged(true);
                        cf.setUnderline((short) 1);
                    }
                    break;
                }
                case 24:
                case 38: {
                    // Text properties are a 16-bit length and the text. Type 38 is a format code,
                    // stored in stringMap under the remembered id and parsed into the workbook's
                    // table as in readNumberFormat; with no earlier type 41 the id is still 0, so
                    // the code goes into slot 0.
                    short len = reader.readShort();
                    TextValue d = reader.readText((RichTextValue) null, 0, (int) len);
                    if (propType == 38) {
                        cf.setNumberFormatChanged(true);
                        String formatName = d.toString();
                        stringMap.put((int) numFmtId, d);
                        if (numFmtId != -1) {
                            Workbook2 wb = workbook;
                            for (int j = 0; j <= numFmtId; j++) {
                                if (wb.getNumFormat(j) == null) {
                                    wb.addNumFormat(j, j, false);
                                }
                            }
                            NumFormat style = workbook.getNumFormat(numFmtId);
                            ParseFlags flags = wb.getFormatContext().getParseFlags(1073741825);
                            FormatText sfRows = new FormatText(wb.getFormatContext(), new TextValue(formatName));
                            style.parse(wb.getFormatContext(), sfRows, null, flags);
                            cf.setNumberFormat(style);
                        }
                    }
                    break;
                }
                case 36: {
                    reader.readInt();
                    break;
                }
                default:
                    break;
            }
        }

        // a background color without pattern or pattern color is shown as a solid fill
        if (cf.isPatternBackgroundChanged() && !cf.isPatternChanged() && !cf.isPatternColorChanged())
        {
            // Example: a rule with only a background color and neither pattern nor pattern color
            // ends with pattern 1, that color moved to the pattern color, and the background
            // change cleared.
            cf.setFillChanged(true);
            cf.setPatternChanged(true);
            cf.setFillPattern((byte) 1);
            cf.setPatternBackgroundChanged(false);
            cf.setPatternColorChanged(true);
            cf.setPatternColor(cf.getPatternBackground());
        }
        // The position in sheetObjects is the dxf id that readConditionalRule looks up.
        sheetObjects.add(cf);
    }

    /**
     * Reads styles.bin into fonts, number formats, fills, borders, cell formats, the palette and
     * differential formats. Each list grows in record order, which is what keeps the indexes
     * inside cell format records valid. At the end of the part the first font becomes the workbook
     * default; an exception stops reading and keeps what was read.
     */
    private void readStyles() {
        try {
            // A missing styles part returns at once, leaving every style list empty and the
            // default font unchanged.
            stream = archive.getInputStream("/xl/styles.bin");
            if (stream == null) return;
            
            reader.open(stream);
       
            int state = 0;
            int pos = 0;
            int csid = 0;
            int dsid = 0;
            int tsid = 0;
            int dtsid = 0;
            int paletteIndex = 0;
            int inCellStyleXfs = 0;
            while (true) {
                reader.nextRecord();
                int type = reader.getRecordType();
                
                if (type == -1) {
                    if (fonts.size() >= 1) {
                        FontInfo font = (FontInfo) fonts.get(0);
                        workbook.setDefaultFont(font.name, font.height);
                    }
                    return;
                }
               
                switch (type) {
                    case 35: {
                        reader.readInt();
                        // Type 35 reads an int and sets reader.skipping; type 36 clears it again.
                        reader.skipping = true;
                        continue;
                    }
                    case 36:
                        reader.skipping = false;
                        continue;
                    // These record types are passed over with continue, reading nothing from their
                    // bodies.
                    case 37:
                    case 38:
                    case 48:
                    case 278:
                    case 279:
                    case 473:
                    case 474:
                    case 505:
                    case 506:
                    case 509:
                    case 565:
                    case 566:
                    case 569:
                    case 570:
                    case 572:
                    case 604:
                    case 612:
                    case 614:
                    case 616:
                    case 618:
                    case 619:
                    case 620:
                    case 1025:
                    case 1131:
                    case 1132:
                    case 1143:
                    case 2096:
                    case 2097:
                    case 2099:
                        continue;
                    case 43:
                        readFont();
                        continue;
                    case 44:
                        readNumberFormat();
                        continue;
                    case 45:
                        readFill();
                        continue;
                    case 46: {
                        boolean start = false;
                        boolean end = false;
                        // Bit 0 of the first byte sets diagonal-down and bit 1 diagonal-up; the
                        // five sides follow in slot order 0-4, the last with the diagonal flags.
                        byte diagonal = reader.readByte();
                        if ((diagonal & 1) != 0) 
                            start = true;
                        if ((diagonal & 2) != 0)
                            end = true;

                        BaseSheetReader.BorderInfo border = new BaseSheetReader.BorderInfo();
                        readBorderFlags(border, 0);
                        readBorderFlags(border, 1);
                        readBorderFlags(border, 2);
                        readBorderFlags(border, 3);
                        readBorderFlags(border, 4, start, end);
                        borderStyles.add(border);
                        continue;
                    }
                    case 47:
                        // cell style xfs are not read
                        if (inCellStyleXfs != 0) {
                            continue;
                        }
                        readCellFormat();
                        continue;
                    case 475: {
                        byte red = reader.readByte();
                        byte green = reader.readByte();
                        byte blue = reader.readByte();
                        reader.readByte();
                        // Palette colors are written to consecutive positions from 0 in record
                        // order; the fourth byte is read past.
                        workbook.getPalette().setColor(paletteIndex++, red, green, blue);
                        continue;
                    }
                    case 507:
                        readDifferentialFormat();
                        continue;
                    case 508: {
                        reader.readInt();
                        int size = reader.readInt();
                        reader.readText((RichTextValue) null, 0, size);
                        reader.readInt();
                        reader.readText((RichTextValue) null, 0, size);
                        continue;
                    }
                    case 603:
                    case 611:
                    case 613:
                    case 615:
                    case 617: {
                        reader.readInt();
                        continue;
                    }
                    case 626: {
                        reader.readInt();
                        // Opens the block whose type 47 records are passed over; type 627 closes
                        // it.
                        inCellStyleXfs = 1;
                        continue;
                    }
                    case 627:
                        inCellStyleXfs = 0;
                        continue;
                    case 1142: {
                        reader.skipRecordBody();
                        int size = reader.readInt();
                        reader.readText((RichTextValue) null, 0, size * 2);
                        continue;
                    }
                    case 2098: {
                        reader.readInt();
                        int size = reader.readInt();
                        reader.readText((RichTextValue) null, 0, size);
                        continue;
                    }
                    default:
                        reader.skipRecord(type);
                        continue;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            stream = null;
        }
    }

    /**
     * Reads the workbook relationships part. Worksheet, chartsheet, macrosheet, external link and
     * pivot cache definition relationships go into the returned table keyed by Id; the
     * relationship whose type ends in vbaProject has its part loaded whole into sheetFormatInfo,
     * and the connections and XML maps targets are stored on the workbook. On a missing part or an
     * exception the table holds what was read so far.
     */
    private Hashtable readWorkbookRelationships()
    {
        Hashtable rsTable = new Hashtable();
        
        Workbook2 wb = workbook;
        // Reset first so that values set by an earlier load do not remain when the package lacks
        // these relationships.
        wb.connectionsTarget = null;
        wb.xmlMapsTarget = null;
        wb.sheetFormatInfo = null;
        try {
            xmlDocument = XmlUtil.parse(archive.getInputStream("/xl/_rels/workbook.bin.rels"));    
            if (xmlDocument == null) return rsTable;
            
            NodeList nlist = XmlUtil.getChildElements(xmlDocument.getDocumentElement(), "Relationship");
            for (int j = 0; j < nlist.getLength(); j++) {
                Element e = (Element) nlist.item(j);
                
                String type = XmlUtil.getAttribute(e, "Type");
                if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet")
                        || type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet")
                        || type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/xlMacrosheet")
                        || type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/externalLink")
                        || type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition")) {
                    String id = XmlUtil.getAttribute(e, "Id");
                    String target = XmlUtil.getAttribute(e, "Target");
                    rsTable.put(id, new Relationship(target, type, id));
                }
                else if (type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject")) {
                    XmlUtil.getAttribute(e, "Id");
                    String filename = XmlUtil.getAttribute(e, "Target");
                       
                    // Relative targets are made absolute under /xl/; for example vbaProject.bin
                    // becomes /xl/vbaProject.bin, while a target already starting with /xl/ is
                    // kept as is.
                    if (!filename.startsWith("/xl/")) filename = "/xl/" + filename;
               	 
                    ZipEntry ze = archive.getEntry(filename);
                    InputStream input = archive.getInputStream(filename);
                    // The buffer is sized by available() and filled in a loop; once pos reaches
                    // available the read asks for 0 bytes and returns 0, which ends the loop just
                    // as end of stream does.
                    int available = input.available();
                    byte[] buffer = new byte[available];
                    int pos = 0;
                   
                    while (true) {
                        int readableSize = input.read(buffer, pos, available - pos);
                        if (readableSize <= 0) break;
                        pos += readableSize;
                    }
                    input.close();
                   
                    wb.sheetFormatInfo = new BaseSheetReader.EmbeddedPart(ze.getName(), buffer);
                }
                else if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections")) {
                    XmlUtil.getAttribute(e, "Id");
                    wb.connectionsTarget = XmlUtil.getAttribute(e, "Target");
                }
                else if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/xmlMaps")) {
                    XmlUtil.getAttribute(e, "Id");
                    wb.xmlMapsTarget = XmlUtil.getAttribute(e, "Target");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return rsTable;
        } finally {
            xmlDocument = null;
        }

        return rsTable;
    }
    
    /**
     * Runs two passes. Pass one reads workbook.bin without defined names, inserting the sheets and
     * registering external references, then handles only the table-part records of each sheet.
     * Pass two reads only the defined names, whose scopes need every sheet to exist, then every
     * other sheet record and the sheet pivot tables. The sheet paths from pass one are used for
     * both passes.
     */
    private void loadSheets() throws SpreadsheetException
    {
        Hashtable relations = readWorkbookRelationships();
        
        boolean bReadSheet = true;
        BookHolder rec;
        Workbook2 wb = workbook;
        String[] sheets = readSheetNames(relations, bReadSheet);
        // Sheets are fetched by position, which matches the order in which the sheet list record
        // inserted them.
        for (int i = 0; i < sheets.length; i++)
        {
            rec = workbook.getSheet(i);
            readSheet(sheets[i], rec, bReadSheet);
        }

        // second pass reads the table parts
        bReadSheet = false;
        // The returned paths are not needed again; this call is made for the defined names.
        readSheetNames(relations, bReadSheet);
        for (int i = 0; i < sheets.length; i++)
        {
            rec = workbook.getSheet(i);
            readSheet(sheets[i], rec, bReadSheet);
        }
        // Window settings read from workbook.bin are applied only after every sheet is filled,
        // followed by finishLoad.
        wb.applyWindowInfo(wb.getWindowInfo());
        
        wb.finishLoad();
    }

    /**
     * Formats a decoded formula back to text relative to the given cell, using the workbook's
     * formatter and a fixed parse-flag set.
     */
    private String formulaToText(CellFormula f, int row, int column) {
        Workbook2 wb = workbook;
        return wb.formulaSupport.getFormatter().format(f, wb, null, row, column, wb.getFormatContext().getParseFlags(536870912)).toString();
    }
	
    /**
     * Same as the other overload with the cell fixed at row 0, column 0, used for names,
     * validations and table columns that have no anchor cell.
     */
    private String formulaToText(CellFormula f) {
        Workbook2 wb = workbook;
        return wb.formulaSupport.getFormatter().format(f, wb, null, 0, 0, wb.getFormatContext().getParseFlags(536870912)).toString();
    }
	
    /**
     * Reads a length-prefixed formula; a length of 0 or -1 means no formula and returns null with
     * nothing more read.
     */
    private CellFormula readFormula(BookHolder sheet) throws RecordFormatException, IOException {
        int flen = reader.readInt();
        if (flen != -1 && flen != 0) {
            return parseFormula(sheet, reader.readBytes(flen), 0, 0, 0);
        }
        return null;
    }
    
    /**
     * Decodes a formula whose bytes were just read from reader: only the length of bFormula is
     * used, and decoding starts flen bytes before reader.position in reader.buffer, with the data
     * after the formula also in reach. Example: after reading 20 formula bytes with position now
     * 120, decoding runs from 100 over 20 bytes and may read up to remaining + 20. The reader then
     * moves to where the decoder stopped, so data the decoder consumed is not read again.
     */
    private CellFormula parseFormula(BookHolder sheet, byte[] bFormula, int row, int column, int decodeType) {
        int flen = bFormula.length;
        CellFormula formula = context.decode(reader.buffer, reader.position - flen, flen, reader.remaining() + flen, sheet, row, column, decodeType);
        reader.position = context.getPosition();
        return formula;
    }
    
    /**
     * Decodes a formula in place right after its 4-byte length and moves reader to where the
     * decoder stopped, so callers can go on reading what follows the formula.
     */
    private CellFormula readFormulaAt(BookHolder sheet, int row, int column, int decodeType) throws RecordFormatException, IOException {
        int flen = reader.readInt();
        CellFormula formula = context.decode(reader.buffer, reader.position, flen, reader.remaining(), sheet, row, column, decodeType);
        reader.position = context.getPosition();
        return formula;
    }
    
    /**
     * Same as readFormulaAt but on a given RecordReader, for parts such as tables that are read
     * with their own reader.
     */
    private CellFormula readFormulaFrom(RecordReader r, BookHolder sheet, int row, int column, int decodeType) throws RecordFormatException, IOException {
        int flen = r.readInt();
        CellFormula formula = context.decode(r.buffer, r.position, flen, r.remaining(), sheet, row, column, decodeType);
        r.position = context.getPosition();
        return formula;
    }
    
    /**
     * Reads one defined name: flags, a byte, the sheet index, the name, its formula, then a
     * comment that is read past. Names with flag bits 2 and 3 set and more than 16 bytes left
     * carry four more strings, also read past. The name is stored at slot definedNameIndex and the
     * next slot number is returned; if storing throws, the index comes back unchanged.
     */
    private int readDefinedName(int definedNameIndex) throws RecordFormatException, IOException {
        Workbook2 wb = workbook;
        BookHolder firstSheet = workbook.getSheet(0);
        int flags = reader.readInt(); 
        reader.readByte();
        int tabid = reader.readInt();
        int nameSize = reader.readInt();
        TextValue name = reader.readText((RichTextValue) null, 0, nameSize);
        if (name.equalsString("CleanIPISFile")) {
            tabid = tabid + 1 - 1;
        }

        // The formula is decoded against sheet 0 at row 0, column 0, which needs the sheets to
        // exist; loadSheets only reads names in its second pass, after they are inserted.
        CellFormula fmla = readFormulaAt(firstSheet, 0, 0, 0);
        String formula = formulaToText(fmla);
        int commentSize = reader.readInt();
        reader.readText((RichTextValue) null, 0, commentSize);   
        
        // Flag bits: 0 hidden, 1 function, 2 into fOB, 3 procedure, 4 into fCalcExp, 5 built-in,
        // 6-10 function group. Example: flags 0xC2 give function true and group (0xC2 >> 6) & 0x1f
        // = 3.
        boolean fHidden = (flags & 1) != 0;
        boolean fFunc = (flags & 2) != 0;
        int fOB = (flags & 4) != 0 ? 1 : 0;
        boolean fProc = (flags & 8) != 0;
        int fCalcExp = (flags & 0x10) != 0 ? 1 : 0;
        boolean fBuiltin = (flags & 0x20) != 0;
        int fGroup = flags >> 6 & 0x1f;
        if (fProc && fOB != 0 && reader.remaining() > 16) {
            int descriptionSize = reader.readInt();
            reader.readText((RichTextValue) null, 0, descriptionSize);   
            int helpSize = reader.readInt();
            reader.readText((RichTextValue) null, 0, helpSize);   
            int statusSize = reader.readInt();
            reader.readText((RichTextValue) null, 0, statusSize);   
            int categorySize = reader.readInt();
            reader.readText((RichTextValue) null, 0, categorySize);   
        }

        String ns = name.toString();
        // Built-in names carry the _xlnm. prefix, which is removed; for example _xlnm.Print_Area
        // is stored as Print_Area.
        if (ns.startsWith("_xlnm.")) {
            ns = ns.substring(6);
        }

        try {
            if (formula == null || formula.indexOf("#REF") != -1) {
                String refError = "#REF!";
            }
            if (ns.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON")) {
                int o = 0;
                o++;
            }
            DefinedName eachSheetInfo = wb.getOrCreateName(definedNameIndex++);
            eachSheetInfo.setFormula(fmla);				
            eachSheetInfo.setName(ns);
            eachSheetInfo.setBuiltIn(fBuiltin);				
            eachSheetInfo.setHidden(fHidden);
            eachSheetInfo.setFunction(fFunc);
            eachSheetInfo.setFunctionGroup(fGroup);
            eachSheetInfo.setProcedure(fProc);
            // A sheet index of -1 or lower leaves the scope unset; any other index scopes the name
            // to that sheet.
            if (tabid > -1) {
                eachSheetInfo.scope = wb.getSheet(tabid);
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
        }

        return definedNameIndex;        
    }

    /**
     * Walks workbook.bin. With bReadSheet true it handles every record except defined names: it
     * collects sheet entries, inserts the sheets when the list ends, and reads window, protection,
     * external reference and pivot cache records. With false it handles only defined names. The
     * arrays are sized by the relationship count, which bounds the sheet entries since each must
     * resolve to a relationship. Returns the sheet part paths, or null when the list end was never
     * reached or an exception occurred.
     */
    private String[] readSheetNames(Hashtable relTable, boolean bReadSheet) 
    {
        int rskeySize = relTable.size();
        int count = 0;
        String[] sheets = new String[rskeySize];
        String[] sIds = new String[rskeySize];
        int[] sheetStates = new int[rskeySize];
        int[] chartSheetFlags = new int[rskeySize];
        int unusedIndex = 0;
        int sheetIndex = 0;
        int currDefinedName = 0;
        String[] sNames = null;
        int sn = 0;
        
        if (bReadSheet) {
            // External link targets are cleared only in the first pass, so the second pass keeps
            // the ones found earlier.
            externalLinkTargets = null;
        }
        try
        {
            // workbook.bin is read from the start on each pass; the pass flag alone decides which
            // records are handled.
            stream = archive.getInputStream("/xl/workbook.bin");
            reader.open(stream);   
            Workbook2 wb = workbook;
            while (true)
            {            
                reader.nextRecord();
                int type = reader.getRecordType();
                if (type == -1) return sNames;
                // While reader.skipping is set, every record other than type 36 is passed over
                // with skipRecordBody.
                if (reader.skipping && type != 36) { 
                    reader.skipRecordBody();
                    continue;
                }
                // defined names are read in the second pass only
                if (bReadSheet && type == 39 || !bReadSheet && type != 39) {
                    continue;
                }

                switch (type) {
                    case 16:
                    case 37:
                    case 38:
                    case 128:
                    case 131:
                    case 132:
                    case 135:
                    case 136:
                    case 143:
                    case 353:
                    case 354:
                        continue;
                    case 35: {
                        reader.readInt();
                        reader.skipping = true;
                        continue;
                    }
                    case 36:
                        reader.skipping = false;
                        continue;
                    case 39:
                        currDefinedName = readDefinedName(currDefinedName);
                        continue;
                    case 144: {
                        // The end of the sheet list creates one sheet per collected entry, sets
                        // its name and state, marks chart sheets, and returns the part paths
                        // through sNames.
                        sheetCount = count;
                        int o = 0;
                        sNames = new String[count];
                        for (int i = 0; i < count; i++)
                        {
                            // Sheets are inserted at positions 0, 1, 2 and so on in entry order,
                            // so a sheet's position equals its entry index.
                            BookHolder records = wb.insertSheet(o++, (EditContext) null);
                            records.setName(sheets[i], false, false);
                            records.setSheetState((short) sheetStates[i], (SheetListener) null);
                            sNames[i] = sIds[i];
                            if (chartSheetFlags[i] == 1)
                            {
                                records.setChartSheet();
                            }
                        }
                        continue;
                    }
                    case 153: {
                        reader.readInt();
                        reader.readInt();
                        int size = reader.readInt();
                        TextValue codeName = reader.readText((RichTextValue) null, 0, size);
                        if (codeName != null && codeName.length() > 0) {
                            wb.setCodeName(codeName.toString());
                        }
                        continue;
                    }
                    case 154:
                    case 155: {
                        reader.readByte();
                        continue;
                    }
                    case 156: {
                        // Sheet entry: state, an int read past, the relationship id, then the
                        // sheet name. The id is looked up in relTable and its target prefixed with
                        // /xl/; for example target worksheets/sheet1.bin gives
                        // /xl/worksheets/sheet1.bin.
                        int state = reader.readInt();
                        reader.readInt();
                        int size1 = reader.readInt();
                        TextValue n1 = reader.readText((RichTextValue) null, 0, size1);
                        int size2 = reader.readInt();
                        TextValue n2 = reader.readText((RichTextValue) null, 0, size2);
                        String id = n1.toString();
                        sheetStates[sheetIndex] = state;
                        sheets[sheetIndex] = n2.toString();
                        Relationship rs2 = (Relationship) relTable.get(id);
                        sIds[sheetIndex] = "/xl/" + rs2.getTarget();
                        if (rs2.getType().equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet"))
                        {
                            chartSheetFlags[sheetIndex] = 1;
                        } 
                        sheetIndex++;
                        count++;
                        continue;
                    }
                    case 157: {
                        reader.readInt();
                        reader.readInt();
                        reader.readInt();
                        reader.readDouble();
                        reader.readInt();
                        reader.readByte();
                        reader.readByte();
                        continue;
                    }
                    case 158: {
                        int x = reader.readInt();
                        int y = reader.readInt();
                        int width = reader.readInt();
                        int height = reader.readInt();
                        int tabRatio = reader.readInt();
                        int firstTab = reader.readInt();
                        int activeTab = reader.readInt();
                        byte flags = reader.readByte();
                        boolean hideTabs = (flags & 4) != 0;
                        int autoFilterDateGrouping = (flags & 0x20) != 0 ? 1 : 0;
                        // Width and height become the right and bottom edges and the tab ratio is
                        // divided by 1000; for example x 120, width 2000 and tabRatio 600 give
                        // right 2120 and ratio 0.6. Bit 2 hides tabs and bit 5 sets autofilter
                        // date grouping.
                        wb.getWindowInfo().setWindow(x, y, x + width, y + height, activeTab, firstTab, tabRatio / 1000.0, false, hideTabs,
                                autoFilterDateGrouping != 0 ? (short) 1 : (short) 0);
                        continue;
                    }
                    case 355: {
                        int size = reader.readInt();
                        // Loads the external link part named by this relationship id, which
                        // registers its books and names on context and returns its targets.
                        externalLinkTargets = readSheetRelations(reader.readText((RichTextValue) null, 0, size).toString(), relTable);
                        continue;
                    }
                    case 357: {
                        // Registers this workbook with its current sheet names as an external book
                        // on the decoder; it needs the sheets to have been inserted by the sheet
                        // list end record before it.
                        int selfReference = 1;
                        String bookName = wb.getBookName();
                        int sheetTotal = wb.getSheetCount();
                        String[] names = new String[sheetTotal];
                        for (int i = 0; i < sheetTotal; i++) {
                            names[i] = wb.getSheetInfo(i).getName();
                        }
                        context.addExternalBook(true, false, bookName, names);
                        continue;
                    }
                    case 362: {
                        // Each extern sheet entry gives a book and a first and last sheet index,
                        // passed to the decoder with the entry's position and the total count.
                        int externCount = reader.readInt();
                        for (int i = 0; i < externCount; i++) {
                            int book = reader.readInt();
                            int firstSheet = reader.readInt();
                            int lastSheet = reader.readInt();
                            context.addExternSheet(externCount, i, book, firstSheet, lastSheet);
                        }
                        continue;
                    }
                    case 384:
                        // The pivot cache list is read inline from here by readPivotTables, which
                        // consumes records from this reader up to the list's end record.
                        pivotCaches = new PivotCacheLoader(wb, this);
                        readPivotTables(wb, relTable);
                        continue;
                    case 534: {
                        short passwordHash = reader.readShort();
                        reader.readShort();
                        short flags = reader.readShort();
                        // Bit 0 locks structure and bit 1 locks windows; with neither set the
                        // record is ignored. Otherwise structure maps to Integer.MIN_VALUE and
                        // windows to 1073741824 in the protection mask, so both together give
                        // 0xC0000000, and the password hash is kept.
                        int lockStructure = (flags & 1) != 0 ? 1 : 0;
                        int lockWindows = (flags & 2) != 0 ? 1 : 0;
                        int lockRevision = (flags & 4) != 0 ? 1 : 0;
                        if (lockStructure == 0 && lockWindows == 0) {
                            continue;
                        }
                        wb.setProtection(true, null, (lockStructure != 0 ? Integer.MIN_VALUE : 0) | (lockWindows != 0 ? 1073741824 : 0));
                        wb.passwordHash = passwordHash;
                        continue;
                    }
                    case 2071: {
                        int size = reader.readInt();
                        reader.readText((RichTextValue) null, 0, size);
                        continue;
                    }
                    default:
                        reader.skipRecord(type);
                        continue;
                }
            }            
        }
        catch (Exception ex)
        {
            // Any exception returns null, which leaves loadSheets without sheet paths.
            ex.printStackTrace();
            return null;
        }
        finally
        {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            stream = null;
        }
    }

    /**
     * Parses a relationships XML part into Relationships keyed by Id. A null parse result returns
     * null, so callers must handle a missing part; an exception after parsing returns the entries
     * read so far.
     */
    private Relationships loadRelationships(String path) {
        Relationships relations = new Relationships();
        try {
            xmlDocument = XmlUtil.parse(archive.getInputStream(path));
            if (xmlDocument == null) {
                return null;
            }
            NodeList list = XmlUtil.getChildElements(xmlDocument.getDocumentElement(), "Relationship");
            for (int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                String type = XmlUtil.getAttribute(element, "Type");
                String id = XmlUtil.getAttribute(element, "Id");
                String target = XmlUtil.getAttribute(element, "Target");
                relations.add(id, new Relationship(target, type, id));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return relations;
        } finally {
            xmlDocument = null;
        }
        return relations;
    }

    /**
     * Sheet properties: flags, a byte, the tab color, two ints, then the code name. A clear bit 6
     * means summary rows above and a clear bit 7 summary columns to the left; bit 8 sets fit to
     * page. The tab color is set only when its type is not 0.
     */
    private void readSheetProperties(BookHolder sheet) throws SpreadsheetException, IOException {
        BookHolder.SheetOptions options = sheet.getOptions();
        short flags = reader.readShort();
        reader.readByte();
        ColorRef tabColor = readColor();
        reader.readInt();
        reader.readInt();
        int size = reader.readInt();
        TextValue codeName = reader.readText((RichTextValue) null, 0, size);
        if ((flags & 0x40) == 0) {
            options.setSummaryAbove(true);
        }
        if ((flags & 0x80) == 0) {
            options.setSummaryLeft(true);
        }
        sheet.getPrintInfo().setFitToPage((flags & 0x100) != 0);
        if (codeName != null) {
            sheet.setCodeName(codeName.toString());
        }
        if (tabColor.getType() != 0) {
            sheet.setTabColor(tabColor);
        }
    }

    private void readSheetView(BookHolder sheet) throws SpreadsheetException, IOException {
        short flags = reader.readShort();
        int viewType = reader.readInt();
        int topRow = reader.readInt();
        int leftColumn = reader.readInt();
        reader.readInt();
        short zoom = reader.readShort();
        reader.readShort();
        reader.readShort();
        short pageLayoutZoom = reader.readShort();
        reader.readInt();
        // View flag bits: 1 window protected, 2 formulas, 4 grid, 8 headers, 0x10 zeros, 0x20
        // right to left, 0x40 selected, 0x100 outline, 0x200 default grid color.
        int windowProtected = (flags & 1) != 0 ? 1 : 0;
        boolean showFormulas = (flags & 2) != 0;
        boolean showGrid = (flags & 4) != 0;
        boolean showHeaders = (flags & 8) != 0;
        boolean showZeros = (flags & 0x10) != 0;
        boolean rightToLeft = (flags & 0x20) != 0;
        boolean selected = (flags & 0x40) != 0;
        boolean showOutline = (flags & 0x100) != 0;
        boolean defaultGridColor = (flags & 0x200) != 0;
        int defaultZoom = 100;
        SheetView view = sheet.getView();
        view.setViewOptions(showFormulas, showGrid, showHeaders, false, showZeros, defaultGridColor, rightToLeft, showOutline, false,
                selected, topRow, leftColumn, null);
        // Zoom is set only when it differs from 100, and a stored page layout zoom of 0 counts as
        // 100. View type 1 turns on page break preview and type 2 page layout.
        if (zoom != 100) {
            view.setZoom(zoom, (EditContext) null);
        }
        boolean pageBreakPreview = viewType == 1;
        boolean pageLayout = viewType == 2;
        short scale = 100;
        if (pageLayoutZoom != 0) {
            scale = pageLayoutZoom;
        }
        if (pageLayout) {
            view.setPageLayout(true, pageLayout);
        }
        if (pageBreakPreview || scale != 100) {
            view.setPageBreakPreview(scale, pageBreakPreview);
        }
    }

    private void readSelection(BookHolder sheet) throws SpreadsheetException, IOException {
        SheetView view = sheet.getView();
        int pane = reader.readInt();
        int activeRow = reader.readInt();
        int activeColumn = reader.readInt();
        reader.readInt();
        PaneSelection selection = view.getPane(pane);
        selection.setActiveCell(activeRow, activeColumn);
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            int firstRow = reader.readInt();
            int lastRow = reader.readInt();
            // Arguments are evaluated left to right, so the two inline reads take the first and
            // then the last column after the rows, and addRange gets firstRow, firstColumn,
            // lastRow, lastColumn.
            selection.addRange(firstRow, reader.readInt(), lastRow, reader.readInt());
        }
    }

    private void readPane(BookHolder sheet) throws SpreadsheetException, IOException {
        SheetView view = sheet.getView();
        double xSplit = reader.readDouble();
        double ySplit = reader.readDouble();
        int topRow = reader.readInt();
        int leftColumn = reader.readInt();
        int activePane = reader.readInt();
        byte flags = reader.readByte();
        // The first flag is true when bit 0 is set or bit 1 is clear, and the second follows bit
        // 0; both split values are truncated to int.
        view.setPane((flags & 1) != 0 || (flags & 2) == 0, (flags & 1) != 0, (int) xSplit, (int) ySplit, topRow,
                leftColumn, activePane);
    }

    private void readSheetFormatInfo(BookHolder sheet) throws SpreadsheetException, IOException {
        reader.readInt();
        short baseWidth = reader.readShort();
        short rowHeight = reader.readShort();
        short flags = reader.readShort();
        reader.readByte();
        reader.readByte();
        sheet.setDefaultHeightSynced((flags & 1) == 0);
        // The base width is scaled by 256, so 8 becomes 2048. A clear bit 0 marks the default
        // height as synced, and bit 1 hides every row from 0 to 1073741823.
        sheet.setBaseColumnWidth((int) (baseWidth * 256.0));
        sheet.setStandardRowHeight(rowHeight);
        if ((flags & 2) != 0) {
            sheet.setRowsHidden(0, 1073741823, true);
        }
    }

    /**
     * Reads a 16-bit password hash, then sixteen ints, one per permission.
     */
    private void readSheetProtection(BookHolder sheet) throws RecordFormatException, IOException {
        short password = reader.readShort();
        int sheetLocked = reader.readInt();
        int objects = reader.readInt();
        int scenarios = reader.readInt();
        int formatCells = reader.readInt();
        int formatColumns = reader.readInt();
        int formatRows = reader.readInt();
        int insertColumns = reader.readInt();
        int insertRows = reader.readInt();
        int insertHyperlinks = reader.readInt();
        int deleteColumns = reader.readInt();
        int deleteRows = reader.readInt();
        int selectLockedCells = reader.readInt();
        int sort = reader.readInt();
        int autoFilter = reader.readInt();
        int pivotTables = reader.readInt();
        int selectUnlockedCells = reader.readInt();
        BookHolder.SheetOptions options = sheet.getOptions();
        int i = 0;
        int i1 = 0;
        // Each option is true only when its int is exactly 1; any other value, including 2, counts
        // as false.
        options.setAutoFilter(autoFilter == 1);
        options.setDeleteColumns(deleteColumns == 1);
        options.setDeleteRows(deleteRows == 1);
        options.setFormatCells(formatCells == 1);
        options.setFormatColumns(formatColumns == 1);
        options.setFormatRows(formatRows == 1);
        options.setInsertColumns(insertColumns == 1);
        options.setInsertHyperlinks(insertHyperlinks == 1);
        options.setInsertRows(insertRows == 1);
        boolean objectsProtected = objects == 1;
        options.setObjects(objectsProtected);
        options.setPassword(password);
        options.setPivotTables(pivotTables == 1);
        boolean scenariosProtected = scenarios == 1;
        options.setScenarios(scenariosProtected);
        options.setSelectLockedCells(selectLockedCells == 1);
        options.setSelectUnlockedCells(selectUnlockedCells == 1);
        options.setSheetProtected(sheetLocked == 1);
        options.setSort(sort == 1);
        if (options.isSheetProtected()) {
            if (!objectsProtected) {
                options.setObjects(false);
            }
            if (!scenariosProtected) {
                options.setScenarios(false);
            }
        }
    }

    /**
     * Reads a row header, prepares the row and its style, and returns the row index so readSheet
     * can place the cells that follow. The span list gives the largest last column, used to size
     * the row and mergedRegions.
     */
    private int readRowHeader(BookHolder sheet) throws SpreadsheetException, IOException {
        int row = reader.readInt();
        int styleIndex = reader.readInt();
        short height = reader.readShort();
        reader.readByte();
        byte flags = reader.readByte();
        reader.readByte();
        int spanCount = reader.readInt();
        int maxColumn = 0;
        for (int i = 0; i < spanCount; i++) {
            reader.readInt();
            int lastColumn = reader.readInt();
            // Keeps the largest last column over all spans; with no spans it stays 0.
            maxColumn = maxColumn > lastColumn ? maxColumn : lastColumn;
        }
        Workbook2 wb = workbook;
        boolean collapsed = (flags & 8) != 0;
        int customHeight = 0;
        boolean hidden = (flags & 0x10) != 0;
        int outlineLevel = flags & 7;
        // The row is sized to hold columns 0 through maxColumn before its cells arrive.
        sheet.getRow(row).ensureCapacity(maxColumn + 1, false);
        if (!hidden) {
            // Rows without the hidden flag are recorded in rowVisibility with false; readSheet
            // commits rowVisibility at the end of its second pass.
            sheet.rowVisibility.setRange(row, row, false);
        }
        // customHeight is always 0 here, so the height counts as changed only when it differs from
        // the sheet default; for example 300 against a default of 300 gives 0.
        int heightChanged = customHeight | (height != sheet.getDefaultRowHeight() ? 1 : 0);
        // The row's style index addresses cellFormats, and the entry is interned before it is
        // passed on.
        RowAttribute style = wb.internCellStyle((RowAttribute) cellFormats.get(styleIndex));
        sheet.setRowInfo(row, row, heightChanged == 0, sheet.getDefaultRowHeight() == height, height, style, outlineLevel, collapsed, hidden);
        // When mergedRegions has no more than maxColumn entries it is resized to maxColumn
        // entries, keeping the regions already stored.
        if (mergedRegions.length <= maxColumn) {
            mergedRegions = (StyledRegion[]) resizeArray(mergedRegions, maxColumn);
        }
        return row;
    }

    /**
     * Returns a new array of the same component type with the given length, copying the common
     * prefix; a shorter length cuts the copy down.
     */
    private static Object[] resizeArray(Object[] array, int length) {
        Object[] resized = (Object[]) Array.newInstance(array.getClass().getComponentType(), length);
        System.arraycopy(array, 0, resized, 0, Math.min(array.length, length));
        return resized;
    }

    /**
     * Linear scan of the registered shared formula ranges that returns the formula of the first
     * range containing the cell. HashMap iteration order is unspecified, so with overlapping
     * ranges any of them may match.
     */
    private CellFormula findSharedFormula(HashMap map, int row, int column) {
        for (CellRange2 range : (Set<CellRange2>) map.keySet()) {
            if (range.contains(row, column)) {
                return (CellFormula) map.get(range);
            }
        }
        return null;
    }

    /**
     * Reads one cell record: column, style index, then a value whose layout depends on the type,
     * and for types 8-11 a formula. Types: 1 blank, 2 RK number, 3 and 11 error, 4 and 10 boolean,
     * 5 and 9 double, 6 and 8 inline text, 7 shared string index. Returns the column so readSheet
     * can compare it with the last column of the dimension.
     */
    private int readCell(Workbook2 workbook, BookHolder sheet, int rowIndex, CellRow row, int type, HashMap sharedMap) throws SpreadsheetException, IOException {
        int column = reader.readInt();
        // Only the low 24 bits index cellFormats; for example 0x01000005 gives style 5.
        int styleIndex = reader.readInt() & 0xffffff;
        double number = 0.0;
        byte byteValue = 0;
        int sstIndex = 0;
        TextValue text = null;
        CellFormula formula = null;
        if (column == 14 && (type == 6 || type == 8)) {
            column = 14;
        }
        if (type == 2) {
            number = reader.readRk();
        } else if (type == 3 || type == 11) {
            byteValue = reader.readByte();
        } else if (type == 4 || type == 10) {
            byteValue = reader.readByte();
        } else if (type == 5 || type == 9) {
            number = reader.readDouble();
        } else if (type == 6 || type == 8) {
            int size = reader.readInt();
            text = reader.readText((RichTextValue) null, 0, size);
            if (text == null) {
                text = new TextValue();
            }
        } else if (type == 7) {
            sstIndex = reader.readInt();
        }
        // formula cells
        if (type == 8 || type == 9 || type == 10 || type == 11) {
            // Formula cells end with a 16-bit value read past and a length-prefixed byte block; a
            // first byte of 1 marks a cell that belongs to a shared or array formula, any other
            // value a formula of its own.
            reader.readShort();
            int size = reader.readInt();
            byte[] bytes = reader.readBytes(size);
            if (bytes[0] == 1) {
                // A cell inside an already registered shared range reuses that formula; otherwise
                // the next record is read, which must be the array or shared definition for this
                // cell.
                formula = findSharedFormula(sharedMap, rowIndex, column);
                if (formula == null) {
                    // This consumes the following record, so readSheet's loop never sees it; a
                    // type other than 426 or 427 leaves the formula null.
                    reader.nextRecord();
                    int nextType = reader.getRecordType();
                    if (nextType == 426) {
                        FormulaEngine engine = workbook.getFormulaEngine();
                        int firstRow = reader.readInt();
                        int lastRow = reader.readInt();
                        int firstColumn = reader.readInt();
                        int lastColumn = reader.readInt();
                        reader.readByte();
                        // Array definition: the range, a byte read past, then the formula decoded
                        // for this cell. mergedRegions is grown to lastColumn + 1 when needed, and
                        // every column of the range points at one StyledRegion so later cells in
                        // those columns take the array formula.
                        formula = readFormulaAt(sheet, rowIndex, column, 24576);
                        if (mergedRegions.length <= lastColumn) {
                            StyledRegion[] grown = new StyledRegion[lastColumn + 1];
                            if (mergedRegions.length > 0) {
                                System.arraycopy(mergedRegions, 0, grown, 0, mergedRegions.length);
                            }
                            mergedRegions = grown;
                        }
                        formula.setArrayRange(engine, firstRow, firstColumn, lastRow, lastColumn);
                        formulaToText(formula, rowIndex, column);
                        StyledRegion region = new StyledRegion((ArrayFormula) formula, new CellRange2(firstRow, firstColumn, lastRow, lastColumn));
                        for (int c = firstColumn; c <= lastColumn; c++) {
                            mergedRegions[c] = region;
                        }
                    } else if (nextType == 427) {
                        workbook.getFormulaEngine();
                        int firstRow = reader.readInt();
                        int lastRow = reader.readInt();
                        int firstColumn = reader.readInt();
                        int lastColumn = reader.readInt();
                        formula = readFormulaAt(sheet, rowIndex, column, 8192);
                        formulaToText(formula, rowIndex, column);
                        // Shared definition: the formula is registered under its range so later
                        // cells of the range find it through findSharedFormula.
                        sharedMap.put(new CellRange2(firstRow, firstColumn, lastRow, lastColumn), formula);
                    } else {
                        reader.getRecordType();
                    }
                }
            } else {
                // A formula of its own is decoded from the bytes just read, with decode type 8192.
                formula = parseFormula(sheet, bytes, rowIndex, column, 8192);
            }
        }
        StyledRegion region;
        // A region stored for this column applies only while the current row lies inside it; when
        // a row falls outside, the slot is cleared so the region is not checked again.
        if (mergedRegions.length > column && (region = mergedRegions[column]) != null) {
            if (region.contains(rowIndex, column)) {
                formula = region.style;
            } else {
                mergedRegions[column] = null;
            }
        }
        // The style is interned so identical formats share one workbook object.
        RowAttribute style = workbook.internCellStyle((RowAttribute) cellFormats.get(styleIndex));
        Object o = null;
        CellData cell;
        // Types below 8 are plain values; types 8-11 become formula cells carrying the formula,
        // cast to ArrayFormula.
        if (type < 8) {
            cell = new CellData(sheet, style);
        } else {
            cell = createFormulaCell(sheet, rowIndex, column, (ArrayFormula) formula);
            cell.setStyle(style);
        }
        if (text == null && (type == 6 || type == 8)) {
            text = null;
        }
        if (type == 2) {
            cell.setNumber(number);
        } else if (type == 3 || type == 11) {
            cell.setError(byteValue);
        } else if (type == 4 || type == 10) {
            cell.setBoolean(byteValue != 0);
        } else if (type == 5 || type == 9) {
            cell.setNumber(number);
        } else if (type == 6 || type == 8) {
            cell.setText(text);
        } else if (type == 7) {
            // Shared strings that are rich text keep their runs; plain ones are set as text.
            TextValue shared = (TextValue) sharedStrings.get(sstIndex);
            if (shared instanceof RichTextValue) {
                cell.setRichText((RichTextValue) shared);
            } else {
                cell.setText(shared);
            }
        }
        // The row is widened to cover the column before the cell is stored.
        row.ensureColumn(column);
        row.setCell(column, cell);
        return column;
    }

    /**
     * Reads a shared formula record: the range, then the formula decoded for its first cell. It
     * registers the range in sharedMap and sets a formula cell holding the same formula object at
     * every cell of the range; for example rows 2-4 and columns 1-2 create six cells.
     */
    public void readSharedFormula(Workbook2 workbook, BookHolder sheet, int srcId, CellRow coord, int readPosition, HashMap sharedMap) throws SpreadsheetException, IOException {
        int firstRow = reader.readInt();
        int lastRow = reader.readInt();
        int firstColumn = reader.readInt();
        int lastColumn = reader.readInt();
        CellFormula formula = readFormulaAt(sheet, firstRow, firstColumn, 0);
        sharedMap.put(new CellRange2(firstRow, firstColumn, lastRow, lastColumn), formula);
        for (int r = firstRow; r <= lastRow; r++) {
            CellRow row = sheet.getRow(r);
            row.ensureColumn(lastColumn);
            for (int c = firstColumn; c <= lastColumn; c++) {
                row.setCell(c, createFormulaCell(sheet, r, c, (ArrayFormula) formula));
            }
        }
    }

    /**
     * Like readSharedFormula, but with a byte read past before the formula; setArrayRange gives
     * the formula its whole range, and nothing is added to a shared map.
     */
    public void readArrayFormula(Workbook2 workbook, BookHolder sheet, int srcId, CellRow coord, int readPosition) throws SpreadsheetException, IOException {
        FormulaEngine engine = workbook.getFormulaEngine();
        int firstRow = reader.readInt();
        int lastRow = reader.readInt();
        int firstColumn = reader.readInt();
        int lastColumn = reader.readInt();
        reader.readByte();
        CellFormula formula = readFormulaAt(sheet, firstRow, firstColumn, 0);
        formula.setArrayRange(engine, firstRow, firstColumn, lastRow, lastColumn);
        for (int r = firstRow; r <= lastRow; r++) {
            CellRow row = sheet.getRow(r);
            row.ensureColumn(lastColumn);
            int c = firstColumn;
            while (c <= lastColumn) {
                row.setCell(c, createFormulaCell(sheet, r, c, (ArrayFormula) formula));
                c++;
            }
        }
    }

    private CellData createFormulaCell(BookHolder sheet, int row, int column, ArrayFormula formula) {
        CellData cell = sheet.createCell(row, column, false, true, false);
        cell.setFormula(formula);
        return cell;
    }

    private void readHyperlink(Relationships relations, BookHolder sheet) throws SpreadsheetException, IOException {
        int firstRow = reader.readInt();
        int lastRow = reader.readInt();
        int firstColumn = reader.readInt();
        int lastColumn = reader.readInt();
        int relIdSize = reader.readInt();
        String relId = null;
        if (relIdSize > 0) {
            relId = reader.readText((RichTextValue) null, 0, relIdSize).toString();
        }
        int locationSize = reader.readInt();
        String location = null;
        if (locationSize > 0) {
            location = reader.readText((RichTextValue) null, 0, locationSize).toString();
        }
        int tooltipSize = reader.readInt();
        String tooltip = null;
        if (tooltipSize > 0) {
            tooltip = reader.readText((RichTextValue) null, 0, tooltipSize).toString();
        }
        int displaySize = reader.readInt();
        if (displaySize > 0) {
            reader.readText((RichTextValue) null, 0, displaySize).toString();
        }
        String address = location;
        int unused = -1;
        int linkType;
        if (relId != null) {
            address = relations.getTarget(relId);
            if (address.startsWith("file:///")) {
                address = address.substring("file:///".length());
                linkType = 3;
            } else if (!address.startsWith("mailto:") && address.indexOf("://") < 0) {
                linkType = 4;
            } else {
                linkType = 1;
            }
            if (location != null) {
                address = address + "#" + location;
            }
        } else {
            linkType = 0;
        }
        // %20 becomes a space; for example target docs/a%20b.pdf with location Sheet2!B3 is stored
        // as type 4 with address docs/a b.pdf#Sheet2!B3.
        sheet.addHyperlink(firstRow, firstColumn, lastRow, lastColumn, address.replaceAll("%20", " "), linkType, tooltip);
    }

    /**
     * Flag bits: 1 center horizontally, 2 center vertically, 4 headings, applied to both row and
     * column headings, 8 gridlines.
     */
    private void readPrintOptions(BookHolder sheet) throws SpreadsheetException, IOException {
        PrintInfo printInfo = sheet.getPrintInfo();
        short flags = reader.readShort();
        boolean centerHorizontally = (flags & 1) != 0;
        boolean centerVertically = (flags & 2) != 0;
        boolean printHeadings = (flags & 4) != 0;
        boolean printGridlines = (flags & 8) != 0;
        int gridlinesSet = (flags & 0x10) != 0 ? 1 : 0;
        printInfo.setPrintColumnHeadings(printHeadings);
        printInfo.setPrintRowHeadings(printHeadings);
        printInfo.setPrintGridlines(printGridlines);
        printInfo.setCenterHorizontally(centerHorizontally);
        printInfo.setCenterVertically(centerVertically);
    }

    /**
     * Margins are stored in the order left, right, top, bottom, header, footer.
     */
    private void readMargins(BookHolder sheet) throws SpreadsheetException, IOException {
        PrintInfo printInfo = sheet.getPrintInfo();
        double left = reader.readDouble();
        double right = reader.readDouble();
        double top = reader.readDouble();
        double bottom = reader.readDouble();
        double header = reader.readDouble();
        double footer = reader.readDouble();
        printInfo.setBottomMargin(bottom);
        printInfo.setFooterMargin(footer);
        printInfo.setHeaderMargin(header);
        printInfo.setLeftMargin(left);
        printInfo.setRightMargin(right);
        printInfo.setTopMargin(top);
    }

    /**
     * A 16-bit value is read past, then six length-prefixed strings follow; the first two become
     * the odd header and odd footer, and an empty one leaves the print info unchanged.
     */
    private void readHeaderFooter(BookHolder sheet) throws SpreadsheetException, IOException {
        PrintInfo printInfo = sheet.getPrintInfo();
        reader.readShort();
        int headerSize = reader.readInt();
        String header = null;
        String footer = null;
        if (headerSize > 0) {
            header = reader.readText((RichTextValue) null, 0, headerSize).toString();
        }
        int footerSize = reader.readInt();
        if (footerSize > 0) {
            footer = reader.readText((RichTextValue) null, 0, footerSize).toString();
        }
        int size3 = reader.readInt();
        if (size3 > 0) {
            reader.readText((RichTextValue) null, 0, size3).toString();
        }
        int size4 = reader.readInt();
        if (size4 > 0) {
            reader.readText((RichTextValue) null, 0, size4).toString();
        }
        int size5 = reader.readInt();
        if (size5 > 0) {
            reader.readText((RichTextValue) null, 0, size5).toString();
        }
        int size6 = reader.readInt();
        if (size6 > 0) {
            reader.readText((RichTextValue) null, 0, size6).toString();
        }
        if (header != null) {
            printInfo.setOddHeader(header);
        }
        if (footer != null) {
            printInfo.setOddFooter(footer);
        }
    }

    /**
     * Chart sheet page setup: a paper size above 41 or at most 0 becomes 1. The relationship id is
     * registered as a related part, and its target, resolved against xl/worksheets, is added to
     * the workbook's printer settings parts.
     */
    private void readChartPageSetup(Relationships relations, BookHolder sheet) throws SpreadsheetException, IOException {
        int paperSize = reader.readInt();
        reader.readInt();
        reader.readInt();
        int copies = reader.readInt();
        short startPage = reader.readShort();
        short flags = reader.readShort();
        int size = reader.readInt();
        TextValue relId = reader.readText((RichTextValue) null, 0, size);
        boolean landscape = (flags & 1) != 0;
        int noPrinterSettings = (flags & 2) != 0 ? 1 : 0;
        boolean blackAndWhite = (flags & 4) != 0;
        int draft = (flags & 8) != 0 ? 1 : 0;
        int notes = (flags & 0x10) != 0 ? 1 : 0;
        int noOrientation = (flags & 0x20) != 0 ? 1 : 0;
        Workbook2 wb = workbook;
        PrintInfo printInfo = sheet.getPrintInfo();
        if (paperSize > 41) {
            paperSize = 1;
        }
        printInfo.setPaperSize(paperSize <= 0 ? (short) 1 : (short) paperSize);
        printInfo.setStartPageNumber(startPage);
        printInfo.setLandscape(landscape);
        printInfo.setBlackAndWhite(blackAndWhite);
        printInfo.setCopies(copies);
        if (relId != null) {
            String id = relId.toString();
            Relationship relationship = relations.get(id);
            printInfo.setPrinterSettingsId(id);
            BaseSheetReader.RelatedPart part = new BaseSheetReader.RelatedPart();
            part.relId = id;
            part.relationship = relationship;
            sheet.getRelatedParts().add(part);
            String path = resolvePath("xl/worksheets", relationship.getTarget());
            wb.getPrinterSettingsParts().add(path);
        }
    }

    /**
     * Worksheet page setup: paper size, scale, two ints read past, copies, start page, fit width
     * and height, flags, then the printer settings relationship id. Paper sizes above 41 or at
     * most 0 become 1; for example 9 stays 9 and 70 becomes 1.
     */
    private void readPageSetup(Relationships relations, BookHolder sheet) throws SpreadsheetException, IOException {
        int paperSize = reader.readInt();
        int scale = reader.readInt();
        reader.readInt();
        reader.readInt();
        int copies = reader.readInt();
        int startPage = reader.readInt();
        int fitWidth = reader.readInt();
        int fitHeight = reader.readInt();
        short flags = reader.readShort();
        int size = reader.readInt();
        TextValue relId = reader.readText((RichTextValue) null, 0, size);
        // Flag bit 0 sets print across first, bit 1 landscape and bit 3 black and white.
        boolean leftToRight = (flags & 1) != 0;
        boolean landscape = (flags & 2) != 0;
        int noPrinterSettings = (flags & 4) != 0 ? 1 : 0;
        boolean blackAndWhite = (flags & 8) != 0;
        int draft = (flags & 0x10) != 0 ? 1 : 0;
        int notes = (flags & 0x20) != 0 ? 1 : 0;
        int noOrientation = (flags & 0x40) != 0 ? 1 : 0;
        int usePage = (flags & 0x80) != 0 ? 1 : 0;
        int endNotes = (flags & 0x100) != 0 ? 1 : 0;
        int printErrors = (flags & 0x600) >> 9;
        Workbook2 wb = workbook;
        PrintInfo printInfo = sheet.getPrintInfo();
        if (paperSize > 41) {
            paperSize = 1;
        }
        printInfo.setPaperSize(paperSize <= 0 ? (short) 1 : (short) paperSize);
        printInfo.setScale(scale);
        printInfo.setStartPageNumber(startPage);
        printInfo.setFitWidth(fitWidth);
        printInfo.setFitHeight(fitHeight);
        printInfo.setPrintAcrossFirst(leftToRight);
        printInfo.setLandscape(landscape);
        printInfo.setBlackAndWhite(blackAndWhite);
        printInfo.setCopies(copies);
        // Only a non-empty id registers a related part and adds the printer settings path,
        // resolved against xl/worksheets.
        if (relId != null && relId.length() > 0) {
            String id = relId.toString();
            Relationship relationship = relations.get(id);
            printInfo.setPrinterSettingsId(id);
            BaseSheetReader.RelatedPart part = new BaseSheetReader.RelatedPart();
            part.relId = id;
            part.relationship = relationship;
            sheet.getRelatedParts().add(part);
            String path = resolvePath("xl/worksheets", relationship.getTarget());
            wb.getPrinterSettingsParts().add(path);
        }
    }

    /**
     * Reads one conditional format rule into rules[index]. Formulas are decoded and formatted
     * relative to the top-left cell of the first range, the same cell passed when they are stored,
     * so cellRanges must hold at least one range. Each formula is a size, its bytes and 4 trailing
     * bytes that are skipped.
     */
    private void readConditionalRule(BookHolder sheet, CellRange2[] cellRanges, ColumnInfo[] rules, int index) throws SpreadsheetException, IOException
    {
        int length = rules.length;
        int i1 = 0;
        int i2 = 0;
        CellRange2 first = cellRanges[0];
        int row = first.getFirstRow();
        int column = first.getFirstColumn();
        rules[index] = new ColumnInfo(sheet);
        int ruleType = reader.readInt();
        reader.readInt();
        int dxfId = reader.readInt();
        int priority = reader.readInt();
        int operator = reader.readInt();
        reader.skip(8);
        short flags = reader.readShort();
        int formula1Size = reader.readInt();
        int formula2Size = reader.readInt();
        int formula3Size = reader.readInt();
        int textSize = reader.readInt();
        boolean stopIfTrue = (flags & 2) != 0;
        String formula1 = null;
        String formula2 = null;
        Object o = null;
        if (textSize > 0) {
            reader.readText((RichTextValue) null, 0, textSize);
        }
        Object o1 = null;
        if (formula1Size > 0) {
            int size = reader.readInt();
            // The formula is decoded with the anchor row and column and formatted back relative to
            // the same cell, so relative references keep their meaning.
            formula1 = formulaToText(parseFormula(sheet, reader.readBytes(size), row, column, 0), row, column);
            reader.skip(4);
        }
        if (formula2Size > 0) {
            int size = reader.readInt();
            formula2 = formulaToText(parseFormula(sheet, reader.readBytes(size), row, column, 0), row, column);
            reader.skip(4);
        }
        if (formula3Size > 0) {
            int size = reader.readInt();
            formulaToText(parseFormula(sheet, reader.readBytes(size), row, column, 0), row, column);
            reader.skip(4);
        }
        // dxfId selects a differential format read from the styles part; -1 means the rule has
        // none. The operator is stored only for rule types above 0.
        rules[index].setType((short) ruleType);
        rules[index].priority = priority;
        rules[index].stopIfTrue = stopIfTrue;
        if (dxfId > -1) {
            CellFormat format = (CellFormat) sheetObjects.get(dxfId);
            rules[index].setFormat(format);
        }
        if (ruleType > 0) {
            rules[index].setOperator((short) operator);
        }
        if (formula1 != null) {
            rules[index].setFormula1(formula1, row, column);
        }
        if (formula2 != null) {
            rules[index].setFormula2(formula2, row, column);
        }
    }

    /**
     * Reads a threshold value: a type, a number, two ints read past and an optional formula. The
     * value is stored as the number's text, so 50 becomes "50.0".
     */
    private void readCellValue(ConditionValue value, BookHolder sheet) throws RecordFormatException, IOException {
        int type = reader.readInt();
        double number = reader.readDouble();
        reader.readInt();
        reader.readInt();
        int size = reader.readInt();
        if (size > 0) {
            formulaToText(parseFormula(sheet, reader.readBytes(size), 0, 0, 0));
        }
        value.setType(type);
        value.setValue(String.valueOf(number));
    }

    /**
     * Column range record: first and last column, width, style index, and flags with bit 0 hidden,
     * bits 8-10 outline level and bit 12 collapsed. The width is passed as stored and the style is
     * interned.
     */
    private void readColumnInfo(BookHolder sheet) throws SpreadsheetException, IOException {
        int firstColumn = reader.readInt();
        int lastColumn = reader.readInt();
        int width = reader.readInt();
        int styleIndex = reader.readInt();
        short flags = reader.readShort();
        boolean hidden = (flags & 1) != 0;
        int customWidth = (flags & 2) != 0 ? 1 : 0;
        int bestFit = (flags & 4) != 0 ? 1 : 0;
        int phonetic = (flags & 8) != 0 ? 1 : 0;
        int outlineLevel = flags >> 8 & 7;
        boolean collapsed = (flags & 0x1000) != 0;
        Workbook2 wb = workbook;
        double defaultWidth = sheet.getDefaultColWidth() / 256.0;
        sheet.setColumnInfo(firstColumn, lastColumn, false, width, wb.internCellStyle((RowAttribute) cellFormats.get(styleIndex)), outlineLevel, collapsed, hidden);
    }

    /**
     * Reads the data validation header, then validation records of type 64 until the end record of
     * type 574 or the end of the part; other records are skipped. Each validation is added to the
     * sheet with its formulas formatted at row 0, column 0.
     */
    private void readDataValidations(BookHolder sheet) throws SpreadsheetException, IOException {
        short flags = reader.readShort();
        int left = reader.readInt();
        int top = reader.readInt();
        reader.skip(4);
        reader.readInt();
        boolean windowClosed = (flags & 1) != 0;
        DataValidationSettings settings = new DataValidationSettings();
        settings.setWindowClosed(windowClosed);
        settings.setLeft(left);
        settings.setTop(top);
        while (true) {
            reader.nextRecord();
            int type = reader.getRecordType();
            if (type == -1) {
                return;
            }
            switch (type) {
                case 64: {
                    // Bits 0-3 give the type, 4-6 the error style and 20-23 the operator. Example:
                    // 0x00100103 gives type 3, error style 0 and operator 1.
                    int bits = reader.readInt();
                    int validationType = bits & 0xf;
                    int errorStyle = (bits & 0x70) >> 4;
                    int stringLookup = (bits & 0x80) != 0 ? 1 : 0;
                    int allowBlank = (bits & 0x100) != 0 ? 1 : 0;
                    int suppressCombo = (bits & 0x200) != 0 ? 1 : 0;
                    int imeMode = (bits & 0x2fc00) >> 10;
                    int showInput = (bits & 0x40000) != 0 ? 1 : 0;
                    int showError = (bits & 0x80000) != 0 ? 1 : 0;
                    int operator = (bits & 0xf00000) >> 20;
                    int rangeCount = reader.readInt();
                    RangeList ranges = new RangeList();
                    for (int i = 0; i < rangeCount; i++) {
                        int firstRow = reader.readInt();
                        int lastRow = reader.readInt();
                        int firstColumn = reader.readInt();
                        int lastColumn = reader.readInt();
                        ranges.addRange(new CellRange2(firstRow, firstColumn, lastRow, lastColumn));
                    }
                    DataValidation validation = new DataValidation(sheet);
                    validation.setRanges(ranges);
                    validation.setType(validationType);
                    validation.setErrorStyle(errorStyle);
                    validation.setOperator(operator);
                    int errorTitleSize = reader.readInt();
                    if (errorTitleSize > 0) {
                        validation.setErrorTitle(reader.readText((RichTextValue) null, 0, errorTitleSize).toString());
                    }
                    int errorSize = reader.readInt();
                    if (errorSize > 0) {
                        validation.setErrorMessage(reader.readText((RichTextValue) null, 0, errorSize).toString());
                    }
                    int promptTitleSize = reader.readInt();
                    if (promptTitleSize > 0) {
                        validation.setPromptTitle(reader.readText((RichTextValue) null, 0, promptTitleSize).toString());
                    }
                    int promptSize = reader.readInt();
                    if (promptSize > 0) {
                        validation.setPromptMessage(reader.readText((RichTextValue) null, 0, promptSize).toString());
                    }
                    // Each formula is length-prefixed and followed by 4 bytes that are skipped; an
                    // empty formula gives null and no text.
                    CellFormula formula1 = readFormula(sheet);
                    reader.skip(4);
                    String text1 = formula1 != null ? formulaToText(formula1) : null;
                    CellFormula formula2 = readFormula(sheet);
                    reader.skip(4);
                    String text2 = formula2 != null ? formulaToText(formula2) : null;
                    if (text1 != null) {
                        validation.setFormula1(text1, 0, 0);
                    }
                    if (text2 != null) {
                        validation.setFormula2(text2, 0, 0);
                    }
                    sheet.addDataValidation(validation);
                    continue;
                }
                // Type 574 ends the block: break leaves the switch and the return after it ends
                // the method.
                case 574:
                    break;
                default:
                    reader.skipRecord(type);
                    continue;
            }
            return;
        }
    }

    /**
     * Extended validation block: a leading int, then the same header as readDataValidations, then
     * records of type 1053 until type 1154. Bits in the first int of each record say whether
     * ranges and formulas are present, and here the formulas come before the validation bits.
     */
    private void readExtDataValidations(BookHolder sheet) throws SpreadsheetException, IOException {
        reader.readInt();
        short flags = reader.readShort();
        int left = reader.readInt();
        int top = reader.readInt();
        reader.skip(4);
        reader.readInt();
        boolean windowClosed = (flags & 1) != 0;
        DataValidationSettings settings = new DataValidationSettings();
        settings.setWindowClosed(windowClosed);
        settings.setLeft(left);
        settings.setTop(top);
        while (true) {
            reader.nextRecord();
            int type = reader.getRecordType();
            if (type == -1) {
                return;
            }
            switch (type) {
                case 1053: {
                    int parts = reader.readInt();
                    int hasFlags = (parts & 1) != 0 ? 1 : 0;
                    int hasRanges = (parts & 2) != 0 ? 1 : 0;
                    int hasFormulas = (parts & 4) != 0 ? 1 : 0;
                    int hasStrings = (parts & 8) != 0 ? 1 : 0;
                    RangeList ranges = new RangeList();
                    if (hasRanges != 0) {
                        reader.readInt();
                        reader.readInt();
                        int rangeCount = reader.readInt();
                        for (int i = 0; i < rangeCount; i++) {
                            int firstRow = reader.readInt();
                            int lastRow = reader.readInt();
                            int firstColumn = reader.readInt();
                            int lastColumn = reader.readInt();
                            ranges.addRange(new CellRange2(firstRow, firstColumn, lastRow, lastColumn));
                        }
                    }
                    CellFormula formula1 = null;
                    CellFormula formula2 = null;
                    if (hasFormulas != 0) {
                        int formulaCount = reader.readInt();
                        // Each formula entry has an int read past, a size and an extra size; the
                        // extra bytes are skipped only when a formula is present, and only the
                        // first two formulas are kept.
                        for (int i = 0; i < formulaCount; i++) {
                            reader.readInt();
                            int formulaSize = reader.readInt();
                            int extraSize = reader.readInt();
                            CellFormula formula = null;
                            if (formulaSize > 0) {
                                formula = parseFormula(sheet, reader.readBytes(formulaSize), 0, 0, 0);
                                reader.skip(extraSize);
                            }
                            if (i == 0) {
                                formula1 = formula;
                            } else if (i == 1) {
                                formula2 = formula;
                            }
                        }
                    }
                    int bits = reader.readInt();
                    int validationType = bits & 0xf;
                    int errorStyle = (bits & 0x70) >> 4;
                    int stringLookup = (bits & 0x80) != 0 ? 1 : 0;
                    int allowBlank = (bits & 0x100) != 0 ? 1 : 0;
                    int suppressCombo = (bits & 0x200) != 0 ? 1 : 0;
                    int imeMode = (bits & 0x2fc00) >> 10;
                    int showInput = (bits & 0x40000) != 0 ? 1 : 0;
                    int showError = (bits & 0x80000) != 0 ? 1 : 0;
                    int flag24 = (bits & 0x1000000) != 0 ? 1 : 0;
                    int flag25 = (bits & 0x2000000) != 0 ? 1 : 0;
                    int operator = (bits & 0xf00000) >> 20;
                    DataValidation validation = new DataValidation(sheet);
                    validation.setRanges(ranges);
                    validation.setType(validationType);
                    validation.setErrorStyle(errorStyle);
                    validation.setOperator(operator);
                    int errorTitleSize = reader.readInt();
                    if (errorTitleSize > 0) {
                        validation.setErrorTitle(reader.readText((RichTextValue) null, 0, errorTitleSize).toString());
                    }
                    int errorSize = reader.readInt();
                    if (errorSize > 0) {
                        validation.setErrorMessage(reader.readText((RichTextValue) null, 0, errorSize).toString());
                    }
                    int promptTitleSize = reader.readInt();
                    if (promptTitleSize > 0) {
                        validation.setPromptTitle(reader.readText((RichTextValue) null, 0, promptTitleSize).toString());
                    }
                    int promptSize = reader.readInt();
                    if (promptSize > 0) {
                        validation.setPromptMessage(reader.readText((RichTextValue) null, 0, promptSize).toString());
                    }
                    String text1 = formula1 != null ? formulaToText(formula1) : null;
                    String text2 = formula2 != null ? formulaToText(formula2) : null;
                    if (text1 != null) {
                        validation.setFormula1(text1, 0, 0);
                    }
                    if (text2 != null) {
                        validation.setFormula2(text2, 0, 0);
                    }
                    sheet.addDataValidation(validation);
                    continue;
                }
                case 1154:
                    break;
                default:
                    reader.skipRecord(type);
                    continue;
            }
            return;
        }
    }

    /**
     * Top-10 criteria: flags, a count and a value; bit 0 means top rather than bottom and bit 1
     * percent, and the count is truncated to int.
     */
    private void readFilterCriteria(FilterColumn autofilterCol) throws SpreadsheetException, IOException {
        byte flags = reader.readByte();
        double count = reader.readDouble();
        double value = reader.readDouble();
        boolean top = (flags & 1) != 0;
        boolean percent = (flags & 2) != 0;
        int unused = (flags & 4) != 0 ? 1 : 0;
        autofilterCol.setTop10(String.valueOf(value), top, percent, (int) count);
    }

    /**
     * Reads the sheet autofilter range, then its nested records until the end record of type 162.
     * A type 163 record selects the column that following criteria apply to, so it must come
     * before them.
     */
    private void readAutoFilter(BookHolder sheet) throws SpreadsheetException, IOException {
        int firstRow = reader.readInt();
        int lastRow = reader.readInt();
        int firstColumn = reader.readInt();
        int lastColumn = reader.readInt();
        AutoFilter filter = sheet.getAutoFilter();
        filter.setRange(new CellRange2(firstRow, firstColumn, lastRow, lastColumn));
        FilterColumn column = null;
        int[] operators = {0, 0};
        String[] values = {null, null};
        int andFlag = 0;
        int i1 = 0;
        int customIndex = 0;
        int valueIndex = 0;
        while (true) {
            reader.nextRecord();
            int type = reader.getRecordType();
            if (type == -1) {
                return;
            }
            switch (type) {
                case 162:
                    break;
                case 163: {
                    int columnIndex = reader.readInt();
                    short flags = reader.readShort();
                    int hiddenButton = (flags & 1) != 0 ? 1 : 0;
                    int noButton = (flags & 2) != 0 ? 1 : 0;
                    column = filter.getColumn(columnIndex);
                    continue;
                }
                case 164:
                case 166:
                case 173:
                case 530:
                case 531:
                case 532:
                case 533:
                    continue;
                case 165:
                    // A value of 1 puts null in the current value slot and advances it, so it
                    // counts toward the next pair.
                    if (reader.readInt() == 1) {
                        values[valueIndex] = null;
                        valueIndex++;
                    }
                    continue;
                case 167: {
                    int size = reader.readInt();
                    // Filter values are gathered in pairs; the second completes the pair, both go
                    // to the column, and the slot index restarts at 0.
                    values[valueIndex] = reader.readText((RichTextValue) null, 0, size).toString();
                    if (++valueIndex == 2) {
                        column.addFilterValues(values[0], values[1]);
                        valueIndex = 0;
                    }
                    continue;
                }
                case 170:
                    readFilterCriteria(column);
                    continue;
                case 172:
                    // The and flag applies to the next pair of custom filters; only 1 means and.
                    andFlag = reader.readInt();
                    continue;
                case 174: {
                    // Custom filter: value type and operator, then for type 6 two bytes and a text
                    // that are read past, otherwise a double. Two filters complete a pair and are
                    // set on the column together.
                    byte valueType = reader.readByte();
                    byte operator = reader.readByte();
                    double number = 0.0;
                    if (valueType == 6) {
                        reader.readByte();
                        reader.readByte();
                        int size = reader.readInt();
                        reader.readText((RichTextValue) null, 0, size);
                    } else {
                        number = reader.readDouble();
                    }
                    operators[customIndex] = operator;
                    values[customIndex] = String.valueOf(number);
                    if (++customIndex == 2) {
                        column.setCustomFilters(operators[0], operators[1], values[0], values[1], andFlag == 1);
                        customIndex = 0;
                    }
                    continue;
                }
                default:
                    reader.skipRecord(type);
                    continue;
            }
            return;
        }
    }

    /**
     * Puts every protection option to its default before a sheet part is read, so the protection
     * record, read later in the second pass, starts from these values.
     */
    private void resetSheetOptions(BookHolder sheet) {
        BookHolder.SheetOptions options = sheet.getOptions();
        options.setObjects(true);
        options.setScenarios(true);
        options.setAutoFilter(true);
        options.setDeleteColumns(true);
        options.setDeleteRows(true);
        options.setFormatCells(true);
        options.setFormatColumns(true);
        options.setFormatRows(true);
        options.setInsertColumns(true);
        options.setInsertHyperlinks(true);
        options.setInsertRows(true);
        options.setPivotTables(true);
        options.setSelectLockedCells(false);
        options.setSelectUnlockedCells(false);
        options.setSheetProtected(false);
        options.setSort(true);
    }

    // reads an external link part and returns its targets keyed by link number
    private Hashtable readSheetRelations(String iSheetTarget, Hashtable relTable) throws Exception
    {
        // Reads one external link part. Its relationships part sits beside it: target
        // externalLinks/externalLink1.bin gives /xl/externalLinks/_rels/externalLink1.bin.rels, 47
        // being the character code of '/'. Books and names are registered on context, and the
        // returned table maps link numbers from 1 upward to book targets.
        Workbook2 wb = workbook;
        BookHolder firstSheet = workbook.getSheet(0);
        String target = ((Relationship) relTable.get(iSheetTarget)).getTarget();
        String path = "/xl/" + target;
        int slash = target.lastIndexOf(47);
        Relationships relations = loadRelationships("/xl/" + target.substring(0, slash) + "/_rels/" + target.substring(slash + 1)
                + ".rels");
        int linkNumber = 1;
        Hashtable result = new Hashtable();
        String bookTarget = null;
        ArrayList sheetNames = new ArrayList();
        ArrayList externalNames = new ArrayList();
        // The part is read with its own RecordReader so the shared reader, still inside
        // workbook.bin, keeps its position.
        InputStream input = archive.getInputStream(path);
        try {
        RecordReader r = new RecordReader(wb, this);
        r.open(input);
        while (true) {
            r.nextRecord();
            int type = r.getRecordType();
            if (type == -1) {
                return result;
            }
            switch (type) {
                case 359: {
                    int count = r.readInt();
                    // every sheet name carries at least its 4-byte length
                    if (count < 0 || count > r.remaining() / 4) {
                        throw new IOException("Invalid sheet name count: " + count);
                    }
                    String[] names = new String[count];
                    for (int i = 0; i < count; i++) {
                        names[i] = r.readText((RichTextValue) null, 0, r.readInt()).toString();
                        sheetNames.add(names[i]);
                    }
                    // The sheet names are registered with the book target from the latest kind 0
                    // book record, so that record must come first.
                    context.addExternalBook(false, false, bookTarget, names);
                    continue;
                }
                case 360: {
                    // Kind 0 is a book whose relationship target is stored under the next link
                    // number, "1" for the first. Kinds 0, 1 and 2 each read two length-prefixed
                    // strings, and only kind 0's first string is used.
                    short kind = r.readShort();
                    if (kind == 0) {
                        bookTarget = relations.getTarget(r.readText((RichTextValue) null, 0, r.readInt()).toString());
                        result.put(String.valueOf(linkNumber++), bookTarget);
                    }
                    if (kind == 1) {
                        r.readText((RichTextValue) null, 0, r.readInt());
                    }
                    if (kind == 2) {
                        r.readText((RichTextValue) null, 0, r.readInt());
                    }
                    if (kind == 0) {
                        r.readText((RichTextValue) null, 0, r.readInt());
                    }
                    if (kind == 1) {
                        r.readText((RichTextValue) null, 0, r.readInt());
                    }
                    if (kind == 2) {
                        r.readText((RichTextValue) null, 0, r.readInt());
                    }
                    continue;
                }
                case 363:
                case 364:
                case 366:
                case 368:
                case 371:
                case 586:
                case 587:
                case 588:
                    continue;
                case 370: {
                    r.readInt();
                    r.readByte();
                    continue;
                }
                case 577: {
                    // Non-empty external names are kept and registered on the decoder.
                    TextValue name = r.readText((RichTextValue) null, 0, r.readInt());
                    if (name != null && name.length() > 0) {
                        externalNames.add(name.toString());
                        context.addExternalName(name.toString(), false, -1);
                    }
                    continue;
                }
                case 585: {
                    CellFormula formula = parseFormula(firstSheet, r.readBytes(r.readInt()), 0, 0, 0);
                    String text = formula != null ? formulaToText(formula) : null;
                    continue;
                }
                default:
                    r.skipRecord(type);
                    continue;
            }
        }
        } finally {
            input.close();
        }
    }

    /**
     * Reads the relationship id of a drawing and hands its target to drawingReader.
     */
    private void readDrawing(BookHolder sheet, Relationships relations) throws SpreadsheetException, IOException {
        String target = relations.getTarget(reader.readWideString().toString());
        drawingReader.read(archive, sheet, target);
    }

    /**
     * The legacy drawing is read first so its comment shapes exist, then the sheet's comments
     * part, if any, fills them; with no comments part the sheet's comments are cleared.
     */
    private void readLegacyDrawing(BookHolder sheet, Relationships relations) throws SpreadsheetException, IOException {
        String target = relations.getTarget(reader.readWideString().toString());
        drawingReader.read(archive, sheet, target, true);
        String comments = relations.getTargetByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
        if (comments != null) {
            readDrawingWithComments2(sheet, comments);
        } else {
            sheet.clearComments();
        }
    }

    /**
     * Reads one sheet part. With bReadSheet true only table-part records of type 661 are handled;
     * with false every other record is handled, and at the end of the part row and column
     * visibility are committed and pivot tables read. mergedRegions is reset and the other
     * per-sheet state is local, so nothing carries over between sheets. Exceptions are printed and
     * end the reading of that sheet.
     */
    private void readSheet(String iSheetTarget, BookHolder sheet, boolean bReadSheet)
    {
        try {
            Workbook2 wb = workbook;
            mergedRegions = new StyledRegion[0];
            resetSheetOptions(sheet);
            sheet.getPrintInfo().setHeaderText("");
            sheet.getPrintInfo().setFooterText("");
            // The relationships part sits in a _rels folder beside the sheet:
            // /xl/worksheets/sheet1.bin gives /xl/worksheets/_rels/sheet1.bin.rels.
            int slash = iSheetTarget.lastIndexOf("/");
            Relationships relations = loadRelationships(iSheetTarget.substring(0, slash) + "/_rels" + iSheetTarget.substring(slash)
                    + ".rels");
            stream = archive.getInputStream(iSheetTarget);
            reader.open(stream);
            CellRow row = null;
            int rowIndex = 0;
            int i1 = 0;
            int ruleIndex = 0;
            int lastColumn = -1;
            boolean skipBlanks = wb.skipBlankCells;
            int pivotFormat = 0;
            CellRange2[] ranges = null;
            ColumnInfo[] rules = null;
            ColorScaleRule colorScale = null;
            DataBarRule dataBar = null;
            IconSetRule iconSet = null;
            ArrayList stops = new ArrayList();
            int stopIndex = 0;
            int dataBarValues = 0;
            int iconIndex = 0;
            int[] breaks = null;
            int breakIndex = 0;
            HashMap sharedFormulas = new HashMap();
            while (true) {
                reader.nextRecord();
                int type = reader.getRecordType();
                if (type == -1) {
                    if (!bReadSheet) {
                        // The shared formula map is emptied and visibility committed only in the
                        // second pass, the one that reads rows and cells.
                        sharedFormulas.clear();
                        sheet.rowVisibility.commit();
                        sheet.columnVisibility.commit();
                        readSheetPivotTables(sheet, relations);
                    }
                    break;
                }
                // While skipping is set, records other than 36 and 1054 are passed over, so
                // extended validations inside that block are still read.
                if (reader.skipping && type != 36 && type != 1054) {
                    reader.skipRecordBody();
                    continue;
                }
                // table parts are read in the second pass only
                if (bReadSheet && type != 661 || !bReadSheet && type == 661) {
                    continue;
                }
                switch (type) {
                    case 0:
                        rowIndex = readRowHeader(sheet);
                        row = sheet.getRow(rowIndex);
                        continue;
                    case 1:
                        // Blank cells are dropped when the workbook is set to skip them; otherwise
                        // they, like the value types below, leave the switch and go to readCell.
                        if (skipBlanks) {
                            continue;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        break;
                    case 35: {
                        reader.readInt();
                        reader.skipping = true;
                        continue;
                    }
                    case 36:
                        reader.skipping = false;
                        continue;
                    case 37:
                    case 38:
                    case 129:
                    case 130:
                    case 133:
                    case 134:
                    case 138:
                    case 139:
                    case 140:
                    case 142:
                    case 145:
                    case 178:
                    case 390:
                    case 391:
                    case 480:
                    case 530:
                    case 531:
                    case 532:
                    case 533:
                    case 537:
                    case 638:
                    case 640:
                    case 643:
                    case 645:
                    case 648:
                    case 650:
                    case 662:
                    case 9999:
                        continue;
                    case 60:
                        readColumnInfo(sheet);
                        continue;
                    case 137:
                        readSheetView(sheet);
                        continue;
                    case 141: {
                        short flags = reader.readShort();
                        int flag1 = (flags & 1) != 0 ? 1 : 0;
                        int flag2 = (flags & 2) != 0 ? 1 : 0;
                        int value = reader.readInt();
                        reader.readInt();
                        sheet.getView().setViewIndex(value);
                        continue;
                    }
                    case 146:
                        sheet.shrink();
                        continue;
                    case 147:
                        readSheetProperties(sheet);
                        continue;
                    case 148: {
                        reader.readInt();
                        int lastRow = reader.readInt();
                        reader.readInt();
                        lastColumn = reader.readInt();
                        // Dimension record: the last row sizes the row store, and the last column
                        // is kept for the row advance after readCell.
                        sheet.rowStore.ensureCapacity(lastRow + 1, false);
                        continue;
                    }
                    case 151:
                        readPane(sheet);
                        continue;
                    case 152:
                        readSelection(sheet);
                        continue;
                    case 161:
                        readAutoFilter(sheet);
                        continue;
                    case 176: {
                        int firstRow = reader.readInt();
                        int lastRow = reader.readInt();
                        // Left-to-right argument evaluation makes the inline reads first column
                        // then last column, giving mergeCells(firstRow, firstColumn, lastRow,
                        // lastColumn).
                        sheet.mergeCells(firstRow, reader.readInt(), lastRow, reader.readInt(), false);
                        continue;
                    }
                    case 177: {
                        reader.readInt();
                        continue;
                    }
                    case 392:
                    case 394:
                        // Break list header: the array is sized by the larger of two counts;
                        // entries of type 396 fill it in order, and the end record (393 for rows,
                        // 395 for columns) stores it and resets the index.
                        breaks = new int[Math.max(reader.readInt(), reader.readInt())];
                        continue;
                    case 393:
                        sheet.getPrintInfo().getRowBreaks().setBreaks(breaks);
                        breakIndex = 0;
                        continue;
                    case 395:
                        sheet.getPrintInfo().getColumnBreaks().setBreaks(breaks);
                        breakIndex = 0;
                        continue;
                    case 396: {
                        int id = reader.readInt();
                        reader.readInt();
                        reader.readInt();
                        reader.readInt();
                        reader.readInt();
                        // Each break entry puts its id into the next slot of the array created by
                        // the header.
                        breaks[breakIndex++] = id;
                        continue;
                    }
                    // Array and shared formula definitions that stand alone in the sheet fill
                    // every cell of their range with formula cells.
                    case 426:
                        readArrayFormula(wb, sheet, rowIndex, row, type);
                        continue;
                    case 427:
                        readSharedFormula(wb, sheet, rowIndex, row, type, sharedFormulas);
                        continue;
                    case 461: {
                        int ruleCount = reader.readInt();
                        // Conditional format header: rule count, pivot flag and ranges. rules and
                        // ranges stay current until the end record of type 462, and ruleIndex
                        // advances on each type 464 so nested records attach to the right rule.
                        pivotFormat = reader.readInt() == 1 ? 1 : 0;
                        int rangeCount = reader.readInt();
                        // each range is stored in this record as four 4-byte values
                        if (ruleCount < 0 || rangeCount < 0 || rangeCount > reader.remaining() / 16) {
                            throw new IOException("Invalid conditional format counts: " + ruleCount + ", " + rangeCount);
                        }
                        rules = new ColumnInfo[ruleCount];
                        ranges = new CellRange2[rangeCount];
                        for (int i = 0; i < rangeCount; i++) {
                            int firstRow = reader.readInt();
                            int lastRow = reader.readInt();
                            int firstColumn = reader.readInt();
                            int endColumn = reader.readInt();
                            ranges[i] = new CellRange2(firstRow, firstColumn, lastRow, endColumn);
                        }
                        continue;
                    }
                    case 462:
                        // Rules are sorted by ascending priority before being added; for example
                        // priorities 3, 1, 2 become 1, 2, 3. Arrays.sort on objects is stable, so
                        // equal priorities keep record order.
                        Arrays.sort(rules, new Comparator<ColumnInfo>() {
                            @Override
                            public int compare(ColumnInfo rule1, ColumnInfo rule2) {
                                if (rule1.priority > rule2.priority) {
                                    return 1;
                                }
                                if (rule1.priority < rule2.priority) {
                                    return -1;
                                }
                                return 0;
                            }
                        });
                        sheet.addConditionalFormats(rules, ranges);
                        // With the pivot flag set, the group found for the first range is marked
                        // as a pivot format.
                        if (ranges.length > 0 && pivotFormat != 0) {
                            ConditionalFormatGroup group = sheet.getConditionalFormat((RangeRef) ranges[0]);
                            if (group != null) {
                                group.pivot = true;
                            }
                        }
                        ruleIndex = 0;
                        continue;
                    case 463:
                        // The rule is read into slot ruleIndex, which type 464 advances after each
                        // rule.
                        readConditionalRule(sheet, ranges, rules, ruleIndex);
                        continue;
                    case 464:
                        ruleIndex++;
                        continue;
                    case 465: {
                        // Icon set start: following thresholds fill the icon set's thresholds in
                        // order until type 466 closes it. Flag bit 1 sets icon only and bit 2
                        // reverse order.
                        iconSet = rules[ruleIndex].getIconSet();
                        iconIndex = 0;
                        int iconSetType = reader.readInt();
                        short flags = reader.readShort();
                        boolean iconOnly = (flags & 2) != 0;
                        boolean reverse = (flags & 4) != 0;
                        iconSet.setIconSetType(iconSetType);
                        iconSet.setReverseOrder(reverse);
                        iconSet.setIconOnly(iconOnly);
                        continue;
                    }
                    case 466:
                        iconSet = null;
                        continue;
                    case 467: {
                        // Data bar start: the first following threshold becomes the minimum and
                        // later ones the maximum, until type 468 closes it.
                        dataBar = rules[ruleIndex].getDataBar();
                        dataBarValues = 0;
                        byte minLength = reader.readByte();
                        byte maxLength = reader.readByte();
                        byte showValue = reader.readByte();
                        dataBar.setMinLength(minLength);
                        dataBar.setMaxLength(maxLength);
                        dataBar.setShowValue(showValue == 1);
                        continue;
                    }
                    case 468:
                        dataBar = null;
                        continue;
                    case 469:
                        // Color scale start: its stop list is cleared and refilled by following
                        // thresholds, and type 564 colors go to the stops in order; type 470
                        // closes it.
                        colorScale = rules[ruleIndex].getColorScale();
                        stops = colorScale.getStops();
                        stops.clear();
                        continue;
                    case 470:
                        colorScale = null;
                        continue;
                    case 471: {
                        // Each threshold goes to whichever of color scale, data bar and icon set
                        // is open. Adding a stop resets stopIndex to 0, so colors read afterwards
                        // start again at the first stop.
                        ColorStop stop = new ColorStop();
                        readCellValue(stop, sheet);
                        if (colorScale != null) {
                            stops.add(stop);
                            stopIndex = 0;
                        }
                        if (dataBar != null) {
                            if (dataBarValues++ == 0) {
                                dataBar.setMinValue(stop);
                            } else {
                                dataBar.setMaxValue(stop);
                            }
                        }
                        if (iconSet != null) {
                            iconSet.getThresholds()[iconIndex++] = stop;
                        }
                        continue;
                    }
                    case 476:
                        readMargins(sheet);
                        continue;
                    case 477:
                        readPrintOptions(sheet);
                        continue;
                    case 478:
                        readPageSetup(relations, sheet);
                        continue;
                    case 479:
                        readHeaderFooter(sheet);
                        continue;
                    case 485:
                        readSheetFormatInfo(sheet);
                        continue;
                    case 494:
                        readHyperlink(relations, sheet);
                        continue;
                    case 535:
                        readSheetProtection(sheet);
                        continue;
                    case 550:
                        readDrawing(sheet, relations);
                        continue;
                    case 551:
                        readLegacyDrawing(sheet, relations);
                        continue;
                    case 552:
                        readHeaderFooterDrawing(sheet, relations);
                        continue;
                    case 564: {
                        // A color record goes to the next color scale stop and, when a data bar is
                        // open, becomes the bar color through its RGB.
                        ColorRef color = readColor();
                        if (colorScale != null) {
                            ((ColorStop) stops.get(stopIndex++)).setColor(color);
                        }
                        if (dataBar != null) {
                            dataBar.setColor(new Color(color.getRGB()));
                        }
                        continue;
                    }
                    case 573:
                        readDataValidations(sheet);
                        continue;
                    case 639: {
                        reader.readInt();
                        reader.readInt();
                        reader.readInt();
                        short flags = reader.readShort();
                        int hasFormula = (flags & 1) != 0 ? 1 : 0;
                        int flag2 = (flags & 2) != 0 ? 1 : 0;
                        reader.skipLengthPrefixed();
                        if (hasFormula != 0) {
                            readFormula(sheet);
                        }
                        reader.skipLengthPrefixed();
                        continue;
                    }
                    case 644:
                        readEmbeddedObject(sheet, relations);
                        continue;
                    case 649: {
                        reader.readInt();
                        reader.skipRemaining();
                        continue;
                    }
                    case 651: {
                        reader.readShort();
                        readColor();
                        int size = reader.readInt();
                        TextValue codeName = reader.readText((RichTextValue) null, 0, size);
                        if (codeName != null) {
                            sheet.setCodeName(codeName.toString());
                        }
                        continue;
                    }
                    case 652:
                        readChartPageSetup(relations, sheet);
                        continue;
                    case 660: {
                        reader.readInt();
                        continue;
                    }
                    case 661:
                        readTablePart(sheet, relations);
                        continue;
                    case 663: {
                        int flag = (reader.readByte() & 1) != 0 ? 1 : 0;
                        continue;
                    }
                    case 669: {
                        reader.readShort();
                        reader.readInt();
                        reader.readInt();
                        continue;
                    }
                    case 1024:
                    case 1045: {
                        reader.readShort();
                        continue;
                    }
                    case 1054:
                        readExtDataValidations(sheet);
                        continue;
                    default:
                        reader.skipRecord(type);
                        continue;
                }
                // cell records
                if (readCell(wb, sheet, rowIndex, row, type, sharedFormulas) == lastColumn) {
                    rowIndex++;
                    row = sheet.getRow(rowIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    reader.close();
                    stream = null;
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Embedded object record: an id, a relationship id and a name, stored with the resolved
     * relationship as a related part of the sheet.
     */
    private void readEmbeddedObject(BookHolder sheet, Relationships relations) throws SpreadsheetException, IOException {
        int id = reader.readInt();
        int relIdSize = reader.readInt();
        TextValue relId = reader.readText((RichTextValue) null, 0, relIdSize);
        int nameSize = reader.readInt();
        TextValue name = reader.readText((RichTextValue) null, 0, nameSize);
        BaseSheetReader.RelatedPart part = new BaseSheetReader.RelatedPart();
        part.id = id;
        part.relId = relId.toString();
        part.name = name.toString();
        part.relationship = relations.get(part.relId);
        sheet.getRelatedParts().add(part);
    }

    /**
     * Returns the first comment shape with shape type 4 anchored at the given row and column, or
     * null; the short coordinates compare by value with the int arguments.
     */
    private CommentShape findCommentShape(BookHolder sheet, int row, int column) {
        DrawingLayer drawing = sheet.getDrawing();
        int count = drawing.getShapeCount();
        for (int i = 0; i < count; i++) {
            Shape shape = drawing.getShape(i);
            if (shape instanceof CommentShape && shape.shapeType == 4) {
                short shapeRow = ((CommentShape) shape).getRow();
                short shapeColumn = ((CommentShape) shape).getColumn();
                if (row == shapeRow && column == shapeColumn) {
                    return (CommentShape) shape;
                }
            }
        }
        return null;
    }

    /**
     * Reads a comments part: authors are collected in order, each comment record finds the shape
     * at its first row and column and sets the author by index, and the following text record
     * fills that shape's text and runs. The legacy drawing must have been read first so the shapes
     * exist; any exception ends reading of the part and is printed.
     */
    public void readDrawingWithComments2(BookHolder sheet, String target) {
        Workbook2 wb = workbook;
        String s1 = "";
        String path = resolvePath("xl/worksheets/", target);
        ArrayList authors = new ArrayList();
        CommentShape comment = null;
        InputStream input = null;
        try {
            input = archive.getInputStream("/" + path);
            // A separate RecordReader leaves the shared reader, which is inside the sheet part, at
            // its position.
            RecordReader r = new RecordReader(wb, this);
            r.open(input);
            while (true) {
                r.nextRecord();
                int type = r.getRecordType();
                if (type == -1) {
                    return;
                }
                switch (type) {
                    case 628:
                    case 629:
                    case 630:
                    case 631:
                    case 633:
                    case 634:
                    case 636:
                        continue;
                    case 632: {
                        authors.add(r.readWideString());
                        continue;
                    }
                    case 635: {
                        int authorIndex = r.readInt();
                        int firstRow = r.readInt();
                        r.readInt();
                        int firstColumn = r.readInt();
                        r.readInt();
                        // The comment record holds the author index, then first row, last row,
                        // first column and last column; only the first row and column locate the
                        // shape.
                        comment = findCommentShape(sheet, firstRow, firstColumn);
                        comment.setAuthor(((TextValue) authors.get(authorIndex)).toString());
                        continue;
                    }
                    case 637: {
                        // Text goes to the shape found by the latest comment record; rich text
                        // also copies its runs.
                        TextValue text = r.readRichString();
                        CommentText commentText = comment.textBody.getCommentText();
                        commentText.setText(text);
                        if (text instanceof RichTextValue) {
                            commentText.setRuns(((RichTextValue) text).getRuns());
                        }
                        continue;
                    }
                    default:
                        r.skipRecord(type);
                        continue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the header and footer drawing through drawingReader, passing false as the last
     * argument.
     */
    private void readHeaderFooterDrawing(BookHolder sheet, Relationships relations) throws SpreadsheetException, IOException {
        String target = relations.getTarget(reader.readWideString().toString());
        drawingReader.read(archive, sheet, target, false);
    }

    private void readTablePart(BookHolder sheet, Relationships relations) throws SpreadsheetException, IOException {
        readTable(sheet, relations.getTarget(reader.readWideString().toString()));
    }

    /**
     * Reads a table's autofilter with the table part's reader: the same nested records as
     * readAutoFilter, but into a new AutoFilter, and XML holding only the range is stored on the
     * table. tbl must already exist from the table header record.
     */
    private void readAutoFilterTable(RecordReader r, BookHolder sheet, TableModel tbl) throws SpreadsheetException, IOException {
        int firstRow = r.readInt();
        int lastRow = r.readInt();
        int firstColumn = r.readInt();
        int lastColumn = r.readInt();
        AutoFilter filter = new AutoFilter(sheet);
        CellRange2 range = new CellRange2(firstRow, firstColumn, lastRow, lastColumn);
        filter.setRange(range);
        String xml = "<autoFilter ref=\"" + range.toString() + "\" />";
        FilterColumn column = null;
        int[] operators = {0, 0};
        String[] values = {null, null};
        int andFlag = 0;
        int i1 = 0;
        int customIndex = 0;
        int valueIndex = 0;
        while (true) {
            r.nextRecord();
            int type = r.getRecordType();
            if (type == -1) {
                break;
            }
            switch (type) {
                case 162:
                    break;
                case 163: {
                    int columnIndex = r.readInt();
                    short flags = r.readShort();
                    int hiddenButton = (flags & 1) != 0 ? 1 : 0;
                    int noButton = (flags & 2) != 0 ? 1 : 0;
                    column = filter.getColumn(columnIndex);
                    continue;
                }
                case 164:
                case 166:
                case 173:
                case 530:
                case 531:
                case 532:
                case 533:
                    continue;
                case 165:
                    if (r.readInt() == 1) {
                        values[valueIndex] = null;
                        valueIndex++;
                    }
                    continue;
                case 167:
                    values[valueIndex] = r.readText((RichTextValue) null, 0, r.readInt()).toString();
                    if (++valueIndex == 2) {
                        column.addFilterValues(values[0], values[1]);
                        valueIndex = 0;
                    }
                    continue;
                case 170: {
                    byte flags = r.readByte();
                    double count = r.readDouble();
                    double value = r.readDouble();
                    column.setTop10(String.valueOf(value), (flags & 1) != 0, (flags & 2) != 0, (int) count);
                    continue;
                }
                case 172:
                    andFlag = r.readInt();
                    continue;
                case 174: {
                    byte valueType = r.readByte();
                    byte operator = r.readByte();
                    double number = 0.0;
                    if (valueType == 6) {
                        r.readByte();
                        r.readByte();
                        r.readText((RichTextValue) null, 0, r.readInt());
                    } else {
                        number = r.readDouble();
                    }
                    operators[customIndex] = operator;
                    values[customIndex] = String.valueOf(number);
                    if (++customIndex == 2) {
                        column.setCustomFilters(operators[0], operators[1], values[0], values[1], andFlag == 1);
                        customIndex = 0;
                    }
                    continue;
                }
                default:
                    r.skipRecord(type);
                    continue;
            }
            break;
        }
        tbl.autoFilterXml = xml;
    }

    /**
     * Reads a table part resolved against xl/worksheets/. The header record creates the table,
     * each column record fills the next table column in order, a column formula record applies to
     * the latest column, and a style record sets style and stripes. Any exception ends reading and
     * is printed.
     */
    public void readTable(BookHolder sheet, String target) {
        Workbook2 wb = workbook;
        String s1 = "";
        String path = PartPaths.resolvePath("xl/worksheets/", target);
        InputStream input = null;
        try {
            String relsPath = relsPathFor(path);
            loadRelationships("/" + relsPath);
            input = archive.getInputStream("/" + path);
            // A separate RecordReader keeps the shared reader's position in the sheet part that
            // asked for this table.
            RecordReader r = new RecordReader(wb, this);
            r.open(input);
            TableModel table = null;
            int columnIndex = 0;
            ArrayList columns = null;
            TableColumn column = null;
            while (true) {
                r.nextRecord();
                int type = r.getRecordType();
                if (type == -1) {
                    return;
                }
                switch (type) {
                    case 161:
                        readAutoFilterTable(r, sheet, table);
                        continue;
                    case 343: {
                        int firstRow = r.readInt();
                        int lastRow = r.readInt();
                        int firstColumn = r.readInt();
                        int lastColumn = r.readInt();
                        r.readInt();
                        int id = r.readInt();
                        r.readInt();
                        int totalRows = r.readInt();
                        int flags = r.readInt();
                        r.readInt();
                        r.readInt();
                        r.readInt();
                        r.readInt();
                        r.readInt();
                        r.readInt();
                        r.readInt();
                        TextValue name = r.readText((RichTextValue) null, 0, r.readInt());
                        TextValue displayName = r.readText((RichTextValue) null, 0, r.readInt());
                        r.readText((RichTextValue) null, 0, r.readInt());
                        r.readText((RichTextValue) null, 0, r.readInt());
                        r.readText((RichTextValue) null, 0, r.readInt());
                        r.readText((RichTextValue) null, 0, r.readInt());
                        // Flag bit 0 shows the totals row and bit 3 makes inserting rows shift
                        // cells.
                        boolean totalsShown = (flags & 1) != 0;
                        int singleCell = (flags & 2) != 0 ? 1 : 0;
                        int forceInsert = (flags & 4) != 0 ? 1 : 0;
                        int insertShiftsCells = (flags & 8) != 0 ? 1 : 0;
                        int published = (flags & 0x10) != 0 ? 1 : 0;
                        // The name falls back to the display name, then to the empty string when
                        // both are null or empty.
                        String tableName = name != null && name.length() > 0 ? name.toString()
                                : displayName != null && displayName.length() > 0 ? displayName.toString() : "";
                        table = sheet.getTables().addTable(tableName, new TableRange(firstRow, firstColumn, lastRow, lastColumn, sheet));
                        table.setIndex(id);
                        if (displayName != null) {
                            table.setDisplayName(displayName.toString());
                        }
                        table.setTotalRowCount(totalRows);
                        if (totalsShown) {
                            table.setTotalsRowShown(totalsShown);
                        }
                        table.setInsertRowShiftCells(insertShiftsCells != 0 ? 1 : 0);
                        columns = table.getColumns();
                        continue;
                    }
                    case 344:
                    case 346:
                    case 348:
                        continue;
                    case 345: {
                        r.readInt();
                        continue;
                    }
                    case 347: {
                        int id = r.readInt();
                        int totalsFunction = r.readInt();
                        r.readInt();
                        r.readInt();
                        r.readInt();
                        r.readInt();
                        TextValue name = r.readText((RichTextValue) null, 0, r.readInt());
                        TextValue caption = r.readText((RichTextValue) null, 0, r.readInt());
                        TextValue totalsLabel = r.readText((RichTextValue) null, 0, r.readInt());
                        r.readText((RichTextValue) null, 0, r.readInt());
                        r.readText((RichTextValue) null, 0, r.readInt());
                        r.readText((RichTextValue) null, 0, r.readInt());
                        // Columns are matched by position: the n-th column record fills table
                        // column n, so the table header record must come first.
                        column = (TableColumn) columns.get(columnIndex++);
                        column.setId(id);
                        // The caption is used when present, otherwise the name.
                        String columnName = caption != null ? caption.toString() : name != null ? name.toString() : null;
                        if (columnName != null) {
                            column.setName(columnName);
                        }
                        if (totalsLabel != null && totalsLabel.length() > 0) {
                            column.setTotalsRowLabel(totalsLabel.toString());
                        }
                        if (totalsFunction != 0) {
                            column.setTotalsRowFunction(totalsFunctionName(totalsFunction));
                        }
                        continue;
                    }
                    case 351: {
                        // A byte is read past, then the formula is read with this part's reader
                        // and formatted at row 0, column 0; it goes to the column from the latest
                        // column record.
                        r.readByte();
                        CellFormula formula = readFormulaFrom(r, sheet, 0, 0, 0);
                        String text = formulaToText(formula);
                        if (text != null) {
                            column.setFormulaText(text);
                            column.setFormula(formula);
                        }
                        continue;
                    }
                    case 513: {
                        short flags = r.readShort();
                        TextValue styleName = r.readText((RichTextValue) null, 0, r.readInt());
                        int firstColumnStyle = (flags & 1) != 0 ? 1 : 0;
                        int lastColumnStyle = (flags & 2) != 0 ? 1 : 0;
                        boolean rowStripes = (flags & 4) != 0;
                        boolean columnStripes = (flags & 8) != 0;
                        if (styleName != null) {
                            // TableBuiltInStyles.valueOf throws IllegalArgumentException for a
                            // name that is not one of its constants, which ends reading of this
                            // table part.
                            table.setTableBuiltInStyles(TableBuiltInStyles.valueOf(styleName.toString()));
                        }
                        table.setRowStripes(rowStripes);
                        table.setColumnStripes(columnStripes);
                        continue;
                    }
                    default:
                        r.skipRecord(type);
                        continue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps a totals function code to its name, for example 1 average, 6 sum, 9 custom; 0 and
     * unknown codes give none.
     */
    private String totalsFunctionName(int function) {
        switch (function) {
            case 0:
                return "none";
            case 1:
                return "average";
            case 2:
                return "count";
            case 3:
                return "countNums";
            case 4:
                return "max";
            case 5:
                return "min";
            case 6:
                return "sum";
            case 7:
                return "stdDev";
            case 8:
                return "var";
            case 9:
                return "custom";
            default:
                return "none";
        }
    }

    /**
     * Reads the pivot cache list inline from workbook.bin until its end record, creating and
     * registering one cache per entry and keeping its relationship id at the cache's index. Then
     * each cache definition is loaded, and a cache whose load returns null is removed from the
     * workbook and the loader. workbook.getPivotCache(j) is taken to be the cache created with
     * index j.
     */
    private void readPivotTables(Workbook2 workbook, Hashtable relationTable) throws SpreadsheetException, IOException {
        ArrayList relIds = new ArrayList();
        ArrayList cacheIds = new ArrayList();
        int i = 0;
        while (true) {
            reader.nextRecord();
            int type = reader.getRecordType();
            if (type == -1) {
                break;
            }
            switch (type) {
                // Type 385 ends the list: break leaves the switch and the break after it leaves
                // the loop.
                case 385:
                    break;
                case 386: {
                    int cacheId = reader.readInt();
                    int size = reader.readInt();
                    String relId = reader.readText((RichTextValue) null, 0, size).toString();
                    PivotCache cache = workbook.newPivotCache();
                    pivotCaches.register(cacheId, cache);
                    cacheIds.add(Integer.valueOf(cacheId));
                    int index = cache.getIndex();
                    // relIds is padded with nulls up to the cache index so set can place the id at
                    // that index.
                    while (relIds.size() <= index) {
                        relIds.add(null);
                    }
                    relIds.set(index, relId);
                    continue;
                }
                case 387:
                    continue;
                default:
                    reader.skipRecord(type);
                    continue;
            }
            break;
        }
        try {
            for (int j = 0; j < relIds.size(); j++) {
                PivotCache cache = workbook.getPivotCache(j);
                String path = resolvePath("xl/", ((Relationship) relationTable.get((String) relIds.get(j))).getTarget());
                String relsPath = relsPathFor(path);
                Relationships relations = loadRelationships("/" + relsPath);
                // The definition path is resolved against xl/ and its relationships loaded from
                // the matching _rels path before the loader reads it.
                if (pivotCaches.load(cache, relations, archive, "/" + path) == null) {
                    workbook.removePivotCache(cache);
                    pivotCaches.remove(((Integer) cacheIds.get(j)).intValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For each pivot table relationship of the sheet, reads the table part, resolved against
     * xl/pivotCache/, with a new PivotTableReader sharing the cache loader. A sheet without
     * relationships returns at once.
     */
    private void readSheetPivotTables(BookHolder sheet, Relationships relations) throws Exception {
        if (relations == null) {
            return;
        }
        List targets = relations.getTargetsByType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable");
        Workbook2 wb = workbook;
        for (String target : (List<String>) targets) {
            PivotTableList tables = sheet.getPivotTables();
            PivotTableReader tableReader = new PivotTableReader(this, sheet, pivotCaches);
            String s1 = "";
            String path = resolvePath("xl/pivotCache/", target);
            String relsPath = relsPathFor(path);
            loadRelationships("/" + relsPath);
            tableReader.read(tables, archive, "/" + path);
        }
    }

    /**
     * The index is the position of the differential format record in the styles part.
     */
    @Override
    public CellFormat getFormatObject(int index) {
        return (CellFormat) sheetObjects.get(index);
    }
}
