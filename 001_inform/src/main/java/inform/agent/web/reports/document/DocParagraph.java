/*
 * Paragraph of a document section holding an ordered list of text and image components, with
 * borders, alignment, margins, line alignment, height and word wrap. Loading resets alignment,
 * then dispatches tags. Component records count only after the begin tag 39, and unknown tags fall
 * back to DocElement's font and color handling. prepareStore, finalizeDocument and store pass on
 * to the components after the element's own work.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.web.utils.Borders;
import inform.agent.web.utils.HorizontalAlign;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.Collections;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class DocParagraph extends SectionElement implements Container {
	public static final int LINE_ALIGN_PAGE_WIDTH = 0; 		// выровнять по ширине страицы         
	public static final int LINE_ALIGN_TABLE_WIDTH = 1;		// выровнять по ширине ячейки таблицы

	public DocParagraph(DocSection section) {
		super(section);
		// The Borders instance is created once and kept for the paragraph's life; load and
		// setBorders fill it in place.
		borders = new Borders(this);
	}
	
	@Override
	public String getClassName() {
		return "Paragraph";
	}
	
	public void prepareStore() {
		super.prepareStore();
		components.prepareStore();
	}
	
	public void finalizeDocument() {
		super.finalizeDocument();
		components.cleanup();
	}
	
	/**
	 * An invisible paragraph writes nothing, not even its style tags.
	 */
	public void store(TaggedWriter out) throws InformException, IOException {
		if (!isVisible()) {
			return;
		}
		super.store(out);
		components.store(out, null);
	}
	
	@Override
	public void beforeLoad() throws InformException, IOException{
		super.beforeLoad();
		align(HorizontalAlign.DEFAULT);
		isBegin = false;		// true after read tag "Begin"
	}
	
	@Override
	public void readTag(int tag, TaggedReader in) throws IOException, InformException {
		switch(tag) {
		// Reads the component type code, creates the matching text or image component, appends it
		// and lets it load from the stream reader. Other types, and records before tag 39, are
		// skipped.
		case 1:
			if (!isBegin) {
				break;
			}
			Type type = Type.create(in.getInt());
			switch (type) {
			case TEXT:
				DocText text = addText();
				text.load(in.getStreamReader());
				break;
			case IMAGE:
				DocImage image = addImage();
				image.load(in.getStreamReader());
				break;
			}
			break;

		case 2:
			borders.load(in.getStreamReader());
			break;
			
		case 3:
			align = HorizontalAlign.create(in.getInt());
			break;

		case 39:
			isBegin = true;
			break;
			
		// Margin sub-record: tags 1 to 4 give the left, right, top and bottom margins, and a
		// missing tag leaves that margin unchanged.
		case 40:
			TaggedReader reader = in.getSubStreamReader();
			while(reader.next()) {
				switch(reader.getCurrentTag()) {
				case 1:
					marginLeft = reader.getDouble();
					break;
				case 2:
					marginRight = reader.getDouble();
					break;
				case 3:
					marginTop = reader.getDouble();
					break;
				case 4:
					marginBottom = reader.getDouble();
					break;
				}
			}
			break;

		case 41:
			lineAlign = in.getInt();
			break;

		case 42:
			wordWrap = true;
			break;

		case 43:
			height = in.getDouble();
			break;

		default:
			super.readTag(tag, in);
			break;
		}
	}
	
	public int getLineAlign() {
			return lineAlign;
	}
	
	/**
	 * Keeps this paragraph's own Borders instance and calls assign on it instead of replacing the
	 * reference.
	 */
	public void setBorders(Borders borders) {
		this.borders.assign(borders);
	}
	
	public Borders getBorders() {
		return borders;
	}
	
	
	@Override
	public Type getType() {
		return Type.PARAGRAPH;
	}
	
	public DocText addText() {
		return (DocText)components.add(new DocText(this));
	}
	
	public DocImage addImage() {
		return (DocImage)components.add(new DocImage(this));
	}
	
	/**
	 * Script entry that delegates to the component list's addText with the document and all
	 * arguments, and returns its result.
	 */
	@FunctionTag
	static public Object appendText(final Context cx, final Scriptable thisObj,
			final Object[] args, final Function funObj) throws InformException {
		DocParagraph p = (DocParagraph)thisObj; 
		return p.components.addText(p.document, args);
	}
	
	/**
	 * Read-only live view: later additions show through it, but callers cannot modify the list.
	 */
	public Iterable<DocComponent> components() {
		return Collections.unmodifiableCollection(components.elements);
	}
	
	public HorizontalAlign align() {
		return align;
	}
	
	public void align(HorizontalAlign align) {
		this.align = align;
	}
	
	public double marginTop() {
		return marginTop;
	}
	
	public double marginBottom() {
		return marginBottom;
	}
	
	public void marginTop(double marginTop) {
		this.marginTop = marginTop;
	}
	
	public void marginBottom(double marginBottom) {
		this.marginBottom = marginBottom;
	}
	
	public double marginLeft() {
		return marginLeft;
	}
	
	public void marginLeft(double marginLeft) {
		this.marginLeft = marginLeft;
	}
	
	public double marginRight() {
		return marginRight;
	}
	
	public void marginRight(double marginRight) {
		this.marginRight = marginRight;
	}
	
	public boolean getWordWrap() {
		return wordWrap;
	}
	
	private final Components components = new Components(this);
	private HorizontalAlign align;
	/**
	 * Each margin stays -1 until a margin sub-record sets it.
	 */
	private double marginTop = -1;
	private double marginBottom = -1;
	private double marginLeft = -1;
	private double marginRight = -1;
	private final Borders borders;
	/**
	 * Set by tag 39 and reset in beforeLoad.
	 */
	private boolean isBegin;
	private int lineAlign = LINE_ALIGN_PAGE_WIDTH;
	private boolean wordWrap = false;
}
