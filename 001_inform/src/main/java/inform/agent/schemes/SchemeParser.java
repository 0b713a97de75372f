/*
 * Turns the raw parameter bytes of scheme objects into parsed graphics and scheme-wide settings.
 * ParseProps walks every non-deleted scheme object while holding that object's lock and passes it
 * to ParseObject. For a graphic type, ParseObject builds a BaseGraphic through createObject and
 * lets it Parse itself with this parser. For other types it updates the scheme's background color,
 * page layout, primitive libraries, data bindings, library keep settings or pages. tmpGTM is a
 * working transform shared with those Parse calls and is reset to identity at the start of
 * ParseProps.
 */
package inform.agent.schemes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.NumberConverter;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.NodeType;
import inform.agent.db.connect.ConnectionManager;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.mtd.nodes.Node;
import inform.agent.scripts.SSContext;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;

public class SchemeParser {

	public SchemeParser(){

	}

  public void ParseProps(SSContext ssContext, ConnectionManager dbMgr, Scheme s) throws IOException, TaggedReaderException, InformException, SQLException{
    // Reset first so a transform left by an earlier parse does not leak into this one.
    tmpGTM.setToIdentity();
		int BGCount = 0;
    int BGParseCount = 0;
    long t1 = System.currentTimeMillis();

		for (Iterator it = s.schemeObjects.iterator(); it.hasNext();) {
			SchemeObject i = (SchemeObject)it.next();
      // Each object is locked while ParseObject reads and writes its BG and BGChanged fields.
      synchronized (i) {
        if (!i.isDeleted()) {
          // BGCount counts every live graphic object and BGParseCount only those re-parsed, so 10
          // shapes with 2 changed log "2 из 10".
          if (SchemeObjectsTypes.ObjTypeIsBG(i.getType())) BGCount++;
          if (ParseObject(ssContext, dbMgr, i, s)) BGParseCount++;
        }
      }
		}

    if(BGParseCount > 0){
      // Clearing the flag makes the scheme recompute its bounds after any shape was rebuilt.
      s.BoundsCalculated = false;
      long t2 = System.currentTimeMillis();
      Core.logger.info("Парсинг фигур ({} из {}) схемы {}: {}ms", BGParseCount, BGCount, NumberConverter.doubleToString(s.getSchemeId()), t2 - t1);
    }
	}

	private boolean ParseObject(SSContext ssContext, ConnectionManager dbMgr, SchemeObject Obj, Scheme s ) throws IOException, TaggedReaderException, InformException, SQLException{
    boolean res = false;

		if (Obj != null){
			byte[] Data = Obj.getParams();
			if (Data != null && Data.length > 0){
				int ObjType = Obj.getType();
        // A graphic is rebuilt only when it has never been parsed or is flagged as changed;
        // unchanged objects keep their existing BG.
        if (SchemeObjectsTypes.ObjTypeIsBG(ObjType) && (Obj.BG == null || Obj.BGChanged)){
          TaggedReader reader = new TaggedReader(Data);

          BaseGraphic BG = createObject(ObjType);
					if (BG != null){
            BG.Parse(this, reader);
            Obj.BG = BG;
            res = true;
          }
          // The flag is cleared even when createObject returns null for an unsupported type, so
          // such an object keeps its old BG and is not retried until flagged again.
          Obj.BGChanged = false;
				} else {

					switch (ObjType) {

						case SchemeObjectsTypes.TYPE_OBJ_PROP_COLOR:
							// The first four bytes, read as a little-endian int, hold the color;
							// see ParseColor.
							s.BkColor = ParseColor(LittleEndian.getInt(Data, 0));
							break;

            case SchemeObjectsTypes.TYPE_OBJ_PROP_PAGE_LAYOUT:
              TaggedReader plReader = new TaggedReader(Data);
              SchemePageLayout pl = s.getPageLayout();
              pl.load(plReader);
              break;

						case SchemeObjectsTypes.TYPE_OBJ_NODE_LIBRARY_PRIMITIVES:
							double dbl = LittleEndian.getDouble(Data, 0);
							// An id of 0 is skipped, and a library already in PrimLibraries is not
							// parsed again, so duplicate objects load it once.
							if (dbl != 0 && s.PrimLibraries.get(dbl) == null){
								PrimLibrary PrimLib = new PrimLibrary(dbl);
								PrimLib.Parse(ssContext, dbMgr, this, s);
								s.PrimLibraries.add(PrimLib);
							}
							break;

						case SchemeObjectsTypes.TYPE_OBJ_NODE_SCHEME_DATABIND:

							double dbl1 = LittleEndian.getDouble(Data, 0);
							// Binding nodes follow the same rule as libraries: a zero id is
							// skipped and a repeated id is parsed only once.
							if (dbl1 != 0 && s.BindingNodes.get(dbl1) == null) {
								BindingNode Binding = new BindingNode(dbl1);
								Binding.Parse(ssContext, dbMgr, s.getSchemeId());
								s.BindingNodes.add(Binding);
							}
							break;

            case SchemeObjectsTypes.TYPE_OBJ_PROP_LIB_SELECTION:
              s.setLibKeepSettings(parseKeepSettings(Data));
              break;

            case SchemeObjectsTypes.TYPE_OBJ_PAGE:
              parsePage(s, Obj.getID(), Obj.getOrder(), Data);
              break;

            default:
							
					}
					
				}
			}
		}
    return res;
	}
	
