/*
 * Defines integer type codes for everything stored in a scheme, in three bands, and static
 * predicates that classify a code by band. Negative codes are scheme-wide properties, 101 to 116
 * are meta-objects, and 201 to 231 are graphic objects. ObjTypeIsBG tests the graphic band.
 * ObjTypeIsLayer picks out the four layer codes, and ObjTypeIsShape combines the two to keep
 * graphic codes that are not layers. The parser uses ObjTypeIsBG to decide whether an object's
 * bytes become a BaseGraphic or update a scheme setting, so codes must stay inside their band.
 */
package inform.agent.schemes;

public class SchemeObjectsTypes {
  //свойства схемы
  public static final int TYPE_OBJ_PROP_HIT_PRECISION = -1;
  /**
   * Property codes run consecutively from -1 down to -34; ObjTypeIsProp accepts any negative
   * value, so a new property code only has to stay below zero.
   */
  public static final int TYPE_OBJ_PROP_GRID_STEP_X = -2;
  public static final int TYPE_OBJ_PROP_GRID_STEP_Y = -3;
  public static final int TYPE_OBJ_PROP_MAP_GRID_STEP_X = -4;
  public static final int TYPE_OBJ_PROP_MAP_GRID_STEP_Y = -5;
  public static final int TYPE_OBJ_PROP_MAIN_RENDERING_PART = -6;
  public static final int TYPE_OBJ_PROP_ZOOMING_STEP = -7;
  public static final int TYPE_OBJ_PROP_SNAP_TO_GRID = -8;
  public static final int TYPE_OBJ_PROP_SNAP_TO_MAP_GRID = -9;
  public static final int TYPE_OBJ_PROP_SNAP_TO_NEAREST = -10;
  public static final int TYPE_OBJ_PROP_SHOW_GRID = -11;
  public static final int TYPE_OBJ_PROP_SHOW_MAP_GRID = -12;
  public static final int TYPE_OBJ_PROP_SHOW_PRIM_INS_DIALOG = -13;
  public static final int TYPE_OBJ_PROP_UNDO_REDO_DEEPNES = -14;
  public static final int TYPE_OBJ_PROP_ZOOM_SENSIVITY = -15;
  public static final int TYPE_OBJ_PROP_COLOR = -16;
  public static final int TYPE_OBJ_PROP_SIMPLE_PASTE = -17;
  public static final int TYPE_OBJ_PROP_DRAW_ARROWS = -18;
  public static final int TYPE_OBJ_PROP_REPER_PRIM = -19;
  public static final int TYPE_OBJ_CONF_VIEW_FORM = -20;
  public static final int TYPE_OBJ_PROP_PRIM_INS_FLAGS = -21;
  public static final int TYPE_OBJ_PROP_ALIGN = -22;
  public static final int TYPE_OBJ_PROP_UNITS = -23;
  public static final int TYPE_OBJ_SCHEME_SCRIPT_TEXT = -24;
  public static final int TYPE_OBJ_SCHEME_TRANSPARENT_SELECTION = -25;
  public static final int TYPE_OBJ_SCHEME_SOLVE_CONFLICTS = -26;
  public static final int TYPE_OBJ_PROP_INS_METHOD = -27;
  public static final int TYPE_OBJ_PROP_ACL = -28;
  public static final int TYPE_OBJ_PROP_LIB_SELECTION = -29;
  public static final int TYPE_OBJ_PROP_DIM_STYLE = -30;
  public static final int TYPE_OBJ_PROP_NEED_BLINK = -31;
  public static final int TYPE_OBJ_PROP_SHOW_SHAPE_HINT = -32;
  public static final int TYPE_OBJ_PROP_SNAP_POINTS = -33;
  public static final int TYPE_OBJ_PROP_PAGE_LAYOUT = -34;

  //мета-объекты
  public static final int TYPE_OBJ_PROP_HYPERLINKPATH = 101;

  /**
   * Meta codes continue from 101; ObjTypeIsMeta checks the inclusive range 101 to
   * TYPE_OBJ_DIM_STYLE (115).
   */
  public static final int TYPE_OBJ_NONVISUAL_COMPONENT = 102;
  public static final int TYPE_OBJ_PRINT_PROP = 103;
  public static final int TYPE_OBJ_NODE_LIBRARY_PRIMITIVES = 104;
  public static final int TYPE_OBJ_NODE_LIBRARY_STYLES = 105;
  public static final int TYPE_OBJ_NODE_SCHEME_DATABIND = 106;
  public static final int TYPE_OBJ_NODE_FIND = 107;
  public static final int TYPE_OBJ_NODE_TOPOLOGY = 108;
  public static final int TYPE_OBJ_NODE_LAYER = 109;
  public static final int TYPE_OBJ_NODE_PICTURE = 110;

  public static final int TYPE_OBJ_LAYER_ACL = 111;
  public static final int TYPE_OBJ_NET = 112;

  public static final int TYPE_OBJ_LAYERS_CONFIG  = 113;
  public static final int TYPE_OBJ_SCH_LAYER = 114;
  public static final int TYPE_OBJ_DIM_STYLE = 115;

