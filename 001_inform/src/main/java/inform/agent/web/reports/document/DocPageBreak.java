/*
 * Section element for a page break, named PageBreak to scripts; store and load have empty bodies,
 * so it writes and reads no tags and skips the load hooks.
 */
package inform.agent.web.reports.document;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;

public class DocPageBreak extends SectionElement {
	protected DocPageBreak(DocSection section) {
		super(section);
	}
		
	@Override
	public String getClassName() {
		return "PageBreak";
	}
	
	@Override
	public Type getType() {
		return Type.PageBreak;
	}
	
	@Override
	public void store(TaggedWriter out) throws InformException, IOException {
	}
	
	@Override
	public void load(TaggedReader in) throws InformException, IOException {
	}

}
