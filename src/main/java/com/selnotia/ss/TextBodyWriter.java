/*
 * Serializes a text body or a text shape as DrawingML text XML: body properties, an empty list
 * style and a single paragraph whose runs follow the body's format runs. writeTxBody and
 * writeSource first store their argument in source; the font, fill and auto-color lookups then
 * branch on its type, so they give useful results only inside those calls. Run and default-run
 * attributes are written only where they differ from a baseline font taken from the owning
 * workbook or the shape. Colors are delegated to extension when it is a DrawingWriter or
 * ChartWriter.
 */
package com.selnotia.ss;

import java.io.StringWriter;

public class TextBodyWriter {
    Workbook2 owner;
    /**
     * Object being written during the current call; read by the lookup helpers below.
     */
    Object source;
    /**
     * Color writer; only DrawingWriter and ChartWriter instances produce color output.
     */
    Object extension;

    public TextBodyWriter(Workbook2 owner, Object extension) {
        this.owner = owner;
        this.extension = extension;
    }

    /**
     * Wraps the whole body in xdr:txBody; the XmlWriter is created over w here, so the caller
     * supplies only the target writer.
     */
    public void writeTxBody(com.selnotia.format.TextBody body, StringWriter w) {
        this.source = body;
        com.selnotia.util.XmlWriter xml = new com.selnotia.util.XmlWriter(w);

        xml.startElement("xdr:txBody");
        writeBodyProps(body.getBodyProperties(), xml);
        writeListStyle(body, xml);
        writeParagraphs(body, xml);
        xml.endElement();
    }

    /**
     * Writes into the caller's element without a txBody wrapper. A fresh TextBody receives the
     * shape's text and a copy of its body properties, and paragraphs are built from that new body
     * while a:bodyPr is written from the shape's own properties; a null text appends nothing.
     */
    public void writeSource(com.selnotia.drawing.TextShape sp, com.selnotia.util.XmlWriter xml) {
        this.source = sp;

        com.selnotia.format.TextBody body = new com.selnotia.format.TextBody();
        String text = sp.getText();

        if (text != null) {
            body.getTextBuffer().append(text);
        }
        body.getBodyProperties().copy(sp.getBodyProperties(), null);

        writeBodyProps(sp.getBodyProperties(), xml);
        writeListStyle(body, xml);
        writeParagraphs(body, xml);
    }

    /**
     * Writes fill color through each extension type it matches; any other extension writes
     * nothing.
     */
    private void writeExtensions(com.selnotia.format.ColorSpec fillSpec, com.selnotia.util.XmlWriter xml) {
        if (extension instanceof DrawingWriter) {
            ((DrawingWriter) extension).writeColor(fillSpec, xml);
        }
        if (extension instanceof ChartWriter) {
            ((ChartWriter) extension).writeColor(fillSpec, xml);
        }
    }

    /**
     * True only for a text shape marked auto-color, which suppresses the explicit color in the
     * default run properties.
     */
    private boolean isBodyFlagged() {
        if (source instanceof com.selnotia.drawing.TextShape) {
            return ((com.selnotia.drawing.TextShape) source).isAutoColor();
        } else {
            return false;
        }
    }

    /**
     * For a TextBody the font at index 0 stands for the whole body; any other source has no font,
     * and then no a:defRPr is written.
     */
    private com.selnotia.format.Font getSourceFont() {
        if (source instanceof com.selnotia.drawing.TextShape) {
            return ((com.selnotia.drawing.TextShape) source).getFont();
        } else if (source instanceof com.selnotia.format.TextBody) {
            return ((com.selnotia.format.TextBody) source).getFont(0);
        } else {
            return null;
        }
    }

    private com.selnotia.format.Font getDefaultFont() {
        if (source instanceof com.selnotia.drawing.TextShape) {
            return ((com.selnotia.drawing.TextShape) source).getDefaultFont();
        } else {
            return null;
        }
    }

    private com.selnotia.format.ColorSpec getFillSpec() {
        if (source instanceof com.selnotia.drawing.TextShape) {
            return ((com.selnotia.drawing.TextShape) source).getFont().getColor();
        } else if (source instanceof com.selnotia.format.TextBody) {
            return ((com.selnotia.format.TextBody) source).getFont(0).getColor();
        } else {
            // Fallback color when the source is neither a shape nor a body.
            return new com.selnotia.format.ColorSpec(0);
        }
    }

