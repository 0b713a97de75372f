/*
 * Text style for table cells that adds its own margins: the three-argument constructor copies the
 * given margins into a private instance, while the font-only one uses a fixed color and freshly
 * constructed margins.
 */
package inform.agent.web.reports.style;

import inform.agent.web.utils.Font;
import inform.agent.web.utils.TableMargins;

public class CellStyle extends TextStyle {
    public CellStyle(Font font) {
        super(font, 0x1FFFFFFF);
    }

    public CellStyle(Font font, int color, TableMargins margins) {
        super(font, color);
        this.margins.assign(margins);
    }

    public TableMargins getMargins() {
        return margins;
    }

    private final TableMargins margins = new TableMargins();
}
