/*
 * Produces a text element for a report from one of three sources, checked in order: a web
 * expression, then a dataset field or parameter bound by datasource id and field id path, then
 * fixed text. readTag only stores ids and options. afterLoad turns them into the dataset, the
 * field, the data type and a format, so it must run before generate. beforeGenerate and
 * setupDatamodel report whichever binding is in use. generate adds one DocText to the container
 * and fills its text from the chosen source.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.types.DataType;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Dataset;
import inform.agent.scripts.DatasetField;
import inform.agent.scripts.Parameter;
import inform.agent.scripts.Task;
import inform.agent.scripts.format.Format;
import inform.agent.scripts.format.FormatManager;
import inform.agent.web.data.Datamodel;
import inform.agent.web.expr.WebExpression;
import inform.agent.web.reports.document.Container;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.TypedValue;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

public class ReportField extends WebControl implements Control {

	private static final int TAG_WEB_LABEL_TEXT = 0x28;
	private static final int TAG_WEB_LABEL_DATASOURCE = 0x29;
	private static final int TAG_WEB_LABEL_FIELD = 0x2a;
	private static final int TAG_WEB_LABEL_FORMAT = 0x2b;
	private static final int TAG_WEB_LABEL_FORMAT_OPTION = 0x2c;
	private static final int TAG_WEB_LABEL_DATA_TYPE = 0x2d;
	private static final int TAG_WEB_LABEL_EXPRESSION = 0x2e;// webexp

	@Override
	public void beforeGenerate() {
		if (expression != null && expression.hasBindedData()) {
			hasBindedData = true;
		} else {
			// afterLoad never resolves a field when an expression exists, so an expression without
			// bound data leaves hasBindedData false.
			hasBindedData = (field != null);
		}
	}

	@Override
	public void setupDatamodel(Datamodel datamodel) {
		if (expression != null) {
			// The expression registers its own data; only the plain field binding adds its dataset
			// here.
			expression.setupDatamodel(datamodel);
		} else if (field != null) {
			datamodel.add(datasource);
		}
	}

	@Override
	public boolean isSubControl() {
		return true;
	}

	@Override
	public void generate(Document document, Container container) throws Exception {
		// getVisible decides whether any element is created; isVisible is only copied onto the
		// element that is created.
		if (null == container || !getVisible()) {
			return;
		}
		DocText documentText = container.addText();
		documentText.setVisible(isVisible());
		int color = getColor();
		Font font = getFont();
		// In black-and-white mode the loaded color is replaced by a fixed value and the font color
		// is set to 0.
		if (document.getUseBlackAndWhite()) {
			color = 536870911;
			if (font != null) {
				font.setColor(0);
			}
		}
		documentText.setFont(font);
		documentText.setColor(color);
		documentText.setWidth(getWidth());

		if (expression != null) {
			if (format == null) {
				// If afterLoad has not built a format, a default one (format id 0 for the current
				// data type) is made on first use and then kept.
				format = FormatManager.createFormat(0, dataType, null);
			}
			expression.select();
			TypedValue value = expression.evaluate();
			// A null result leaves the element's text unset.
			if (value != null) {
				documentText.setText(format.format(value.getValue()));
			}
		} else if (field == null) {
			documentText.setText(text);
		} else {
			if (format == null) {
				format = FormatManager.createFormat(0, dataType, null);
			}
			// The dataset is selected lazily. If it has no current row and next() finds none, the
			// method returns with the text element already added but empty.
			if (!datasource.isSelected()) {
				datasource.executeSelect();
			}
			if (!datasource.isCurrentRowAvailable() && !datasource.next()) {
				return;
			}
			// A datasource id of -1 marks the bound field as a Parameter, which the cast below
			// relies on.
			if (datasourceId != -1) {
				documentText.setText(format.format(field.getAvailableValue()));
			} else {
				final Parameter p = (Parameter) field;
				// An ignored parameter shows the fixed text "Все". One value is formatted
				// directly. Several values are each formatted and joined with commas and no
				// spaces, so values 1, 2 and 3 become "1,2,3".
				if (p.getIsIgnored()) {
					documentText.setText("Все");
				} else if (p.getValueCount() == 1) {
					documentText.setText(format.format(p.getAvailableValue()));
				} else {
					StringBuilder buff = new StringBuilder();
					for (int i = 0; i < p.getValueCount(); i++) {
						if (i > 0) {
							buff.append(",");
						}
						buff.append(format.format(p.getAsStringByIndex(i)));
					}
					documentText.setText(buff.toString());
				}
			}
		}
	}

	public ReportField(Task task, Scriptable scope, ComponentHeader header) {
		super(task, scope, header);
	}

	public ReportField(Task task, Scriptable scope, int id, String name) {
		super(task, scope, id, name);
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope) throws InformException {
		assert (scope instanceof WebControlContainer);
		return createClone(task, (WebControlContainer) scope);
	}

	/**
	 * The props, the text, the data binding, the expression and the format settings are copied;
	 * afterLoad resolves the binding on the clone.
	 */
	public WebControl createClone(Task task, WebControlContainer container) throws InformException {
		// The clone's name comes from cloneName for the target container; its id is new from the
		// task.
		ReportField label = new ReportField(task, container, task.generateId(), cloneName(container, getName()));
		label.assignProps(this);
		label.text = text;
		label.datasourceId = datasourceId;
		// The id path and format option arrays are shared by reference with the source. The
		// dataset, field and format are not copied, so they stay null on the clone.
		label.fieldIdPath = fieldIdPath;
		label.formatId = formatId;
		label.formatOptions = formatOptions;
		label.dataType = dataType;
		if (expression != null)
			label.expression = expression.createClone(label, task);
		return label;
	}

	@Override
	protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException {
		switch (tag) {
		case TAG_WEB_LABEL_TEXT:
			text = in.getAnsi();
			break;
		case TAG_WEB_LABEL_DATASOURCE:
			datasourceId = in.getInt();
			break;
		case TAG_WEB_LABEL_FIELD:
			// The raw tag bytes are read as a little-endian int array, giving the field path
			// inside the dataset.
			fieldIdPath = LittleEndian.toIntArray(in.getRaw());
			break;
		case TAG_WEB_LABEL_FORMAT:
			formatId = in.getInt();
			break;
		case TAG_WEB_LABEL_FORMAT_OPTION:
			formatOptions = in.getRaw();
			break;
		case TAG_WEB_LABEL_DATA_TYPE:
			dataType = DataType.getDataTypeById(in.getInt());
			break;
		case TAG_WEB_LABEL_EXPRESSION:
			expression = new WebExpression(this, task);
			expression.load(in.getStreamReader());
			break;
		default:
			super.readTag(tag, in);
		}
	}

	@Override
	public void afterLoad() throws InformException {
		// The binding is reset first, so a repeated afterLoad does not keep a stale dataset or
		// field.
		datasource = null;
		field = null;
		if (expression != null) {
			expression.afterLoad();
		} else if (datasourceId != 0 && fieldIdPath != null) {
			datasource = task.getComponents().findDataset(datasourceId);
			if (datasource != null) {
				field = datasource.findFieldPath(fieldIdPath);
			}
		}
		if (field != null) {
			// The resolved field's type wins over the loaded one; with neither, STRING is used.
			dataType = field.getDataType();
		}
		if (dataType == null) {
			dataType = DataType.STRING;
		}
		format = FormatManager.createFormat(formatId, dataType, formatOptions);
	}

	@Override
	public void print(Writer out) throws IOException {
		// A null text makes Writer.append write "null".
		out.append(text);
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
		return "Field";
	}

	private String text;

	private int datasourceId = 0;
	private int[] fieldIdPath = null;
	private Dataset datasource = null;
	private DatasetField field = null;
	private WebExpression expression = null;
	private Format format = null;
	private int formatId = 0;
	private byte[] formatOptions = null;
	private DataType dataType = null;
}
