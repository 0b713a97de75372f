/*
 * An insert that draws a primitive from a library, located through LibID and SourceID, and carries
 * its own list of Attribute children. Parse reads both ids and the attributes. If any attribute
 * has bit 0 of Flags clear, CorrectBounds recomputes those attributes' bounds under the parser's
 * current transform and widens the insert's bounds to cover them. Painting looks the primitive up
 * in Engine.s.PrimLibraries and does nothing unless both ids are nonzero and the primitive has a
 * BG. ActualPaint draws the primitive's non-Attribute objects first and then this insert's
 * attributes, with Engine.tmpInsertPaint set for the duration.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;

public class PhxGraphicInsert extends GraphicInsert {
	
	/**
	 * Zero means unset; Paint and ActualPaint skip drawing when either id is zero.
	 */
	public double LibID = 0.0;
	public double SourceID = 0.0;
	
	/**
	 * Parse, CorrectBounds and ActualPaint cast these entries to Attribute.
	 */
	public ArrayList<BaseGraphic> Attributes = null;
	
	/**
	 * Copies both ids and deep-copies the attributes, each through a new instance of the child's
	 * runtime class. Reflection failures propagate as the declared exceptions.
	 */
	public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException
	{
		super.Assign(Dest);
		
		PhxGraphicInsert shape = (PhxGraphicInsert)Dest;
		
		shape.LibID = LibID;
		shape.SourceID = SourceID;
		
		//Attributes
		int i, ccount;
		ccount = Attributes != null ? Attributes.size() : 0;
		BaseGraphic Child = null;
		BaseGraphic tmpBG = null;
		shape.Attributes = null;
		for (i=0; i<ccount; i++)
		{
			Child = Attributes.get(i);
			if (Child != null)
			{
				tmpBG = (BaseGraphic) Child.getClass().newInstance();
				if (tmpBG != null)
				{
					Child.Assign(tmpBG);
					if (shape.Attributes == null) shape.Attributes = new ArrayList<BaseGraphic>();
					shape.Attributes.add(tmpBG);
				}
			}
		}
	}
	
	public void setLibID(double LibraryID)
	{
		LibID = LibraryID;
	}
	
	/**
	 * Uses the same nested record layout as other containers, with the attribute list under tag
	 * 100 and the base insert data under tag 3.
	 */
	protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException
	{
		int tmpInt = 0;
		BaseGraphic tmpBG = null;
		byte[] tmpBytes = null;
		TaggedReader StreamReader = null;
		TaggedReader StreamReader1 = null;
		boolean NeedCorrectBounds = false;
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
				case 97: 
					LibID = reader.getDouble();
					break;
				case 98: 
					SourceID = reader.getDouble();
					break;
				case 100:
					StreamReader=reader.getStreamReader();
					if (StreamReader != null) {
						while (StreamReader.getNextTag() != 0) {
							switch (StreamReader.getCurrentTag()) {
								case 1://BaseGraphic
									StreamReader1=StreamReader.getStreamReader();
									if (StreamReader1 != null)
									{
										while (StreamReader1.getNextTag() != 0)
										{
											switch (StreamReader1.getCurrentTag())
											{
											case 2:
												tmpBytes = StreamReader1.getRaw();
												tmpInt = LittleEndian.getInt(tmpBytes, 0);
												tmpBG = Parser.createObject(tmpInt);
												if (tmpBG != null)
												{
													tmpBG.Parse(Parser, StreamReader1);
													if (Attributes == null) Attributes = new ArrayList<BaseGraphic>();
													Attributes.add(tmpBG);
													// A clear bit 0 in Flags marks an attribute whose
													// bounds must be recomputed.
													if ((((Attribute)tmpBG).Flags & 1) == 0) NeedCorrectBounds = true;
												}
											break;
											}
										}
									}
									break;
							}
						}
					}
					break;
				case 3:
					StreamReader=reader.getStreamReader();
					if (StreamReader != null) super.Parse(Parser, StreamReader);
					break;
			}
		}
		// Runs after every tag is read, so the insert's geometry from tag 3 and all attributes are
		// available whatever order the tags arrived in.
		if (NeedCorrectBounds) CorrectBounds(Parser);
	}
	
	/**
	 * Each child's transform is the parser's transform, then this insert's, then the child's.
	 * Parser.tmpGTM is restored in finally.
	 */
	protected void CorrectBounds(SchemeParser Parser)
	{
		if (Attributes == null) return;
		
		AffineTransform OldGTM = new AffineTransform();
		AffineTransform OldGTM1 = new AffineTransform();
		OldGTM.setTransform(Parser.tmpGTM);
		try
		{
			int i, j, ccount, pcount;
			ccount = Attributes.size();
			pcount = 4;
			double[] Pts = new double[2 * pcount];
			Attribute Child = null;
			Parser.tmpGTM.concatenate(SchemeEngine.GenTransform(this));
			for (i=0; i<ccount; i++)
			{
				Child = (Attribute) Attributes.get(i);
				if (Child != null && (Child.Flags & 1) == 0)
				{
					// The four corners of the child centered at the origin. For SideX 10 and SideY
					// 4 they are (-5,-2), (5,-2), (5,2) and (-5,2).
					Pts[0] = -0.5 * Child.SideX;
					Pts[1] = -0.5 * Child.SideY;
					Pts[2] =  0.5 * Child.SideX;
					Pts[3] = -0.5 * Child.SideY;
					Pts[4] =  0.5 * Child.SideX;
					Pts[5] =  0.5 * Child.SideY;
					Pts[6] = -0.5 * Child.SideX;
					Pts[7] =  0.5 * Child.SideY;
					// The transform is reset for each child, so one child's transform is not
					// carried into the next.
					OldGTM1.setTransform(Parser.tmpGTM);
					try
					{
						Parser.tmpGTM.concatenate(SchemeEngine.GenTransform(Child));
						Pts = SchemeEngine.MulPointsTM(Parser.tmpGTM, Pts);
					}
					finally
					{
						Parser.tmpGTM.setTransform(OldGTM1);
					}
					// The minimum and maximum of the four transformed corners give the child's
					// axis-aligned box.
					Child.Left   = Pts[0];
					Child.Right  = Pts[0];
					Child.Top    = Pts[1];
					Child.Bottom = Pts[1];
					for (j=1; j<pcount; j++)
					{
						if (Child.Left > Pts[2*j]) Child.Left = Pts[2*j];
						if (Child.Top > Pts[2*j+1]) Child.Top = Pts[2*j+1];
						if (Child.Right < Pts[2*j]) Child.Right = Pts[2*j];
						if (Child.Bottom < Pts[2*j+1]) Child.Bottom = Pts[2*j+1];
					}
					// The insert's bounds can only grow to enclose the child, never shrink.
					if (Left > Child.Left) Left = Child.Left;
					if (Top > Child.Top) Top = Child.Top;
					if (Right < Child.Right) Right = Child.Right;
					if (Bottom < Child.Bottom) Bottom = Child.Bottom;
				}
			}
		}
		finally
		{
			Parser.tmpGTM.setTransform(OldGTM);
		}
	}
	
	protected void Paint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException
	{
		if (LibID != 0.0 && SourceID != 0.0)
		{
			PrimLibrary Lib = Engine.s.PrimLibraries.get(LibID);
			if (Lib != null)
			{
				Primitive Prim = Lib.Primitives.get(SourceID);
				if (Prim != null && Prim.BG != null)
				{
					// Takes the center from the primitive's own TransProps, creating TransProps
					// here if it is missing.
					if (Prim.BG.TransProps != null)
					{
						if (TransProps == null) TransProps = new TransformProps();
						TransProps.CenterX = Prim.BG.TransProps.CenterX;
						TransProps.CenterY = Prim.BG.TransProps.CenterY;
					}
					super.Paint(g2d, Engine);
				}
			}
		}
	}
	
	protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException
	{
		if (LibID != 0.0 && SourceID != 0.0)
		{
			PrimLibrary Lib = Engine.s.PrimLibraries.get(LibID);
			if (Lib != null)
			{
				Primitive Prim = Lib.Primitives.get(SourceID);
				if (Prim != null && Prim.BG != null)
				{
					try
					{
						// Cleared in finally, even when painting throws.
						Engine.tmpInsertPaint = true;
						// The primitive's BG is assumed to be a GraphicBlock.
						GraphicBlock GB = (GraphicBlock)Prim.BG;
						int i;
						int ccount;
						BaseGraphic Child;
						if (GB.Objects != null)
						{
							ccount = GB.Objects.size();
							Child = null;
							for (i=0; i<ccount; i++)
							{
								Child = GB.Objects.get(i);
								// The primitive's own Attribute objects are skipped; this insert's
								// Attributes are drawn in their place.
								if (Child != null && !Attribute.class.isAssignableFrom(Child.getClass()))
								{
									Child.Paint(g2d, Engine);
								}
							}
						}
						// In the GTM branch the transform is only saved and restored. The other
						// branch first applies this insert's transform to g2d through
						// SchemeEngine.Transform.
						if (Attributes != null)
						{
							if (Engine.UseGTM)
							{
								AffineTransform OldGTM = new AffineTransform();
								OldGTM.setTransform(Engine.GTM);
								try
								{
									ccount = Attributes.size();
									Child = null;
									for (i=0; i<ccount; i++)
									{
										Child = (Attribute) Attributes.get(i);
										if (Child != null)
										{
											Child.Paint(g2d, Engine);
										}
									}
								}
								finally
								{
									Engine.GTM.setTransform(OldGTM);
								}
							}
							else
							{
								AffineTransform OldGTM = new AffineTransform();
								OldGTM.setTransform(g2d.getTransform());
								try
								{
									SchemeEngine.Transform(g2d, this);
									ccount = Attributes.size();
									Child = null;
									for (i=0; i<ccount; i++)
									{
										Child = (Attribute) Attributes.get(i);
										if (Child != null)
										{
											Child.Paint(g2d, Engine);
										}
									}
								}
								finally
								{
									g2d.setTransform(OldGTM);
								}
							}
						}
					}
					finally
					{
						Engine.tmpInsertPaint = false;
					}
				}
			}
		}
	}
	
	/**
	 * The type code for this shape.
	 */
	public int shapeType() { return 207;	}
	
}
