package inform.agent.schemes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipOutputStream;

public class VsdxWriter {





	private ZipOutputStream _zipOutputStream = null;

    private double _schemeScale = 1.0;

    private static final double MIN_WIDTH_HEIGHT = 0.00001;

	private double _pageScale = 0.03937007874015748;
	private double _pageWidth = 8.26771653543307;
	private double _pageHeight	= 11.69291338582677;
	private double _viewCenterX = 4.1207350731691;
	private double _viewCenterY = 5.8442697003757;

	private int _fillGradientDir = 0;
	private double _fillGradientAngle = 0.0;

	private boolean _useMasterPart = false;

	private boolean _usePageMasterDefMode = false;

	private int _shapeCount = 5;
	private int _pageMasterDefID = 0;

	PhxGraphicInsert _curInsert = null;

	GraphicBlock _primBlock = null;

	private int _pageLayerIndex = 0;

	private double _currentPageId = 0.0;

	private String _printSettingsStr = "";

	private String _pinXStrDef = "";
	private String _pinYStrDef = "";

    private final StringBuilder _docPropsCustomTemplate = new StringBuilder();
    private final StringBuilder _docPropsCoreTemplate = new StringBuilder();
    private final StringBuilder _docPropsAppTemplate = new StringBuilder();
    private final StringBuilder _contentTypesTemplate = new StringBuilder();
    private final StringBuilder _relsRelsTemplate = new StringBuilder();
    private final StringBuilder _visioWindowsTemplate = new StringBuilder();
    private final StringBuilder _visioDocumentTemplate = new StringBuilder();
    private final StringBuilder _visioRelsDocumentXmlRelsTemplate = new StringBuilder();
    private final StringBuilder _visioMastersMastersTemplate = new StringBuilder();
    private final StringBuilder _visioMastersMasterTemplate = new StringBuilder();
    private final StringBuilder _visioPagesPageTemplate = new StringBuilder();
    private final StringBuilder _visioMastersRelsMastersXmlRelsTemplate = new StringBuilder();

	private StringBuilder _contentTypeMastersPart = new StringBuilder();
	private StringBuilder _contentTypePagePart = new StringBuilder();
	private StringBuilder _visioPagesPagesPart = new StringBuilder();
	private StringBuilder _visioPagesRelsPagesXmlRelsPart = new StringBuilder();
	private StringBuilder _visioRelsDocumentXmlRelsMastersPart = new StringBuilder();
	private StringBuilder _visioPagesPage1Part = new StringBuilder();
	private StringBuilder _visioPagesRelsPage1XmlRelsPart = new StringBuilder();
	private StringBuilder _visioMastersMasterPart = new StringBuilder();
	private StringBuilder _visioMastersMastersPart = new StringBuilder();
	private StringBuilder _visioMastersRelsMastersXmlRelsPart = new StringBuilder();
	private StringBuilder _pageMasterDef = new StringBuilder();

    private class MasterHashEntry {
        public int _masterId;
        public int _masterIdStart;
        public boolean _used;
        public int _relIndex;
        public String _targetName;

        public MasterHashEntry(int masterId, int masterIdStart, int relIndex, String targetName) {
            _masterId = masterId;
            _masterIdStart = masterIdStart;
            _used = false;
            _relIndex = relIndex;
            _targetName = targetName;
        }
    }

    private HashMap<Double, MasterHashEntry> _hashTable = new HashMap<>();

    private void resetAllUsedMasterHashEntries() {
        for (Map.Entry<Double, MasterHashEntry> entry : _hashTable.entrySet()) {
            MasterHashEntry value = entry.getValue();
            value._used = false;
        }
    }
    private class ConnPointHashEntry {
        public int _shapeId;
        public int _connectionId;
        public ConnPointHashEntry(int shapeId, int connectionId) {
            _shapeId = shapeId;
            _connectionId = connectionId;
        }
    }
    private HashMap<Double, ConnPointHashEntry> _connHashTable = new HashMap<>();

