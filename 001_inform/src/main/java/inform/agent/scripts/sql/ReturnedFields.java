/*
 * A set of returned field ids that can be loaded from tagged bytes and can chain to a second set,
 * which also limits contains.
 */
package inform.agent.scripts.sql;

import inform.adt.collections.Cursor;
import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;

import java.io.IOException;

public class ReturnedFields extends IntegerSet {
	public static final int TAG_RETURNED_FIELD_ID = 0x0001;

	public ReturnedFields() {
	}

	public ReturnedFields(IntegerSet fields) {
		for (Cursor.Integer id : fields) {
			add(id.value);
		}
	}

	public byte[] getContent() {
		return content;
	}

	public void setReturnedFields(ReturnedFields returnedFields) {
		this.returnedFields = returnedFields;
	}

	public void load(byte[] content) throws IOException {
		this.content = content;
		TaggedReader stream = new TaggedReader(content);
		// Each tag 0x0001 adds one id; ids already in the set are kept, not cleared.
		while (stream.next()) {
			switch (stream.getCurrentTag()) {
			case ReturnedFields.TAG_RETURNED_FIELD_ID:
				add(stream.getInt());
				break;
			}
		}
	}

	public void setFields(IntegerSet fields) {
		clear();
		if (fields == null) return;
		for (Cursor.Integer id : fields) {
			add(id.value);
		}
	}

	@Override
	public boolean contains(int k) {
		// An empty set places no limit, and a null chained set accepts everything, so {1,2}
		// chained to null gives contains(1) true and contains(3) false.
		if (!empty()) {
			if (!super.contains(k))
				return false;
		}
		if (returnedFields == null) return true;
		return returnedFields.contains(k);
	}

	private byte[] content = null;
	private ReturnedFields returnedFields = null;
}
