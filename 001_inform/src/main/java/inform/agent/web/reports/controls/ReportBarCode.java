/*
 * Barcode control of a report. afterLoad turns the stored data source id and field path into a
 * dataset and a field. beforeGenerate and setupDatamodel act only when that field was found.
 * generate reads the field from the dataset's current row, selecting the dataset first if needed,
 * and asks BarcodeRequest for the picture. Until afterLoad runs, field is null and the fixed text
 * is drawn.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.barcode.BarcodeRequest;
import inform.agent.db.types.ValueCaster;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.reports.document.Container;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.Document;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

import com.google.zxing.BarcodeFormat;

/**
 * Barcode control: the text, taken from a dataset field or else fixed, is drawn by
 * BarcodeRequest.drawBarCode into a PNG image of the control's size (millimetres, drawn at 300
 * dpi). The control colour is the background; without a colour the background is transparent.
 */
public class ReportBarCode extends WebControl implements Control {

	private static final int TAG_WEB_BARCODE_TYPE = 0x28;
	private static final int TAG_WEB_BARCODE_TEXT = 0x29;
	private static final int TAG_WEB_BARCODE_DATASOURCE = 0x2a;
	private static final int TAG_WEB_BARCODE_FIELD = 0x2b;
	private static final int TAG_WEB_BARCODE_ORIENTATION = 0x2c;
	private static final int TAG_WEB_BARCODE_TEXT_VISIBLE = 0x2d;

	private static final int RESOLUTION = 300;

	@Override
	public void beforeGenerate() {
		// True only when afterLoad found the bound field, not merely when a data source id was
		// read.
		hasBindedData = (field != null);
	}

	@Override
	public void setupDatamodel(Datamodel datamodel) {
		// datasource is non-null here, because afterLoad sets field only after the dataset is
		// found.
		if (field != null) {
			datamodel.add(datasource);
		}
	}

	@Override
	public boolean isSubControl() {
		return true;
	}

	@Override
	public void generate(Document document, Container container) throws Exception {
		if (null == container || !getVisible()) {
			return;
		}
		String value = text;
		if (field != null) {
			// The dataset is selected on first use, so later barcodes bound to it reuse the same
			// selection.
			if (!datasource.isSelected()) {
				datasource.executeSelect();
			}
			// With no current row and no next row (an empty dataset), the control adds nothing,
			// not even an empty image.
			if (!datasource.isCurrentRowAvailable() && !datasource.next()) {
				return;
			}
			// A null field value leads to the empty image below, just as an empty fixed text does.
			value = field.getIsNull() ? null : ValueCaster.toString(field.getAvailableValue());
		}
		final DocImage docImage = container.addImage();
		docImage.setVisible(isVisible());
		docImage.setWidth(getWidth());
		docImage.setHeight(getHeight());
		// An empty value gives an image without content, as a picture without data does.
		if (Strings.isVoid(value)) {
			return;
		}
		int color = getColor();
		// 536870911 is the colour WebFont documents as Color.clNone. A black-and-white document
		// also drops the background, and a transparent image is passed colour 0.
		boolean opaque = color != 536870911 && !document.getUseBlackAndWhite();
		// Millimetres to pixels at RESOLUTION dpi: 50 mm gives 300 * 50 / 25.4 = 590.55, rounded
		// to 591 pixels.
		int width = (int) Math.round(RESOLUTION * getWidth() / 25.4);
		int height = (int) Math.round(RESOLUTION * getHeight() / 25.4);
		docImage.setImageContent(BarcodeRequest.drawBarCode(task.getHost(), type, value, width, height, "PNG",
				orientation, textVisible, opaque, opaque ? color : 0, 0));
	}

	public ReportBarCode(Task task, Scriptable scope, ComponentHeader header) {
		super(task, scope, header);
	}

	public ReportBarCode(Task task, Scriptable scope, int id, String name) {
		super(task, scope, id, name);
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope) {
		assert (scope instanceof WebControlContainer);
		return createClone(task, (WebControlContainer) scope);
	}

	/**
	 * The data binding is resolved again by afterLoad on the clone.
	 */
	public WebControl createClone(Task task, WebControlContainer container) {
		// The clone gets a fresh id from the task and a name derived by cloneName within the
		// target container.
		final ReportBarCode barCode = new ReportBarCode(task, container, task.generateId(), cloneName(container, getName()));
		barCode.assignProps(this);
		barCode.height = height;
		barCode.type = type;
		barCode.text = text;
		barCode.datasourceId = datasourceId;
		barCode.fieldIdPath = fieldIdPath;
		barCode.orientation = orientation;
		barCode.textVisible = textVisible;
		return barCode;
	}

	@Override
	protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException {
		switch (tag) {
		case TAG_WEB_BARCODE_TYPE:
			type = in.getInt();
			break;
		case TAG_WEB_BARCODE_TEXT:
			text = in.getString();
			break;
		case TAG_WEB_BARCODE_DATASOURCE:
			datasourceId = in.getInt();
			break;
		case TAG_WEB_BARCODE_FIELD:
			fieldIdPath = LittleEndian.toIntArray(in.getRaw());
			break;
		case TAG_WEB_BARCODE_ORIENTATION:
			orientation = in.getInt();
			break;
		case TAG_WEB_BARCODE_TEXT_VISIBLE:
			// The tag's presence alone turns the text on; its value is not read.
			textVisible = true;
			break;
		default:
			super.readTag(tag, in);
		}
	}

	@Override
	public void afterLoad() throws InformException {
		// Both are cleared first, so a reload without a binding drops the old one. A dataset found
		// without a matching field leaves field null, and the fixed text is used.
		datasource = null;
		field = null;
		if (datasourceId != 0 && fieldIdPath != null) {
			datasource = task.getComponents().findDataset(datasourceId);
			if (datasource != null) {
				field = datasource.findFieldPath(fieldIdPath);
			}
		}
	}

	@Override
	public void print(Writer out) throws IOException {
		// A barcode is an image and has no plain-text form.
		throw new IllegalStateException();
	}

	@SmartScriptableObject.PropertyTag()
	public String getText() {
		return text;
	}

	public void setText(String value) {
		text = value;
	}

	@Override
	public String getClassName() {
		return "BarCode";
	}

	/**
	 * Ordinal of com.google.zxing.BarcodeFormat, as in BarcodeRequest.
	 */
	private int type = BarcodeFormat.EAN_13.ordinal();
	private String text;
	private int datasourceId = 0;
	private int[] fieldIdPath = null;
	private Dataset datasource = null;
	private DatasetField field = null;
	/**
	 * BarcodeRequest.ORIENT_...
	 */
	private int orientation = BarcodeRequest.ORIENT_LEFT_RIGHT;
	private boolean textVisible = false;
}
