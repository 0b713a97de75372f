/*
 * A report band item that adds one paragraph to the current document section and fills it with its
 * child controls. An onGenerate script, when set, runs in place of that default generation.
 * readTag loads the script, the borders and the output region settings, and createClone copies
 * them onto a new instance inside a band. print renders the children inside an HTML p element.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.reports.document.DocParagraph;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.Font;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

public class ReportParagraph extends WebControlContainer<WebControl> implements BandItem {

	public ReportParagraph(Task task, Scriptable scope, ComponentHeader header) {
		super(task, scope, header);
	}

	public ReportParagraph(Task task, Scriptable scope, int id, String name) {
		super(task, scope, id, name);
	}

	@Override
	public WebControl createClone(Task task, Scriptable scope) {
		assert scope instanceof ReportBand;
		return createClone(task, (ReportBand)scope);
	}

	/**
	 * The fields declared in this class are set explicitly after assignProps. The borders are
	 * copied with assignCopy into the clone's own Borders object.
	 */
	public WebControl createClone(Task task, ReportBand band) {
		ReportParagraph paragraph = new ReportParagraph(task, band, task.generateId(), cloneName(band, getName()));

		paragraph.assignProps(this);
		paragraph.outputRegion = outputRegion;
		paragraph.outputRegionPages = outputRegionPages;
		paragraph.onGenerate = onGenerate;
		paragraph.borders.assignCopy(borders);
		return paragraph;
	}

	@Override
	public DocSection generate(Document document, DocSection section) throws Exception {
		// When a script is set, only the event runs. No paragraph is created, the children are not
		// generated, and the section is returned unchanged.
		if (onGenerate != null) {
			document.executeEvent(this, onGenerate, "onGenerate");
			return section;
		}
		// grab generated records
		Datamodel datamodel = new Datamodel();
		setupDatamodel(datamodel);
		// The data model is set up and moved to its first record before any child is generated.
		datamodel.first();

		DocParagraph docParagraph = null;
		// A paragraph is created only for a non-null section and a visible control. Otherwise
		// docParagraph stays null, but the children below are still generated with a null parent,
		// and prepareStore is skipped.
		if (section != null && getVisible()) {
			int color = getColor();
			Font font = getFont();
			// In black-and-white mode the color is replaced by a fixed value, and color 0 is set
			// on the font object returned by getFont, when that font is not null.
			if (document.getUseBlackAndWhite()) {
				color = 536870911;
				if (font != null)
					font.setColor(0);
			}

			docParagraph = section.appendParagraph();
			docParagraph.setVisible(isVisible());
			docParagraph.setFont(font);
			docParagraph.setColor(color);
			docParagraph.setWidth(getWidth());
			docParagraph.align(align);
			docParagraph.marginBottom(marginBottom);
			docParagraph.marginTop(marginTop);
			docParagraph.setBorders(borders);
		}

		for(WebControl c : controls) {
			// Only children that report isGenerated and are Control instances are written. All
			// others are skipped.
			if (c.isGenerated() && c instanceof Control)
				((Control)c).generate(document, docParagraph);
		}
		if (docParagraph != null)
			docParagraph.prepareStore();
		return section;
	}

	@SmartScriptableObject.PropertyTag
	public Borders getBorders() { return borders; }

	@Override
	public void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException {
		switch(tag) {
			case TAG_WR_LINE_ON_GENERATE :
				onGenerate = in.getAnsi();
				break;
			case 11:
				borders.load(in.getSubStreamReader());
				break;
			case TAG_WR_LINE_OUTPUT_REGION :
				{
					TaggedReader reader = in.getSubStreamReader();
					while(reader.next()) {
						switch(reader.getCurrentTag()) {
							case 1 :
								outputRegion = reader.getInt();
								break;
							case 2 :
								outputRegionPages = reader.getInt();
								break;
						}
					}
					reader = null;
				}
				break;
			default:
				super.readTag(tag, in);
				break;
		}
	}

	@Override
	@SmartScriptableObject.FunctionTag
	public int getOutputRegion() { return outputRegion; }
	public void setOutputRegion(int outputRegion) { this.outputRegion = outputRegion; }

	@Override
	@SmartScriptableObject.FunctionTag
	public int getOutputRegionPages() { return outputRegionPages; }
	public void setOutputRegionPages(int outputRegionPages) { this.outputRegionPages = outputRegionPages; }

	public static final int TAG_WR_LINE_ON_GENERATE = 41;

	public static final int TAG_WR_LINE_OUTPUT_REGION = 42;

	@Override
	public void print(Writer out) throws IOException {
		out.append("<p>");
		for(WebControl c : controls)
			c.print(out);
		out.append("</p>");
	}

	@Override
	protected WebControl createElementControl(ComponentHeader header) throws IOException, TaggedReaderException, InformException {
		return ReportControlFactory.createControl(task, this, header);
	}

	@Override
	public String getClassName() {
		return "Line";
	}

	/**
	 * Both region values default to 0. A null onGenerate selects the default paragraph generation.
	 */
	private int outputRegion = 0;
	private int outputRegionPages = 0;
	private String onGenerate = null;
	private final Borders borders = new Borders(this);
}