	/**
	 * Only the codes listed here get an instance; any other graphic code, such as 203 or 208, is
	 * logged and returns null, which ParseObject treats as nothing to parse.
	 */
	public BaseGraphic createObject(int Type){
		switch (Type) {
		case SchemeObjectsTypes.TYPE_OBJ_GR_GRAPHICBLOCK: return new GraphicBlock();
		case SchemeObjectsTypes.TYPE_OBJ_GR_PHXLAYER: return new PhxLayer();
		case SchemeObjectsTypes.TYPE_OBJ_GR_PHXGRAPHICINSERT: return new PhxGraphicInsert();

		case SchemeObjectsTypes.TYPE_OBJ_GR_POLYLINE: return new Polyline();
		case SchemeObjectsTypes.TYPE_OBJ_GR_POLYGON: return new Polygon();
		case SchemeObjectsTypes.TYPE_OBJ_GR_SPLINE: return new Spline();
		case SchemeObjectsTypes.TYPE_OBJ_GR_REGION: return new Region();
		case SchemeObjectsTypes.TYPE_OBJ_GR_RECTANGLE: return new Rectangle();
		case SchemeObjectsTypes.TYPE_OBJ_GR_DIM: return new Dimension();
		case SchemeObjectsTypes.TYPE_OBJ_GR_ELLIPSE: return new Ellipse();
		case SchemeObjectsTypes.TYPE_OBJ_GR_PIE: return new Pie();
		case SchemeObjectsTypes.TYPE_OBJ_GR_IMAGE: return new Image();
		case SchemeObjectsTypes.TYPE_OBJ_GR_PHXIMAGE: return new PhxImage();

		case SchemeObjectsTypes.TYPE_OBJ_GR_RECTTEXTLINE: return new RectTextLine();
		case SchemeObjectsTypes.TYPE_OBJ_GR_PARAGRAPH: return new Paragraph();
		case SchemeObjectsTypes.TYPE_OBJ_GR_ATTRIBUTEDEF: return new AttributeDef();
		case SchemeObjectsTypes.TYPE_OBJ_GR_ATTRIBUTEREF: return new AttributeRef();

		default:
      Core.logger.info("Создание графического объекта: неподдерживаемый тип " + Type);//будем выводить в лог информацию о не распознанных объектах
      return null;
		}
	}

	private void parsePage(Scheme s, double id, int order, byte[] data) throws IOException{
    int TAG_SCHEME_PAGE_CAPTION = 1;

    // An existing page gets its order updated and keeps its caption unless the data holds a new
    // caption tag.
    SchemePage page = s.Pages.get(id);

    if(page == null) {
      page = new SchemePage(id, order);
      s.Pages.add(page);
    } else {
      page.setOrder(order);
    }

    TaggedReader pageReader = new TaggedReader(data);

    // Reading stops at the first caption tag or at tag 0.
    while (pageReader.getNextTag() != 0) {
      if(pageReader.getCurrentTag() == TAG_SCHEME_PAGE_CAPTION){
        page.setCaption(pageReader.getString());
        break;
      }
    }
  }

  public static boolean isGZip(byte[] data){
		// Checks for the two-byte gzip magic header 0x1F 0x8B; arrays shorter than two bytes give
		// false.
		return data.length > 1 && data[0] == 0x1F && data[1] == (byte)0x8B;
	}

  public static Color ParseColor(int c){
    // The low byte is red, the next green, the next blue: 0x00FF8040 gives red 64, green 128, blue
    // 255. The single value 536870911 yields null.
    if (c != 536870911) return new Color(c & 255, (c >> 8) & 255, (c >> 16) & 255);
    else return null;
  }

  /**
   * Returns null when tag 151 is absent or 0, when the node is missing or not of type
   * SCHEME_KEEP_SETTINGS, or when it has no real node; if the tag repeats, the last value wins.
   */
  public static SchemeKeepSettings parseKeepSettings(byte[] data) throws IOException {
    double keepSettingsId = 0;

    TaggedReader reader = new TaggedReader(data);
		while (reader.getNextTag() != 0) {
			switch (reader.getCurrentTag()) {
        case 151: //идентификатор узла настроек хранения
          keepSettingsId = reader.getDouble();
          break;
      }
    }

    if(keepSettingsId == 0) return null;

    Node node = MtdEngine.getNode(keepSettingsId);
    if (node != null && node.getType() == NodeType.SCHEME_KEEP_SETTINGS) {
      BasicNode n = node.getRealNode();
      if(n == null) return null;
      byte[] nodeContent = n.getContent();

      return new SchemeKeepSettings(new TaggedReader(nodeContent));
    }

    return null;
  }

  /**
   * Working transform shared with BaseGraphic.Parse calls through this parser; ParseProps resets
   * it before each pass.
   */
  public AffineTransform tmpGTM = new AffineTransform();
}
