/*
 * Exports a parsed scheme as MapInfo MIF/MID text, producing one MIF/MID pair for each exportable
 * layer and writing all pairs to a single tagged output stream. saveToStream drives a fixed
 * sequence: parse and sort the scheme, collect the attribute columns, write each layer's header,
 * walk every top-level shape, and finally encode the buffers. The shape writers share mutable
 * state: the engine's transform and angle, the target layer index, the insert-mode flag, and the
 * current object id and attribute row. Each MIF object that is written gets exactly one matching
 * MID row, appended in the same order.
 */
package inform.agent.schemes;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.Core;
import inform.agent.db.connect.ConnectionManager;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//------------------------------------------------------------------------------
//
//              класс MifWriter
//
//------------------------------------------------------------------------------
public class MifWriter{
	/**
	 * Record tags for the tagged output: a layer name followed by that layer's MIF bytes and its
	 * MID bytes.
	 */
	private final static int TAG_MIF_LAYER_NAME = 1;
	private final static int TAG_MIF_FILE = 2;
	private final static int TAG_MID_FILE = 3;

	//поля элементов заливки
	private final static int[] BRUSH_STYLES = new int[] {
		2, 1, 8, 7, 5, 6, 4, 3, 12, 13,
		14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
		24, 25, 26, 27, 28, 29, 30, 31, 32, 33,
		34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
		44, 45, 46, 47, 48, 49, 50, 51, 52, 53,
		54, 55, 56, 57, 58, 59, 60, 61, 62, 63,
		64, 65, 66, 67, 68, 69, 70, 71
		};

	/**
	 * Two fixed leading MID columns. Attribute captions equal to either name are excluded in
	 * collectAttributes so that no column appears twice.
	 */
	private final static String COL_ID_SHAPE = "ID_SHAPE";
	private final static String COL_ID_OBJ = "ID_OBJ";

	//реальная точка
	public class RealPoint {
		private double x = 0.0;
		private double y = 0.0;

		public RealPoint(double x, double y) {
			this.x = x;
			this.y = y;
		}

		public void assign(RealPoint source) { x = source.x; y = source.y; }
	}

	/**
	 * The engine carries the mutable drawing state used while writing: the GTM transform, tmpAngle
	 * and tmpLayer.
	 */
	private final Scheme scheme;
	private final SchemeEngine engine;
	/**
	 * One buffer per entry of scheme.SortLayers, indexed by sort position. Entries stay null for
	 * non-exportable layers, so writes must never target those indices.
	 */
	private StringBuilder[] sbMifs = null;
	private StringBuilder[] sbMids = null;
	/**
	 * Shared "Columns" header block; it is built once and copied into every layer's MIF header.
	 */
	private final StringBuilder sbCols = new StringBuilder();
	/**
	 * Maps each upper-case attribute caption to the longest trimmed value length seen for it. Its
	 * iteration order fixes the column order in both the header and every MID row, and it must not
	 * change after collectColumns.
	 */
	private final HashMap<String, Integer> columnsHash = new HashMap<String, Integer>();
	private String[] layerNames;
	/**
	 * Index of the buffer that writeLine and writeMidLine append to; -1 silently discards output.
	 */
	private int currentLayerIdx = -1;
	/**
	 * True while the contents of an insert are written, so nested shapes keep the insert's
	 * attribute row instead of computing their own.
	 */
	private boolean insertMode = false;
	/**
	 * Object id of the current top-level shape; 0.0 leaves the MID ID_OBJ field empty.
	 */
	private double currentObjId = 0.0;
	private String currentAttValues = "";
	/**
	 * Lazily cached row of empty quoted fields, one per column, for example "","" for two columns.
	 */
	private String emptyAttValues = "";

	public MifWriter(Scheme scheme) {
		this.scheme = scheme;
		this.engine = new SchemeEngine(this.scheme);

		// Initialises the engine's temporary properties once, before any writer reads tmpLayer,
		// GTM or tmpAngle.
		engine.InitTmpProps();
	}

