/*
 * Base for scheme shapes: it holds bounds, a local origin, an optional transform, caption, hint
 * and name strings, IDs and glue points, and moves them between objects and a tagged binary form.
 * Parse reads tags in any order and creates TransProps, StringProps and the glue list only when a
 * matching tag appears. writeTaggedData writes the same tags back, omitting defaults. Paint checks
 * layer visibility and applies this shape's transform around the subclass's ActualPaint, restoring
 * engine or graphics state afterwards. Subclasses supply drawing and vertex access, and may
 * override the type codes and the gluable and cartographic checks.
 */
package inform.agent.schemes;

import inform.adt.DateTime;
import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseGraphic {

	public static class RealPoint {

		public RealPoint() {
		};

		public RealPoint(double x, double y) {
			this.X = x;
			this.Y = y;
		}

		/**
		 * A null source leaves the point at (0, 0).
		 */
		public RealPoint(RealPoint p) {
			if (p!=null) {
				this.X = p.X;
				this.Y = p.Y;
			}
		}

		public double[] getPoint() {
			return new double[] { X, Y };
		}

		public double X = 0, Y = 0;
	};

	public static class RealPoints extends ArrayList<RealPoint> {

		/**
		 * Flattens the list to x,y pairs in list order: points (1, 2) and (3, 4) give [1, 2, 3,
		 * 4], and an empty list gives an empty array.
		 */
		public double[] getPoints() {
			int len = this.size();
			double[] result = new double[len * 2];
			int idx = 0;
			for (int i = 0; i < len; i++) {
				RealPoint point = this.get(i);
				result[idx++] = point.X;
				result[idx++] = point.Y;
			}
			return result;
		}
	};

        /**
         * Absolute threshold writeTaggedData uses to decide whether a transform value differs
         * enough from its default to be written.
         */
        public static double FloatTolerance = 1e-12;
        
	public static int NO_POINT = Integer.MAX_VALUE;

	public BaseGraphic ParentGB = null;

	/**
	 * Bounds are serialized under tag 6 as four little-endian doubles in the order Left, Top,
	 * Right, Bottom; OrgX and OrgY go under tag 4.
	 */
	public double
		Left = 0,
		Top = 0,
		Right = 0,
		Bottom = 0,
		OrgX = 0,
		OrgY = 0;

	public class ShapeClassInfo {

		public int shapeType;
		public int version=0;

	}

	/**
	 * One glue point as read from and written to a tag-22 stream: flags under tag 23, ptX and ptY
	 * under 24, parentPointIdx under 25, vertIdx under 26, contactNumber under 27 and joinId under
	 * 28.
	 */
	public class GluePoint {

            public double ptX = 0;
            public double ptY = 0;
            public byte flags = 0;
            int parentPointIdx = 0;
            int vertIdx = 0;
            public int contactNumber = 0;
            double joinId = 0;

	}

	public double ID = 0;
	public double LayerID = 0;
	public TransformProps TransProps = null;
	public TextProps StringProps = null;
	public List<GluePoint> GluePoints = null;
	
	protected SchemeEngine Engine;

	/**
	 * Copies geometry, IDs and the parent reference onto Dest. TransProps and StringProps are
	 * copied into fresh objects so later edits to one shape do not touch the other, while ParentGB
	 * stays a shared reference.
	 */
	public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException {
		Dest.Left = this.Left;
		Dest.Top = this.Top;
		Dest.Right = this.Right;
		Dest.Bottom = this.Bottom;
		Dest.OrgX = this.OrgX;
		Dest.OrgY = this.OrgY;
		Dest.ID = this.ID;
		Dest.LayerID = this.LayerID;
		Dest.ParentGB = this.ParentGB;
		if (this.TransProps != null) {
			Dest.TransProps = new TransformProps();
			Dest.TransProps.Angle = this.TransProps.Angle;
			Dest.TransProps.CenterX = this.TransProps.CenterX;
			Dest.TransProps.CenterY = this.TransProps.CenterY;
			Dest.TransProps.ScaleX = this.TransProps.ScaleX;
			Dest.TransProps.ScaleY = this.TransProps.ScaleY;
			Dest.TransProps.SkewX = this.TransProps.SkewX;
			Dest.TransProps.SkewY = this.TransProps.SkewY;
		} else
			Dest.TransProps = null;
		if (this.StringProps != null) {
			Dest.StringProps = new TextProps();
			Dest.StringProps.Caption = this.StringProps.Caption;
			Dest.StringProps.Hint = this.StringProps.Hint;
			Dest.StringProps.Name = this.StringProps.Name;
		} else
			Dest.StringProps = null;
	}

	/**
	 * Reads until getNextTag returns 0; unknown tags are skipped, and a repeated tag overwrites
	 * the earlier value. Raw blocks hold little-endian doubles at 8-byte offsets; for example, tag
	 * 4 holds OrgX in bytes 0-7 and OrgY in bytes 8-15.
	 */
	protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException  {
		byte[] tmpBytes = null;
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
			case 4:
				tmpBytes = reader.getRaw();
				OrgX = LittleEndian.getDouble(tmpBytes, 0);
				OrgY = LittleEndian.getDouble(tmpBytes, 8);
				break;
			case 5:
				tmpBytes = reader.getRaw();
				if (TransProps == null)
					TransProps = new TransformProps();
				TransProps.CenterX = LittleEndian.getDouble(tmpBytes, 0);
				TransProps.CenterY = LittleEndian.getDouble(tmpBytes, 8);
				break;
			case 6:
				tmpBytes = reader.getRaw();
				Left = LittleEndian
						.getDouble(tmpBytes, 0);
				Top = LittleEndian.getDouble(tmpBytes,
						8);
				Right = LittleEndian.getDouble(
						tmpBytes, 16);
				Bottom = LittleEndian.getDouble(
						tmpBytes, 24);
				break;
			case 7:
				if (TransProps == null)
					TransProps = new TransformProps();
				TransProps.Angle = reader.getDouble();
				break;
			case 8:
				if (TransProps == null)
					TransProps = new TransformProps();
				TransProps.ScaleX = reader.getDouble();
				break;
			case 9:
				if (TransProps == null)
					TransProps = new TransformProps();
				TransProps.ScaleY = reader.getDouble();
				break;
			case 10:
				if (TransProps == null)
					TransProps = new TransformProps();
				TransProps.SkewX = reader.getDouble();
				break;
			case 11:
				if (TransProps == null)
					TransProps = new TransformProps();
				TransProps.SkewY = reader.getDouble();
				break;
			case 12:
				if (StringProps == null)
					StringProps = new TextProps();
				StringProps.Caption = reader.getUnicode();
				break;
			case 13:
				if (StringProps == null)
					StringProps = new TextProps();
				StringProps.Hint = reader.getUnicode();
				break;
			case 112:
				if (StringProps == null)
					StringProps = new TextProps();
				// Name is read with getString while Caption and Hint use getUnicode, mirroring
				// putString and putUnicode in writeTaggedData.
				StringProps.Name = reader.getString();
				break;
			case 15:
				ID = reader.getDouble();
				break;
			case 17:
				LayerID = reader.getDouble();
				break;
			// Tag 21 holds a nested stream of tag-22 sub-streams, one per glue point. Points are
			// appended to any existing list, and fields absent from a sub-stream keep their zero
			// defaults.
			case 21:
				if (GluePoints == null)
					GluePoints = new ArrayList<GluePoint>();
				TaggedReader reader2 = reader.getStreamReader(21);
				while (reader2.next()) {
					switch (reader2.getCurrentTag()) {
					case 22:
						TaggedReader reader3 = reader2
								.getStreamReader(22);
						GluePoint gp = new GluePoint();
						while (reader3.next()) {
							switch (reader3.getCurrentTag()) {
							case 23:
								gp.flags = reader3.getByte();
								break;
							case 24:
								byte[] data = reader3
										.getRaw(24);
								gp.ptX = LittleEndian
										.getDouble(
												data,
												0);
								gp.ptY = LittleEndian
										.getDouble(
												data,
												8);
								break;
							case 25:
								gp.parentPointIdx = reader3
										.getInt();
								break;
							case 26:
								gp.vertIdx = reader3
										.getInt();
								break;
							case 27:
								gp.contactNumber = reader3
										.getInt();
								break;
							case 28:
								gp.joinId = reader3
										.getDouble();
								break;
							}
						}
						GluePoints.add(gp);
						break;
					}
				}
			}
		}
	}

	protected void Paint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException {
		// Nothing is painted when a layer is set on the engine and that layer is not visible under
		// the engine's layers configuration.
		if (Engine.tmpLayer == null
				|| Engine.tmpLayer.getConfigVisible(Engine
						.getLayersConfig())) {
			// With UseGTM, the shape's transform is concatenated onto the engine's matrix and its
			// angle is added to tmpAngle. Both are restored in finally, so neither sibling shapes
			// nor an exception path inherits them.
			if (Engine.UseGTM) {
				AffineTransform OldGTM = new AffineTransform();
				OldGTM.setTransform(Engine.GTM);
				double OldAngle = Engine.tmpAngle;
				if (TransProps != null
						&& TransProps.Angle != 0.0)
					Engine.tmpAngle += TransProps.Angle;
				try {
					Engine.GTM.concatenate(SchemeEngine
							.GenTransform(this));
					this.ActualPaint(g2d, Engine);
				} finally {
					Engine.GTM.setTransform(OldGTM);
					Engine.tmpAngle = OldAngle;
				}
			} else {
				// Otherwise the transform is applied to the Graphics2D itself, and its previous
				// transform is restored afterwards.
				AffineTransform OldGTM = new AffineTransform();
				OldGTM.setTransform(g2d.getTransform());
				try {
					SchemeEngine.Transform(g2d, this);
					this.ActualPaint(g2d, Engine);
				} finally {
					g2d.setTransform(OldGTM);
				}
			}
		}
	}

	protected abstract void ActualPaint(Graphics2D g2d, SchemeEngine Engine)
			throws IllegalAccessException, InstantiationException;

	/**
	 * Default shape type code, written by writeBG through getShapeClassInfo; subclasses such as
	 * AttributeDef override it.
	 */
	public int shapeType() {
		return 201;
	}

	public int shapeVersion() {
		return 0;
	}

	public ShapeClassInfo getShapeClassInfo() {
		ShapeClassInfo result = new ShapeClassInfo();
		result.shapeType = this.shapeType();
		result.version = this.shapeVersion();
		return result;
	}
	
	public void setCaption(String value) {
		if (StringProps==null) StringProps = new TextProps();
		StringProps.Caption = value;
	}

	public void setName(String value) {
		if (StringProps==null) StringProps = new TextProps();
		StringProps.Name = value;
	}

	public void setHint(String value) {
		if (StringProps==null) StringProps = new TextProps();
		StringProps.Hint = value;
	}
        
        /**
         * Serializes the whole shape, class info first, into a fresh in-memory buffer.
         */
        public synchronized byte[] asBinary() throws IOException {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TaggedWriter writer = new TaggedWriter(os);
            writeBG(writer, false, false);
            return os.toByteArray();
        }

        /**
         * Entry point that prefixes the class info. writeTaggedData alone is used for nested data,
         * such as the block Attribute places under tag 3.
         */
        public synchronized void writeBG(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
            VsdxReader.writeShapeClassInfo(writer, this.getShapeClassInfo());
            writeTaggedData(writer, clipboard, simult);
            writer.flush();
        }

        public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
            if (writer == null) {
                    return;
            }
            // Writing has a side effect: a shape without an ID gets a generated one, which stays
            // in the object after the call.
            if (this.ID==0) ID=Core.generateId();
           
            //local system coord
            VsdxReader.writeDoubles(writer, 4, OrgX, OrgY);
            //trans props
            if (TransProps != null) VsdxReader.writeDoubles(writer, 5, TransProps.CenterX, TransProps.CenterY);
            //graph rect
            writeTaggedBounds(writer);
            // Values within FloatTolerance of their default are omitted, with angle and skews
            // compared against 0 and scales against 1. For example, ScaleX = 1.0000000000001
            // differs from 1 by 1e-13 and is not written.
            if (TransProps != null) {
                    if (Math.abs(TransProps.Angle)> FloatTolerance) writer.putDouble(7, TransProps.Angle);
                    if (Math.abs(1-TransProps.ScaleX)> FloatTolerance) writer.putDouble(8, TransProps.ScaleX);
                    if (Math.abs(1-TransProps.ScaleY)> FloatTolerance) writer.putDouble(9, TransProps.ScaleY);
                    if (Math.abs(TransProps.SkewX)> FloatTolerance) writer.putDouble(10, TransProps.SkewX);
                    if (Math.abs(TransProps.SkewY)> FloatTolerance) writer.putDouble(11, TransProps.SkewY);
            }
            if (StringProps != null) {
                    if (StringProps.Name != null && !StringProps.Name.isEmpty()) writer.putString(112, StringProps.Name);
                    if (StringProps.Caption != null && !StringProps.Caption.isEmpty()) writer.putUnicode(12, StringProps.Caption);
                    if (StringProps.Hint != null && !StringProps.Hint.isEmpty()) writer.putUnicode(13, StringProps.Hint);
            }
            if (ID!=0) writer.putDouble(15, ID);
            writeTaggedGluePoints(writer);
            // Tag 16 gets the current time on every write, so two writes of an unchanged shape
            // differ; Parse has no case for this tag.
            writer.putDouble(16, DateTime.currentDateTime());
            if (LayerID != 0) writer.putDouble(17, LayerID);
        }

        synchronized void writeTaggedBounds(TaggedWriter writer) throws IOException {
            VsdxReader.writeDoubles(writer, 6, Left, Top, Right, Bottom);
        }

        /**
         * Each glue point is written to its own buffer and wrapped as a tag-22 block inside one
         * tag-21 block, the layout Parse expects. Zero-valued fields are left out, matching the
         * zero defaults Parse keeps, and a null or empty list writes nothing.
         */
        synchronized void writeTaggedGluePoints(TaggedWriter writer) throws IOException {
            if (writer == null || GluePoints == null || GluePoints.isEmpty()) {
                return;
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            TaggedWriter w = new TaggedWriter(os);
            //PARENT TAG
            int cnt = this.GluePoints.size();
            for (int i = 0; i < cnt; i++) {
                GluePoint gp = this.GluePoints.get(i);
                ByteArrayOutputStream os1 = new ByteArrayOutputStream();
                TaggedWriter w1 = new TaggedWriter(os1);
                //BASE TAGS
                if (gp.flags != 0) w1.putInt08(23, gp.flags);
                if (gp.ptX != 0 || gp.ptY != 0) {VsdxReader.writeDoubles(w1, 24, gp.ptX, gp.ptY);}
                if (gp.parentPointIdx != 0) w1.putInt32(25, gp.parentPointIdx);
                if (gp.vertIdx != 0) w1.putInt32(26, gp.vertIdx);
                if (gp.contactNumber != 0) w1.putInt32(27, gp.contactNumber);
                if (gp.joinId != 0) w1.putDouble(28, gp.joinId);
                w1.flush();
                w.putRaw(22, os1);
            }
            w.flush();
            writer.putRaw(21, os);
        }

	protected abstract void calcOrgAndAjust(int startX, boolean calcPaint);

	protected abstract int getVerticesCount();

	protected abstract double getVertexX(int index);

	protected abstract double getVertexY(int index);

	protected abstract void setVertex(int index, double x, double y);

	/**
	 * Appends a point with flags 0x2, vertIdx -1 and parentPointIdx equal to its list index.
	 * contactNumber alternates by index, so the first, second and third points get 1, 2 and 1.
	 */
	public boolean addGluePoint(double x, double y) {
		GluePoint addPt = new GluePoint();
		addPt.ptX = x;
		addPt.ptY = y;
		addPt.flags = 0x2;
		if (GluePoints == null)
			GluePoints = new ArrayList<GluePoint>();
		GluePoints.add(addPt);
		addPt.parentPointIdx = GluePoints.size() - 1;
		addPt.vertIdx = -1;
		addPt.contactNumber = (GluePoints.size() - 1) % 2 + 1;
		return true;
	}

	/**
	 * Returns the first glue point with the given vertex index, or null; every point added through
	 * addGluePoint has vertIdx -1.
	 */
	public GluePoint glueByVertIdx(int index) {
		if (this.GluePoints == null)
			return null;
		for (GluePoint p : GluePoints) {
			if (p.vertIdx == index)
				return p;
		}
		return null;
	}

	public boolean isVertexGluable(int index) {
		return true;
	}

	/**
	 * Starting values for a min/max scan: maxima begin at -2147483647 and minima at 2147483647, so
	 * any coordinate inside the int range replaces them on the first comparison.
	 */
	public double initMaxX() {
		return -Integer.MAX_VALUE;
	}

	public double initMaxY() {
		return -Integer.MAX_VALUE;
	}

	public double initMinX() {
		return Integer.MAX_VALUE;
	}

	public double initMinY() {
		return Integer.MAX_VALUE;
	}

	public boolean isCartographic() {
		return true;
	}

	/**
	 * Paint receives its engine as a parameter that shadows this field.
	 */
	public void setEngine(SchemeEngine engine) {
		this.Engine = engine;
	}

}
