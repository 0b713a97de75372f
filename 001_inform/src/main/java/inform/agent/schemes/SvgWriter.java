/*
 * Writes a scheme as an SVG 1.2 Tiny document in millimetre units to an output stream.
 * saveToStream parses and sorts the scheme, writes the header and an origin-shifting group, then
 * writeShapes walks the sorted shapes, switches the shared engine to each shape's layer and skips
 * shapes whose layer is unresolved, not exportable or hidden. writeShape dispatches by runtime
 * type to writers that each print one element, reusing polygon or polyline output for degenerate
 * shapes and pies, and recursing for blocks and inserts. The writer pw, the engine's current layer
 * and insertMode are state shared across these calls.
 */
package inform.agent.schemes;

import inform.adt.NumberConverter;
import inform.agent.Core;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.scripts.FileSystemLibrary;
import inform.agent.web.utils.HtmlUtils;
import inform.common.Base64BinString;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

public class SvgWriter {

    private final Scheme s;
    private final SchemeEngine engine;

    /**
     * Created anew in each saveToStream call and closed at its end; every write method prints to
     * it, so they only work inside that call.
     */
    PrintWriter pw;

    public class RealPoint {

        private double x = 0;
        private double y = 0;

        public RealPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public void assign(RealPoint source) {
            x = source.x;
            y = source.y;
        }
    }

    /**
     * True only while writeInsert writes an inserted primitive; writePolyline reads it to change
     * its pen handling.
     */
    private boolean insertMode = false;

    /**
     * Each writer builds its own SchemeEngine on the scheme and calls InitTmpProps once, before
     * any of the style and layer lookups made while writing.
     */
    public SvgWriter(Scheme scheme) {
        this.s = scheme;
        this.engine = new SchemeEngine(s);
        this.engine.InitTmpProps();
    }

    public void saveToStream(ConnectionManager dbMgr, OutputStream out) throws Exception {
        // Order matters: objects are parsed, then sorted into SortLayers and SortShapes, and only
        // then are bounds computed; with nothing sorted the method returns before touching out.
        s.parse(dbMgr);
        s.sortObjects();
        // Если слоёв с обработанными объектами нет, то выводить нечего.
        if (s.SortLayers.isEmpty()) {
          return;
        }
        s.calcSchemeBounds();

        String sw = f2(s.getSchemeWidth());
        String sh = f2(s.getSchemeHeight());
        String sl = f2(-s.getSchemeLeft());
        String st = f2(-s.getSchemeTop());

        // UTF-8 writer that flushes on every println; closing it in finally also closes the
        // caller's stream.
        pw = new PrintWriter(new OutputStreamWriter(out, "UTF8"), true);

        try {
          pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
          pw.println("<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.2\" baseProfile=\"tiny\"");
          pw.println("  xmlns:xlink=\"http://www.w3.org/1999/xlink\"");
          // Width and height in millimetres equal the viewBox size, so one user unit is one
          // millimetre; e.g. a 210 by 297 scheme gives width 210.0mm and viewBox 0 0 210.0 297.0.
          pw.println(String.format("  width=\"%smm\" height=\"%smm\" viewBox=\"0 0 %s %s\">", sw, sh, sw, sh));
          // Moves the scheme's top-left bound to the viewBox origin; left 10 and top -5 give
          // translate(-10.0, 5.0).
          pw.println(String.format("<g transform=\"translate(%s, %s)\">", sl, st));
          writeShapes();
          pw.println("</g>");
          pw.println("</svg>");

        } finally {
            pw.close();
        }
    }

    private static String f2(double value) {
        // Rounds through NumberConverter.simpleRoundTo with -2 (f5 uses -5) and prints with
        // Double.toString, so whole values keep a trailing .0 and magnitudes below 10^-3 or from
        // 10^7 up use E notation.
        return Double.toString(NumberConverter.simpleRoundTo(value, -2));
    }

    private static String f5(double value) {
        return Double.toString(NumberConverter.simpleRoundTo(value, -5));
    }

