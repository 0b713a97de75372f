/*
 * Shows fixed text in a report. readTag loads the text and a document-writer field kind. generate
 * adds one DocText carrying the font, color, width, field kind and text, with no data binding
 * involved. Clones copy both values under a new id and a name chosen for the target container.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.reports.document.Container;
import inform.agent.web.reports.document.DocText;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

public class ReportLabel extends WebControl implements Control {

	private static final int TAG_WEB_LABEL_TEXT = 0x28;
	private static final int TAG_WR_TEXT_DOCUMENT_WRITER_FIELD_KIND = 0x50;

	@Override
	public boolean isSubControl() {
		return true;
	}

	@Override
	public void generate(Document document, Container container) throws Exception {
		// An invisible label adds no element at all.
		if(null==container || !getVisible()) return;
		final DocText documentText = container.addText();
		documentText.setVisible(isVisible());
		int color = getColor();
		Font font = getFont();
		if (document.getUseBlackAndWhite()) {
			// The black-and-white handling is the same as in ReportField: a fixed color value
			// replaces the loaded one, and the font color is set to 0.
			color = 536870911;
			if (font != null) {
				font.setColor(0);
			}
		}
		documentText.setFont(font);
		documentText.setColor(color);
		documentText.setWidth(getWidth());
		// The field kind is passed on as loaded, and is 0 when no tag set it.
		documentText.setDocumentWriterFieldKind(documentWriterFieldKind);
		documentText.setText(text);
	}

	public ReportLabel(Task task, Scriptable scope, ComponentHeader header) {
		super(task, scope, header);
	}

	public ReportLabel(Task task, Scriptable scope, int id, String name) {
		super(task, scope, id, name);
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope) {
		assert (scope instanceof WebControlContainer);
		return createClone(task, (WebControlContainer) scope);
	}

	public WebControl createClone(Task task, WebControlContainer container) {
		final ReportLabel label = new ReportLabel(task, container, task.generateId(), cloneName(container, getName()));
		label.assignProps(this);
		label.text = text;
		// Both loaded values are copied onto the clone; assignProps covers the shared control
		// properties.
		label.documentWriterFieldKind = documentWriterFieldKind;
		return label;
	}

	@Override
	protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException {
		switch (tag) {
		case TAG_WEB_LABEL_TEXT:
			text = in.getAnsi();
			break;
		case TAG_WR_TEXT_DOCUMENT_WRITER_FIELD_KIND:
			documentWriterFieldKind = in.getInt();
			break;
		default:
			super.readTag(tag, in);
		}
	}

	/**
	 * There is no binding or format to resolve, so nothing happens after loading.
	 */
	@Override
	public void afterLoad() throws InformException {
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
		return "Label";
	}

	private String text;
	private int documentWriterFieldKind = 0;
}
