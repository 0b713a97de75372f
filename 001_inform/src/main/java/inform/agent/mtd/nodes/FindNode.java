/*
 * Holds a find node's descriptor, parsed from the node content on first request and then reused.
 * The descriptor reads the search kind, root table id and input parameters from tagged data.
 */
package inform.agent.mtd.nodes;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.NodeRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class FindNode extends BasicNode {
	public FindNode(NodeRecord record) {
		super(record);
	}

	public static class Descriptor {
		public static final int KIND_STANDARD = 0;
		public static final int KIND_ADVANCED = 1;
		public static final int KIND_STORED_PROCEDURE = 2;

		private static final int TAG_FS_ROOT_TABLE = 0x01;
		private static final int TAG_FS_FIND_KIND = 0x0F;

		/**
		 * Absent tags leave the defaults: standard kind, root table 0 and null input parameters.
		 */
		private int kind = KIND_STANDARD;
		private double rootTableId;
		private byte[] inputParams;

		public Descriptor(byte[] content) throws InformException {
			TaggedReader reader = new TaggedReader(new ByteArrayInputStream(content));
			try {
				// pLeft counts recognised tags and scanning stops after three, so a repeated tag
				// uses up a slot and a later tag may go unread.
				for (int pLeft = 3; pLeft > 0 && reader.next();) {
					switch (reader.getCurrentTag()) {
					case TAG_FS_ROOT_TABLE:
						// Skips the item under the root-table tag, then reads the id as a double
						// under tag 151.
						reader.skip();
						rootTableId = reader.getDouble(151);
						--pLeft;
						break;
					case TAG_FS_FIND_KIND:
						kind = reader.getInt();
						--pLeft;
						break;
					case 153:
						inputParams = reader.getSubStreamData();
						--pLeft;
						break;
					}
				}
			} catch (IOException e) {
				throw InformException.wrap(e);
			}
		}

		public int getKind() {
			return kind;
		}

		public double getRootTableId() {
			return rootTableId;
		}

		public byte[] getInputParams() {
			return inputParams;
		}
	}

	private Descriptor descriptor;

	/**
	 * If parsing throws, the field stays null, so the next call parses again.
	 */
	public Descriptor getDescriptor() throws InformException {
		if (descriptor == null)
			descriptor = new Descriptor(getContent());
		return descriptor;
	}
}