	//-----------------------------------------------------------------------
	//  сохранение в поток
	//-----------------------------------------------------------------------
	public void saveToStream(ConnectionManager dbMgr, OutputStream out) throws Exception {
  // Parsing must come first, because sorting, bounds and every writer below read the parsed
  // objects.
  scheme.parse(dbMgr);
  //--
  //сортировка массива
  scheme.sortObjects();

		//общее количество (один слой - один файл)
		final int count = scheme.SortLayers.size();
		// With no layers the method returns without writing anything to the stream, not even a
		// flush.
		if (count == 0) return;
	
  // Bounds are computed here because writeLayers puts them into every header's CoordSys line.
  scheme.calcSchemeBounds();
		layerNames = new String[count];
		sbMifs = new StringBuilder[count];
		sbMids = new StringBuilder[count];

  //формирование шапки dbf-таблицы
  collectColumns(null);

		//собственно формирование выходных данных
		writeLayers();
		writeShapes();

		TaggedWriter tw = new TaggedWriter(out);
		for (int i = 0; i < count; ++i) {
			// A null name marks a layer that writeLayers skipped as non-exportable, so its buffers
			// are null too.
			if (layerNames[i] == null || layerNames[i].isEmpty()) continue;
			tw.putString(TAG_MIF_LAYER_NAME, layerNames[i]);

			ByteArrayOutputStream mifStream = new ByteArrayOutputStream();
			ByteArrayOutputStream midStream = new ByteArrayOutputStream();
			// The text is encoded as Cp1251, which matches the Charset "WindowsCyrillic" line in
			// each header.
			PrintWriter pwMif = new PrintWriter(new OutputStreamWriter(mifStream, "Cp1251"), true);
			PrintWriter pwMid = new PrintWriter(new OutputStreamWriter(midStream, "Cp1251"), true);
			try {
				pwMif.append(sbMifs[i]);
				pwMid.append(sbMids[i]);
			} finally {
				// Closing the writers flushes the encoder into the byte streams; the sizes read
				// below would be short without it.
				pwMif.close();
				pwMid.close();
			}
			mifStream.flush();
			// Only the first size() bytes of the internal buffer are valid, so the length is
			// passed explicitly.
			tw.putRaw(TAG_MIF_FILE, mifStream.internalBuffer(), mifStream.size());
			midStream.flush();
			tw.putRaw(TAG_MID_FILE, midStream.internalBuffer(), midStream.size());
		}
		tw.flush();
	}

	//---------------------------------------------------------------------------
	//  вывод строки в выходную строку
	//---------------------------------------------------------------------------
	private void writeLine(String value) {
		// Output is dropped while no exportable layer is selected. Every line ends with CRLF.
		if (currentLayerIdx < 0) return;
		StringBuilder sb = sbMifs[currentLayerIdx];
		sb.append(value).append("\r\n");
	}

	//---------------------------------------------------------------------------
	//  вывод строки атрибутов в выходную строку
	//---------------------------------------------------------------------------
	private void  writeMidLine(double shapeId){
		if (currentLayerIdx < 0) return;
		StringBuilder sb = sbMids[currentLayerIdx];
		// Builds a row of the form "shapeId","objId",attrs. %.0f drops the fraction, so 1234.0 is
		// written as "1234"; the ID_OBJ field stays "" when currentObjId is 0.
		sb.append('\"').append(String.format("%.0f", shapeId)).append('\"');
		sb.append(",\"");
		if (currentObjId != 0.0) {
			sb.append(String.format("%.0f", currentObjId));
		}
		sb.append('\"');
		// Attribute fields are appended only when columns exist; getAttValues returns "" in that
		// case.
		if (!currentAttValues.isEmpty()) {
			sb.append(',').append(currentAttValues);
		}
		sb.append("\r\n");
	}

	//---------------------------------------------------------------------------
	//  соответствие стилей линий
	//---------------------------------------------------------------------------
	private static int getPenStyle(int pPattern) {
		// Maps scheme pen patterns 0–5 to fixed output codes; any other value, negatives included,
		// yields 0.
		switch (pPattern) {
			case 0: return 2;
			case 1: return 6;
			case 2: return 3;
			case 3: return 23;
			case 4: return 24;
			case 5: return 1;
			default: return 0;
		}
	}

	//---------------------------------------------------------------------------
	//  получение возможного значения ширины линии
	//---------------------------------------------------------------------------
	private static long getPenWidth(double lWidth) {
		// Clamps the width to 1..7 and rounds it. For example, 0.4 gives 1, 3.6 gives 4, 2.5 gives
		// 3 and 9.0 gives 7.
		if (lWidth < 1.0) return 1;
		else if (lWidth > 7.0) return 7;
		return Math.round(lWidth);
	}

	//---------------------------------------------------------------------------
	//  соответствие стилей заполнения
	//---------------------------------------------------------------------------
	private static int getBrushStyle(int bPattern) {
		// An out-of-range pattern, including a negative one, falls back to style 2.
		if (bPattern >= 0 && bPattern < BRUSH_STYLES.length)
			return BRUSH_STYLES[bPattern];
		else
			return 2;
	}

	//---------------------------------------------------------------------------
	//  получение цвета - компоненты
	//---------------------------------------------------------------------------
	private int getColor(Color c) {
		// Packs the colour into 0xRRGGBB and drops alpha. For example, (255,128,0) becomes
		// 16744448.
		return (c.getRed() << 16) | (c.getGreen() << 8) | c.getBlue();
	}

	//---------------------------------------------------------------------------
	//  вывод точек
	//---------------------------------------------------------------------------
	private void writePoints(double[] pts, int index, int count) {
		// pts holds interleaved x,y pairs and index counts points, not array slots. Y is negated
		// on output, which matches the -bottom/-top used for the header Bounds.
		for (int i = 0; i < count; ++i ) {
			int idx = 2 * (index + i);
			writePoint(pts[idx], -pts[idx+1]);
		}
	}

	//---------------------------------------------------------------------------
	//  вывод точки
	//---------------------------------------------------------------------------
	private void writePoint(double x, double y) {
		StringBuilder line = new StringBuilder();
		line.append(x).append(' ').append(y);
		writeLine(line.toString());
	}

