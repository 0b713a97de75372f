/*
 * Holds the size, orientation, margins, font and colour of a report page, starting as a portrait
 * page 210 by 297 with header and footer margins of 12.5. ReportBand writes the fields directly
 * while reading tags and generating, then hands the object to the document as its root page
 * settings. assign copies every field, while assignRoot copies only the font, colour and header
 * and footer margins, and leaves size, orientation and page margins as they are.
 */
package inform.agent.web.reports.controls;

import inform.agent.web.utils.Font;
import inform.agent.web.utils.TableMargins;
import inform.common.SmartScriptableObject;

import org.mozilla.javascript.Scriptable;

public class PageSettings extends SmartScriptableObject {

    public ReportPageOrientation orientation;
    public double pageWidth;
    public double pageHeight;
    /**
     * The margins and the font are final objects, so copies and script edits change them in place.
     * Their getters return the live objects, not copies.
     */
    public final TableMargins pageMargins;
    public final Font font;
    /**
     * Not set in the constructor, so it stays 0 until setColor, assign or ReportBand.generate
     * writes it.
     */
    public int color;

    public double headerMargin;
    public double footerMargin;

    public PageSettings(Scriptable parentScope) {
        orientation = ReportPageOrientation.PORTRAIT;
        pageWidth = 210;
        pageHeight = 297;
        pageMargins = new TableMargins(null);
        font = new Font(); 
        headerMargin = 12.5;
        footerMargin = 12.5;

        setParentScope(parentScope);
    }
    
    public void assign(PageSettings p) {
        orientation = p.orientation;
        pageWidth = p.pageWidth;
        pageHeight = p.pageHeight;
        // Margins and font are copied with their own assign methods because the final fields
        // cannot be replaced.
        pageMargins.assign(p.pageMargins);
        font.assign(p.font);
        color = p.color;
        headerMargin = p.headerMargin;
        footerMargin = p.footerMargin;
    }

    /**
     * Takes only the values shared across the document, so the receiver keeps its own page size,
     * orientation and page margins.
     */
    public void assignRoot(PageSettings p) {
        font.assign(p.font);
        color = p.color;
        headerMargin = p.headerMargin;
        footerMargin = p.footerMargin;
    }

    
    @PropertyTag
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @PropertyTag
    public Font getFont() {  
        return font;
    }

    @PropertyTag
    public ReportPageOrientation getOrientation() {
        return orientation;
    }

    public void setOrientation(ReportPageOrientation orientation) {
        this.orientation = orientation;
    }

    @PropertyTag    
    public double getPageHeight() {
        return pageHeight;
    }

    public void setPageHeight(double pageHeight) {
        this.pageHeight = pageHeight;
    }

    @PropertyTag    
    public double getHeaderMargin() {
        return headerMargin;
    }

    public void  setHeaderMargin(double hm) {
        headerMargin = hm;
    }

    @PropertyTag    
    public double getFooterMargin() {
        return footerMargin;
    }

    public void  setFooterMargin(double fm) {
        footerMargin = fm;
    }

    @PropertyTag
    public TableMargins getPageMargins() {
        return pageMargins;
    }     
    

    @PropertyTag
    public double getPageWidth() {
        return pageWidth;
    }      

    public void setPageWidth(double pageWidth) {
        this.pageWidth = pageWidth;
    }
    
}