    private static String strId(double value) {
        // No decimals, so an ID of 1234.0 becomes id="1234".
        return String.format("id=\"%.0f\"", value);
    }

    private static String strPoints(double[] pts, int index, int count) {
        StringBuilder str = new StringBuilder();
        for (int i=0; i<count; i++) {
            if (i>0) {
                str.append(' ');
            }
            // index counts points, not array slots: strPoints(pts, 1, n) starts reading at pts[2].
            int idx = 2*(index+i);
            str.append(f2(pts[idx])).append(',').append(f2(pts[idx+1]));
        }
        return str.toString();
    }

    private static String strMatrix(BaseGraphic bg) {
        StringBuilder str = new StringBuilder();
        str.append("matrix(");
        AffineTransform tm = SchemeEngine.GenTransform(bg);
        double[] arr = new double[6];
        // getMatrix fills m00, m10, m01, m11, m02, m12, which is the a b c d e f order that SVG
        // matrix() expects.
        tm.getMatrix(arr);

        for (int i=0; i<6; i++) {
            if (i>0) {
                str.append(' ');
            }
            str.append(f5(arr[i]));
        }
        str.append(')');
        return str.toString();
    }

    /**
     * @param addStr добавочная строка, начинающаяся с пробела (или пустая).
     */
    private static String strTransform(BaseGraphic bg, String addStr) {
        // SVG applies a transform list right to left, so operations in addStr act on the element
        // before the matrix does.
        return String.format(" transform=\"%s%s\"", strMatrix(bg), addStr);
    }

    private static String strColor(Color c) {
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        // Alpha is dropped; red 255, green 128, blue 0 gives #ff8000.
        return String.format("#%02x%02x%02x", r, g, b);
    }

    private String strStyle(BaseShape bs, boolean closed, boolean spec) {
        StringBuilder str = new StringBuilder();
        // spec forces pattern 0, a solid stroke, without asking the engine; pattern 5 omits the
        // stroke, 1 to 4 map to the dash arrays below, and any other value draws solid.
        int pPattern = spec ? 0 : engine.getActualPenPattern(bs.PenPattern);
        if (pPattern==5) {
            str.append(" stroke=\"none\"");
        } else {
            Color pColor = engine.getActualPColor(bs.pColor);
            str.append(" stroke=\"").append(strColor(pColor)).append("\"");
            double lWidth = engine.getActualLWidth(bs.lWidth);
            if (lWidth==0) {
                // A zero width becomes a 1px hairline that SVG does not scale with the transforms,
                // so it stays visible at any zoom; other widths are in scheme units.
                str.append(" vector-effect=\"non-scaling-stroke\" style=\"stroke-width: 1px\"");
            } else {
                str.append(" stroke-width=\"").append(f2(lWidth)).append("\"");
            }
            switch (pPattern) {
              case 1:  str.append(" stroke-dasharray=\"7, 3\"");
                break;
              case 2:  str.append(" stroke-dasharray=\"2, 2\"");
                break;
              case 3:  str.append(" stroke-dasharray=\"6, 3, 2, 3\"");
                break;
              case 4:  str.append(" stroke-dasharray=\"6, 2, 2, 2, 2, 2\"");
                break;
            }
        }
        // Only closed shapes take a fill from the brush, with brush pattern 1 meaning none; open
        // shapes are never filled.
        if (closed) {
            int bPattern = engine.getActualBrushPattern(bs.BrushPattern);
            if (bPattern==1) {
                str.append(" fill=\"none\"");
            } else {
                Color bColor = engine.getActualBColor(bs.bColor);
                str.append(" fill=\"").append(strColor(bColor)).append("\"");
            }
        } else {
            str.append(" fill=\"none\"");
        }

        return str.toString();
    }