    /**
     * Converts the rotation value to the rot attribute units; a rotation of 90 is written as
     * -5400000 because the result is negated.
     */
    protected static double ROTATION_SCALE = 60000.0;

    private void writeBodyProps(com.selnotia.format.BodyProperties props, com.selnotia.util.XmlWriter xml) {
        xml.startElement("a:bodyPr");
        if (!props.isAnchorDefault()) {
            xml.attribute("anchor", anchorName(props.getAnchor()));
        }
        if (!props.isRotationDefault()) {
            props.updateRotation();
            xml.attribute("rot", -(int) (props.getRotation() * ROTATION_SCALE));
        }
        xml.endElement();
    }

    /**
     * Maps anchor codes 0 to 4 to t, ctr, b, just and dist; any other code gives null.
     */
    private String anchorName(int anchor) {
        int result;

        result = anchor;
        switch (result) {
            case 0:
                return "t";
            case 1:
                return "ctr";
            case 2:
                return "b";
            case 3:
                return "just";
            case 4:
                return "dist";
            default:
                return null;
        }
    }

    private void writeListStyle(com.selnotia.format.TextBody body, com.selnotia.util.XmlWriter xml) {
        xml.startElement("a:lstStyle");
        xml.endElement();
    }

    /**
     * The whole text goes into one paragraph; empty text is normalized to an empty string, which
     * yields a paragraph holding only its properties.
     */
    private void writeParagraphs(com.selnotia.format.TextBody body, com.selnotia.util.XmlWriter xml) {
        String text;

        text = body.getText();
        if (com.selnotia.util.StringUtil.isEmpty(text, false)) {
            text = "";
        }
        writeParagraph(text, body, xml);
    }

    private void writeParagraph(String text, com.selnotia.format.TextBody body, com.selnotia.util.XmlWriter xml) {
        com.selnotia.format.Font baseFont;

        baseFont = owner.getFont();

        xml.startElement("a:p");
        writeParagraphProps(body, xml);

        com.selnotia.format.BodyProperties bodyPr = body.getBodyProperties();
        if (com.selnotia.util.StringUtil.isNotEmpty(text, false)) {
            com.selnotia.format.FormatRuns runs = bodyPr.getFormatRuns();
            // Without format runs the text is written as one run with no run properties, since a
            // null font skips a:rPr.
            if (runs == null || runs.getCount() <= 0) {
                writeRun(body, baseFont, null, text, xml);
            } else {
                int iEnd = runs.getCount();
                int pos;
                int i;

                // each run covers the text from its start position up to the next run's start
                for (i = 0; i < iEnd; i++) {
                    // Run positions must be ascending and within the text or substring throws;
                    // text before the first run's position is not written. For "Hello world" with
                    // runs at 0 and 6 the runs are "Hello " and "world".
                    pos = runs.getPosition(i);
                    String s;
                    if (i == iEnd - 1) {
                        s = text.substring(pos);
                    } else {
                        int nextPos = runs.getPosition(i + 1);
                        s = text.substring(pos, nextPos);
                    }

                    writeRun(body, baseFont, runs.getFont(i), s, xml);
                }
            }
        }
        xml.endElement();
    }

    private void writeParagraphProps(com.selnotia.format.TextBody body, com.selnotia.util.XmlWriter xml) {
        com.selnotia.format.BodyProperties bodyPr = body.getBodyProperties();

        xml.startElement("a:pPr");
        if (!bodyPr.isAlignmentDefault()) {
            xml.attribute("algn", alignName(bodyPr.getAlignment()));
        }
        // Reading order 2 is the only value that marks the paragraph right-to-left.
        if (bodyPr.getReadingOrder() == 2) {
            xml.attribute("rtl", "1");
        }
        writeDefaultRunProps(body, xml);

        xml.endElement();
    }

    /**
     * Codes 0 and 1 both map to l, 2 to ctr, 3 to r, 5 to just, and 7 falls out of the switch to
     * dist; 4, 6 and any other code give null.
     */
    private String alignName(int align) {
        int result;

        result = align;
        switch (result) {
            case 0:
            case 1:
                return "l";
            case 2:
                return "ctr";
            case 3:
                return "r";
            case 5:
                return "just";
            default:
                return null;
            case 7:
                break;
        }
        return "dist";
    }