	//---------------------------------------------------------------------------
	//  вывод стиля линии
	//---------------------------------------------------------------------------
	private void writePen(double lWidth, int pPattern, Color color) {
		StringBuilder line = new StringBuilder();
		line.append("PEN(").append(getPenWidth(lWidth));
		line.append(',').append(getPenStyle(pPattern));
		line.append(',').append(getColor(color)).append(')');
		writeLine(line.toString());
	}

	//---------------------------------------------------------------------------
	//  вывод стиля заполнения
	//---------------------------------------------------------------------------
	private void writeBrush(int bPattern, Color color, Color bkColor) {
		StringBuilder line = new StringBuilder();
		line.append("BRUSH(").append(getBrushStyle(bPattern));
		line.append(',').append(getColor(color));
		line.append(',').append(getColor(bkColor)).append(')');
		writeLine(line.toString());
	}

	//---------------------------------------------------------------------------
	//  вывод стиля графического объекта
	//---------------------------------------------------------------------------
	private void writeStyle(BaseShape bg) {
		// Pen is written before brush, the order the region and rect branches rely on.
		writePenStyle(bg);
		writeBrushStyle(bg);
	}

	//---------------------------------------------------------------------------
	//  вывод стиля линии графического объекта
	//---------------------------------------------------------------------------
	private void writePenStyle(BaseShape bg) {
		// Each raw style value is resolved through the engine before it is mapped to output codes.
		int pPattern = engine.getActualPenPattern(bg.PenPattern);
		Color pColor = engine.getActualPColor(bg.pColor);
		double lWidth = engine.getActualLWidth(bg.lWidth);
		writePen(lWidth, pPattern, pColor);
	}

	//---------------------------------------------------------------------------
	//  вывод стиля заполнения графического объекта
	//---------------------------------------------------------------------------
	private void writeBrushStyle(BaseShape bg) {
		int bPattern = engine.getActualBrushPattern(bg.BrushPattern);
		Color bColor = engine.getActualBColor(bg.bColor);
		Color bkColor = engine.getActualBkColor(bg.BkColor);
		writeBrush(bPattern, bColor, bkColor);
	}
	
	//---------------------------------------------------------------------------
	//  наименование слоя
	//---------------------------------------------------------------------------
	private String getLayerName(PhxLayer layer) {
		// A null layer gives "", which later makes saveToStream skip it.
		if (layer == null) return "";
		String layerName = "";
		if (layer.StringProps != null && layer.StringProps.Caption != null) {
			layerName = layer.StringProps.Caption.trim();
		}
		// An empty or rejected caption is replaced by an id-based name; for example, "Roads/North"
		// becomes "Phx_Layer_" followed by the layer ID.
		if (layerName.isEmpty() || checkSpecSymb(layerName)) {
			layerName = "Phx_Layer_" + layer.ID;
		}
		return  layerName;
	}

	//---------------------------------------------------------------------------
	//  проверка на наличие недопустимых символов в наименовании слоя
	//---------------------------------------------------------------------------
	private static boolean checkSpecSymb(String text) {
		// Returns true as soon as any character from the fixed set is found. An empty string
		// returns false, but getLayerName already handles that case separately.
		final int len = text.length();
		for (int i = 0; i < len; ++i) {
			char ch = text.charAt(i);
			if (ch == '<' || ch == '>' || ch == '/' || ch == '\\' || ch == '"' ||
					ch == ':' || ch == ';' || ch == '?' || ch == '*' || ch == '|' ||
					ch == ',' || ch == '=' || ch == '`') return true;
		}
		return false;
	}

	//---------------------------------------------------------------------------
	//  сбор полей атрибутов
	//---------------------------------------------------------------------------
	private void collectColumns(GraphicBlock block) {
		// With a null block this is the top-level pass over all sorted shapes, and it finishes by
		// building the header. With a block it only recurses into that block's children through
		// collectAttributes.
		if (block == null) {
			//если верхний уровень - шапка mid-файла
   List<SchemeObject> sShapes = scheme.SortShapes;
			int count = sShapes.size();
			for (int i = 0; i < count; ++i) {
				SchemeObject o = sShapes.get(i);
				if (o == null) continue;
				synchronized (o) {
					collectAttributes(o.BG);
				}
			}
			// The count includes the two fixed columns. For example, with NAME and TYPE discovered
			// it writes "Columns 4".
			sbCols.append("Columns ").append(2 + columnsHash.size());
			sbCols.append("\r\n").append(COL_ID_SHAPE).append(" Char(").append(10).append(')');
			sbCols.append("\r\n").append(COL_ID_OBJ).append(" Char(").append(10).append(')');
			for (Map.Entry<String, Integer> entry : columnsHash.entrySet()) {
				sbCols.append("\r\n").append(entry.getKey()).
					append(" Char(").append(entry.getValue()).append(')');
			}
		} else {
			// Nested blocks reach this branch through collectAttributes, which forms a mutual
			// recursion down the block tree.
			if (block.Objects == null || block.Objects.isEmpty()) return;
			// если имеются вложенные графические объекты
			int count = block.Objects.size();
			for (int i = 0; i < count; ++i) {
				collectAttributes(block.Objects.get(i));
			}
		}
	}

