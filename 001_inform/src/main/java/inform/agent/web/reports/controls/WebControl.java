/*
 * Base for report controls: holds the width, height, margins, font, colour, visibility and
 * generation flags shared by all controls, reads them from tagged streams, and links each control
 * to its containing control. When the scope given at construction is a WebControlContainer, it
 * becomes the parent and its font becomes the parent of this control's font. Subclasses supply
 * cloning, afterLoad and print, and they extend readTag for their own tags while passing the rest
 * here.
 */
package inform.agent.web.reports.controls;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.ComponentHeader;
import inform.agent.scripts.ServerSideComponent;
import inform.agent.scripts.Task;
import inform.agent.web.data.Datamodel;
import inform.agent.web.reports.ReportTask;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;

import java.io.IOException;
import java.io.Writer;

import org.mozilla.javascript.Scriptable;

public abstract class WebControl extends ServerSideComponent {
    public static final int TAG_WEB_WIDTH = 2;
    public static final int TAG_WEB_HEIGHT = 3;
    public static final int TAG_WEB_HORZ_ALIGN = 4;
    public static final int TAG_WEB_VERT_ALIGN = 5;
    public static final int TAG_WEB_FONT = 6;
    public static final int TAG_WEB_COLOR = 7;
    public static final int TAG_WEB_INVISIBLE = 8;
    public static final int TAG_WEB_TOP_MARGIN = 9;
    public static final int TAG_WEB_BOTTOM_MARGIN = 10;
    public static final int TAG_WEB_BORDERS = 11;
    public static final int TAG_WEB_ON_GETDATA = 12;
    public static final int TAG_WEB_EXCLUDE_GENERATE = 13;
    
    /**
     * Only a WebControlContainer scope sets parent; any other scope leaves the control without a
     * parent control.
     */
    public WebControl(Task task, Scriptable scope, ComponentHeader header) {
    	super(task, scope, header);
    	if (scope instanceof WebControlContainer) {
    		this.parent = (WebControlContainer)scope;
    	}
        if (parent != null) {
            font.setParent(parent.getFont());
        }
    }

    /**
     * Unlike the header constructor, the base is built from the name and id, and the scope is then
     * set as parent scope explicitly.
     */
    protected WebControl(Task task, Scriptable scope, int id, String name) {
        super(task, name, id);
        setParentScope(scope);
    	if (scope instanceof WebControlContainer) {
    		this.parent = (WebControlContainer)scope;
    	}
        if (parent != null) {
            font.setParent(parent.getFont());
        }
    }

    public abstract WebControl createClone(Task task, Scriptable scope) throws InformException;	
    
    public void setupDatamodel(Datamodel datamodel) {
    	// Do nothing
    }
    
    /**
     * Copies the shared layout values and flags; height and the parent link are not among them,
     * and the font is filled through assignValues.
     */
    protected void assignProps(WebControl control) {
    	width = control.width;
    	marginBottom = control.marginBottom;
    	marginTop = control.marginTop;
    	font.assignValues(control.font);
    	color = control.color;
    	visible = control.visible;
    	generated = control.generated;
    }
    
    /**
     * Re-links the font to the new parent's font; a null parent clears the field but leaves the
     * font's parent as it was.
     */
    public void setParentControl(WebControlContainer parent) {
    	this.parent = parent;
    	if (parent != null) {
        	font.setParent(parent.getFont());
    	}
    }
    
    /**
     * Requires the task to be a ReportTask; any other task makes the cast fail.
     */
    Document getDocument() {
    	return ((ReportTask)task).getDocument();
    }
    
    public boolean isGenerated() {
    	return generated;
    }
    
    public void setGenerated(boolean generated) {
    	this.generated = generated;
    }
    
    public double getWidth() {
        return width;
    }    

    public double getHeight() {
        return height;
    }    
    
	public void beforeGenerate() {
		// do nothing
	}
	
    public boolean isVisible() {
        return visible;
    }    
	
	@PropertyTag
    public boolean getVisible() {
    	return visible;
    }
    
    public void setVisible(boolean visible) {
    	this.visible = visible;
    }
    
    /**
     * The invisible and exclude-generate tags carry no value: their presence alone clears the
     * flag, which is why both flags start true. Unlisted tags, including alignment, borders and
     * ON_GETDATA, are ignored here and left to subclasses.
     */
    @Override
    protected void readTag(int tag, TaggedReader in) throws IOException, TaggedReaderException, InformException {
        switch (tag) {
        case TAG_WEB_WIDTH:
            this.width = in.getDouble();
            break;
        case TAG_WEB_HEIGHT:
            this.height = in.getDouble();
            break;
        case TAG_WEB_FONT: {
            font.load(in.getStreamReader());
            break;
        }
        case TAG_WEB_COLOR:
            this.color = in.getInt();
            break;
        case TAG_WEB_TOP_MARGIN:
        	this.marginTop = in.getDouble();
        	break;
        case TAG_WEB_BOTTOM_MARGIN:
        	this.marginBottom = in.getDouble();
        	break;        	
        case TAG_WEB_INVISIBLE:
            visible = false;
            break;
        case TAG_WEB_EXCLUDE_GENERATE:
        	generated = false;
        	break;
        default:
        	break;
        }
    }    

    /**
     * Returns the name only when the container has no control by that name yet; a null name, a
     * null container or a clash gives null.
     */
    public static String cloneName(WebControlContainer controlContainer, String name) {    
        if (name == null || controlContainer == null) {
            return null;
        }

        if (controlContainer.getByName(name) != null) {
            return null;
        }       
        return name;
    }
    
    public boolean isSubControl() {
        return false;
    }
    
    
    @Override
	public abstract void afterLoad() throws InformException;

    public abstract void print(Writer out) throws IOException;
    
    @PropertyTag
    public WebControl getParent() {
      return parent;
    }
    
    /**
     * Position among the parent's controls: 0 without a parent, and -1 if the parent does not list
     * this control.
     */
    @PropertyTag
    public int getIndex() {
      if (parent == null) return 0;
      return parent.controls.indexOf(this);
    }
    
    @PropertyTag
    public Font getFont() {
      return font;
    }   

    @PropertyTag
    public int getColor() {
      return color;
    }

    public void setColor(int color) {
      this.color = color;
    }
    
	private WebControlContainer parent = null;

    protected double width;
    protected double height;
    protected double marginTop;
    protected double marginBottom;
    
    private Font font = new Font();
    
    private int color = 536870911;
    
    private boolean visible = true;
    private boolean generated = true; 
    
    boolean hasBindedData = false;
}