    private void writeShapes() {
        List<SchemeObject> sShapes = s.SortShapes;
        int shapesCount = sShapes.size();
        for (int i = 0; i < shapesCount; i++) {
            SchemeObject o = sShapes.get(i);
            if (o == null) {
                Core.logger.info("SvgWriter.writeShapes: not found object by index {}. saveToStream(scheme:{}).",
                        i, s.getSchemeId());
            } else {
                // Holds the object's monitor while BG is read and written, serialising with other
                // code that locks the same object.
                synchronized (o) {
                    BaseGraphic bg = o.BG;
                    if (bg == null) {
                        Core.logger.info("SvgWriter.writeShapes: object {} not parsed. saveToStream(scheme:{}).",
                                o.getID(), s.getSchemeId());
                    } else {
                        // The engine's layer is reloaded only when the layer ID changes, so runs
                        // of shapes on one layer reuse it; writeParagraph later reads this
                        // tmpLayer.
                        if ((engine.tmpLayer == null) || (engine.tmpLayer.ID != bg.LayerID)) {
                            engine.setTmpLayer(bg.LayerID);
                        }
                        // shapes with not defined layers must be ignored
                        if ((engine.tmpLayer != null) && engine.tmpLayer.Exportable && (engine.tmpLayer.Visible)) {
                            writeShape(bg);
                        }
                    }
                }
            }
        }
    }

    private void writeShape(BaseGraphic bg) {
        // Subtypes must be tested before their supertypes: Spline extends Polyline, so testing
        // Polyline first would write splines as straight polylines. Objects of no listed type
        // write nothing.
        if (bg instanceof PhxGraphicInsert) {
            writeInsert((PhxGraphicInsert) bg);
        } else if (bg instanceof GraphicBlock) {
            writeBlock((GraphicBlock) bg);
        } else if (bg instanceof Polygon) {
            writePolygon((Polygon) bg);
        } else if (bg instanceof Region) {
            writeRegion((Region) bg);
        } else if (bg instanceof Spline) {
            writeSpline((Spline) bg);
        } else if (bg instanceof Polyline) {
            writePolyline((Polyline) bg);
        } else if (bg instanceof Pie) {
            writePie((Pie) bg);
        } else if (bg instanceof Ellipse) {
            writeEllipse((Ellipse) bg);
        } else if (bg instanceof AttributeDef) {
            writeAttributeDef((AttributeDef) bg);
        } else if (bg instanceof AttributeRef) {
            writeAttributeRef((AttributeRef) bg);
        } else if (bg instanceof Paragraph) {
            writeParagraph((Paragraph) bg);
        } else if (bg instanceof PhxImage) {
            writeImage((PhxImage) bg);
        } else if (bg instanceof Rectangle) {
            writeRectangle((Rectangle) bg);
        }
    }

    private void writePolyline(Polyline bg) {
        int pCount = bg.Points != null ? (bg.Points.length / 2) : 0;
        if (pCount < 2) return;
        // Inside an insert a pen pattern of -1 is treated as 0 and the spec check is skipped, so
        // shapes drawn through an insert are never marked spec.
        int pPattern = (insertMode && (bg.PenPattern == -1)) ? 0 : bg.PenPattern;
        boolean isSpec = !insertMode && (engine.getActualPrimID(pPattern, bg.PrimID)>0);
        writeAsPolyline(bg, bg.Points, isSpec);
    }