	private final List<VSDXItem> _pageList = new ArrayList<>();
	private final List<VSDXItem> _pageXmlRelsList = new ArrayList<>();
	private final List<VSDXItem> _mediaList = new ArrayList<>();
    private final List<VSDXItem> _masterList = new ArrayList<>();

	private static final String SHAPE_MASTER_GROUP_FOOTER_TEMPLATE = "</Shapes></Shape>";

    private static final String BEGIN_ARROW_SIZE_TEMPLATE = "<Cell V=\"%d\" N=\"BeginArrowSize\"/>";
    private static final String END_ARROW_SIZE_TEMPLATE = "<Cell V=\"%d\" N=\"EndArrowSize\"/>";
    private static final String BEGIN_ARROW_TEMPLATE = "<Cell V=\"%d\" N=\"BeginArrow\"/>";
    private static final String END_ARROW_TEMPLATE = "<Cell V=\"%d\" N=\"EndArrow\"/>";

    private static final String DBL_CLICK_EVENT_TEMPLATE = "<Cell V=\"0\" N=\"EventDblClick\" F=\"OPENTEXTWIN()\"/>";

    private static final int DEFAULT_ARROW_SIZE = 4;

	private static final int DEFAULT_ATTRIB_MARGIN = 2;

	private static final int MASTER_BASE_INDEX = 0;
	private static final int MEDIA_BASE_INDEX = 100000;

	// Default VDX Page dimensions, measured in inches.
	private static final double DEFAULT_PAGE_SCALE  = 0.03937007874015748;		// mm --> in
	private static final double DEFAULT_PAGE_WIDTH	= 8.26771653543307;		// 210mm measured in inches
	private static final double DEFAULT_PAGE_HEIGHT	= 11.69291338582677;		// 297mm measured in inches
	private static final double DEFAULT_VIEW_CENTER_X = 4.1207350731691;
	private static final double DEFAULT_VIEW_CENTER_Y = 5.8442697003757;


    private static final int ptArc = 0;
    private static final int ptSector = 1;
    private static final int ptChord = 2;


    private class VSDXItem {
        public VSDXItem() {}

        public String _name = null;
        public byte[] _bytes = null;
    }


    private class ShapeStyle {
        public ShapeStyle() {}

        double pinXN = 0.0;
        double pinYN = 0.0;
        double locPinXN = 0.0;
        double locPinYN = 0.0;
        double locPinXOffsetN = 0.0;
        double locPinYOffsetN = 0.0;
        double widthN = 0.0;
        double heightN = 0.0;
        String pinX = null;
        String pinY = null;
        String width = null;
        String height = null;
        String locPinX = null;
        String locPinY = null;
        String angle = null;
        String pColor = null;
        String bkColor = null;
        String color = null;
        String fontColor = null;
        String brushPattern = null;
        String lineWeight = null;
        String linePattern = null;
        int lineCap = 0;
        String fillPattern = null;
        String fillGradientDir = null;
        String fillGradientAngle = null;
        String fillGradientEnabled = null;
        String colorRowIX0 = null;
        String colorRowIX1 = null;
        String colorRowIX2 = null;
        String stopPositionIX1 = null;
        String noFill = null;
        String pinXFStr = null;
        String pinYFStr = null;
        String widthFStr = null;
        String heightFStr = null;
        String locPinXFStr = null;
        String locPinYFStr = null;
    }

