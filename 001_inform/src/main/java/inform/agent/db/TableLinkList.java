package inform.agent.db;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Связи таблицы с другими таблицами: поле таблицы ссылается на поле связанной таблицы.
 * <p>
 * Each link is one link sub-stream of the table content with the TAG_TL_* tags.
 */
public class TableLinkList implements Iterable<TableLinkList.Link> {

	static final int TAG_TL_FIELD = 1;
	static final int TAG_TL_TABLE = 2;		// + tag 151 with the linked table id
	static final int TAG_TL_REF_FIELD = 3;
	static final int TAG_TL_CAPTION = 4;

	public static class Link {
		/** Field of the table that holds the link. */
		public final int fieldId;
		/** Linked table. */
		public final double tableId;
		/** Field of the linked table. */
		public final int refFieldId;
		public final String caption;

		Link(int fieldId, double tableId, int refFieldId, String caption) {
			this.fieldId = fieldId;
			this.tableId = tableId;
			this.refFieldId = refFieldId;
			this.caption = caption;
		}
	}

	private final ArrayList<Link> links = new ArrayList<>();

	/**
	 * Reads one link sub-stream and adds the link.
	 */
	void load(TaggedReader in) throws IOException, TaggedReaderException {
		int fieldId = 0;
		double tableId = 0;
		int refFieldId = 0;
		String caption = null;
		// Reads tags until the sub-stream ends; tags not listed below are skipped.
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case TAG_TL_FIELD:
					fieldId = in.getInt();
					break;
				case TAG_TL_TABLE:
					// The linked table id is read as a node id, so it is kept as a double.
					tableId = in.getNodeID();
					break;
				case TAG_TL_REF_FIELD:
					refFieldId = in.getInt();
					break;
				case TAG_TL_CAPTION:
					caption = in.getString();
					break;
			}
		}
		// A link is always added, even when a tag is absent; missing parts stay 0 or null.
		links.add(new Link(fieldId, tableId, refFieldId, caption));
	}

	@Override
	public Iterator<Link> iterator() {
		return links.iterator();
	}
}
