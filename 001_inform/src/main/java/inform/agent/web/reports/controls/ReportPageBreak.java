/*
 * A report band item that, when the document is generated, either starts a new section (a new
 * sheet) or inserts a page break into the current section. For a new sheet, it copies the current
 * section's scale, scale mode and grid flag into the new section. It can also apply its own page
 * settings and sheet protection to that section. Properties come from the tagged stream in
 * readTag, are exposed to scripts through the PropertyTag getters, and are copied onto clones by
 * createClone and assignProps. The item reports output region 0, and print writes nothing.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.Task;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.TableMargins;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

public class ReportPageBreak extends WebControlContainer<WebControl> implements BandItem {

	/**
	 * Returns the section that later band items should write to. An invisible break returns the
	 * given section untouched.
	 */
	@Override
	public DocSection generate(Document document, DocSection section) throws Exception {
		if (!getVisible())
			return section;
		if (newSheet) {
			// carry the sheet view settings over to the new section
			short scale = section.getScale();
			boolean useScale = section.isUseXlsScale();
			boolean gridNotShow = section.getGridNotShow();
			PageSettings p = document.getRootPageSettings();
			// With the override on, this break's own settings are first filled from the root
			// settings by assignRoot and then used. Otherwise the new section receives the
			// settings object returned by getRootPageSettings.
			if (pageSetupEnabled) {
				pageSettings.assignRoot(p);
				p = pageSettings;
			}
			section = document.appendSection();
			section.setPageCaption(pageCaption);
			section.setPageSettings(p);
			section.setScale(scale);
			section.setUseXlsScale(useScale);
			section.setGridNotShow(gridNotShow);
			// setAllPageProtection is called only when this break's protection is enabled.
			if (pageProtection.getEnabled())
				section.setAllPageProtection(pageProtection);
		}
		else {
			// Without a new sheet the break stays inside the same section, which is returned as
			// is.
			section.addPageBreak();
		}
		return section;
	}

	@Override
	public int getOutputRegion() {
		return 0;
	}

	@Override
	public int getOutputRegionPages() {
		return 0;
	}

	public ReportPageBreak(Task task, Scriptable scope, ComponentHeader header) {
		super(task, scope, header);
		pageProtection = new SheetProtection(this);
	}

	/**
	 * A page break builds no child controls from the stream, so being asked for one raises
	 * IllegalStateException.
	 */
	@Override
	protected WebControl createElementControl(ComponentHeader header) throws IOException, InformException {
		throw new IllegalStateException();
	}

	protected ReportPageBreak(Task task, Scriptable scope, int id, String name) {
		super(task, scope, id, name);
		pageProtection = new SheetProtection(this);
	}

	/**
	 * The scope must be a ReportBand. The clone gets a fresh id from the task and a name built by
	 * cloneName for that band, then copies all properties through assignProps.
	 */
	@Override
	public WebControl createClone(Task task, Scriptable scope) throws InformException {
		assert scope instanceof ReportBand;
		ReportBand band = (ReportBand)scope;
		ReportPageBreak p = new ReportPageBreak(task, band, task.generateId(), cloneName(band, getName()));
		p.assignProps(this);
		return p;
	}

	@Override
	public void print(Writer out) throws IOException {
	}

	/**
	 * Each known tag sets one value. Orientation, size and margins go into pageSettings, which
	 * generate uses only when the override tag has set pageSetupEnabled. Protection is read from
	 * its own sub-stream. Any other tag is passed to the superclass.
	 */
	@Override
	public void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException {
		switch(tag) {
			case TAG_WEB_PAGEBREAK_CAPTION:
				pageCaption = in.getString();
				break;
			case TAG_WEB_PAGEBREAK_NEWSHEET:
				newSheet = in.getBoolean();
				break;
			case TAG_WEB_PAGEBREAK_ORIENTATION :
				pageSettings.orientation = ReportPageOrientation.create(in.getInt());
				break;
			case TAG_WEB_PAGEBREAK_PAGEWIDTH :
				pageSettings.pageWidth = in.getDouble();
				break;
			case TAG_WEB_PAGEBREAK_PAGEHEIGHT :
				pageSettings.pageHeight = in.getDouble();
				break;
			case TAG_WEB_PAGEBREAK_OVERRIDEPAGE :
				pageSetupEnabled = in.getBoolean();
				break;
			case TAG_WEB_PAGEBREAK_PAGETOP :
				pageSettings.pageMargins.setTop(in.getDouble());
				break;
			case TAG_WEB_PAGEBREAK_PAGEBOTTOM :
				pageSettings.pageMargins.setBottom(in.getDouble());
				break;
			case TAG_WEB_PAGEBREAK_PAGELEFT :
				pageSettings.pageMargins.setLeft(in.getDouble());
				break;
			case TAG_WEB_PAGEBREAK_PAGERIGHT :
				pageSettings.pageMargins.setRight(in.getDouble());
				break;
			case TAG_WEB_PAGEBREAK_PAGE_PROTECTION:
				pageProtection.load(in.getSubStreamReader());
				break;
			default:
				super.readTag(tag, in);
				break;
		}
	}

	@SmartScriptableObject.PropertyTag
	public boolean getNewSheet() {
		return newSheet;
	}
	public void setNewSheet(boolean newSheet) {
		this.newSheet = newSheet;
	}

	@SmartScriptableObject.PropertyTag
	public ReportPageOrientation getOrientation() {
		return pageSettings.orientation;
	}
	public void setOrientation(ReportPageOrientation orientation) {
		pageSettings.orientation = orientation;
	}

	@SmartScriptableObject.PropertyTag
	public String getPageCaption() {
		return pageCaption;
	}
	public void setPageCaption(String pageCaption) {
		this.pageCaption = pageCaption;
	}

	@SmartScriptableObject.PropertyTag
	public double getPageHeight() {
		return pageSettings.pageHeight;
	}
	public void setPageHeight(double pageHeight) {
		pageSettings.pageHeight = pageHeight;
	}

	/**
	 * There is no setter; margins are changed through the returned object.
	 */
	@SmartScriptableObject.PropertyTag
	public TableMargins getPageMargins() {
		return pageSettings.pageMargins;
	}

	@SmartScriptableObject.PropertyTag
	public boolean getPageSetupEnabled() {
		return pageSetupEnabled;
	}
	public void setPageSetupEnabled(boolean pageSetupEnabled) {
		this.pageSetupEnabled = pageSetupEnabled;
	}

	@SmartScriptableObject.PropertyTag
	public double getPageWidth() {
		return pageSettings.pageWidth;
	}
	public void setPageWidth(double pageWidth) {
		pageSettings.pageWidth = pageWidth;
	}

	/**
	 * Copies only when the source is another ReportPageBreak. pageSettings and pageProtection are
	 * final, so their contents are copied into this instance's own objects with assign rather than
	 * sharing the source's objects.
	 */
	@Override
	protected void assignProps(WebControl control) {
		super.assignProps(control);
		if (!(control instanceof ReportPageBreak)) return;
		ReportPageBreak p = (ReportPageBreak)control;
		pageCaption = p.pageCaption;
		newSheet = p.newSheet;
		pageSettings.assign(p.pageSettings);
		pageSetupEnabled = p.pageSetupEnabled;
		pageProtection.assign(p.pageProtection);
	}

	// properties
	public static final int TAG_WEB_PAGEBREAK_CAPTION = 40;
	public static final int TAG_WEB_PAGEBREAK_NEWSHEET = 41;
	public static final int TAG_WEB_PAGEBREAK_ORIENTATION = 42;
	public static final int TAG_WEB_PAGEBREAK_PAGEWIDTH = 43;
	public static final int TAG_WEB_PAGEBREAK_PAGEHEIGHT = 44;

	public static final int TAG_WEB_PAGEBREAK_OVERRIDEPAGE = 49;
	public static final int TAG_WEB_PAGEBREAK_PAGETOP = 50;
	public static final int TAG_WEB_PAGEBREAK_PAGEBOTTOM = 51;
	public static final int TAG_WEB_PAGEBREAK_PAGELEFT = 52;
	public static final int TAG_WEB_PAGEBREAK_PAGERIGHT = 53;
	public static final int TAG_WEB_PAGEBREAK_PAGE_PROTECTION = 54;

	/**
	 * Defaults: a break starts a new sheet, and the page override is off, so the root page
	 * settings apply.
	 */
	private String pageCaption = "";
	private boolean newSheet = true;
	private boolean pageSetupEnabled = false;
	private final SheetProtection pageProtection;
	private final PageSettings pageSettings = new PageSettings(this);
}