    private class Sides {
        double SideX;
        double SideY;
        // Points holds x,y pairs
        public Sides(double[] Points) {
            if( Points == null) {
                SideX = 0.0f;
                SideY = 0.0f;
                return;
            }
            int count = Points.length /2;
            if(count < 2) {
                SideX = 0.0f;
                SideY = 0.0f;
                return;
            }
            double xmin = Points[0];
            double ymin = Points[1];
            double xmax = Points[0];
            double ymax = Points[1];

            for(int i = 0; i < count; ++i)
            {
                if(xmin > Points[2*i])
                    xmin = Points[2*i];
                if(xmax < Points[2*i])
                    xmax = Points[2*i];
                if(ymin > Points[2*i+1])
                    ymin = Points[2*i+1];
                if(ymax < Points[2*i+1])
                    ymax = Points[2*i+1];
            }
            SideX = xmax - xmin;
            SideY = ymin - ymax;
        }
    }

    // Maps a fill pattern to a Visio fill pattern and sets the gradient direction and angle.
    private int convertFillPattern(int fillPattern) {
        _fillGradientDir = 0;
        _fillGradientAngle = 0.0f;

        switch (fillPattern) {
            case 1:
                return 0;
            case 2:
                return 4;
            case 3:
                return 3;
            case 4:
                return 2;
            case 5:
                return 5;
            case 6:
                return 7;
            case 7:
            case 15:
            case 16:
                return 6;
            case 8:
            case 9:
            case 10:
                return 8;
            case 11:
                return 9;
            case 12:
                return 10;
            case 13:
                return 11;
            case 14:
                return 12;
            case 17:
                return 19;
            case 18:
                return 13;
            case 19:
                return 19;
            case 20:
            case 21:
                return 7;
            case 22:
                return 20;
            case 23:
            case 24:
                return 14;
            case 25:
            case 26:
                return 2;
            case 27:
                return 22;
            case 28:
            case 29:
                return 16;
            case 30:
            case 31:
                return 5;
            case 32:
                return 21;
            case 33:
            case 34:
                return 15;
            case 35:
            case 36:
                return 3;
            case 37:
            case 38:
            case 39:
                return 23;
            case 40:
            case 41:
            case 42:
                return 24;
            case 43:
            case 44:
                return 17;
            case 45:
                return 17;
            case 46:
                return 17;
            case 47:
                return 4;
            case 48:
            case 49:
                return 12;
            case 50:
                return 4;
            case 51:
                return 4;
            case 52:
                return 4;
            case 53:
                return 4;
            case 54:
                return 23;
            case 55:
                return 18;
            case 56:
                return 23;
            case 57:
                return 4;
            case 58:
                return 4;
            case 59:
                return 12;
            case 60:
                return 4 ;
            case 61:
                return 4;
            case 62:
            case 63:
                return 4;
            case 64:
                return 4;
            case 65:
                return 4;
            case 66:
                return 12;
            case 67:
                return 3;

            case 10002:
                _fillGradientAngle = Math.PI;
                return 1;
            case 10003:
                _fillGradientAngle = Math.PI / 2.0;
                return 1;
            case 10004:
                _fillGradientAngle = Math.PI * 3.0 / 2.0;
                return 1;

            case 10005:
                _fillGradientAngle = Math.PI * 3.0 / 4.0;
                return 1;

            case 10006:
            case 10015:
            case 10016:
                _fillGradientAngle = Math.PI * 7.0 / 4.0;
                return 1;

            case 10007:
                _fillGradientAngle = Math.PI * 5.0 / 4.0;
                return 1;
            case 10008:
            case 10017:
            case 10018:
                _fillGradientAngle = Math.PI / 4.0;
                return 1;

			case 10013:
            case 10014:
                _fillGradientAngle = Math.PI / 2.0;
                return 1;
			case 10019:
			case 10020:
                _fillGradientDir = 10;
                return 1;

            default:
                return 1;
		}
	}

    private static int convertLinePattern(int linePattern) {
        switch (linePattern) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 10;
            case 3:
                return 11;
            case 4:
                return 12;
            default:
                return linePattern > 1000 ? 1 : 0;
        }
    }

    private static double mmToInch(double mm) {
        return mm / 25.4;
    }

    private static double mmToPt(double mm) {
        return mmToInch(mm)*72.0;
    }

}
