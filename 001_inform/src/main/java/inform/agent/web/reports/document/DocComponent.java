/*
 * Base for elements placed inside a cell, adding a visibility flag that starts true and is exposed
 * to scripts as the visible property.
 */
package inform.agent.web.reports.document;

import inform.common.SmartScriptableObject;

public abstract class DocComponent extends DocElement {
    protected DocComponent(Document document) {
        super(document);
    }

    public boolean isVisible() {
        return visible;
    }
    
    @SmartScriptableObject.PropertyTag
    public boolean getVisible() {
        return visible;
    }
    
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    private boolean visible = true;
}