	//---------------------------------------------------------------------------
	//  сбор значений атрибутов
	//---------------------------------------------------------------------------
	private void collectAttributes(BaseGraphic bg) {
		// Only blocks matter here. Inserts contribute their attributes, and other blocks are
		// searched for nested inserts.
		if (!(bg instanceof GraphicBlock)) return;
		if (bg instanceof PhxGraphicInsert) {
			PhxGraphicInsert insert = (PhxGraphicInsert)bg;
			final int attCount = insert.Attributes != null ? insert.Attributes.size() : 0;
			for (int i = 0; i < attCount; ++i) {
				AttributeRef att = (AttributeRef)insert.Attributes.get(i);
				// Only invisible attributes become columns. Visible ones are drawn as text by
				// writeAttributeRef instead.
				if (att == null || !att.invisible() || att.StringProps == null || att.StringProps.Caption == null) continue;
				final String attCap = att.StringProps.Caption.trim().toUpperCase();
				if (attCap.isEmpty() || attCap.equals(COL_ID_SHAPE) || attCap.equals(COL_ID_OBJ)) continue;
				final String attValue = getText(att).trim();
				// Empty values never create a column; a caption whose values are always empty gets
				// no column.
				if (attValue.isEmpty()) continue;
				final int attSize = attValue.length();
				// Keeps the widest value per caption. For example, " name " with "abc" and then
				// "abcdef" ends as NAME Char(6).
				if (!columnsHash.containsKey(attCap) || columnsHash.get(attCap) < attSize) {
					columnsHash.put(attCap, attSize);
				}
			}
		} else {
			collectColumns((GraphicBlock)bg);
		}
	}

	//---------------------------------------------------------------------------
	//  получение значений полей атрибутов
	//---------------------------------------------------------------------------
	private String getAttValues(BaseGraphic bg) {
		// Without columns each row carries only the two fixed fields.
		if (columnsHash.isEmpty()) return "";
		if (emptyAttValues.isEmpty()) {
			StringBuilder emptyAttStr = new StringBuilder();
			final int count = columnsHash.size();
			for (int i = 0; i < count; ++i) {
				if (i > 0) emptyAttStr.append(',');
				emptyAttStr.append("\"\"");
			}
			emptyAttValues = emptyAttStr.toString();
		}
		// Anything that is not an insert carries no attributes, so it gets the cached empty row.
		if (!(bg instanceof PhxGraphicInsert)) return emptyAttValues;

		StringBuilder attStr = new StringBuilder();
		PhxGraphicInsert insert = (PhxGraphicInsert) bg;
		int idx = 0;
		// Iterates the unchanged columnsHash, so the fields line up with the header order written
		// by collectColumns.
		for (Map.Entry<String, Integer> entry : columnsHash.entrySet()){
			final int attCount = insert.Attributes != null ? insert.Attributes.size() : 0;
			String attValue = "";
			// Takes the first invisible attribute whose upper-cased caption matches the column.
			// With no match the field is "", so an insert with only NAME=abc yields "abc","" for
			// columns NAME, TYPE.
			for (int i = 0; i < attCount; ++i){
				AttributeRef att = (AttributeRef)insert.Attributes.get(i);
				if (att == null || !att.invisible() || att.StringProps == null || att.StringProps.Caption == null) continue;
				final String attCap = att.StringProps.Caption.trim().toUpperCase();
				if (attCap.isEmpty() || !attCap.equals(entry.getKey())) continue;
				attValue = getText(att).trim();
				break;
			}
			if (idx > 0) attStr.append(',');
			attStr.append('\"').append(attValue).append('\"');
			++idx;
		}
		return attStr.toString();
	}
	
	//---------------------------------------------------------------------------
	//  формирование текста слоев
	//---------------------------------------------------------------------------
	private void writeLayers() {
  List<SchemeObject> sLayers = scheme.SortLayers;
		final int count = sLayers.size();
		// The loop index i is the buffer slot. writeShapes later selects the slot through
		// tmpLayer.SortIndex, so the two must agree.
		for (int i = 0; i < count; ++i) {
   SchemeObject o = sLayers.get(i);
   //--
   if (o == null) {
				Core.logger.info("MifWriter.writeLayers: not found object by index {}. saveToStream(scheme:{}).", i, scheme.getSchemeId());
    continue;
   }
   //--
   synchronized (o) {
    if (o.BG == null) {
					Core.logger.info("MifWriter.writeLayers: object {} not parsed. saveToStream(scheme:{}).", Double.valueOf(o.getID()), scheme.getSchemeId());
     continue;
    }
    assert (o.BG instanceof PhxLayer);
				PhxLayer layer = (PhxLayer)o.BG;
				// Non-exportable layers get no name and no buffers; saveToStream and writeShapes
				// both skip them.
				if (!layer.Exportable) continue;

				// наименование слоя
				layerNames[i] = this.getLayerName(layer);
				sbMifs[i] = new StringBuilder();
				sbMids[i] = new StringBuilder();
				// Selects this layer's buffer so that the following writeLine calls fill its
				// header.
				currentLayerIdx = i;

				//начало формирования файла
				writeLine("Version 650");
				writeLine("Charset \"WindowsCyrillic\"");
				writeLine("Delimiter \",\"");
				StringBuilder boundsStr = new StringBuilder();
				boundsStr.append("CoordSys NonEarth Units \"m\" Bounds (");
				// Y is negated here just as writePoints negates it, so Bounds uses -bottom and
				// -top as the y values.
				boundsStr.append(scheme.getSchemeLeft()).append(", ").append(-scheme.getSchemeBottom()).append(") (");
				boundsStr.append(scheme.getSchemeRight()).append(", ").append(-scheme.getSchemeTop()).append(')');
				writeLine(boundsStr.toString());
				writeLine(sbCols.toString());
				writeLine("Data");
			}
		}
	}

