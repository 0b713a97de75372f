/*
 * Builds the report control that matches the type id in a component header. Field and
 * parameter-field headers both produce a ReportField. An unknown type id gives null, so callers
 * must check the result before using it.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class ReportControlFactory {

	/**
	 * The type ids are listed here out of numeric order; the switch below matches them by value.
	 */
	public static final int CT_LINE = 0x01;
	public static final int CT_LABEL = 0x09;
	public static final int CT_TABLE = 0x03;
	public static final int CT_IMAGE = 0x06;
	public static final int CT_BARCODE = 0x07;
	public static final int CT_PAGEBREAK = 0x08;
	public static final int CT_FIELD = 0x02;
	public static final int CT_PARAMFIELD = 0x0a;
	public static final int CT_DOCUMENT = 0x0b;

	public static WebControl createControl(Task task, Scriptable scope, ComponentHeader header) throws IOException, TaggedReaderException, InformException {
		switch (header.getTypeID()) {
		case CT_LINE:
			return new ReportParagraph(task, scope, header);
		case CT_LABEL:
			return new ReportLabel(task, scope, header);
		case CT_FIELD:
		case CT_PARAMFIELD:
			return new ReportField(task, scope, header);
		case CT_TABLE:
			return new ReportTable(task, scope, header);
		case CT_IMAGE:
			return new ReportImage(task, scope, header);
		case CT_BARCODE:
			return new ReportBarCode(task, scope, header);
		case CT_PAGEBREAK:
			return new ReportPageBreak(task, scope, header);
		case CT_DOCUMENT:
			return new ReportDocument(task, scope, header);

		}
		// Reached for any type id that has no case above.
		return null;
	}
}
