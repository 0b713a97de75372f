package inform.agent.replication;

import inform.adt.LittleEndian;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

/**
 * What a node export (DownloadNode, DownloadTableData) is asked for. The tags are those of the
 * node export group of ReplTags: attributes wanted (TAG_EX_NODE_ATTRS, empty), data mode
 * (TAG_EX_NODE_DATA, int, 0 - no data), fields of the data (TAG_EX_FIELD_LIST, int array, all
 * fields when absent), data in chunks (TAG_EX_CHANKED_NODE_DATA, empty).
 */
public class DownloadParams {
	public static final int TAG_DP_ATTRIBUTES = ReplTags.TAG_EX_NODE_ATTRS;
	public static final int TAG_DP_DATA = ReplTags.TAG_EX_NODE_DATA;
	public static final int TAG_DP_FIELDS = ReplTags.TAG_EX_FIELD_LIST;
	public static final int TAG_DP_CHUNKED = ReplTags.TAG_EX_CHANKED_NODE_DATA;

	/**
	 * Unknown tags are skipped; a repeated tag overrides the earlier one, except field lists,
	 * which add up.
	 */
	public void parse(TaggedReader in) throws IOException {
		while (in.next()) {
			switch (in.getCurrentTag()) {
				case TAG_DP_ATTRIBUTES:
					processAttributes = true;
					break;
				case TAG_DP_DATA:
					processData = in.getInt();
					break;
				case TAG_DP_FIELDS:
					// The ids come as a little-endian int array; several field tags add to one
					// set.
					for (int id : LittleEndian.toIntArray(in.getRaw())) fields.add(id);
					break;
				case TAG_DP_CHUNKED:
					chunkedData = true;
					break;
			}
		}
	}

	public boolean isProcessAttributes() {
		return processAttributes;
	}

	public int getProcessData() {
		return processData;
	}

	public boolean isChunkedData() {
		return chunkedData;
	}

	/**
	 * The fields asked for; empty means all.
	 */
	IntegerSet getFields() {
		return fields;
	}

	private boolean processAttributes = false;
	private int processData = 0;
	private boolean chunkedData = false;
	/**
	 * Stays empty unless fields are given, which means all fields.
	 */
	private final IntegerSet fields = new IntegerSet();
}