	//---------------------------------------------------------------------------
	//  формирование контейнера
	//---------------------------------------------------------------------------
	private void writeShapes() {
  List<SchemeObject> sShapes = scheme.SortShapes;
		final int shapesCount = sShapes.size();
		// Reset so that no shape is written until its layer has been resolved.
		currentLayerIdx = -1;
		for (int i = 0; i < shapesCount; ++i) {
   SchemeObject o = sShapes.get(i);

   if (o == null) {
				Core.logger.info("MifWriter.writeShapes: not found object by index {}. saveToStream(scheme:{}).", i, scheme.getSchemeId());
    continue;
   }

   synchronized (o) {
				BaseGraphic bg = o.BG;
				if (bg == null) {
					Core.logger.info("MifWriter.writeShapes: object {} not parsed. saveToStream(scheme:{}).", Double.valueOf(o.getID()), scheme.getSchemeId());
     continue;
				}
				// The layer is looked up again only when the shape's LayerID differs from the
				// cached one, so runs of shapes on the same layer reuse it.
				if (engine.tmpLayer == null || engine.tmpLayer.ID != bg.LayerID) {
					engine.setTmpLayer(bg.LayerID);
					currentLayerIdx = (engine.tmpLayer != null) ? engine.tmpLayer.SortIndex : -1;
				}
				// This skip is required: buffers of non-exportable layers were never created, so
				// writing into them would fail.
				if (engine.tmpLayer == null || !engine.tmpLayer.Exportable || currentLayerIdx < 0) {
					continue;
				}
				writeShape(bg, true);
			}
		}
	}

	//---------------------------------------------------------------------------
	//  формирование графического объекта
	//---------------------------------------------------------------------------
	private boolean writeShape(BaseGraphic bg, boolean root) {
		boolean res = false;
		// Saves the transform and angle so that the finally block can restore them; sibling and
		// later shapes must see the parent's state, not this shape's.
		AffineTransform OldGTM = new AffineTransform();
		OldGTM.setTransform(engine.GTM);
		double oldAngle = engine.tmpAngle;;
		if (bg.TransProps != null && bg.TransProps.Angle != 0.0){
			engine.tmpAngle += bg.TransProps.Angle;
		}

		try {
			// The shape's own transform is composed onto the inherited one, so nested shapes
			// accumulate every ancestor transform.
			engine.GTM.concatenate(SchemeEngine.GenTransform(bg));
			if (root) {
				// Only top-level shapes set the object id; nested shapes inherit it for their MID
				// rows.
				currentObjId = scheme.objIDByShapeID(bg.ID);
			}
			if (!insertMode) {
				// Inside an insert the row computed for the insert itself is kept for all of its
				// contents.
				currentAttValues = this.getAttValues(bg);
			}
  	
			// Inserts are tested before plain blocks because the chain takes the first match. An
			// unmatched type leaves res false, so no MID row is written.
			if (bg instanceof PhxGraphicInsert){
				res = writeInsert((PhxGraphicInsert)bg);
			} else if (bg instanceof GraphicBlock){
				res = writeBlock((GraphicBlock)bg);
			} else if (bg instanceof Polygon){
				res = writePolygon((Polygon)bg);
			} else if (bg instanceof Region){
				res = writeRegion((Region)bg);
			} else if (bg instanceof Spline){
				res = writeSpline((Spline)bg);
			} else if (bg instanceof Polyline){
				res = writePolyline((Polyline)bg);
			} else if (bg instanceof Pie){
				res = writePie((Pie)bg);
			} else if (bg instanceof Ellipse){
				res = writeEllipse((Ellipse)bg);
			} else if (bg instanceof AttributeDef){
				res = writeAttributeDef((AttributeDef)bg);
			} else if (bg instanceof AttributeRef){
				res = writeAttributeRef((AttributeRef)bg);
			} else if (bg instanceof Paragraph){
				res = writeParagraph((Paragraph)bg);
			} else if (bg instanceof Image){
				res = writeImage((Image)bg);
			} else if (bg instanceof Rectangle){
				res = writeRectangle((Rectangle)bg);
			}	
			// Blocks get no row of their own; each primitive written inside them adds its own row,
			// which keeps MIF objects and MID rows paired.
			if (res && !(bg instanceof GraphicBlock)) {
				writeMidLine(bg.ID);
			}
		} finally {
			engine.GTM.setTransform(OldGTM);
			engine.tmpAngle = oldAngle;
		}
		return res;
	}