    private void writeAsPolyline(BaseShape bg, double[] points, boolean isSpec) {
        int pCount = (points != null) ? (points.length / 2) : 0;
        if (pCount < 2) {
            return;
        }
        // Points are transformed into scheme coordinates here instead of being given a transform
        // attribute.
        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(bg), points);
        pw.println(String.format("<polyline %s points=\"%s\" %s/>",
            strId(bg.ID), strPoints(pts, 0, pCount), strStyle(bg, false, isSpec)));
    }

    private void writeSpline(Spline bg) {
        int pCount = bg.Points != null ? (bg.Points.length / 2) : 0;
        if (pCount < 2) return;
        // Requires 3n+1 points with n at least 1: 7 points pass since (7-4)%3 is 0, while 5 or 6
        // are skipped; Java's remainder gives -2 and -1 for 2 and 3 points, so those are skipped
        // too.
        if ((pCount - 4) % 3 != 0) return;
        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(bg), bg.Points);
        // After M with the first point, C takes the rest in triples; SVG repeats the C command
        // implicitly for each further triple.
        pw.println(String.format("<path %s d=\"M%s C%s\" %s/>",
            strId(bg.ID), strPoints(pts, 0, 1), strPoints(pts, 1, pCount-1), strStyle(bg, false, false)));
    }

    private void writePolygon(Polygon bg) {
        int pCount = bg.Points != null ? (bg.Points.length / 2) : 0;
        if (pCount < 2) return;
        writeAsPolygon(bg, bg.Points);
    }

    private void writeAsPolygon(BaseShape bg, double[] points) {
        int pCount = (points != null) ? (points.length / 2) : 0;
        if (pCount < 2) {
            return;
        }
        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(bg), points);
        pw.println(String.format("<polygon %s points=\"%s\" %s/>",
            strId(bg.ID), strPoints(pts, 0, pCount), strStyle(bg, true, false)));
    }

    private void writeRegion(Region bg) {
        int pCount = bg.Points != null ? (bg.Points.length / 2) : 0;
        if (pCount < 2) return;
        // Counts holds section sizes, and only the first section is written; with 10 points and
        // Counts {7, 3}, pCount becomes 7, giving one path of two Bézier segments.
        int sectCount = bg.Counts != null ? (bg.Counts.length) : 1;
        if ((sectCount > 1) && (bg.Counts[0] < pCount)) {
          pCount = bg.Counts[0];
        }
        if ((pCount - 4) % 3 != 0) return;

        double[] pts = SchemeEngine.MulPointsTM(SchemeEngine.GenTransform(bg), bg.Points);
        pw.println(String.format("<path %s d=\"M%s C%s\" %s/>",
            strId(bg.ID), strPoints(pts, 0, 1), strPoints(pts, 1, pCount-1), strStyle(bg, true, false)));
    }

    private void writeRectangle(Rectangle bg) {
        // вырожденный прямоугольник представляем как полигон
        if ((bg.SideX < 1e-12) || (bg.SideY < 1e-12)) {
            writeAsPolygon(bg, bg.getRectPoints());
            return;
       }
       // Drawn centred on the origin, with the shape's matrix supplying position and rotation;
       // SideX 20 and SideY 10 give x -10.0, y -5.0, width 20.0, height 10.0.
       pw.println(String.format("<rect %s%s x=\"%s\" y=\"%s\" width=\"%s\" height=\"%s\" %s/>",
           strId(bg.ID), strTransform(bg, ""),
           f2(-0.5*bg.SideX), f2(-0.5*bg.SideY), f2(bg.SideX), f2(bg.SideY),
           strStyle(bg, true, false)));
    }

    private void writeImage(PhxImage bg) {
        boolean isContent = (bg.Content!=null) && (bg.Content.length>0);
        // The type is detected from the content bytes; with no content or an unrecognised type the
        // image falls back to its rectangle.
        String ext = isContent ? FileSystemLibrary.getFileType(bg.Content) : "";
        if (ext.isEmpty()) {
            writeRectangle(bg);
            return;
        }
        // The bytes are embedded as a base64 data URI typed image/ plus the detected type; the
        // element gets no stroke or fill attributes.
        pw.println(String.format("<image %s%s x=\"%s\" y=\"%s\" width=\"%s\" height=\"%s\" xlink:href=\"data:image/%s;base64,%s\"/>",
            strId(bg.ID), strTransform(bg, ""),
            f2(-0.5*bg.SideX), f2(-0.5*bg.SideY), f2(bg.SideX), f2(bg.SideY),
            ext, Base64BinString.Encode(bg.Content)));
    }

    private void writeEllipse(Ellipse bg) {
        // A degenerate ellipse becomes a polygon from the point ring SidesToEllipse builds with
        // Slices; otherwise rx and ry are half the sides, centred on the origin.
        if ((bg.SideX < 1e-12) || (bg.SideY < 1e-12)) {
            double[] points = SchemeEngine.SidesToEllipse(bg.SideX, bg.SideY, bg.Slices);
            writeAsPolygon(bg, points);
            return;
        }
        pw.println(String.format("<ellipse %s%s rx=\"%s\" ry=\"%s\" %s/>",
            strId(bg.ID), strTransform(bg, ""),
            f2(0.5*bg.SideX), f2(0.5*bg.SideY),
            strStyle(bg, true, false)));
    }

    private void writePie(Pie bg) {
        byte pieType = bg.PieType;
        double sideX = Math.abs(bg.SideX);
        double sideY = Math.abs(bg.SideY);
        // Sides are made positive first, and the generator is given Slices+1.
        double[] points = SchemeEngine.SidesToPie(sideX, sideY, bg.Slices+1, pieType, bg.StartAngle, bg.EndAngle);
        int pCount = points.length/2;
        // инвертируем ось Y
        for (int i=0; i<pCount; i++) {
          int idx = 2*i+1;
          points[idx] = -points[idx];
        }
        // Type 0 is written as an open, unfilled polyline; every other type as a closed polygon.
        if (pieType==0) {
            writeAsPolyline(bg, points, false);
            return;
        }
        writeAsPolygon(bg, points);
    }

    /**
     * Relies on engine.tmpLayer having been set by writeShapes; text inside blocks and inserts
     * uses the layer of the top-level object being written.
     */
    private void writeParagraph(Paragraph bg) {
        // если текст в слое отображать не надо, то выходим
        if (!engine.tmpLayer.ShowTexts) return;
        // если нет строк в параграфе, то не рисуем
        if (bg.Lines==null || bg.Lines.isEmpty()) return;

        String text = getText(bg);
        if (text.isEmpty()) return;

        double dx = -0.5 * bg.SideX;
        double dy = -0.5 * bg.SideY;

        // Applied right to left after the matrix: the text is first scaled horizontally by
        // WidthScale, then moved to the box's top-left corner; SideX 40, SideY 10 and WidthScale
        // 0.8 give translate(-20.0, -5.0) scale(0.8, 1).
        String addStr = String.format(" translate(%s, %s) scale(%s, 1)", f2(dx), f2(dy), f5(bg.WidthScale));

        pw.println(String.format("<text %s%s %s>%s</text>",
            strId(bg.ID), strTransform(bg, addStr), textStyle(bg), text));
    }

    private String getText(Paragraph bg) {
        if (bg.Lines==null || bg.Lines.isEmpty()) return "";

        int count = bg.Lines.size();
        StringBuilder text = new StringBuilder();

        // The first tspan drops one em below the box top to reach a baseline; later lines advance
        // 1.2em each.
        String dy = " dy=\"1em\"";

        for (int i=0; i<count; i++) {

          RectTextLine line = (RectTextLine) bg.Lines.get(i);
          // Line text passes through htmlEnquote before it goes into the markup; every element of
          // Lines is cast to RectTextLine.
          String str = (line.Text!=null) ? HtmlUtils.htmlEnquote(line.Text) : "";

          // An empty single line yields an empty string, so writeParagraph writes nothing; among
          // several lines, an empty one becomes a space so its tspan still takes up a line.
          if (str.isEmpty()) {
            if (count<=1) {
              break;
            } else {
              str = " ";
            }
          }

          if (i==1) dy = " dy=\"1.2em\"";

          text.append("<tspan x=\"0\"").append(dy).append(">").append(str).append("</tspan>");
        }

        return text.toString();
    }

    private String textStyle(Paragraph bg) {
        // Style comes from the first line only and applies to the whole text element.
        RectTextLine line = (RectTextLine) bg.Lines.get(0);
        Color fontColor = engine.getActualFontColor(line.FontColor);

        // Without a paragraph font height, the first line's height divided by 1.3 is used; SideY
        // 13 gives font-size 10.0.
        double lfHeight = bg.lfHeight < 1e-12 ? line.SideY / 1.3 : bg.lfHeight;

        String fontName = (line.FontName!=null) && !line.FontName.isEmpty() ? HtmlUtils.htmlEnquote(line.FontName.trim()) : "Arial";
        byte fontStyle = line.FontStyle;

        // стили шрифтов внутри метки
        String fb = (fontStyle & 1) != 0 ? " font-weight=\"bold\"" : "";
        String fi = (fontStyle & 2) != 0 ? " font-style=\"italic\"" : "";
        String fu = "";
        // Bits: 1 bold, 2 italic, 4 underline, 8 line-through; when 4 and 8 are both set only
        // underline is written, so style 5 is bold and underlined.
        if ((fontStyle & 4) != 0) {
            fu = " text-decoration=\"underline\"";
        } else if ((fontStyle & 8) != 0) {
            fu = " text-decoration=\"line-through\"";
        }

        return String.format(" fill=\"%s\" font-family=\"%s\" font-size=\"%s\"%s%s%s",
          strColor(fontColor),
          fontName,
          f2(lfHeight),
          fb, fi, fu);
    }

    private void writeAttributeDef(AttributeDef bg) {

        // attribute has visible = 0
        if (bg.invisible()) {
            return;
        }
        writeParagraph(bg);
    }

    private void writeAttributeRef(AttributeRef bg) {
        // attribute has visible = 0
        if (bg.invisible()) {
            return;
        }
        writeParagraph(bg);
    }

    private void writeBlock(GraphicBlock block) {

        // Empty blocks write nothing, not even an empty group.
        if (block.Objects==null || block.Objects.isEmpty()) return;

        // The group carries the block's transform and no id; children go through writeShape, so
        // nested blocks give nested groups, and Attribute children are skipped.
        pw.println(String.format("<g%s>", strTransform(block, "")));
        int count = block.Objects.size();
        for (int i=0; i<count; i++) {
          BaseGraphic bg = block.Objects.get(i);
          if ((bg!=null) && !(bg instanceof Attribute)) {
            writeShape(bg);
          }
        }
        pw.println("</g>");
    }

    private void writeInsert(PhxGraphicInsert insert) {
        // Looks up the primitive by source and library ID, falling back to the source ID alone; a
        // missing primitive, or one without graphics, writes nothing.
        Primitive prim = s.primById(insert.SourceID, insert.LibID);
        if (prim == null) {
            prim = s.primById(insert.SourceID);
        }
        if ((prim == null) || (prim.BG==null)) return;

        // The primitive's graphics are cast to GraphicBlock, so they must be one.
        GraphicBlock block = (GraphicBlock) prim.BG;
        if (block==null || block.Objects==null || block.Objects.isEmpty()) return;

        // insertMode stays true while the block's shapes and the insert's attributes are written,
        // and finally clears it even if writing throws.
        insertMode = true;
        try {

        pw.println(String.format("<g %s%s>", strId(insert.ID), strTransform(insert, "")));

        int count = block.Objects.size();
        for (int i=0; i<count; i++) {
          BaseGraphic bg = block.Objects.get(i);
          if ((bg!=null) && !(bg instanceof Attribute)) {
            writeShape(bg);
          }
        }

        // After the primitive's own shapes, the insert's visible AttributeRef entries are written
        // in the same group, so they share the insert's transform.
        int attCount = insert.Attributes!=null ? insert.Attributes.size() : 0;
        for (int i=0; i<attCount; i++) {
          AttributeRef att = (AttributeRef)insert.Attributes.get(i);
          if ((att!=null) && !att.invisible()) {
            writeShape(att);
          }
        }

        pw.println("</g>");

        } finally {
          insertMode = false;
        }
    }

}
