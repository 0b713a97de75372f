/*
 * Copies the cells, geometry rows, connection rows and nested child shapes of one VSDX shape
 * element into a VsdxShape model, recursing into children. The constructor looks up the element's
 * Geometry and Connection sections and its master once, and parseShape then reads them. For each
 * child, the master's first shape is parsed into a fresh VsdxShape before the child's own element
 * is parsed with merge set. This lets values the instance defines overwrite inherited ones, and
 * rows with the same IX are updated in place instead of being duplicated.
 */
package inform.agent.schemes.converters.vsdx;

import inform.agent.schemes.VsdxReader;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class VsdxShapeParser {

    public static final int ELLIPSE_POINTS_COUNT = 60;
    private final VsdxParser vsdxParser;
    private final Element shapeNode;
    /**
     * Geometry sections of this element; null only when the element is null, which makes
     * countGeometries return 0.
     */
    private final List<Element> geometryNodes;
    /**
     * Resolved from the element's Master attribute; the parent's parseShape reads it to inherit
     * values from the master's first shape.
     */
    private final VsdxMasterParser masterParser;
    private final List<Element> connectionNodes;

    /**
     * A null element is accepted and leaves the section lists and master null. The count and
     * getter methods then return 0 or null, while the cell and attribute accessors trip their
     * assertions when assertions are enabled.
     */
    VsdxShapeParser(VsdxParser vsdxParser, Element shapeNode) {
        this.vsdxParser = vsdxParser;
        this.shapeNode = shapeNode;
        this.geometryNodes = shapeNode == null ? null : vsdxParser.getElements(shapeNode, "Section", "N", "Geometry");
        this.masterParser = shapeNode == null ? null : vsdxParser.getMaster(shapeNode.getAttribute("Master"));
        this.connectionNodes = shapeNode == null ? null : vsdxParser.getElements(shapeNode, "Section", "N", "Connection");
    }

    public String getAttribute(String name) {
        assert shapeNode != null;
        return shapeNode.getAttribute(name);
    }

    public String getCellValue(String name) {
        assert shapeNode != null;
        return vsdxParser.getCellValue(shapeNode, name);
    }

    public double getCellNumberValue(String name) {
        assert shapeNode != null;
        return vsdxParser.getCellNumberValue(shapeNode, name);
    }

    public String getCellAttribute(String name, String attr) {
        assert shapeNode != null;
        return vsdxParser.getCellAttributeValue(shapeNode, name, attr);
    }

    public int countGeometries() {
        return geometryNodes == null ? 0 : geometryNodes.size();
    }

    /**
     * Builds a new geometry parser on each call; an index outside 0..size-1 gives null, which
     * parseShape skips.
     */
    public VsdxGeometryParser getGeometry(int index) {
        return geometryNodes != null && index >= 0 && index < geometryNodes.size() ? new VsdxGeometryParser(vsdxParser, geometryNodes.get(index)) : null;
    }

    /**
     * Null when the shape has no Connection section; a single section is expected, and only the
     * first would be read.
     */
    public VsdxConnectionParser getConnection() {

        if (connectionNodes == null || connectionNodes.isEmpty())
            return null;

        assert connectionNodes.size() == 1;
        return new VsdxConnectionParser(vsdxParser, connectionNodes.get(0));
    }

    public VsdxMasterParser getMasterParser() {
        return masterParser;
    }

    public boolean hasCell(String name) {
        assert shapeNode != null;
        return vsdxParser.hasCellAttribute(shapeNode, name);
    }

    public boolean hasAttribute(String name) {
        assert shapeNode != null;
        return shapeNode.hasAttribute(name);
    }

    /**
     * With merge false the target is treated as new and its geometry and child lists are replaced.
     * With merge true the existing lists, filled earlier from the master, are kept and entries are
     * matched by IX. Each scalar field is written only when its cell or attribute exists, so an
     * absent value never clears an inherited one.
     */
    public void parseShape(VsdxShape shape, boolean merge) {

        if (merge)
            shape.isMerged = true;

        if (hasAttribute("ID"))
            shape.ID = shapeNode.getAttribute("ID");

        if (hasAttribute("Type"))
            shape.Type = shapeNode.getAttribute("Type");

        if (hasAttribute("Name"))
            shape.Name = shapeNode.getAttribute("Name");

        if (hasCell("Width"))
            shape.Width = getCellValue("Width");

        if (hasCell("Height"))
            shape.Height = getCellValue("Height");

        if (hasCell("PinX"))
            shape.PinX = getCellValue("PinX");

        if (hasCell("PinY"))
            shape.PinY = getCellValue("PinY");

        if (hasCell("LocPinX"))
            shape.LocPinX = getCellValue("LocPinX");

        if (hasCell("LocPinY"))
            shape.LocPinY = getCellValue("LocPinY");

        if (hasCell("Angle"))
            shape.Angle = getCellValue("Angle");

        if (hasCell("LayerMember"))
            shape.LayerMember = getCellValue("LayerMember");

        // Colours go through parseColor; every other cell is stored as its raw string value.
        if (hasCell("LineColor"))
            shape.LineColor = VsdxReader.parseColor(getCellValue("LineColor"));

        if (hasCell("FillBkgnd"))
            shape.FillBkgnd = VsdxReader.parseColor(getCellValue("FillBkgnd"));

        if (hasCell("FillForegnd"))
            shape.FillForegnd = VsdxReader.parseColor(getCellValue("FillForegnd"));

        if (hasCell("LineWeight"))
            shape.LineWeight = getCellValue("LineWeight");

        if (hasCell("LinePattern"))
            shape.LinePattern = getCellValue("LinePattern");

        if (hasCell("LineCap"))
            shape.LineCap = getCellValue("LineCap");

        if (hasCell("FillPattern"))
            shape.FillPattern = getCellValue("FillPattern");

        if (hasCell("DisplayMode"))
            shape.DisplayMode = getCellValue("DisplayMode");

        if (hasCell("FlipX"))
            shape.FlipX = getCellValue("FlipX");

        if (hasCell("FlipY"))
            shape.FlipY = getCellValue("FlipY");

        if (hasCell("FillGradientEnabled"))
            shape.FillGradientEnabled = getCellValue("FillGradientEnabled");

        if (hasCell("BeginX"))
            shape.BeginX = getCellValue("BeginX");

        if (hasCell("BeginY"))
            shape.BeginY = getCellValue("BeginY");

        if (hasCell("EndX"))
            shape.EndX = getCellValue("EndX");

        if (hasCell("EndY"))
            shape.EndY = getCellValue("EndY");

        if (hasCell("LineColorTrans"))
            shape.LineColorTrans = getCellValue("LineColorTrans");

        if (hasCell("FillForegndTrans"))
            shape.FillForegndTrans = getCellValue("FillForegndTrans");

        // Only the non-merge pass resets the lists, so a master's geometries and children survive
        // the instance pass.
        if (!merge) {
            shape.geometries = new ArrayList<>();
            shape.shapes = new ArrayList<>();
        }

        final int cntg = countGeometries();
        for (int g = 0; g < cntg; g++) {

            final VsdxGeometryParser geometry = getGeometry(g);

            if (geometry != null) {

                final int countRows = geometry.countRows();

                String geometryIX = geometry.getAttribute("IX");
                // Geometry sections are keyed by their IX attribute, e.g. an instance section with
                // IX 0 updates the master's section IX 0 rather than adding a second one.
                VsdxGeometry vsdxGeometry = shape.findGeometryById(geometryIX);
                if (vsdxGeometry == null) {

                    vsdxGeometry = new VsdxGeometry(shape);
                    vsdxGeometry.ID = geometryIX;

                    if (shape.geometries == null)
                        shape.geometries = new ArrayList<>();

                    shape.geometries.add(vsdxGeometry);
                }

                // Only the exact text 1 turns a flag on; any other present value turns it off, and
                // a missing cell keeps the previous flag.
                if (geometry.hasCell("NoFill"))
                    vsdxGeometry.NoFill = "1".equals(geometry.getCellValue("NoFill"));

                if (geometry.hasCell("NoLine"))
                    vsdxGeometry.NoLine = "1".equals(geometry.getCellValue("NoLine"));

                if (geometry.hasCell("NoShow"))
                    vsdxGeometry.NoShow = "1".equals(geometry.getCellValue("NoShow"));
                // Rows are matched by IX inside the geometry, so an instance can change one
                // coordinate of an inherited row while the master's other cells remain.
                for (int r = 0; r < countRows; r++) {

                    String rowId = geometry.getRowAttribute(r, "IX");
                    VsdxGeometry.VsdxGeometryRow row = vsdxGeometry.findRowById(rowId);
                    if (row == null) {
                        row = new VsdxGeometry.VsdxGeometryRow();
                        row.ID = rowId;

                        if (vsdxGeometry.rows == null)
                            vsdxGeometry.rows = new ArrayList<>();

                        vsdxGeometry.rows.add(row);
                    }

                    if (geometry.hasRowAttribute(r, "T"))
                        row.T = geometry.getRowAttribute(r, "T");

                    if (geometry.hasRowCell(r, "X"))
                        row.X = geometry.getRowCellValue(r, "X");

                    if (geometry.hasRowCell(r, "Y"))
                        row.Y = geometry.getRowCellValue(r, "Y");

                    if (geometry.hasRowCell(r, "A"))
                        row.A = geometry.getRowCellValue(r, "A");

                    if (geometry.hasRowCell(r, "B"))
                        row.B = geometry.getRowCellValue(r, "B");

                    if (geometry.hasRowCell(r, "C"))
                        row.C = geometry.getRowCellValue(r, "C");

                    if (geometry.hasRowCell(r, "D"))
                        row.D = geometry.getRowCellValue(r, "D");
                }
            }
        }

        VsdxConnectionParser connection = getConnection();
        if (connection != null) {

            // An existing connection, e.g. one from the master, is reused and its rows are merged
            // by IX.
            if (shape.connection == null)
                shape.connection = new VsdxConnection(shape);

            final int countRows = connection.countRows();
            for (int r = 0; r < countRows; r++) {

                String rowId = connection.getRowAttribute(r, "IX");
                VsdxConnection.VsdxConnectionRow row = shape.connection.findRowById(rowId);
                if (row == null) {
                    row = new VsdxConnection.VsdxConnectionRow();
                    row.ID = rowId;
                    if (shape.connection.rows == null)
                        shape.connection.rows = new ArrayList<>();

                    shape.connection.rows.add(row);
                }

                if (connection.hasRowCell(r, "X"))
                    row.X = connection.getRowCellValue(r, "X");

                if (connection.hasRowCell(r, "Y"))
                    row.Y = connection.getRowCellValue(r, "Y");

                if (connection.hasRowCell(r, "Type"))
                    row.Type = connection.getRowCellValue(r, "Type");
            }
        }


        // Only the first Shapes element is examined, and its Shape elements become children.
        List<Element> shapesNodes = VsdxParser.getElementsByLocalName(shapeNode, "Shapes");
        if (shapesNodes.isEmpty())
            return;

        List<Element> shapeNodes = VsdxParser.getElementsByLocalName(shapesNodes.get(0), "Shape");
        if (shapeNodes.isEmpty())
            return;

        for (Element node : shapeNodes) {

            if (node == null)
                continue;

            // Each child gets its own parser and model; deeper nesting is handled by the recursive
            // parseShape call.
            VsdxShapeParser shapeParser = new VsdxShapeParser(vsdxParser, node);
            VsdxShape vsdxShape = new VsdxShape();

            VsdxMasterParser master = shapeParser.getMasterParser();
            VsdxShapeParser masterShape = master == null ? null : master.getShape(0);

            // The theme colour is a default fill that the master's or the instance's own
            // FillForegnd cell replaces when present.
            if (vsdxParser.themeColor1 != null)
                vsdxShape.FillForegnd = vsdxParser.themeColor1;

            // The master is parsed first with merge false so it sets up fresh lists, then the
            // instance goes on top with merge true; swapping the order would let master values
            // win.
            if (masterShape != null)
                 masterShape.parseShape(vsdxShape, false);

            shapeParser.parseShape(vsdxShape, masterShape != null);

            if (shape.shapes == null)
                shape.shapes = new ArrayList<>();

            shape.shapes.add(vsdxShape);
        }


    }

}
