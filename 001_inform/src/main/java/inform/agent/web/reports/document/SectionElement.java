/*
 * Base for elements placed inside a DocSection: it takes the section's document, uses that
 * document as script parent scope, and reports the section as parent.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.agent.web.utils.CellPositions;

public abstract class SectionElement extends DocComponent {

    protected SectionElement(DocSection section)
    {
        super(section.document);
        this.section = section;
        setParentScope(document);
    }

    public void calculate(CellPositions positions) throws InformException {}
    @Override
    public DocElement getParent() { return section; }
    protected final DocSection section;
}