	//---------------------------------------------------------------------------
	//  полилиния
	//---------------------------------------------------------------------------
	private boolean writePolyline(Polyline bg){
		// Points is an interleaved x,y array; fewer than two points writes nothing and returns
		// false, so no MID row follows.
		final int pCount = (bg.Points != null)? bg.Points.length / 2 : 0;
		if (pCount < 2) return false;
		double[] pts = engine.MulPoints(bg.Points);
		//при использовании (тип отображения) не выводится стиль линии
		int pPattern = (insertMode && bg.PenPattern == -1) ? 0 : bg.PenPattern;
		// When not in insert mode, a positive PrimID from the engine forces pattern 0.
		boolean isSpec = !insertMode && engine.getActualPrimID(pPattern, bg.PrimID) > 0.0;
		pPattern = isSpec ? 0 : engine.getActualPenPattern(pPattern);
		writePoly(bg, pts, 0, pCount, pPattern);
		return true;
	}

	//---------------------------------------------------------------------------
	//  полилиния с учетом стиля линии
	//---------------------------------------------------------------------------
	private boolean writePoly(BaseShape bg, double[] pts, int index, int count, int pPattern){
		Color pColor = engine.getActualPColor(bg.pColor);
		double lWidth = engine.getActualLWidth(bg.lWidth);

		// Writes the PLINE header with the point count, then the points, then a pen line; no brush
		// is written for a polyline.
		writeLine("PLINE "+count);
		writePoints(pts, index, count);
		writePen(lWidth, pPattern, pColor);
		return true;
	}

	//---------------------------------------------------------------------------
	//  полилиния (без учета стиля линии)
	//---------------------------------------------------------------------------
	private boolean writePoly(BaseShape bg, double[] pts, int index, int count){
		// Uses the shape's own resolved pen pattern, unlike the overload that takes an explicit
		// pattern.
		return writePoly(bg, pts, index, count, engine.getActualPenPattern(bg.PenPattern));
	}

	//---------------------------------------------------------------------------
	//  сплайн
	//---------------------------------------------------------------------------
	private boolean writeSpline(Spline bg){
		// The spline is sampled by calcPoints and written as an ordinary polyline.
		double[] points = bg.calcPoints();
		final int pCount = (points != null)? points.length / 2 : 0;
		if (pCount < 2) return false;
		double[] pts = engine.MulPoints(points);
		writePoly(bg, pts, 0, pCount);
		return true;
	}

	//---------------------------------------------------------------------------
	//  многоугольник
	//---------------------------------------------------------------------------
	private boolean writePolygon(Polygon bg){
		return writeAsPolygon(bg, engine.MulPoints(bg.Points), bg.Counts);
	}

	//---------------------------------------------------------------------------
	//  внутренняя функция MapInfo: Polygon + Rectangle
	//---------------------------------------------------------------------------
	private boolean writeAsPolygon(BaseShape bg, double[] pts, int[] counts){
		// A single section, when counts is null or has one entry, takes all points and ignores
		// counts[0].
		final int pCount = (pts != null)? pts.length / 2 : 0;
		if (pCount < 2) return false;
		final int sectCount = (counts != null)? counts.length : 1;
		int vCount = pCount;
		int counter = 0;
		writeLine("REGION "+sectCount);
		for (int i = 0; i < sectCount; ++i) {
			if (sectCount > 1) {
				// Section sizes are capped at the points that remain. For example, with 10 points
				// and counts {4,4,4} the sections written are 4, 4 and 2.
				vCount = (counter + counts[i] <= pCount)? counts[i] : pCount - counter;
			}
			writeLine(Integer.toString(vCount));
			writePoints(pts, counter, vCount);
			counter += vCount;
		}
		writeStyle(bg);

		return true;
	}

	//---------------------------------------------------------------------------
	//  область
	//---------------------------------------------------------------------------
	private boolean writeRegion(Region bg) {
		final int sectCount = (bg.Counts != null)? bg.Counts.length : 1;
		int validCount = 0;
		for (int i = 0; i < sectCount; ++i) {
			double[] p = bg.calcPoints(i);
			if (p != null && p.length / 2 >= 2) ++validCount;
		}
		// Returning false here avoids an empty REGION and its MID row.
		if (validCount == 0) return false;
		writeLine("REGION "+validCount);

		for (int i = 0; i < sectCount; ++i) {
			// Sections with fewer than 2 points are skipped, and the "REGION n" header above
			// counts only the written ones.
			double[] points = bg.calcPoints(i);
			final int pCount = (points != null)? points.length / 2 : 0;
			if (pCount < 2) continue;
			double[] pts = engine.MulPoints(points);
			writeLine(Integer.toString(pCount));
			writePoints(pts, 0, pCount);
		}
		writeStyle(bg);

		return true;
	}

