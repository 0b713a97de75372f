package inform.agent.web.reports.controls;

import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.Document;

/**
 * A control placed directly in a band (line, table, page break, document). The band generates it
 * into the section of its output region: 1 - page header, 2 - page footer, anything else - the
 * body; the region pages choose the header or footer (1 - first page, 2 - other pages, 0 - all
 * pages).
 */
public interface BandItem {

	/**
	 * Returns the section that later items continue in: the given one, or a new one when the item
	 * starts a new section.
	 */
	DocSection generate(Document document, DocSection section) throws Exception;

	/**
	 * The region code picks where the band puts the item; see the interface comment for the codes.
	 */
	int getOutputRegion();

	/**
	 * The pages code decides which page's header or footer receives the item.
	 */
	int getOutputRegionPages();
}
