/*
 * Filters tagged constant records, where each header tag carries little-endian ints whose first
 * element is the constant's id, and is followed later by a value tag. The static scan copies into
 * a writer every constant whose id is not yet in the completed set, marked as inherited; the
 * one-argument overload feeds it the content of node 3.0 from MtdEngine. applicationName searches
 * this node's own content for the header whose id is -1 and returns a string read three tags after
 * it.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.NodeRecord;

import java.io.IOException;

public class ConstantsNode extends BasicNode {
	public static final int TAG_CONST_HEADER = 10;
	public static final int TAG_CONST_NAME = 11;
	public static final int TAG_CONST_TITLE = 12;
	public static final int TAG_CONST_VALUE_INT = 13;
	public static final int TAG_CONST_VALUE_DOUBLE = 14;
	public static final int TAG_CONST_VALUE_STRING = 15;
	public static final int TAG_CONST_VALUE_DATETIME = 16;
	public static final int TAG_CONST_VALUE_NULL = 17;
	public static final int TAG_CONST_ID = 19;
	public static final int TAG_CONST_INHERITED = 20;
	public static final int TAG_CONST_VALUE_DIRECTORY = 22;
	public static final int TAG_CONST_DIRECTORY_FIELD = 23;
	public static final int TAG_CONST_SELECT_DIRECTORY = 24;
	public static final int TAG_CONST_SELECT_FIELD = 25;
	public static final int TAG_CONST_VALUE_IGNORE = 26;
	public static final int TAG_CONST_VALUE_FUNCTION = 27;
	public static final int TAG_CONST_VALUE_PRIMARY_KEY = 28;
	public static final int TAG_CONST_TABLE_ID = 29;
	public static final int TAG_CONST_COMMENT = 30;
	public static final int TAG_CONST_DATA_TYPE = 31;
	public static final int TAG_CONST_ASSOCIATE_FORM = 32;
	public static final int TAG_CONST_DISPLAY_FIELD = 33;
	public static final int TAG_CONST_VALUE_UNICODE = 34;
	public static final int TAG_CONST_ACCESS = 35;
	public static final int TAG_CONST_FORMAT = 36;
	
	public ConstantsNode(NodeRecord n) {
		super(n);
	}

	/**
	 * The completed set is only read here, never added to. Example: headers 5 and 7 with completed
	 * holding 7 give ID 5, INHERITED and the first value tag after header 5; the value after
	 * header 7 is skipped. Name, title, comment and other tags fall outside the switch and are
	 * ignored. If a header has no value tag before the next header, its ID and INHERITED marker
	 * are still written.
	 */
	public static void getActualContstants(byte[] content, TaggedWriter aux, IntegerSet completed) throws InformException, IOException, TaggedReaderException {
		if(content == null || content.length == 0)
			return;
		
		TaggedReader i = new TaggedReader(content);
		// Non-null means a header has been written out and is waiting for its value tag.
		int[] pendingID = null;
		
		while(i.next()) {
			switch(i.getCurrentTag()) {
			case TAG_CONST_HEADER:
				pendingID = LittleEndian.toIntArray(i.getRaw());
				if(!completed.contains(pendingID[0])) {
					aux.putInt32(TAG_CONST_ID, pendingID[0]);
					aux.putEmpty(TAG_CONST_INHERITED);
				}
				else
					pendingID = null;
				break;
			case TAG_CONST_VALUE_DIRECTORY:
			case TAG_CONST_VALUE_FUNCTION:
			case TAG_CONST_VALUE_PRIMARY_KEY:
			case TAG_CONST_VALUE_DATETIME:
			case TAG_CONST_VALUE_STRING:
			case TAG_CONST_VALUE_IGNORE:
			case TAG_CONST_VALUE_DOUBLE:
			case TAG_CONST_VALUE_INT:
			case TAG_CONST_VALUE_NULL:
			case TAG_CONST_VALUE_UNICODE:
				if(pendingID != null) {
					i.transferTag(aux);
					// Clearing here copies only the first value tag after each header.
					pendingID = null;
				}
				break;
			}
		}
	}

	public static void getActualContstants(TaggedWriter aux, IntegerSet completed) throws InformException, IOException, TaggedReaderException {
		getActualContstants(MtdEngine.getNodeContent(3.0), aux, completed);
	}
	
	public String applicationName() throws InformException, IOException, TaggedReaderException {
		TaggedReader i = new TaggedReader(getContent());
		
		while(i.next()) {
			switch(i.getCurrentTag()) {
			case TAG_CONST_HEADER:
				int[] n = LittleEndian.toIntArray(i.getRaw());
				if(n[0] == -1) {
					// The three calls skip tags without checking their kind or the result of
					// next(), so the string read is whatever tag comes third. If there is no -1
					// header, the method returns null.
					i.next();
					i.next();
					i.next();
					return i.getAnsi();
				}
				break;
			}
		}
		
		return null;
	}
}