    private void writeRun(com.selnotia.format.TextBody body, com.selnotia.format.Font baseFont, com.selnotia.format.Font spFont, String text, com.selnotia.util.XmlWriter xml) {
        boolean strike;
        boolean ulSng;
        xml.startElement("a:r");
        // Run properties are written only when a run font exists and its compare against the
        // workbook font returns 1. Bold and italic are always stated; strike, underline and color
        // only where they differ from the base font.
        if (spFont != null && spFont.compare(baseFont) == 1) {

            xml.startElement("a:rPr");
            xml.attribute("b", (spFont.isBold() ? "1" : "0"));

            xml.attribute("i", (spFont.isItalic() ? "1" : "0"));

            strike = spFont.isStrikeout();
            if (strike != baseFont.isStrikeout()) {
                xml.attribute("strike", (strike ? "sngStrike" : "noStrike"));
            }
            // Size is the font height divided by 20, times 100; a height of 240 becomes 1200.
            xml.attribute("sz", (short) (spFont.getHeight() / 20.0 * 100));

            ulSng = spFont.isUnderline();
            if (ulSng != baseFont.isUnderline()) {
                xml.attribute("u", (ulSng ? "sng" : "none"));
            }

            // Colors are compared by value, so only a differing color is handed to the extension
            // writer.
            if (spFont.getColor().getValue() != baseFont.getColor().getValue()) {
                writeExtensions(spFont.getColor(), xml);
            }

            writeFontFace("a:latin", spFont, xml);
            writeFontFace("a:ea", spFont, xml);
            writeFontFace("a:cs", spFont, xml);

            xml.endElement();
        }

        xml.startElement("a:t");
        xml.text(XmlEncoder.encode(text));
        xml.endElement();

        xml.endElement();
    }


    /**
     * Writes one font face element; the charset attribute appears only for charset 0, 1 or 2.
     */
    private void writeFontFace(String tag, com.selnotia.format.Font font, com.selnotia.util.XmlWriter xml) {
        xml.startElement(tag);
        xml.attribute("typeface", font.getName());
        int charSet = font.getCharset();
        if (charSet == 0 || charSet == 1 || charSet == 2) {
            xml.attribute("charset", charSet);
        }
        xml.endElement();
    }

    /**
     * Writes a:defRPr inside a:pPr, comparing the source font with a baseline: a copy of the
     * shape's default font, or, when there is none, a copy of the workbook font set to bold and
     * height 360. Each attribute is written only where it differs, so a source height of 360
     * writes no sz while 220 writes 1100. Nothing is written when the source has no font.
     */
    private void writeDefaultRunProps(com.selnotia.format.TextBody body, com.selnotia.util.XmlWriter xml) {
        boolean strike;
        boolean ulSng;
        int s;
        com.selnotia.format.Font srcFont = getSourceFont();
        com.selnotia.format.Font defaultFont = getDefaultFont();
        com.selnotia.format.Font diffs;

        if (defaultFont == null) {
            diffs = new com.selnotia.format.Font(owner.getFont());
            diffs.setBold(true);
            diffs.setHeight((short) 360);
        } else {
            diffs = new com.selnotia.format.Font(defaultFont);
        }

        if (srcFont != null) {
            xml.startElement("a:defRPr");

            boolean bd = srcFont.isBold();
            if (bd != diffs.isBold()) {
                xml.attribute("b", (bd ? "1" : "0"));
            }

            boolean i = srcFont.isItalic();
            if (i != diffs.isItalic()) {
                xml.attribute("i", (i ? "1" : "0"));
            }

            strike = srcFont.isStrikeout();
            if (strike != diffs.isStrikeout()) {
                xml.attribute("strike", (strike ? "sngStrike" : "noStrike"));
            }

            s = srcFont.getHeight();
            if (s != diffs.getHeight()) {
                xml.attribute("sz", (short) (s / 20.0 * 100));
            }

            ulSng = srcFont.isUnderline();
            if (ulSng != diffs.isUnderline()) {
                xml.attribute("u", (ulSng ? "sng" : "none"));
            }

            if (!isBodyFlagged()) {
                writeExtensions(getFillSpec(), xml);
            }

            writeFontFace("a:latin", srcFont, xml);
            writeFontFace("a:ea", srcFont, xml);
            writeFontFace("a:cs", srcFont, xml);

            xml.endElement();

        }
    }

}
