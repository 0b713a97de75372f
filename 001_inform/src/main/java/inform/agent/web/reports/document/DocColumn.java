/*
 * Describes one table column of a generated document: width, visibility, grouping, blank
 * suppression and color, each optionally backed by a ReportColumn control. Visibility combines the
 * column's own flag, the control's flag and blank suppression. Width falls back from an override
 * to the control, and color from the column's own value to the table's.
 */
package inform.agent.web.reports.document;

import inform.agent.web.reports.controls.ReportColumn;
import inform.common.SmartScriptableObject;

public class DocColumn extends SmartScriptableObject {
    /**
     * -1 means no override. getWidth uses this value whenever it is 0 or more; for example,
     * setWidth(-1) restores the control's width.
     */
    double redefined_width = -1;
    final ReportColumn control;
    /**
     * Set by the owning column collection; while it is null, getIndex returns -1.
     */
    DocColumns columns = null;
    final DocTable table;
    private boolean visible = true;
    private boolean grouped = false;
    private boolean suppressBlank = false;
    private boolean suppressedBlank = false;
    /**
     * The value 536870911 makes getEffectiveColor use the table's color.
     */
    private int color = 536870911;

    int columnIndex = -1;

    public DocColumn(DocTable table, ReportColumn control, boolean grouped, boolean visible, int color,
            boolean suppressBlank) {
        this.table = table;
        this.control = control;
        this.grouped = grouped;
        this.visible = visible;
        this.color = color;
        this.suppressBlank = suppressBlank;
        setParentScope(table);
    }

    public DocColumn(DocTable table) {
        this(table, (ReportColumn) null, false, true, 536870911, false);
    }

    @Override
    public String getClassName() {
        return "Column";
    }

    /**
     * A column without a control depends only on its own flag and blank suppression.
     */
    public boolean isVisible() {
        return visible && (control == null || control.isVisible()) && !isSuppressedBlank();
    }

    @SmartScriptableObject.PropertyTag
    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @SmartScriptableObject.PropertyTag
    public boolean getGrouped() {
        return grouped;
    }

    public void setGrouped(boolean grouped) {
        this.grouped = grouped;
    }
    
    @SmartScriptableObject.PropertyTag
    public boolean getSuppressBlank() {
        return suppressBlank;
    }
    
    public void setSuppressBlank(boolean suppressBlank) {
        this.suppressBlank = suppressBlank;
    }
    
    /**
     * suppressedBlank counts only while suppressBlank is enabled.
     */
    public boolean isSuppressedBlank() {
        if (!suppressBlank) {
            return false;
        }
        return suppressedBlank;
    }

    public void setSupressedBlank(boolean suppressedBlank) {
        this.suppressedBlank = suppressedBlank;
    }
    
    public boolean getSuppressedBlank() {
        return suppressedBlank;
    }

    public ReportColumn getControl() {
        return control;
    }

    public double getWidth() {
        if (redefined_width >= 0)
            return redefined_width;
        if (control != null)
            return control.getWidth();
        return 0;
    }

    public void setWidth(double width) {
        redefined_width = width;
    }

    /**
     * Asks the owning collection to refresh the indexes before returning this column's index.
     */
    public int getIndex() {
        if (columns == null) {
            return -1;
        }
        columns.update();
        return columnIndex;
    }
    
    public int getEffectiveColor() {
        if (color == 536870911) {
            return table.getEffectiveColor();
        } else {
            return color;
        }
    }
}
