package inform.agent.db.request;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.RequestHeader;
import inform.agent.db.connect.ConnectionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * LinksLookup with data for several link fields at once (request 47).
 * <p>
 * Content: TAG_TABLE sets the table of the link fields that follow (the header node until then),
 * each TAG_FIELD starts a link field and the value tags after it are its values (see
 * LinksLookup). Answer: per link field TAG_LINK, a stream of TAG_FIELD with the field id followed
 * by the answer of LinksLookup for it.
 */
public class MultiLinksLookup extends LinksLookup {

	private static final int TAG_LINK = 6;

	/**
	 * One link field with its table and values. LinkedHashSet drops repeated values and keeps the
	 * order they were sent in.
	 */
	private static class Link {
		double tableId;
		int fieldId;
		final Collection<Object> values = new LinkedHashSet<Object>();
	}

	public MultiLinksLookup(RequestHeader rq) {
		super(rq, 1);
	}

	@Override
	public void execute() throws Throwable {
		double tableId = getNodeID();
		List<Link> links = new ArrayList<Link>();
		Link link = null;
		TaggedReader in = createRequestContentReader();
		while (in.getNextTag() != 0) {
			switch (in.getCurrentTag()) {
			case TAG_TABLE:
				tableId = in.getDouble();
				break;
			case TAG_FIELD:
				link = new Link();
				// A link takes the table in force when its TAG_FIELD is read; a later TAG_TABLE
				// applies only to links after it.
				link.tableId = tableId;
				link.fieldId = in.getInt();
				links.add(link);
				break;
			default:
				// values before the first link field belong to none
				if (link != null) {
					readValue(in, link.values);
				}
				break;
			}
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		ByteArrayOutputStream linkData = new ByteArrayOutputStream();
		TaggedWriter linkOut = new TaggedWriter(linkData);
		ConnectionManager cm = ConnectionManager.capture(getRequestSessionID(), this, "rq:MultiLinksLookup");
		try {
			for (Link l : links) {
				idle();
				// linkData is reused for every link; reset drops the previous link's bytes before
				// this field id is written.
				linkData.reset();
				linkOut.putInt32(TAG_FIELD, l.fieldId);
				lookup(linkOut, cm, l.tableId, l.fieldId, l.values, true);
				// Flushed first, so the whole answer for the link is in linkData when it is nested
				// as one TAG_LINK value.
				linkOut.flush();
				out.putRaw(TAG_LINK, linkData);
			}
			cm.commit();
		}finally {
			cm.release();
		}
		out.flush();
		sendResult(data.internalBuffer(), data.size());
	}
}
