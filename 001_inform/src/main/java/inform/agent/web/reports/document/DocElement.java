/*
 * Keeps the font, color and size of a report document element and moves them between scripts, the
 * tagged stream and the document's text style registry. An editable pending style takes precedence
 * over the registered docStyle. Setters create the pending style, and actualizeStyle registers it
 * through document.textStyles() and then clears it. Loading runs beforeLoad, then readTag for each
 * tag, then afterLoad.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.ValueCaster;
import inform.agent.web.reports.style.DocTextStyle;
import inform.agent.web.reports.style.TextStyle;
import inform.agent.web.utils.Font;
import inform.common.SmartScriptableObject;

import java.io.IOException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

public abstract class DocElement extends SmartScriptableObject {

	protected final Document document;
	
	protected DocElement(Document _document) {
		super();
		document = _document;
	}
	
	public Document getDocument() {
		return document;
	}
	public abstract Type getType();
	public abstract DocElement getParent();
	
	/**
	 * Creates the pending style only if none exists. It is seeded from the registered style's font
	 * and color, or from the document default when nothing is registered yet.
	 */
	protected void createStyle() {
		if (style == null) {
			if (docStyle != null) {
				style = new TextStyle(docStyle.getFont(), docStyle.getColor());
			} else {
				style = document.createDefaultTextStyle();
			}
		}
	}
	
	public void prepareStore() {
		actualizeStyle();
	}
	
	public void finalizeDocument() {
		
	}
	
	/**
	 * Registers pending edits first, then writes the registered font's id (tag 8), an empty tag 10
	 * when that font's isParent holds, and the color (tag 9).
	 */
	public void store(TaggedWriter out) throws InformException, IOException {
		if (style != null || docStyle == null) {
			actualizeStyle();
		}
		DocFont font = docStyle.getFont(); 
		out.putInt32(8, font.id());
		if (font.isParent()) {
			out.putEmpty(10);
		}
		out.putInt32(9, getColor());
	}
	
	/**
	 * Links this element's font to the parent element's font through setParent; a root element
	 * without a parent is left unlinked.
	 */
	public void beforeLoad() throws InformException, IOException {
		DocElement parent = getParent();
		if (parent != null) {
			Font font = getFont();
			font.setParent(parent.getFont());
		}
	}
	
	public void load(TaggedReader in) throws InformException, IOException {
		beforeLoad();
		while(in.next()) {
			readTag(in.getCurrentTag(), in);
		}
		afterLoad();
	}
	
	/**
	 * Follows ancestors while useParentFont holds, stopping at one that loaded its own font or has
	 * no parent; text in a paragraph that has a font tag gets the paragraph's font.
	 */
	protected Font getEffectiveFont() {
		Font font = getFont();
		DocElement parent = getParent();
		if (useParentFont && parent != null) {
			font = parent.getEffectiveFont();
		}
		return font;
	}
	
	/**
	 * An element that read no font tag registers a style from its ancestor's font and its own
	 * color, so the actualizeStyle after it returns at once; otherwise actualizeStyle registers
	 * the font and color read from tags.
	 */
	public void afterLoad() throws InformException, IOException {
		if (useParentFont) {
			Font font = getEffectiveFont();
			docStyle = document.textStyles().add(document, font, getEffectiveColor());
			style = null;
		}
		actualizeStyle();
	}
	
	/**
	 * Tag 8 holds a font sub-stream and marks the font as the element's own, tag 9 holds the
	 * color, and any other tag is ignored here.
	 */
	public void readTag(int tag, TaggedReader in) throws IOException, InformException {
		switch(tag) {
		case 8:
			{
				TaggedReader reader = in.getSubStreamReader();
				Font font = getFont();
				font.load(reader);
				useParentFont = false;
				setFont(font);
			}
			break;
			
		case 9:
			setColor(in.getInt());
			break;
		}
	}
	
	public boolean getUseParentFont() {
		return useParentFont;
	}
	
	public DocTextStyle textStyle() {
		if (style != null || docStyle == null) {
			actualizeStyle();
		}
		return docStyle;
	}
	
	public Font getFont() {
		if (style != null) {
			return style.getFont(); 
		}
		if (docStyle != null) {
			return docStyle.getFont();
		}
		createStyle();
		return style.getFont();
	}

	public void setFont(Font font) {
		createStyle();
		style.setFont(font);
	}

	public int getColor() {
		if (style != null) {
			return style.getColor(); 
		}
		if (docStyle != null) {
			return docStyle.getColor();
		}
		createStyle();
		return style.getColor();
	}
	
	public int getEffectiveColor() {
		return getColor();
	}

	public void setColor(int color) {
		createStyle();
		style.setColor(color);
	}

	protected void actualizeStyle() {
		actualizeStyle(document);
	}
	
	/**
	 * Returns early when nothing is pending and a style is already registered; otherwise it
	 * registers the font and effective color and drops the pending style.
	 */
	protected void actualizeStyle(Document document) {
		if (style == null && docStyle != null) {
			return;
		}
		Font font = getFont(); 
		docStyle = document.textStyles().add(document, font, getEffectiveColor());
		style = null;
	}
	
	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}
	
	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	/**
	 * Applies one style property, matching the name ignoring case. A fontSize or fontColor of zero
	 * or less is ignored, as is a font value that is not a Font, and unknown names do nothing.
	 */
	protected void applyStyle(String name, Object value) {
		if (name.equalsIgnoreCase("font")) {
			if (!(value instanceof Font)) {
				return;
			}
			Font f = (Font)value;
			setFont(f);
		} else if (name.equalsIgnoreCase("fontName")) {
			String fn = ValueCaster.toString(value);
			createStyle();
			Font f = getFont();
			f.setName(fn);
		} else if (name.equalsIgnoreCase("fontStyle")) {
			int fs = ValueCaster.toInt(value);
			createStyle();
			Font f = getFont();
			f.setStyle(fs);
		} else if (name.equalsIgnoreCase("fontSize")) {
			int fs = ValueCaster.toInt(value);
			if (fs <= 0) {
				return;
			}
			createStyle();
			Font f = getFont();
			f.setSize(fs);
		} else if (name.equalsIgnoreCase("fontColor")) {
			int color = ValueCaster.toInt(value);
			if (color <= 0) {
				return;
			}
			createStyle();
			Font f = getFont();
			f.setColor(color);
		} else if (name.equalsIgnoreCase("color")) {
			int color = ValueCaster.toInt(value);
			setColor(color);
		}
	}
	
	/**
	 * Script entry: passes each property of the first argument to applyStyle, unwrapping Java
	 * objects and skipping missing or null values. It then registers the style, even when there
	 * are no arguments, and returns the element.
	 */
	@FunctionTag
	static public Object applyStyle(final Context cx, final Scriptable thisObj,
			final Object[] args, final Function funObj) throws IOException {
		DocElement element = (DocElement)thisObj;
		if (args.length > 0) {
			Scriptable arg =(Scriptable)args[0];
			Object[] ids = arg.getIds();
			if (ids != null && ids.length != 0) {
				String[] names = new String[ids.length];
				int index = 0;
				for(Object id : ids) {
					String name = ValueCaster.toString(id);
					Object value = arg.get(name, arg);
					if (value != Scriptable.NOT_FOUND) {
						if (value instanceof NativeJavaObject) {
							value = ((NativeJavaObject)value).unwrap();
						}
						if (value != null) {
							element.applyStyle(name, value);
						}
					}
				}
			}
		}
		element.actualizeStyle();
		return thisObj;
	}
	
	protected TextStyle   style = null;
	protected DocTextStyle docStyle = null;
	protected double width = 0;
	protected double height = 0;
	protected boolean useParentFont = true; 
}