	//---------------------------------------------------------------------------
	//  прямоугольник
	//---------------------------------------------------------------------------
	private boolean writeRectangle(Rectangle bg){
		// The four corners are transformed as 8 interleaved values; the RECT form uses corner 0
		// and the x of corner 1 with the y of corner 2.
		double[] points = bg.getRectPoints();
		double[] pts = engine.MulPoints(points);
		// When checkRect rejects the transformed corners, all four are written as a one-section
		// REGION instead.
		if (SchemeEngine.checkRect(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5], pts[6], pts[7])) {
			StringBuilder line = new StringBuilder();
			line .append("RECT ").append(pts[0]);
			line .append(' ').append(-pts[1]);
			line .append(' ').append(pts[2]);
			line .append(' ').append(-pts[5]);
			writeLine(line.toString());
			writeStyle(bg);
		} else {
			return writeAsPolygon(bg, pts, null);
		}
		return true;
	}

	//---------------------------------------------------------------------------
	//  изображение
	//---------------------------------------------------------------------------
	private boolean writeImage(Image bg){
		// Images are exported only as their rectangle outline with the shape's style.
		return writeRectangle(bg);
	}

	//---------------------------------------------------------------------------
	//  эллипс
	//---------------------------------------------------------------------------
	private boolean writeEllipse(Ellipse bg){
		double[] points = bg.getRectPoints();
		double[] pts = engine.MulPoints(points);
		if (SchemeEngine.checkRect(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5], pts[6], pts[7])) {
			StringBuilder line = new StringBuilder();
			line .append("ELLIPSE ").append(pts[0]);
			line .append(' ').append(-pts[1]);
			line .append(' ').append(pts[2]);
			line .append(' ').append(-pts[5]);
			writeLine(line.toString());
			writeStyle(bg);
		} else {
			// The fallback builds an outline from the sides and Slices, transforms it and writes
			// it as a region.
			points = SchemeEngine.SidesToEllipse(bg.SideX, bg.SideY, bg.Slices);
			pts = engine.MulPoints(points);
			return writeAsPolygon(bg, pts, null);
		}
		return true;
	}

	//---------------------------------------------------------------------------
	//  сегмент эллипса
	//---------------------------------------------------------------------------
	private boolean writePie(Pie bg){
		byte pieType = bg.PieType;
		// Radians are converted to degrees with the direction reversed to match the Y flip, which
		// makes the end angle the arc's start. For example, PI/2 becomes 270.
		double startAngle = 360.0 - 180.0 * bg.StartAngle / Math.PI;
		double endAngle = 360.0 - 180.0 * bg.EndAngle / Math.PI;
		//--
		double[] points = bg.getRectPoints();
		double[] pts = engine.MulPoints(points);
		//--
		if (pieType == 0 && SchemeEngine.checkRect(pts[0], pts[1], pts[2], pts[3], pts[4], pts[5], pts[6], pts[7])) {
			StringBuilder line = new StringBuilder();
			line.append("ARC ").append(pts[0]);
			line.append(' ').append(-pts[1]);
			line.append(' ').append(pts[2]);
			line.append(' ').append(-pts[5]);
			writeLine(line.toString());
			//--
			StringBuilder strAngle = new StringBuilder();
			strAngle.append(endAngle).append(' ').append(startAngle);
			writeLine(strAngle.toString());
			//--
			writePenStyle(bg);
		} else {
			double sideX = Math.abs(bg.SideX), sideY = Math.abs(bg.SideY);
			// Slices + 1 is passed to SidesToPie, whose points are then flipped in Y before the
			// transform is applied.
			points = SchemeEngine.SidesToPie(sideX, sideY, bg.Slices + 1, pieType, bg.StartAngle, bg.EndAngle);
			//отраженная круговая дуга (в логических единицах)
			final int pCount = points.length / 2;
			for (int i = 0; i < pCount; ++i) {
				int idx = 2 * i + 1;
				points[idx] = -points[idx];
			}
			pts = engine.MulPoints(points);
			// pieType 0 stays an open polyline; any other type is closed as a region.
			if (pieType == 0) {
				return writePoly(bg, pts, 0, pCount);
			} else {
				return writeAsPolygon(bg, pts, null);
			}
		}
		return true;
	}

	//---------------------------------------------------------------------------
	//  связка строк текста
	//---------------------------------------------------------------------------
	private boolean writeParagraph(Paragraph bg){
		// Empty text writes nothing and returns false, so no MID row is added.
		if (bg.Lines == null || bg.Lines.isEmpty()) return false;
		//связка строк текста через "\n"
		String text = this.getText(bg);
		if (text.isEmpty()) return false;
		StringBuilder textStr = new StringBuilder();
		textStr.append("TEXT \"").append(text).append('\"');
		writeLine(textStr.toString());
		//--
		double w = Math.abs(bg.SideX);
		double h = Math.abs(bg.SideY);
		// The text box's top-left corner is (-w/2, -h/2) in local units. For w=10 and h=4 that is
		// (-5,-2), transformed, and the box then extends by w and h in output units.
		double xl = -0.5 * w;
		double yt = -0.5 * h;
		double[] points = new double[2];
		points[0] = xl;
		points[1] = yt;
		double[] pts = engine.MulPoints(points);
		//прямоугольник (местоположение текста)
		StringBuilder boundsStr = new StringBuilder();
		boundsStr.append(pts[0]);
		boundsStr.append(' ').append(-pts[1]);
		boundsStr.append(' ').append(pts[0] + w);
		boundsStr.append(' ').append(-pts[1] - h);
		writeLine(boundsStr.toString());
		//стиль первой строки
		RectTextLine line = (RectTextLine)bg.Lines.get(0);

		String fontName = (line.FontName != null && !line.FontName.isEmpty())?
			line.FontName.trim() :
			"Arial";
		Color fontColor = engine.getActualFontColor(line.FontColor);

		StringBuilder fontStr = new StringBuilder();
		fontStr.append("FONT (\"").append(fontName);
		fontStr.append("\",").append(line.FontStyle);
		fontStr.append(',').append(line.FontSize > 0 ? line.FontSize : 0);
		fontStr.append(',').append(getColor(fontColor)).append(')');
		writeLine(fontStr.toString());

		// Align 1 writes Right and 2 writes Center; any other value adds no Justify line.
		if (bg.Align == 1) {
			writeLine(" Justify Right");
		} else if(bg.Align == 2) {
			writeLine(" Justify Center");
		}
		// The accumulated angle is written reversed to suit the Y flip; for example, tmpAngle 90
		// gives "Angle 270.0".
		if (engine.tmpAngle != 0.0)
			writeLine("Angle "+ Double.toString(360.0 - engine.tmpAngle));
		return true;
	}

	//---------------------------------------------------------------------------
	//  полный текст абзаца
	//---------------------------------------------------------------------------
	private String getText(Paragraph bg) {
		if (bg.Lines == null || bg.Lines.isEmpty()) return "";
		final int count = bg.Lines.size();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < count; ++i) {
			// Lines are joined by the two characters backslash and n. Quotes are doubled so the
			// text can sit inside "...". For example, lines A "B" and C give A ""B""\nC.
			if (i > 0) text.append("\\n");
			RectTextLine line = (RectTextLine)bg.Lines.get(i);
			text.append(line.Text != null ? line.Text : "");
		}
		return text.toString().replace("\"", "\"\"");
	}
	
	//---------------------------------------------------------------------------
	//  описание атрибута
	//---------------------------------------------------------------------------
	private boolean writeAttributeDef(AttributeDef bg){
		// Invisible attributes produce no text here; they are exported as MID columns instead.
		if (bg.invisible()) return false;
		return writeParagraph(bg);
	}

	//---------------------------------------------------------------------------
	//  отсылка к атрибуту
	//---------------------------------------------------------------------------
	private boolean writeAttributeRef(AttributeRef bg){
		if (bg.invisible()) return false;
		return writeParagraph(bg);
	}

	//---------------------------------------------------------------------------
	//  блок
	//---------------------------------------------------------------------------
	private boolean writeBlock(GraphicBlock block){
		if (block.Objects == null || block.Objects.isEmpty()) return false;
		boolean res = false;
		final int count = block.Objects.size();
		for (int i = 0; i < count; i++) {
			BaseGraphic bg = block.Objects.get(i);
			// Attribute children are skipped here: the insert writes its own visible attribute
			// refs, and invisible ones go to the MID row.
			if (bg == null || bg instanceof Attribute) continue;
			// The result is true if any child was written, which tells the caller that output was
			// produced.
			if (writeShape(bg, false)) res =true;
		}
		return res;
	}
	
	//---------------------------------------------------------------------------
	//  вставленный графический объект
	//---------------------------------------------------------------------------
	private boolean writeInsert(PhxGraphicInsert insert){
		// Looks the primitive up by SourceID and LibID first, then by SourceID alone.
		Primitive prim = scheme.primById(insert.SourceID, insert.LibID);
		if (prim == null) prim = scheme.primById(insert.SourceID);
		if (prim == null || prim.BG == null) return false;
		GraphicBlock block = (GraphicBlock)prim.BG;
		if (block == null || block.Objects == null || block.Objects.isEmpty()) return false;
		boolean res = false;
		// The flag is restored in finally so later shapes are not written in insert mode after an
		// exception.
		final boolean oldInsertMode = insertMode;
		insertMode = true;
		try {
			res = writeBlock(block);

			//формирование графики всех отображаемых атрибутов
			final int attCount = insert.Attributes != null ? insert.Attributes.size() : 0;
			for (int i = 0; i < attCount; ++i){
				AttributeRef att = (AttributeRef)insert.Attributes.get(i);
				if (att == null || att.invisible()) continue;
				// Each visible attribute is written through writeShape, so its own transform
				// composes with the insert's.
				if (writeShape(att, false)) res = true;
			}
		} finally {
			insertMode = oldInsertMode;
		}

		return res;
	}
}