  /**
   * At 116 this code lies above TYPE_OBJ_DIM_STYLE, so ObjTypeIsMeta returns false for it.
   */
  public static final int TYPE_OBJ_PAGE = 116;

  //графические объекты
  public static final int TYPE_OBJ_GR_BASEGRAPHIC = 201;
  
  /**
   * Graphic codes are contiguous from 201 to 231, and ObjTypeIsBG relies on FIRST_SHAPE and
   * LAST_SHAPE bracketing all of them.
   */
  public static final int TYPE_OBJ_GR_GRAPHICBLOCK = 202;
  public static final int TYPE_OBJ_GR_LAYER = 203;
  public static final int TYPE_OBJ_GR_PHXLAYER = 204;
  public static final int TYPE_OBJ_GR_TPLLAYER = 205;
  public static final int TYPE_OBJ_GR_GRAPHICINSERT = 206;
  public static final int TYPE_OBJ_GR_PHXGRAPHICINSERT = 207;
  public static final int TYPE_OBJ_GR_SIGN = 208;
  
  public static final int TYPE_OBJ_GR_BASESHAPE = 209;
  
  public static final int TYPE_OBJ_GR_POLYLINE = 210;
  public static final int TYPE_OBJ_GR_POLYGON = 211;
  public static final int TYPE_OBJ_GR_SPLINE = 212;
  public static final int TYPE_OBJ_GR_REGION = 213;
  public static final int TYPE_OBJ_GR_RECTANGLE = 214;
  public static final int TYPE_OBJ_GR_ELLIPSE = 215;
  public static final int TYPE_OBJ_GR_PIE = 216;
  public static final int TYPE_OBJ_GR_IMAGE = 217;
  public static final int TYPE_OBJ_GR_PHXIMAGE = 218;
  public static final int TYPE_OBJ_GR_VGPOINT = 219;

  public static final int TYPE_OBJ_GR_TEXTLINE = 220;
  public static final int TYPE_OBJ_GR_TEXTPOINT = 221;
  public static final int TYPE_OBJ_GR_RECTTEXTLINE = 222;
  public static final int TYPE_OBJ_GR_PARAGRAPH = 223;
  public static final int TYPE_OBJ_GR_ATTRIBUTE = 224;
  public static final int TYPE_OBJ_GR_ATTRIBUTEDEF = 225;
  public static final int TYPE_OBJ_GR_ATTRIBUTEREF = 226;
  public static final int TYPE_OBJ_GR_EXTERNALRECTANGLE = 227;
  public static final int TYPE_OBJ_GR_EXTERNALPOLY = 228;
  public static final int TYPE_OBJ_GR_EXTERNALBLOCK = 229;
  public static final int TYPE_OBJ_GR_SCHLAYER = 230;
  public static final int TYPE_OBJ_GR_DIM = 231;
  
  /**
   * A graphic code added after 231 is rejected by ObjTypeIsBG unless LAST_SHAPE is raised with it.
   */
  public static final int FIRST_SHAPE = 201;
  public static final int LAST_SHAPE = 231;
  
  /**
   * True for any code from 201 to 231 inclusive, layers included: 203 gives true, while 200 and
   * 232 give false.
   */
  public static boolean ObjTypeIsBG(int ObjType){
    if (ObjType >= FIRST_SHAPE && ObjType <= LAST_SHAPE) return true;
    else return false;
  }

  /**
   * The layer codes are exactly 203, 204, 205 and 230; the last one sits at the end of the graphic
   * band rather than beside the others.
   */
  public static boolean ObjTypeIsLayer(int ObjType){
    return (ObjType == TYPE_OBJ_GR_LAYER
            || ObjType == TYPE_OBJ_GR_PHXLAYER
            || ObjType == TYPE_OBJ_GR_TPLLAYER
            || ObjType == TYPE_OBJ_GR_SCHLAYER);
  }

  /**
   * 210 (polyline) gives true; 230 lies in the graphic band but is a layer, so it gives false.
   */
  public static boolean ObjTypeIsShape(int ObjType){
    return ObjTypeIsBG(ObjType) && !ObjTypeIsLayer(ObjType);
  }

  /**
   * Only these four codes count as text; TYPE_OBJ_GR_TEXTLINE (220), TYPE_OBJ_GR_TEXTPOINT (221)
   * and TYPE_OBJ_GR_ATTRIBUTE (224) return false.
   */
  public static boolean ObjTypeIsText(int ObjType){
    return ( ObjType == TYPE_OBJ_GR_PARAGRAPH
             || ObjType == TYPE_OBJ_GR_ATTRIBUTEDEF
             || ObjType == TYPE_OBJ_GR_ATTRIBUTEREF
             || ObjType == TYPE_OBJ_GR_RECTTEXTLINE
           );
  }

  /**
   * Inclusive on both ends, so 101 and 115 both give true.
   */
  public static boolean ObjTypeIsMeta(int ObjType){
    return (ObjType >= TYPE_OBJ_PROP_HYPERLINKPATH && ObjType <= TYPE_OBJ_DIM_STYLE);
  }

  /**
   * Zero and every positive code give false.
   */
  public static boolean ObjTypeIsProp(int ObjType){
    return ObjType < 0;
  }

}
