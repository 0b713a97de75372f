/*
 * Models a polyline shape on a scheme: it holds interleaved X/Y vertex coordinates, reads and
 * writes them as nested tagged binary blocks, and paints them either as a plain pen line or by
 * repeating a linked primitive graphic along each segment. Parse and writeTaggedData mirror each
 * other: base data goes in tag 3, points in block 74, and optional scalars in tags 77 and 117–140.
 * The vertex accessors feed the glue-point logic, which binds loose glue points to vertices lying
 * at the same transformed position.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.io.IOException;
import java.util.Iterator;

// Scheme graphic primitive type that defines polyline.

//-------------------------------------------------------------------------------------------------
public class Polyline extends BaseShape
{
    public double[] Points = null;  // coordinates of polyline points, stored as interleaved pairs:
                                    //   [0] - X coordinate of the 1st point
                                    //   [1] - Y coordinate of the 1st point
                                    //   [2] - X coordinate of the 2nd point
                                    //   [3] - Y coordinate of the 2nd point
                                    //...................................................................

    public double[] PointsPikets = null;
    
    public double PrimID = 0;         // 0 - continuous line, otherwise linked primitive ID
    public double StartPattern = 0;   // distance before a segment is displayed (written only when > 0)
    public double EndPattern = 0;     // same for the segment end
    public int StartVisArrowType;     // outer appearance of end-points
    public int EndVisArrowType;
    public double StartVisArrowSize;
    public double EndVisArrowSize;
    
    /**
     * Built once at class load from a fixed four-byte table read as a little-endian int, and
     * reported by shapeVersion.
     */
    private static final int version = 
                           LittleEndian.getInt(new byte[]{0, 0, (byte)29, 1 * 1 * 4}, 0);

    /**
     * The value 210 also selects the branch in writeTaggedData that writes the polyline-specific
     * scalar tags.
     */
    public int shapeType() {return 210;}
    public int shapeVersion() {return version;}

    //---------------------------------------------------------------------------------------------
    public void Assign(BaseGraphic Dest)
    throws IllegalAccessException, InstantiationException
    {
        super.Assign(Dest);
        // Dest must be a Polyline, or this cast throws ClassCastException after the base fields
        // have already been copied.
        Polyline shape = (Polyline)Dest;

        shape.PrimID = PrimID;
        shape.StartPattern = StartPattern;
        shape.EndPattern = EndPattern;
        shape.StartVisArrowType = StartVisArrowType;
        shape.EndVisArrowType = EndVisArrowType;
        shape.StartVisArrowSize = StartVisArrowSize;
        shape.EndVisArrowSize = EndVisArrowSize;

        // PointsPikets is not copied.
        if (Points == null) { shape.Points = null; return; }
        // The vertices are copied element by element into a new array, so later edits to either
        // shape's vertices do not reach the other.
        int count = Points.length;
        shape.Points = new double[count];
        for (int i = 0; i < count; i++)
            shape.Points[i] = Points[i];
    }

    //---------------------------------------------------------------------------------------------
    protected void Parse(SchemeParser Parser, TaggedReader reader)
    throws IOException, TaggedReaderException
    {
        TaggedReader StreamReader = null;
        
        // tag 0 marks the end of the stream
        while (reader.getNextTag() != 0)
        switch (reader.getCurrentTag())
        {
            case 3: // basic graphic data
                // Tag 3 holds a nested stream with the base-class data, the same block
                // writeTaggedData builds in a sub-writer.
                StreamReader = reader.getStreamReader();
                if (StreamReader != null)
                    super.Parse(Parser, StreamReader);
                break;
                
            case 74: // points block
                StreamReader = reader.getStreamReader();
                if (StreamReader != null)
                    while (StreamReader.getNextTag() != 0)
                    switch (StreamReader.getCurrentTag())
                    {
                        case 76: // raw point coordinates
                            // The whole vertex array is replaced by the raw block; other tags
                            // inside block 74, such as the count tag 75 written by
                            // writeTaggedPoints, are passed over by the inner loop.
                            Points = LittleEndian.toDoubleArray(StreamReader.getRaw());
                            break;
                    }
                break;
                
            case 77:
                // Absent scalar tags leave their fields unchanged, which matches the writer
                // omitting zero values.
                PrimID = reader.getDouble();
                break;
                
            case 117:
                StartPattern = reader.getDouble();
                break;
                
            case 118:
                EndPattern = reader.getDouble();
                break;
                
            case 137:
                StartVisArrowType = reader.getInt();
                break;
                
            case 138:
                EndVisArrowType = reader.getInt();
                break;
                
            case 139:
                StartVisArrowSize = reader.getDouble();
                break;
                
            case 140:
                EndVisArrowSize = reader.getDouble();
                break;
        }
    }

    //---------------------------------------------------------------------------------------------
    public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult)
    throws IOException
    {
        // A null writer makes the call a no-op.
        if (writer == null) return;
        
        // Base data is serialized into a buffer first so it can be emitted as a single raw tag 3
        // block, and left out entirely when the base class wrote nothing.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter subWriter = new TaggedWriter(os);        
        super.writeTaggedData(subWriter, clipboard, simult);
        subWriter.flush();        
        if (os.size() > 0)
            writer.putRaw(3, os);

        // Output order is tag 3, then the points block 74 (and 0x78), then the scalar tags.
        writeTaggedPoints(writer);

        switch (shapeType())
        {
            case 210:
                // PrimID and the two patterns are written only when above FloatTolerance, so zero,
                // tiny or negative values are not stored and read back as whatever the field
                // already held.
                if (PrimID > FloatTolerance)
                    writer.putDouble(77, PrimID);
                
                if (StartPattern > FloatTolerance)
                    writer.putDouble(117, StartPattern);
                if (EndPattern > FloatTolerance)
                    writer.putDouble(118, EndPattern);
                    
                if (StartVisArrowType != 0)
                    writer.putInt32(137, StartVisArrowType);
                if (EndVisArrowType != 0)
                    writer.putInt32(138, EndVisArrowType);
                    
                // Arrow types and sizes use an exact non-zero test rather than the tolerance.
                if (StartVisArrowSize != 0)
                    writer.putDouble(139, StartVisArrowSize);
                if (EndVisArrowSize != 0)
                    writer.putDouble(140, EndVisArrowSize);
                break;
        }
    }
    
    //---------------------------------------------------------------------------------------------
    synchronized void writeTaggedPoints(TaggedWriter writer)
    throws IOException
    {
        // A null or empty point array writes neither block 74 nor tag 0x78.
        if (Points == null || Points.length == 0) return;
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        TaggedWriter w = new TaggedWriter(os);
        
        // the point count is written only when it differs from two points
        if (Points.length != 2 * 2)
            w.putInt32(75, Points.length / 2);
        
        // For three points Points.length is 6, so tag 75 carries 3; for exactly two points (length
        // 4) tag 75 is skipped and only the raw coordinates are written.
        w.putRaw(76, LittleEndian.doubleArrayToBinary(Points, Points.length));
        w.flush();
        writer.putRaw(74, os);

        if (PointsPikets != null && PointsPikets.length > 0)
            writer.putRaw(0x78, LittleEndian.doubleArrayToBinary(PointsPikets));
    }
    
    //---------------------------------------------------------------------------------------------
    protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine)
    throws IllegalAccessException, InstantiationException
    {
        // Local copies of the pattern and PrimID let the override below change painting without
        // touching the fields.
        int pPattern = PenPattern;
        
        double lPrimID = Engine.getActualPrimID(pPattern, PrimID);
        // While a linked primitive is being painted the engine flag is set, so any polyline inside
        // that primitive draws as a plain line with pattern 0 instead of repeating a primitive
        // again.
        if (lPrimID != 0.0 && Engine.tmpPrimPolylinePaint) {
          lPrimID = 0.0;
          pPattern = 0;
        }

        if (lPrimID != 0.0) {//linked primitive
            Primitive Prim = null;
            // Libraries are searched in iteration order and the first one whose map holds lPrimID
            // wins; each library is locked only for its own lookup.
            Iterator it = Engine.s.PrimLibraries.iterator();
            while (it.hasNext())
            {
                PrimLibrary Lib = (PrimLibrary)it.next();  assert(Lib != null);
                synchronized(Lib) {
                    if ((Prim = Lib.Primitives.get(lPrimID)) != null)
                        break;
                }
            }

            // If no library has the primitive or it has no graphic, nothing at all is drawn for
            // this polyline.
            if (Prim != null && Prim.BG != null) {
                try
                {
                    // The finally block resets the flag to false even if painting throws.
                    Engine.tmpPrimPolylinePaint = true;
    
                    // Position and angle are set on Block for each repetition; it takes the
                    // primitive's graphic through Assign and this polyline's layer.
                    GraphicBlock Block = new GraphicBlock();  Prim.BG.Assign(Block);
                    Block.LayerID = LayerID;
    
                    // A zero or negative primitive width draws nothing, which also avoids dividing
                    // by zero below.
                    double PrimWidth = Block.MaxPtX-Block.MinPtX;
                    if (PrimWidth > 0) {
                        double PrimCenterX = 0;
                        if (Block.TransProps == null) Block.TransProps = new TransformProps();
                        PrimCenterX = Block.TransProps.CenterX;
    
                        // CenterShift is how far the primitive's transform centre sits left of its
                        // horizontal midpoint; it is added to the segment length when counting
                        // copies.
                        double CenterShift = 0.5*PrimWidth - PrimCenterX;
                        
                        int p_idx = 0;
                        double StartPointX = 0;
                        double StartPointY = 0;
                        double EndPointX = 0;
                        double EndPointY = 0;
                        double SegmWidth = 0;
                        double SegmHeight = 0;
                        double SegmLength = 0;
                        int CountInSegm = 0;
                        double k = 0;
                        double k1 = 0;
                        double dx = 0;
                        double dy = 0;
                        // With fewer than two points the segment loop does not run.
                        int pcount = Points.length/2;
                        
                        for (int i=0; i<pcount-1; i++)
                        {
                            p_idx = 2*i;
                            StartPointX = Points[p_idx];  		StartPointY = Points[p_idx+1];
                            EndPointX = Points[p_idx+2];    	EndPointY = Points[p_idx+3];
                            SegmWidth = EndPointX-StartPointX;
                            SegmHeight = EndPointY-StartPointY;
                            SegmLength = Math.sqrt(SegmWidth*SegmWidth + SegmHeight*SegmHeight);
                            
                            if (SegmLength > 0) {
                                // Example: SegmLength 10, PrimWidth 3, CenterShift 0 gives
                                // ceil(10/3) = 4 copies, so dx and dy are a quarter of the segment
                                // and the last copy starts at 7.5 along it.
                                CountInSegm = (int)Math.ceil((SegmLength + CenterShift)/PrimWidth);	
                                k = SegmLength/(CountInSegm*PrimWidth);
                                k1 = CountInSegm;
                                dx = SegmWidth/k1;
                                dy = SegmHeight/k1;
                                
                                // atan2 gives radians, converted to degrees; a segment from (0,0)
                                // to (0,5) gives 90.
                                Block.TransProps.Angle = Math.atan2(EndPointY-StartPointY, EndPointX-StartPointX)/Math.PI*180.0;
                                for (int j=0; j<CountInSegm; j++) {
                                    // Copies are placed at equal steps from the segment start;
                                    // zero-length segments are skipped.
                                    Block.OrgX = StartPointX + j*dx;
                                    Block.OrgY = StartPointY + j*dy;
                                    Block.Paint(g2d, Engine);
                                }
                            }
                        }
                    }//if (PrimWidth > 0)
                }
                finally {Engine.tmpPrimPolylinePaint = false;}
            }//if (Prim != null && Prim.BG != null)
        }
        else if (Engine.isNeedPen(pPattern)) {
            // This branch runs only when the engine reports that the (possibly overridden) pattern
            // needs a pen.
            Engine.setActualPColor(g2d, pColor);
            Engine.setActualPenStyle(g2d, pPattern, lWidth);

            double[] Pts = null;
            // With UseGTM the engine's MulPoints supplies the points to draw; otherwise the stored
            // coordinates are drawn as they are.
            if (Engine.UseGTM)
                Pts = Engine.MulPoints(Points);
            else
                Pts = Points;

            int pcount = Pts.length/2;
            // The Path2D route keeps fractional coordinates, but only for more than two points;
            // two-point lines, and all lines when UseJavaShapes is off, take the rounded integer
            // route.
            if (Engine.UseJavaShapes && pcount > 2) {
                Path2D.Double shape = new Path2D.Double();
                shape.moveTo(Pts[0], Pts[1]);
                int idx = 0;
                for (int i=1; i<pcount; ++i) {
                    idx = 2*i;
                    shape.lineTo(Pts[idx], Pts[idx+1]);
                }
                g2d.draw(shape);
            }
            else {
                int[] x = new int[pcount];
                int[] y = new int[pcount];
                
                int idx = 0;
                for (int i=0; i<pcount; ++i) {
                    idx = 2*i;
                    // Each coordinate is rounded to the nearest int, so sub-pixel positions are
                    // lost in this route.
                    x[i] = (int)Math.round(Pts[idx]);
                    y[i] = (int)Math.round(Pts[idx+1]);
                }
                
                g2d.drawPolyline(x, y, pcount);
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    protected int getVerticesCount(){
      // Each vertex takes two array slots; a null array counts as zero vertices.
      int cnt = (Points == null) ? 0 : (Points.length/2);
      return cnt;
    }

    //---------------------------------------------------------------------------------------------
    protected double getVertexX(int index){
      int cnt = (Points == null) ? 0 : (Points.length/2);
      // The index must lie in 0..count-1; the assert checks this only when assertions are enabled.
      assert(index >= 0 && index < cnt);
      return Points[index*2];
    }

    //---------------------------------------------------------------------------------------------
    protected double getVertexY(int index){
      int cnt = (Points == null) ? 0 : (Points.length/2);
      assert(index >= 0 && index < cnt);
      return Points[index*2+1];
    }

    //---------------------------------------------------------------------------------------------
    protected void setVertex (int index, double x, double y){
      int cnt = (Points == null) ? 0 : (Points.length/2);
      assert(index >= 0 && index < cnt);
      Points[index*2] = x;
      Points[index*2+1] = y;
    }

    //---------------------------------------------------------------------------------------------
    public boolean addGluePointToVertex(double x, double y, int idx){
      // The new glue point is taken to be the last in GluePoints and is bound to vertex idx only
      // if the add succeeded and idx is a valid vertex index; the rebinding pass runs in every
      // case.
      boolean result = super.addGluePoint(x, y);
      int verticesCount = getVerticesCount();
      int gluePointsCount = (GluePoints == null) ? 0 : GluePoints.size();
      if (result && idx >= 0 && idx < verticesCount && gluePointsCount > 0){
        BaseGraphic.GluePoint gp = GluePoints.get(gluePointsCount - 1);
        gp.vertIdx = idx;
      }
      smartRevertexNearGlueds();
      return result;
    }

    //---------------------------------------------------------------------------------------------
    public boolean addGluepoint(double x, double y){
      // Adds a glue point with no vertex binding of its own, then lets the rebinding pass attach
      // it to a matching vertex.
      boolean result = super.addGluePoint(x, y);
      smartRevertexNearGlueds();
      return result;
    }

    //---------------------------------------------------------------------------------------------
    // Binds unattached glue points to a free gluable vertex lying at the same position.
    private void smartRevertexNearGlueds(){
      // For each glue point with vertIdx -1, compares it with every vertex after both go through
      // the shape's own transform, so the match is done in one coordinate space.
      int gluePointsCount = (GluePoints == null) ? 0 : GluePoints.size();
      double[] gluePt = new double[2];
      double[] pt = new double[2];
      AffineTransform tm = SchemeEngine.GenTransform(this);
      for (int j = 0; j < gluePointsCount; j++){
        BaseGraphic.GluePoint gp = GluePoints.get(j);
        if (gp.vertIdx == -1){
          gluePt[0] = gp.ptX; gluePt[1] = gp.ptY;
          gluePt = SchemeEngine.MulPointsTM(tm, gluePt);
          int cnti = getVerticesCount();
          for (int i = 0; i < cnti; i++){
            pt[0] = getVertexX(i); pt[1] = getVertexY(i);
            pt = SchemeEngine.MulPointsTM(tm, pt);
            double mag2D = Math.sqrt((pt[0] - gluePt[0])*(pt[0] - gluePt[0]) +
                                (pt[1] - gluePt[1])*(pt[1] - gluePt[1]));
            // A vertex counts as coincident when the transformed distance is within
            // FloatTolerance; it is taken only if no glue point already holds it and
            // isVertexGluable allows it.
            if (mag2D <= FloatTolerance){
              final BaseGraphic.GluePoint glByVert = glueByVertIdx(i);
              if (glByVert == null && isVertexGluable(i)){
                gp.vertIdx = i;
                // The glue point is snapped to the vertex's stored, untransformed coordinates, so
                // it follows the vertex exactly.
                gp.ptX = getVertexX(i);
                gp.ptY = getVertexY(i);
              }
            }
          }
        }
      }
    }



}//public class Polyline extends BaseShape
