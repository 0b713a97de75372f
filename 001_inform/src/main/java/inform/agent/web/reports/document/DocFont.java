/*
 * Font with a fixed integer id, filled from another Font through actualize.
 */
package inform.agent.web.reports.document;

import inform.agent.web.utils.Font;

public class DocFont extends Font {
	DocFont(int _id, Font font) {
		id = _id;
		actualize(font);
	}
	
	public int id() {
		return id;
	}
	
	private final int id;
}
