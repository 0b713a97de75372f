package inform.agent.mtd;

import inform.adt.collections.DoubleSet;
import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Access control list of a node. The stored form is a tagged stream with one sub-stream per entry
 * (tag 1), holding the subject id (tag 1), the granted mask (tag 2) and the denied mask (tag 3).
 */
public class Acl {
	/** Subject id that stands for every user. */
	public static final double ALL_USERS = -1;

	/**
	 * The entry tag and the subject id tag share the value 1 but sit at different levels: one in
	 * the ACL stream, one inside an entry.
	 */
	private static final int TAG_ENTRY = 1;
	private static final int TAG_ENTRY_ID = 1;
	private static final int TAG_ENTRY_ALLOWED = 2;
	private static final int TAG_ENTRY_DENIED = 3;

	private final ArrayList<AclEntry> entries = new ArrayList<>();

	/**
	 * Reads the ACL from the raw value of the current tag.
	 */
	public void load(TaggedReader in) throws IOException {
		load(in.getRaw());
	}

	public void load(byte[] data) throws IOException {
		// Loading replaces the whole list. Null or empty data gives an empty ACL.
		entries.clear();
		if (data == null || data.length == 0)
			return;
		TaggedReader in = new TaggedReader(data);
		while (in.next()) {
			// Tags other than entries are skipped.
			if (in.getCurrentTag() != TAG_ENTRY)
				continue;
			TaggedReader entry = in.getStreamReader();
			// A field missing from the entry stays 0. An entry with neither mask is empty, and
			// replace drops it.
			double id = 0;
			int allowed = 0;
			int denied = 0;
			while (entry.next()) {
				switch (entry.getCurrentTag()) {
				case TAG_ENTRY_ID:
					id = entry.getDouble();
					break;
				case TAG_ENTRY_ALLOWED:
					allowed = entry.getInt();
					break;
				case TAG_ENTRY_DENIED:
					denied = entry.getInt();
					break;
				}
			}
			// Because of replace, a later entry for the same subject overrides an earlier one.
			replace(new AclEntry(id, allowed, denied));
		}
	}

	public byte[] getContent() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		for (AclEntry e : entries) {
			ByteArrayOutputStream entryData = new ByteArrayOutputStream();
			TaggedWriter entry = new TaggedWriter(entryData);
			entry.putDouble(TAG_ENTRY_ID, e.id);
			entry.putInt32(TAG_ENTRY_ALLOWED, e.allowed);
			entry.putInt32(TAG_ENTRY_DENIED, e.denied);
			entry.flush();
			out.putRaw(TAG_ENTRY, entryData);
		}
		out.flush();
		return data.toByteArray();
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * Leaves a single entry that grants every right to every user.
	 */
	public void setAllUserFullControl() {
		entries.clear();
		// FULL_CONTROL is -1, with every bit set, and nothing is denied.
		entries.add(new AclEntry(ALL_USERS, AccessMask.FULL_CONTROL, 0));
	}

	/**
	 * Replaces the entry of the same subject; an entry that grants and denies nothing removes it.
	 */
	public void replace(AclEntry entry) {
		for (int i = 0; i < entries.size(); i++) {
			// Subjects match only by exact double equality.
			if (entries.get(i).id == entry.id) {
				if (entry.isEmpty())
					entries.remove(i);
				else
					entries.set(i, entry);
				return;
			}
		}
		if (!entry.isEmpty())
			entries.add(entry);
	}

	/**
	 * The entry of the subject, null when the ACL has none.
	 */
	public AclEntry getEntry(double id) {
		for (AclEntry e : entries) {
			if (e.id == id)
				return e;
		}
		return null;
	}

	/**
	 * Adds the entries of the given subjects to the mask being calculated.
	 */
	public void updateAccessMasks(CalculateAccessMask masks, DoubleSet ids) {
		for (AclEntry e : entries) {
			if (ids.contains(e.id))
				masks.update(e);
		}
	}

	public void updateAccessMasks(CalculateAccessMask masks, double[] ids) {
		for (AclEntry e : entries) {
			for (double id : ids) {
				// Stop at the first match, so an entry is applied once even if ids repeats its
				// subject.
				if (e.id == id) {
					masks.update(e);
					break;
				}
			}
		}
	}
}
