/*
 * A rectangle shape that holds text lines, each a RectTextLine, along with an alignment, a line
 * height, a width scale and a background flag. Parse reads a tagged stream: tag 3 goes to the
 * Rectangle parser, and tag 70 holds nested child records that the parser creates from an integer
 * type code. ActualPaint stacks the lines downward from the paragraph's transform and positions
 * each one by the alignment. writeTaggedData writes the same tags back, adding side points and
 * bounds blocks. getText, Assign, ActualPaint and getFontColor all cast entries of Lines to
 * RectTextLine, so the list must hold only that type.
 */
package inform.agent.schemes;

import inform.adt.LittleEndian;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;

public class Paragraph extends Rectangle {

	/**
	 * ActualPaint reads 0 as left, 1 as right and 2 as center; any other value leaves x as it was
	 * for the previous line, starting from 0.0.
	 */
	public byte Align=0;
	/**
	 * Zero or negative means ActualPaint uses 0.75 of the first line's height instead.
	 */
	public double lfHeight = 0.0;
	/**
	 * Passed to the font lookup and also used to scale the horizontal offset mx.
	 */
	public double WidthScale=1.0;
	public boolean ShowBackground=false;
	
	/**
	 * Stays null until Parse or Assign adds a first non-null line.
	 */
	public ArrayList<BaseGraphic> Lines = null;
	/**
	 * Written by writeTaggedSides as X,Y pairs.
	 */
	public ArrayList<RealPoint> Sideses = null;
	
	/**
	 * Joins the line texts with no separator and skips null entries; returns "" when there are no
	 * lines.
	 */
	public String getText()
	{
	if (Lines == null || Lines.isEmpty()) return "";
	StringBuilder buff = new StringBuilder();
	for (int i = 0; i < Lines.size(); i++)
		{
		RectTextLine line = (RectTextLine) Lines.get(i);
		if (line != null) buff.append(line.Text);
		}
	return buff.toString();
	}
	
	/**
	 * Deep-copies the lines into new RectTextLine objects. The destination's Lines stays null if
	 * this paragraph has no non-null lines.
	 */
	public void Assign(BaseGraphic Dest) throws IllegalAccessException, InstantiationException
	{
		super.Assign(Dest);
		
		Paragraph shape = (Paragraph)Dest;
		
		shape.Align = Align;
		shape.lfHeight = lfHeight;
		shape.WidthScale = WidthScale;
		shape.ShowBackground = ShowBackground;
		
		
		//Lines
		int i, ccount;
		ccount = Lines != null ? Lines.size() : 0;
		RectTextLine Child = null;
		RectTextLine tmpBG = null;
		shape.Lines = null;
		for (i=0; i<ccount; i++)
		{
			Child = (RectTextLine) Lines.get(i);
			if (Child != null)
			{
				tmpBG = new RectTextLine();
				if (tmpBG != null)
				{
					Child.Assign(tmpBG);
					if (shape.Lines == null) shape.Lines = new ArrayList<BaseGraphic>();
					shape.Lines.add(tmpBG);
				}
			}
		}
	}
	
