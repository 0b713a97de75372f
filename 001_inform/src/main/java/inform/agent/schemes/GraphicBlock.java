/*
 * Represents a group of child graphics that is copied, parsed, painted, written and measured as
 * one unit. Parse builds the Objects list from a nested tagged stream, creating each child through
 * the parser from a class id and setting its ParentGB to this block; writeTaggedData and
 * writeTaggedChildren write the same tag layout back. ActualPaint paints each child under that
 * child's own layer. calcOrgAndAjust uses minMaxPts to collect the bounding box of all child
 * vertices in block space, then re-centres the children on that box. The vertex methods expose the
 * box as four corner handles, and setVertex turns a dragged handle into scale changes.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;

public class GraphicBlock extends BaseGraphic {

    /**
     * Children in stored order; the list stays null until the first child is added, so readers
     * check for null as well as for empty.
     */
    public ArrayList<BaseGraphic> Objects = null;
    /**
     * Bounding box of the children in the block's own coordinates; it is read from tags 92 and 93
     * or recomputed by calcOrgAndAjust, and half its width and height give the corner vertices.
     */
    public double MinPtX = 0, MinPtY = 0, MaxPtX = 0, MaxPtY = 0;

    @Override
    public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
        super.Assign(Dest);
        GraphicBlock shape = (GraphicBlock) Dest;
        shape.MinPtX = MinPtX;
        shape.MinPtY = MinPtY;
        shape.MaxPtX = MaxPtX;
        shape.MaxPtY = MaxPtY;
        int count = Objects == null ? 0 : Objects.size();
        BaseGraphic Child = null;
        BaseGraphic tmpBG = null;
        // The destination's list is dropped first so it gets copies rather than the source's
        // children; it stays null if the source has no non-null children.
        shape.Objects = null;
        for (int i = 0; i < count; i++) {
            Child = Objects.get(i);
            if (Child != null) {
                // Each child is deep-copied by creating a new instance of its exact runtime class,
                // which needs an accessible no-argument constructor; otherwise the reflective
                // exceptions propagate out of Assign.
                tmpBG = Child.getClass().newInstance();
                if (tmpBG != null) {
                    Child.Assign(tmpBG);
                    // Copies are reparented to the destination so they do not point back at the
                    // source block.
                    tmpBG.ParentGB = shape;
                    if (shape.Objects == null) {
                        shape.Objects = new ArrayList<BaseGraphic>();
                    }
                    shape.Objects.add(tmpBG);
                }
            }
        }
    }

    @Override
    protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException {
        int tmpInt = 0;
        BaseGraphic tmpBG = null;
        byte[] tmpBytes = null;
        TaggedReader StreamReader = null, StreamReader1 = null;
        while (reader.getNextTag() != 0) {
            switch (reader.getCurrentTag()) {
                // Tag 94 holds the child list, a stream of tag 1 records with one record per
                // child.
                case 94:
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                        // Only an exact GraphicBlock composes its transform into the parser's
                        // tmpGTM while its children are read; subclasses such as GraphicInsert
                        // leave tmpGTM unchanged.
                        boolean isGB = this.getClass() == GraphicBlock.class;
                        AffineTransform OldGTM = null;
                        if (isGB) {
                            // The current matrix is copied rather than referenced because tmpGTM
                            // is modified in place below; the finally block restores it even if a
                            // child's parse throws, so siblings and the parent see the right
                            // transform.
                            OldGTM = new AffineTransform();
                            OldGTM.setTransform(Parser.tmpGTM);
                        }
                        try {
                            if (isGB) {
                                // writeTaggedData emits tag 3 before tag 94, so for written data
                                // the base-class fields from tag 3 are already set when
                                // GenTransform(this) runs.
                                Parser.tmpGTM.concatenate(SchemeEngine.GenTransform(this));
                            }
                            while (StreamReader.getNextTag() != 0) {
                                switch (StreamReader.getCurrentTag()) {
                                    case 1:
                                        StreamReader1 = StreamReader.getStreamReader();
                                        if (StreamReader1 != null) {
                                            while (StreamReader1.getNextTag() != 0) {
                                                switch (StreamReader1.getCurrentTag()) {
                                                    case 2:
                                                        tmpBytes = StreamReader1.getRaw();
                                                        // Tag 2 carries the child's class id as a
                                                        // little-endian int at byte 0; if the parser creates
                                                        // no object for the id, it returns null and that
                                                        // record is skipped.
                                                        tmpInt = LittleEndian.getInt(tmpBytes, 0);
                                                        tmpBG = Parser.createObject(tmpInt);
                                                        if (tmpBG != null) {
                                                            // The child reads the remaining tags of the same
                                                            // record stream, so its own data must follow tag 2
                                                            // inside the record.
                                                            tmpBG.Parse(Parser, StreamReader1);
                                                            tmpBG.ParentGB = this;
                                                            if (Objects == null) {
                                                                Objects = new ArrayList<BaseGraphic>();
                                                            }
                                                            Objects.add(tmpBG);
                                                        }
                                                }//switch
                                            }
                                        }
                                }//switch
                            }
                        } finally {
                            if (isGB) {
                                Parser.tmpGTM.setTransform(OldGTM);
                            }
                        }
                    }
                    break;
                case 92:
                    // Two little-endian doubles at byte offsets 0 and 8 give x and y; the max
                    // corner under tag 93 uses the same layout.
                    tmpBytes = reader.getRaw();
                    MinPtX = LittleEndian.getDouble(tmpBytes, 0);
                    MinPtY = LittleEndian.getDouble(tmpBytes, 8);
                    break;
                case 93:
                    tmpBytes = reader.getRaw();
                    MaxPtX = LittleEndian.getDouble(tmpBytes, 0);
                    MaxPtY = LittleEndian.getDouble(tmpBytes, 8);
                    break;
                // Tag 3 nests the base-class fields in their own stream, matching how
                // writeTaggedData wraps them.
                case 3:
                    StreamReader = reader.getStreamReader();
                    if (StreamReader != null) {
                        super.Parse(Parser, StreamReader);
                    }
                    break;
            }//switch
        }
    }

    @Override
    protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
        if (Objects != null) {
            int ccount = Objects.size();
            BaseGraphic Child = null;
            for (int i = 0; i < ccount; i++) {
                Child = Objects.get(i);
                if (Child != null) {
                    // The engine's current layer is saved for each child and restored in finally,
                    // so one child's layer never leaks to the next child or to the caller.
                    PhxLayer OldLayer = Engine.tmpLayer;
                    try {
                        // While an insert, a primitive polyline or a dimension is being painted,
                        // children keep the caller's layer instead of switching to their own.
                        if (!Engine.tmpInsertPaint && !Engine.tmpPrimPolylinePaint && !Engine.tmpDimPaint) {
                            Engine.setTmpLayer(Child.LayerID);
                        }
                        Child.Paint(g2d, Engine);
                    } finally {
                        Engine.tmpLayer = OldLayer;
                    }
                }
            }
        }
    }

    public synchronized void writeTaggedChildren(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        // If simult is set, or there is no writer or no children, nothing is written, so the
        // output then has no tag 94.
        if (!simult) {
            if (writer != null) {
                if (Objects != null && Objects.size() > 0) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    TaggedWriter subWriter = new TaggedWriter(stream);
                    BaseGraphic object;
                    int cnt = Objects.size();
                    for (int i = 0; i < cnt; i++) {
                        // Each child gets its own buffer so it can be wrapped as one tag 1 record
                        // inside the tag 94 stream; class info goes ahead of the child's data
                        // because Parse reads the class id before handing the record to the child.
                        ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                        TaggedWriter subWriter1 = new TaggedWriter(stream1);
                        object = Objects.get(i);
                        assert (object != null);
                        VsdxReader.writeShapeClassInfo(subWriter1, object.getShapeClassInfo());
                        object.writeTaggedData(subWriter1, clipboard, simult);
                        subWriter1.flush();
                        subWriter.putRaw(1, stream1);
                    }
                    subWriter.flush();
                    writer.putRaw(94, stream);
                }
            }
        }
    }

    @Override
    public int shapeType() {
        return 202;
    }

    @Override
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
        if (writer == null) {
            return;
        }
        ByteArrayOutputStream stream;
        TaggedWriter subWriter;
        // Output order is tags 92 and 93 for the bounds, then the base-class data nested in tag 3,
        // then the children in tag 94.
        VsdxReader.writeDoubles(writer, 92, MinPtX, MinPtY);
        VsdxReader.writeDoubles(writer, 93, MaxPtX, MaxPtY);
        stream = new ByteArrayOutputStream();
        subWriter = new TaggedWriter(stream);
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();
        // An empty base-class stream is left out rather than written as an empty tag 3.
        if (stream.size() > 0) {
            writer.putRaw(3, stream);
        }
        writeTaggedChildren(writer, clipboard, simult);
    }

    @Override
    protected void calcOrgAndAjust(int idxPoint, boolean ignoreGP) {
        // GTM and tmpAngle are saved and GTM is then reset to identity so the bounds come out in
        // the block's own space; the finally block restores both even if measuring throws.
        AffineTransform OldGTM = new AffineTransform();
        OldGTM.setTransform(Engine.GTM);
        double OldAngle = Engine.tmpAngle;
        if (TransProps != null) {
            if (TransProps.Angle != 0.0) {
                Engine.tmpAngle = Engine.tmpAngle + TransProps.Angle;
            }
        }
        Engine.GTM.setToIdentity();
        try {
            // The bounds are seeded before minMaxPts, which only widens them, so the seed values
            // remain the result when no child contributes a point.
            MaxPtX = initMaxX();
            MaxPtY = initMaxY();
            MinPtX = initMinX();
            MinPtY = initMinY();
            // Line width is not added here; ignoreGP decides whether glue points widen the box.
            minMaxPts(this, false, false, false, ignoreGP);
            // Example: x running from 2 to 10 gives OrgX = 2 + 8/2 = 6, and a child with OrgX 8
            // becomes 2 in the loop below, now relative to the new centre.
            OrgX = (MinPtX + (MaxPtX - MinPtX) / 2);
            OrgY = (MinPtY + (MaxPtY - MinPtY) / 2);
            int cnt = Objects == null ? 0 : Objects.size();
            BaseGraphic obj;
            for (int i = 0; i < cnt; i++) {
                obj = (BaseGraphic) Objects.get(i);
                obj.OrgX -= OrgX;
                obj.OrgY -= OrgY;
            }
        } finally {
            Engine.GTM.setTransform(OldGTM);
            Engine.tmpAngle = OldAngle;
        }
    }

    /**
     * Shorthand that measures without line width and with glue points included.
     */
    void minMaxPts(GraphicBlock root) {
        minMaxPts(root, false, false, false, false);
    }

    /**
     * Widens this block's MinPt and MaxPt fields, not root's, with every vertex of root's children
     * mapped through the engine GTM. Nested cartographic blocks recurse with their transform
     * concatenated, so their points also land in this block's box. The box is only ever widened,
     * so callers seed it first.
     */
    void minMaxPts(GraphicBlock root, boolean withLineWidth, boolean ignoreInvisible, boolean ignoreSel, boolean ignoreGP) {
        if (root == null || root.Objects == null) {
            return;
        }
        double[] tmpRPt;
        double tmpRPtX, tmpRPtY;
        int cntli = root.Objects.size();
        BaseGraphic obj;
        for (int li = 0; li < cntli; li++) {
            obj = root.Objects.get(li);
            // Attributes owned directly by this block and non-cartographic sub-blocks are skipped
            if (obj instanceof Attribute && ((Attribute) obj).ParentGB == root) {
                continue;
            }
            if (obj instanceof GraphicBlock && !obj.isCartographic()) {
                continue;
            }
            // Each child composes its own transform onto GTM and also raises tmpAngle by this
            // block's angle; the saved values are restored in finally, including after the
            // continue statements, so every sibling starts from the parent's matrix.
            AffineTransform OldGTM = new AffineTransform();
            OldGTM.setTransform(Engine.GTM);
            double OldAngle = Engine.tmpAngle;
            if (TransProps != null) {
                if (TransProps.Angle != 0.0) {
                    Engine.tmpAngle = Engine.tmpAngle + TransProps.Angle;
                }
            }
            try {
                Engine.GTM.concatenate(SchemeEngine.GenTransform(obj));
                if (obj instanceof GraphicBlock) {
                    minMaxPts((GraphicBlock) obj, withLineWidth, ignoreInvisible, ignoreSel, ignoreGP);
                    continue;
                }else assert obj instanceof BaseShape;
                BaseShape shape = (BaseShape) obj;
                // A Paragraph with empty text adds no points to the box.
                if (shape instanceof Paragraph && ((Paragraph) shape).getText().isEmpty()) {
                    continue;
                }
                int cntlj = shape.getVerticesCount();
                for (int lj = 0; lj < cntlj; lj++) {
                    double[] pt = {shape.getVertexX(lj), shape.getVertexY(lj)};
                    tmpRPt = SchemeEngine.MulPointsTM(Engine.GTM, pt);
                    assert tmpRPt != null && tmpRPt.length == 2;
                    tmpRPtX = tmpRPt[0];
                    tmpRPtY = tmpRPt[1];
                    if (MaxPtX < tmpRPtX) {
                        MaxPtX = tmpRPtX;
                    }
                    if (MaxPtY < tmpRPtY) {
                        MaxPtY = tmpRPtY;
                    }
                    if (MinPtX >= tmpRPtX) {
                        MinPtX = tmpRPtX;
                    }
                    if (MinPtY >= tmpRPtY) {
                        MinPtY = tmpRPtY;
                    }
                    // Expand by the line width
                    double lLineWidth = 0;
                    // A width of -1 means no width is set, and it counts as zero.
                    if (shape.lWidth != -1) {
                        lLineWidth = shape.lWidth;
                    }
                    // Example: a vertex at x 5 with line width 1 can push MaxPtX to 6 and MinPtX
                    // to 4.
                    if (withLineWidth && lLineWidth > 0) {
                        if (MaxPtX < tmpRPtX + lLineWidth) {
                            MaxPtX = tmpRPtX + lLineWidth;
                        }
                        if (MaxPtY < tmpRPtY + lLineWidth) {
                            MaxPtY = tmpRPtY + lLineWidth;
                        }
                        if (MinPtX >= tmpRPtX - lLineWidth) {
                            MinPtX = tmpRPtX - lLineWidth;
                        }
                        if (MinPtY >= tmpRPtY - lLineWidth) {
                            MinPtY = tmpRPtY - lLineWidth;
                        }
                    }
                }
                // Glue points go through the same transform and widen the box unless ignoreGP is
                // set; they are never padded by line width.
                if (!ignoreGP) {
                    int cntlj1 = shape.GluePoints == null ? 0 : shape.GluePoints.size();
                    for (int lj = 0; lj < cntlj1; lj++) {
                        BaseGraphic.GluePoint gp = shape.GluePoints.get(lj);
                        assert gp != null;
                        tmpRPt = SchemeEngine.MulPointsTM(Engine.GTM, new double[]{gp.ptX, gp.ptY});
                        tmpRPtX = tmpRPt[0];
                        tmpRPtY = tmpRPt[1];
                        if (MaxPtX < tmpRPtX) {
                            MaxPtX = tmpRPtX;
                        }
                        if (MaxPtY < tmpRPtY) {
                            MaxPtY = tmpRPtY;
                        }
                        if (MinPtX >= tmpRPtX) {
                            MinPtX = tmpRPtX;
                        }
                        if (MinPtY >= tmpRPtY) {
                            MinPtY = tmpRPtY;
                        }
                    }
                }
            } finally {
                Engine.GTM.setTransform(OldGTM);
                Engine.tmpAngle = OldAngle;
            }
        }
    }//minMaxPts

    /** provides custom control point locations based on its unique geometry */
    @Override
    protected int getVerticesCount() {
        // Eight indices are reported, but getVertexX and getVertexY give distinct corners only for
        // indices 0 to 3.
        return 8;
    }

    @Override
    protected double getVertexX(int index) {
        // Indices 4 to 7 take corner 3's x, and getVertexY returns 0 for them, so all four give
        // (-halfWidth, 0).
        if(index >= 4) index = 3;
        // Corners are centred on the origin: with MinPt (0,0) and MaxPt (10,4), indices 0 to 3
        // give (-5,-2), (5,-2), (5,2) and (-5,2).
        double pX = (MaxPtX-MinPtX)/2;
        switch (index) {
            case 0:
            case 3:
                return -pX;
            case 1:
            case 2:
                return pX;
        }
        return 0;
    }
    
    @Override
    protected double getVertexY(int index) {
        if(index >= 4) return 0;
        double pY = (MaxPtY-MinPtY)/2;
        switch (index) {
            case 0:
            case 1:
                return -pY;
            case 2:
            case 3:
                return pY;
        }
        return 0;
    }

    @Override
    protected void setVertex(int index, double x, double y) {
        // Calculate aspect ratio
        if (TransProps == null) {
              TransProps = new TransformProps();
        }
        double lWidth = (MaxPtX - MinPtX) * TransProps.ScaleX;
        double lMinPtX = MinPtX, lMinPtY = MinPtY, lMaxPtX = MaxPtX, lMaxPtY = MaxPtY;
        double oldSidesX = lMaxPtX - lMinPtX;
        double oldSidesY = lMaxPtY - lMinPtY;
        // A tiny epsilon replaces a zero side so that the aspect divisions below never divide by
        // zero.
        if(oldSidesX == 0.0) oldSidesX += 0.000000000001;
        if(oldSidesY == 0.0) oldSidesY += 0.000000000001;
        // Integer division makes (index/3)%1 zero, so the sign factor is -1 for every index.
        // Example: side 10, handle x 5 and new x 7 give 10 - 2 = 8, while handle 0 at -5 dragged
        // to -7 gives 12. The y formula reduces the same way.
        double lSidesX = oldSidesX + Math.pow(-1.0, Math.ceil((index/3)%1+1))*(x-getVertexX(index));
        double lSidesY = oldSidesY + Math.pow(-1.0, Math.ceil(((index+1)/3)%1+1))*(y-getVertexY(index));
        // The aspect is the new side over the old one, so 8/10 gives 0.8.
        double AspectX = (oldSidesX == 0.0) ? 1 : lSidesX / oldSidesX;
        double AspectY = (oldSidesY == 0.0) ? 1 : lSidesY / oldSidesY;
        if (AspectX != 0.0) {
            double lx = TransProps.ScaleX;
            // The scale is multiplied by the aspect and the centre is divided by the same ratio:
            // ScaleX 2 and CenterX 5 at aspect 0.8 become 1.6 and 6.25. A zero aspect leaves that
            // axis unchanged.
            TransProps.ScaleX *= AspectX;
            lx = TransProps.ScaleX / lx;
            TransProps.CenterX = TransProps.CenterX / lx;
        }
        if (AspectY != 0.0) {
            double ly = TransProps.ScaleY;
            TransProps.ScaleY *= AspectY;
            ly = TransProps.ScaleY / ly;
            TransProps.CenterY = TransProps.CenterY / ly;
        }
    }//setVertex
}
