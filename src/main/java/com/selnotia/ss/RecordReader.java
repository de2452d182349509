/*
 * Reads a binary workbook stream as a sequence of records, each a variable-length type, a
 * variable-length payload length and the payload, and offers typed little-endian readers over the
 * current payload. nextRecord loads one payload into buffer and resets position; every read method
 * then advances position within it. When a value runs past limit, readFully pulls the next record
 * and requires it to be a continuation (type 60), so a value may straddle records. Rich-text run
 * fonts are resolved through the font table and mapped to indices in the owning workbook. setInput
 * must be called before the first nextRecord.
 */
package com.selnotia.ss;

import com.selnotia.binary.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class RecordReader {

    com.selnotia.io.ByteSource input;

    /**
     * Payload of the current record; it starts at 8228 bytes and is replaced by a larger array
     * when a record needs more, never shrunk.
     */
    public byte[] buffer;

    /**
     * Number of valid payload bytes in buffer; reads past it go to the next record.
     */
    private int limit;

    private int recordType;

    /**
     * Type of the last record that was not a continuation, so during a run of type-60 records it
     * still names the record they continue.
     */
    private int prevRecordType;

    /**
     * Read cursor into buffer, from 0 up to limit.
     */
    public int position;

    /**
     * Holds a value of up to eight bytes when it must be assembled across a record boundary.
     */
    byte[] scratch;

    boolean isUnicode;

    public final com.selnotia.format.RichText reuseBuffer = new com.selnotia.format.RichText();

    Workbook2 owner;

    XlsbWorkbookReader fontTable;

    /**
     * Raw bytes of the most recent variable-length integer, zeroed before each read so unused high
     * bytes are 0.
     */
    byte[] headerBytes;

    int recordLength;

    public boolean stopped;

    public RecordReader(Workbook2 owner, XlsbWorkbookReader fontTable) {
        this.owner = owner;
        this.buffer = new byte[8228];
        this.scratch = new byte[32];
        // Only the Unicode branch of readString reads characters, so this flag must stay true for
        // strings to be read.
        this.isUnicode = true;
        this.fontTable = fontTable;
        this.headerBytes = new byte[4];
    }

    /**
     * Must be called before nextRecord; close later closes the wrapped source.
     */
    public void setInput(InputStream in) {
        input = new com.selnotia.io.StreamByteSource(in);
    }

    public final int remaining() {
        return limit - position;
    }

    public final int getRecordType() {
        return recordType;
    }

    /**
     * Advances to the next record: reads its type and payload length as variable-length integers,
     * then loads the whole payload into buffer and rewinds position to 0. Returns the new type, or
     * -1 when the stream ends before a type byte.
     */
    public final int nextRecord() throws com.selnotia.util.FileFormatException, IOException {
        // The fields are worked on through locals and written back in the finally block, so they
        // are stored even when an exception escapes; after a short payload read the new type and
        // limit are already set while position keeps its old value.
        byte[] newBuffer = buffer;
        int newPosition = position;
        int newLimit = limit;
        int newRecordType = recordType;
        int newPrevRecordType = prevRecordType;

        try {
            // record type 60 is a continuation record
            if (newRecordType != 60) {
                // Skipped for continuations so prevRecordType keeps naming the record being
                // continued.
                newPrevRecordType = newRecordType;
            }

            newRecordType = readVarInt();
            recordLength = headerBytes[0] & 0xFF | headerBytes[1] << 8 | headerBytes[2] << 16 | headerBytes[3] << 24;

            if (newRecordType == -1) {
                newRecordType = -1;
                return newRecordType;
            }

            newLimit = readVarInt();

            // Grows buffer only when this payload is larger than any seen so far; smaller payloads
            // reuse the array and limit marks their end.
            if (newLimit > newBuffer.length) {
                newBuffer = new byte[newLimit];
            }

            // A short read of the payload is reported as a corrupt file rather than returning a
            // partial record.
            if (input.read(newBuffer, 0, newLimit) != newLimit) {
                throwCorrupt();
            }

            newPosition = 0;

        } finally {
            buffer = newBuffer;
            position = newPosition;
            limit = newLimit;
            recordType = newRecordType;
            prevRecordType = newPrevRecordType;
        }

        return recordType;
    }

    /**
     * Debug helper printing the low 16 bits of id to standard output under a recordID label.
     */
    public void dumpRecordId(int id) {
        com.selnotia.util.TextBuffer xString = new com.selnotia.util.TextBuffer();
        xString.append("recordID:  (");
        xString.append(id & 0xFFFF, 4);
        xString.append(")");
        System.out.println(xString);
    }

    /**
     * Consumes a record body whose leading 32-bit flag word says which optional blocks follow: bit
     * 0x01 a run list, 0x02 a size plus a table, 0x04 a pair list, 0x08 a 16-bit character count
     * and text. Every block is read and discarded and the result is always 0; an empty record
     * (limit 0) reads nothing.
     */
    public int readFlaggedRecord() throws IOException, com.selnotia.util.FileFormatException {
        if (limit == 0) {
            return 0;
        }
        int flags = readInt();
        boolean bind = (flags & 0x01) != 0;
        boolean comm = (flags & 0x02) != 0;
        boolean phonetic = (flags & 0x04) != 0;
        boolean rich = (flags & 0x08) != 0;
        if (bind) {
            skipRuns(readInt());
        }
        if (comm) {
            int bytes = readInt();
            skipTable();
        }
        if (phonetic) {
            skipPairs(readInt());
        }
        if (rich) {
            int cch = readShort();
            // Passes cch * 2 as the character count, so a count of 3 asks for 6 UTF-16 characters,
            // still capped by what the current record holds.
            readString(null, 0, cch * 2);
        }
        return 0;
    }

    /**
     * Skips a 32-bit value followed by count entries of four 32-bit values each, 16 bytes per
     * entry; a count of zero or less consumes only the leading value.
     */
    private void skipRuns(int count) throws IOException, com.selnotia.util.FileFormatException {
        int cb = readInt();

        for (int i = 0; i < count; i += 1) {
            int ich = readInt();
            int ifnt = readInt();
            int ifnt2 = readInt();
            int res = readInt();
        }
    }

    /**
     * Each entry is three 32-bit values followed by z1 and then length further bytes, but the
     * trailing bytes are skipped only when z1 is positive; otherwise just the 12 header bytes are
     * consumed.
     */
    private void skipPairs(int count) throws IOException, com.selnotia.util.FileFormatException {
        int i = 0;
        while (i < count) {
            int flags = readInt();
            int z1 = readInt();
            int length = readInt();
            String text = null;
            if (z1 > 0) {
                skipBytes(z1);
                skipBytes(length);
            }
            i += 1;
        }
    }

    /**
     * Skips two leading 32-bit values, the second giving how many four-int (16-byte) entries
     * follow.
     */
    private void skipTable() throws IOException, com.selnotia.util.FileFormatException {
        int cmt = readInt();
        int count = readInt();

        for (int i = 0; i < count; i += 1) {
            int idx = readInt();
            int iProp = readInt();
            int unk = readInt();
            int tag = readInt();
        }
    }

    // Reads a variable-length integer of up to four bytes, seven bits per byte; -1 at end of stream.
    private int readVarInt() throws IOException, com.selnotia.util.FileFormatException {
        int bits = 0;
        int index = 0;

        for (int i = 0; i < 4; i += 1) {
            headerBytes[i] = 0;
        }
        int read;

        // Only a clean end of stream on the first byte yields -1; any other short read, including
        // inside a multi-byte value, is corrupt.
        if ((read = input.read(headerBytes, 0, 1)) != 1) {
            if (read == -1) {
                return -1;
            }
            throwCorrupt();
        }
        int data = headerBytes[0];
        bits = (data & 0x7F);
        if ((data & 0x80) == 0) {
            return bits;
        }
        if (input.read(headerBytes, 1, 1) != 1) {
            throwCorrupt();
        }
        data = headerBytes[1];
        // Each later byte supplies the next seven bits; for bytes 0x81 0x01 the first gives 1 with
        // its continuation bit set, the second adds 1 << 7, so the value is 129.
        bits = (data & 0x7F) << 7 | bits;
        if ((data & 0x80) == 0) {
            return bits;
        }
        if (input.read(headerBytes, 2, 1) != 1) {
            throwCorrupt();
        }
        data = headerBytes[2];
        bits = (data & 0x7F) << 14 | bits;
        if ((data & 0x80) == 0) {
            return bits;
        }
        if (input.read(headerBytes, 3, 1) != 1) {
            throwCorrupt();
        }
        data = headerBytes[3];
        // The fourth byte's high bit is not checked, so at most 28 bits are decoded.
        bits = (data & 0x7F) << 21 | bits;
        return bits;
    }

    /**
     * Fast path reads from the current payload; at its end the byte comes from the following
     * continuation record.
     */
    public final int readUByte() throws com.selnotia.util.FileFormatException, IOException {
        if (position < limit) {
            return buffer[position++] & 0xFF;
        } else {
            readFully(scratch, 0, 1);
            return scratch[0] & 0xFF;
        }
    }

    public final byte readByte() throws com.selnotia.util.FileFormatException, IOException {
        return (byte) readUByte();
    }

    /**
     * Same split as readInt: eight bytes from the current payload when they fit, otherwise
     * assembled in scratch across records.
     */
    public final double readDouble() throws com.selnotia.util.FileFormatException, IOException {
        if (position + 8 <= limit) {
            position += 8;
            return ByteUtil.toDouble(buffer, position - 8);
        } else {
            readFully(scratch, 0, 8);
            return ByteUtil.toDouble(scratch, 0);
        }
    }

    public final byte[] readBytes(int count) throws com.selnotia.util.FileFormatException, IOException {
        if (count < 0) {
            throwCorrupt();
        }
        byte[] data = new byte[count];
        readFully(data, 0, count);
        return data;
    }

    public final int readInt() throws com.selnotia.util.FileFormatException, IOException {
        if (position + 4 <= limit) {
            position += 4;
            // The top byte is left unmasked so its sign extends, giving a signed little-endian
            // result; bytes 0xFE 0xFF 0xFF 0xFF read as -2.
            return buffer[position - 4] & 0xFF | (buffer[position - 3] & 0xFF) << 8 | (buffer[position - 2] & 0xFF) << 16 | buffer[position - 1] << 24;
        } else {
            readFully(scratch, 0, 4);
            return scratch[0] & 0xFF | (scratch[1] & 0xFF) << 8 | (scratch[2] & 0xFF) << 16 | scratch[3] << 24;
        }
    }

    /**
     * Decodes an RK number from four bytes. Bit 1 clear means the upper 30 bits are the high 32
     * bits of a double whose low word is zero; bit 1 set means a signed 30-bit integer taken with
     * an arithmetic shift. Bit 0 then divides by 100. For 0x193 bits 0 and 1 are both set, so 403
     * >> 2 = 100 and the result is 1.0.
     */
    public final double readRk() throws com.selnotia.util.FileFormatException, IOException {
        double value;
        int rk;
        boolean ieee;
        boolean div100;
        if (position + 4 <= limit) {
            rk = buffer[position] & 0xFF | (buffer[position + 1] & 0xFF) << 8 | (buffer[position + 2] & 0xFF) << 16 | buffer[position + 3] << 24;
            position += 4;
        } else {
            rk = readInt();
        }

        ieee = (rk & 0x02) == 0;
        div100 = (rk & 0x01) != 0;
        if (ieee) {
            // treat as double
            value = Double.longBitsToDouble((rk & 0xFFFFFFFCL) << 32);
        } else {
            // treat as 32-bit int
            value = rk >> 2;
        }
        if (div100) {
            value /= 100.0;
        }
        return value;
    }

    /**
     * Read a short.
     */
    public final short readShort() throws com.selnotia.util.FileFormatException, IOException {
        if (position + 2 <= limit) {
            position += 2;
            // The high byte's sign extension is discarded by the short cast, so bytes 0xFF 0xFF
            // give -1.
            return (short) (buffer[position - 2] & 0xFF | buffer[position - 1] << 8);
        } else {
            readFully(scratch, 0, 2);
            return (short) (scratch[0] & 0xFF | scratch[1] << 8);
        }
    }

    /**
     * Skips n bytes across record boundaries: it consumes what is left of the current payload,
     * then reads one byte through readFully, which loads the next continuation record, and loops.
     * With 3 bytes left and n = 5, it skips 3, reads 1 from the next record and skips the last 1
     * there.
     */
    public final void skipBytes(int n) throws com.selnotia.util.FileFormatException, IOException {
        int count;
        while (true) {
            count = n;
            if (count > remaining()) {
                count = remaining();
            }
            position += count;

            n -= count;
            if (n == 0) {
                return;
            }
            readFully(scratch, 0, 1);
            n -= 1;
        }
    }

    /**
     * A one-byte flag value precedes a 32-bit character count; sign extension of that byte does
     * not touch bits 0 and 1, the only ones readString tests.
     */
    public final com.selnotia.util.TextBuffer readShortString() throws com.selnotia.util.FileFormatException, IOException {
        short cch = readByte();
        int flags = cch;
        int cchString = readInt();
        return readString(null, flags, cchString);
    }

    public final com.selnotia.util.TextBuffer readLongString() throws com.selnotia.util.FileFormatException, IOException {
        int cchString = readInt();
        return readString(null, 0, cchString);
    }

    /**
     * Reads cchString UTF-16 little-endian characters from the current record. A count of 0 or -1
     * gives an empty buffer and other negatives are corrupt. Characters that would lie beyond the
     * record are not read: the rest of the record is skipped, so with 10 characters asked and 12
     * bytes left only 6 are returned. Flag bit 0 means format runs follow the text; a supplied
     * reuse object is cleared and refilled instead of allocating.
     */
    public final com.selnotia.util.TextBuffer readString(com.selnotia.format.RichText reuse, int flags, int cchString) throws com.selnotia.util.FileFormatException, IOException {
        if (cchString == 0 || cchString == -1) {
            return new com.selnotia.util.TextBuffer();
        }
        if (cchString < 0) {
            throwCorrupt();
        }
        // only the characters held in the current record are read
        int capacity = Math.min(cchString, (limit - position) / 2);

        boolean rich;
        boolean phonetic;
        com.selnotia.format.FormatRun[] runs;
        com.selnotia.format.Font font;

        com.selnotia.util.TextBuffer buf = reuse;

        if (isUnicode) {
            rich = (flags & 0x01) != 0;
            phonetic = (flags & 0x02) != 0;

            if (reuse == null) {
                if (rich) {
                    // The new RichText is also kept in reuse so the run list can be attached to it
                    // below.
                    buf = reuse = new com.selnotia.format.RichText(capacity);
                } else {
                    buf = new com.selnotia.util.TextBuffer(capacity);
                }
            } else {
                reuse.runs = null;
                reuse.clear();
                reuse.ensureCapacity(capacity);
            }

            // unsigned short
            int i = 0;
            int n = cchString - i;

            if (n > ((limit - position) / 2)) {
                n = ((limit - position) / 2);
            }

            for (int y = 0; y < n; y += 1) {
                // Each character is the low byte plus the high byte shifted left; the char cast
                // keeps 16 bits, so sign extension of the high byte does not leak.
                buf.chars[buf.length++] = (char) (buffer[position] & 0xFF | buffer[position + 1] << 8);

                position += 2;
            }
            i += n;
            if (i != cchString) {
                skipBytes(remaining());
            }

            if (rich) {
                int runCount = readInt();
                com.selnotia.format.FormatRun run;
                short off = readShort();
                short fs = readShort();

                // The first offset and font pair is read before runCount is checked, so a count of
                // zero or less is rejected only after consuming it.
                if (runCount <= 0) {
                    throwCorrupt();
                }
                // Initial capacity is capped by the four bytes each pair occupies in what is left,
                // so a huge declared count does not preallocate a huge list.
                ArrayList<com.selnotia.format.FormatRun> runList = new ArrayList<com.selnotia.format.FormatRun>(Math.min(runCount, remaining() / 4 + 1));

                int x = 0;
                for (;;) {
                    run = new com.selnotia.format.FormatRun();
                    runList.add(run);
                    // The stored font id is resolved through the font table and then mapped to the
                    // owning workbook's font index; run.position is the character offset where the
                    // run starts.
                    font = fontTable.getFont(fs);
                    run.fontIndex = owner.getFontIndex(font);
                    run.position = off;

                    // Exactly runCount pairs are read in total; the loop breaks before reading a
                    // further pair after the last run.
                    if (++x == runCount) {
                        break;
                    }

                    off = readShort();
                    fs = readShort();
                }
                runs = runList.toArray(new com.selnotia.format.FormatRun[runList.size()]);
                reuse.runs = new com.selnotia.format.FormatRuns(runs);
            }
        }
        return buf;
    }

    /**
     * Copies length bytes into dst, taking what the current payload has and then loading records
     * one by one; each record loaded here must be a continuation (type 60) or the file is treated
     * as corrupt. A position already at limit copies nothing and goes straight to the next record.
     */
    public final void readFully(byte[] dst, int dstPos, int length) throws com.selnotia.util.FileFormatException, IOException {
        int count;
        int n = 0;

        do {
            count = length - n;
            if (count > (limit - position)) {
                count = (limit - position);
            }
            System.arraycopy(buffer, position, dst, dstPos + n, count);
            position += count;

            n += count;
            if (n == length) {
                return;
            }
            nextRecord();
            // the remaining bytes must come from a continuation record
            if (recordType != 60) {
                throwCorrupt();
            }
        } while (true);
    }

    public final void close() throws IOException {
        if (input != null) {
            input.close();
        }
    }

    /**
     * Always throws, so callers never continue past it.
     */
    public static void throwCorrupt() throws com.selnotia.util.FileFormatException {
        throw new com.selnotia.util.FileFormatException();
    }

    public String readText() throws com.selnotia.util.SpreadsheetException, IOException {
        return readString(null, 0, readInt()).toString();
    }

    /**
     * Reads a 32-bit count of ranges, each stored as first column, last column, first row, last
     * row, and reorders them into CellRange2's first column, first row, last column, last row.
     */
    public ArrayList<CellRange2> readEntries() throws com.selnotia.util.SpreadsheetException, IOException {
        ArrayList<CellRange2> list = new ArrayList<CellRange2>();
        int count = readInt();
        for (int i = 0; i < count; i += 1) {
            int chIndex = readInt();
            int lastChIndex = readInt();
            int rwIndex = readInt();
            int lastRwIndex = readInt();
            list.add(new CellRange2(chIndex, rwIndex, lastChIndex, lastRwIndex));
        }
        return list;
    }

}
