package inform.agent.web.reports.document;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.utils.BorderStyle;
import inform.agent.web.utils.Borders;

import java.io.IOException;

/**
 * The four borders of a document element packed into one int, a byte per side: left in bits 0-7,
 * right in 8-15, top in 16-23, bottom in 24-31. In each byte the low four bits are the style
 * (BorderStyle.NONE ... DOUBLE) and the high four bits the index of the colour in the document's
 * border palette (Document.colorToBorderColor), so a side without style and with palette colour 0
 * is 0.
 */
public final class DocBorders {

    private static final int LEFT = 0;
    private static final int RIGHT = 8;
    private static final int TOP = 16;
    private static final int BOTTOM = 24;

    private DocBorders() {
    }

    public static int left(int borders) { return side(borders, LEFT); }
    public static int right(int borders) { return side(borders, RIGHT); }
    public static int top(int borders) { return side(borders, TOP); }
    public static int bottom(int borders) { return side(borders, BOTTOM); }

    public static int leftStyle(int borders) { return style(side(borders, LEFT)); }
    public static int rightStyle(int borders) { return style(side(borders, RIGHT)); }
    public static int topStyle(int borders) { return style(side(borders, TOP)); }
    public static int bottomStyle(int borders) { return style(side(borders, BOTTOM)); }

    public static int leftColor(Document document, int borders) { return color(document, side(borders, LEFT)); }
    public static int rightColor(Document document, int borders) { return color(document, side(borders, RIGHT)); }
    public static int topColor(Document document, int borders) { return color(document, side(borders, TOP)); }
    public static int bottomColor(Document document, int borders) { return color(document, side(borders, BOTTOM)); }

    /**
     * Replaces a side with a packed side value, as read by left() ... bottom().
     */
    public static int setLeft(int borders, int side) { return withSide(borders, LEFT, side); }
    public static int setRight(int borders, int side) { return withSide(borders, RIGHT, side); }
    public static int setTop(int borders, int side) { return withSide(borders, TOP, side); }
    public static int setBottom(int borders, int side) { return withSide(borders, BOTTOM, side); }

    /**
     * Replaces a side with the style and colour of a border; the colour is entered in the
     * document's palette.
     */
    public static int setLeft(int borders, Document document, BorderStyle style) { return withSide(borders, LEFT, pack(document, style)); }
    public static int setRight(int borders, Document document, BorderStyle style) { return withSide(borders, RIGHT, pack(document, style)); }
    public static int setTop(int borders, Document document, BorderStyle style) { return withSide(borders, TOP, pack(document, style)); }
    public static int setBottom(int borders, Document document, BorderStyle style) { return withSide(borders, BOTTOM, pack(document, style)); }

    public static int setLeftStyle(int borders, int style) { return withStyle(borders, LEFT, style); }
    public static int setRightStyle(int borders, int style) { return withStyle(borders, RIGHT, style); }
    public static int setTopStyle(int borders, int style) { return withStyle(borders, TOP, style); }
    public static int setBottomStyle(int borders, int style) { return withStyle(borders, BOTTOM, style); }

    public static int setLeftColor(Document document, int borders, int color) { return withColor(document, borders, LEFT, color); }
    public static int setRightColor(Document document, int borders, int color) { return withColor(document, borders, RIGHT, color); }
    public static int setTopColor(Document document, int borders, int color) { return withColor(document, borders, TOP, color); }
    public static int setBottomColor(Document document, int borders, int color) { return withColor(document, borders, BOTTOM, color); }

    /**
     * Packs the left, right, top and bottom borders of a Borders object.
     */
    public static int assign(Document document, Borders borders) {
        int result = 0;
        result = setLeft(result, document, borders.leftBorder);
        result = setRight(result, document, borders.rightBorder);
        result = setTop(result, document, borders.topBorder);
        result = setBottom(result, document, borders.bottomBorder);
        return result;
    }

    /**
     * Writes the borders under the tag in the form that Borders.load reads: a border stream
     * (style, colour) for each of left, right, top and bottom.
     */
    public static void storeAs(int borders, Document document, int tag, TaggedWriter out) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        TaggedWriter writer = new TaggedWriter(stream);
        ByteArrayOutputStream sideStream = new ByteArrayOutputStream();
        TaggedWriter sideWriter = new TaggedWriter(sideStream);
        storeSide(Borders.TAG_WEB_BORDER_LEFT, side(borders, LEFT), document, sideStream, sideWriter, writer);
        storeSide(Borders.TAG_WEB_BORDER_RIGHT, side(borders, RIGHT), document, sideStream, sideWriter, writer);
        storeSide(Borders.TAG_WEB_BORDER_TOP, side(borders, TOP), document, sideStream, sideWriter, writer);
        storeSide(Borders.TAG_WEB_BORDER_BOTTOM, side(borders, BOTTOM), document, sideStream, sideWriter, writer);
        writer.flush();
        out.putRaw(tag, stream);
    }

    private static void storeSide(int tag, int side, Document document, ByteArrayOutputStream stream,
            TaggedWriter writer, TaggedWriter out) throws IOException {
        BorderStyle style = new BorderStyle();
        style.setType(style(side));
        style.setColor(color(document, side));
        style.storeAs(tag, stream, writer, out);
    }

    private static int side(int borders, int shift) {
        return (borders >>> shift) & 0xFF;
    }

    private static int style(int side) {
        return side & 0x0F;
    }

    private static int color(Document document, int side) {
        return document.borderColorToColor(side >>> 4);
    }

    private static int pack(Document document, BorderStyle style) {
        return (style.getType() & 0x0F) | (document.colorToBorderColor(style.getColor()) << 4);
    }

    private static int withSide(int borders, int shift, int side) {
        return (borders & ~(0xFF << shift)) | ((side & 0xFF) << shift);
    }

    private static int withStyle(int borders, int shift, int style) {
        return withSide(borders, shift, (side(borders, shift) & 0xF0) | (style & 0x0F));
    }

    private static int withColor(Document document, int borders, int shift, int color) {
        return withSide(borders, shift, (side(borders, shift) & 0x0F) | (document.colorToBorderColor(color) << 4));
    }
}