	/**
	 * Reads tags until tag 0. Tag 70 nests a stream of tag-1 records, and each record is itself a
	 * stream whose tag 2 starts one child.
	 */
	protected void Parse(SchemeParser Parser, TaggedReader reader) throws IOException, TaggedReaderException
	{
		int tmpInt = 0;
		BaseGraphic tmpBG = null;
		byte[] tmpBytes = null;
		TaggedReader StreamReader = null;
		TaggedReader StreamReader1 = null;
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
				case 63:
					Align = reader.getByte();
					break;
				case 68:
					lfHeight = reader.getDouble();
					break;
				case 112:
					WidthScale = reader.getDouble();
					break;
				case 69:
					ShowBackground = reader.getBoolean();
					break;
				case 70:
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
												// The first four bytes of tag 2, read little-endian,
												// give the type code for Parser.createObject; a null
												// result means the child is skipped.
												tmpInt = LittleEndian.getInt(tmpBytes, 0);
												tmpBG = Parser.createObject(tmpInt);
												if (tmpBG != null)
												{
													// The child consumes the remaining tags of its own
													// record stream.
													tmpBG.Parse(Parser, StreamReader1);
													if (Lines == null) Lines = new ArrayList<BaseGraphic>();
													Lines.add(tmpBG);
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
	}
	
	protected void Paint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException
	{
		// Draws only when no current layer is set, or when that layer is visible in the engine's
		// layer configuration and has ShowTexts set.
		if (Engine.tmpLayer==null || Engine.tmpLayer.getConfigVisible(Engine.getLayersConfig()) && Engine.tmpLayer.ShowTexts) super.Paint(g2d, Engine);
	}
	
	protected void ActualPaint(Graphics2D g2d, SchemeEngine Engine) throws IllegalAccessException, InstantiationException
	{
		// The background is painted before the lines, so the text ends up on top of it.
		if (ShowBackground) super.ActualPaint(g2d, Engine);
		if (Lines != null)
		{
			Font font = null;
			
			double lfh = lfHeight;
			double x = 0.0;
			double y = 0.0;
			double mx = 0.0;
			double my = 0.0;
			int i, ccount;
			ccount = Lines.size();
			RectTextLine Child = null;
			for (i=0; i<ccount; i++)
			{
				Child = (RectTextLine) Lines.get(i);
				if (Child != null)
				{
					if (i==0 && lfh <= 0.0)
					{
						// For example, a first line with SideY 20 and lfHeight 0 gives lfh 15.
						lfh = 0.75 * Child.SideY;
					}
					
					// One font is built from the first non-null line, and every line is drawn with
					// it.
					if (font==null)
					{
						font = Engine.getActualFont(Child.FontName, Child.FontStyle, Child.FontColor, lfh, WidthScale);
						g2d.setFont(font);
					}
					
					if (i==0)
					{
						FontMetrics fm = g2d.getFontMetrics(font);
						int height = fm.getHeight();
						int ascent= fm.getAscent();
						int leading = fm.getLeading();
						// Offsets come from the first line's font metrics. With lfh 15, height 20,
						// ascent 16, leading 2 and SideY 20: scaledHeight = 15*4/20 = 3, mx =
						// 3*WidthScale, and my = -3 - 0.5*(20 - 15*18/20) = -6.25.
						double scaledHeight =  lfh * (height-ascent) / height;
						
						mx = scaledHeight * WidthScale;
						my = -scaledHeight - 0.5*(Child.SideY - lfh * (height-leading) / height);
					}
					
					if (Align == 0/*ParagraphAlignment=pgaLeft*/) x = -0.5 * (SideX - Child.SideX) + mx;
					else if (Align == 1/*ParagraphAlignment=pgaRight*/) x = 0.5 * (SideX - Child.SideX) + mx;
					else if (Align == 2/*ParagraphAlignment=pgaCenter*/) x = 0.0 + mx;
					// Line i is centered at (i+0.5) times that line's own SideY, shifted by my.
					y = (i + 0.5) * Child.SideY + my;
					
					// The translation goes onto either the engine's GTM or the g2d transform. The
					// finally block restores it, so each line starts from the paragraph's own
					// transform.
					if (Engine.UseGTM)
					{
						AffineTransform OldGTM = new AffineTransform();
						OldGTM.setTransform(Engine.GTM);
						try
						{
							Engine.GTM.translate(x, y);
							Child.ActualPaint(g2d, Engine);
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
							g2d.translate(x, y);
							Child.ActualPaint(g2d, Engine);
						}
						finally
						{
							g2d.setTransform(OldGTM);
						}
					}
				}
			}
		}
	}
	
	/**
	 * The base Rectangle data is written into a nested stream under tag 3, which is left out if
	 * empty. The scalar fields are written only when they differ from their initial values, so
	 * Parse restores those values through the field defaults.
	 */
	public synchronized void writeTaggedData(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException
	{
		if (writer == null) return;
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter subWriter = new TaggedWriter(os);
		super.writeTaggedData(subWriter, clipboard, simult);
		subWriter.flush();
		if (os.size() > 0) writer.putRaw(3, os);
		
		if (Align != 0/*ParagraphAlignment=pgaLeft*/)
			writer.putInt08(63, Align);
		if (lfHeight != 0.0)
			writer.putDouble(68, lfHeight);
		if (WidthScale != 1.0)
			writer.putDouble(112, WidthScale);
		if (ShowBackground)
			writer.putBool(69, ShowBackground);
		
		writeTaggedSides(writer);
		writeTaggedBounds(writer);
		
		writeTaggedLines(writer, clipboard, simult);
		
		writeTaggedLinesBounds(writer);
		
	}
	
	/**
	 * Writes one tag-61 double pair per point into a block under tag 62; nothing is written when
	 * there are no points.
	 */
	synchronized void writeTaggedSides(TaggedWriter writer) throws IOException
	{
		if (writer == null || Sideses == null || Sideses.isEmpty()) return;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter subWriter = new TaggedWriter(os);

		RealPoint point;
		int cnt = Sideses.size();
		for (int i = 0; i < cnt; i++) {
			point = Sideses.get(i);
			VsdxReader.writeDoubles(subWriter, 61, point.X, point.Y);
		}
		
		subWriter.flush();
		writer.putRaw(62, os);
	}
	
	/**
	 * Each line becomes a tag-1 record inside one tag-70 block, the layout Parse expects. The
	 * class info always says shape type 222, with the line's own version. The single classInfo
	 * object is overwritten for each line.
	 */
	synchronized void writeTaggedLines(TaggedWriter writer, boolean clipboard, boolean simult) throws IOException {
		if (writer == null || Lines == null  || Lines.isEmpty()) return;
		ShapeClassInfo classInfo = new ShapeClassInfo();

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		int cnt = Lines.size();
		for (int i = 0; i < cnt; i++) {
			BaseGraphic line = Lines.get(i);
			ByteArrayOutputStream os1 = new ByteArrayOutputStream();
			TaggedWriter w1 = new TaggedWriter(os1);
			classInfo.shapeType = 222;
			classInfo.version = line.getShapeClassInfo().version;
			VsdxReader.writeShapeClassInfo(w1, classInfo);
			line.writeTaggedData(w1, clipboard, simult);
			w1.flush();
			w.putRaw(1, os1);
		}
		w.flush();
		writer.putRaw(70, os);
	}
	
	/**
	 * Writes each line's Left, Top, Right and Bottom as one tag-72 entry inside a tag-71 block.
	 */
	synchronized void writeTaggedLinesBounds(TaggedWriter writer) throws IOException {
		if (writer == null || Lines == null  || Lines.isEmpty()) return;
		new ShapeClassInfo();

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(os);
		int cnt = Lines.size();
		for (int i = 0; i < cnt; i++) {
			BaseGraphic line = Lines.get(i);
			VsdxReader.writeDoubles(w, 72, line.Left, line.Top, line.Right, line.Bottom);
		}
		
		w.flush();
		writer.putRaw(71, os);
	}
	
	/**
	 * The type code for this shape.
	 */
	public int shapeType() { return 223;	}
	
	/**
	 * Returns the first line's colour, or null when there are no lines or the first entry is null.
	 */
	public Color getFontColor()
	{
		if (Lines != null && Lines.size() > 0)
		{
			RectTextLine child = (RectTextLine) Lines.get(0);
			if (child != null) return child.FontColor;
		}
		return null;
	}
}
