/*
 * Round-trips a set of excluded node ids through its tagged content. An empty set writes no bytes,
 * and adding an id already present returns null. A set loaded from the written content holds the
 * same ids and writes the same bytes again.
 */
package inform.agent.mtd.obj;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.replication.DReplicationExcludeNodes;

import org.junit.jupiter.api.Test;

class ReplicationExcludeNodesTest {

	private static byte[] store(DReplicationExcludeNodes nodes) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TaggedWriter out = new TaggedWriter(data);
		nodes.storeTaggedContent(out);
		out.flush();
		return data.toByteArray();
	}

	@Test
	void excludedNodesSurviveTheCardContent() throws Exception {
		DReplicationExcludeNodes nodes = new DReplicationExcludeNodes(new DObject(null, null), "excludeNodes");
		assertEquals(0, store(nodes).length);
		nodes.addNode(5);
		nodes.addNode(7);
		assertNull(nodes.addNode(5));
		byte[] content = store(nodes);

		TaggedReader in = new TaggedReader(content);
		// The stored content begins with tag 4, and loadTaggedContent is given the reader after
		// that tag has been read.
		assertEquals(4, in.getNextTag());
		DReplicationExcludeNodes loaded = new DReplicationExcludeNodes(new DObject(null, null), "excludeNodes");
		loaded.loadTaggedContent(in);
		assertTrue(loaded.containsNode(5));
		assertTrue(loaded.containsNode(7));
		assertFalse(loaded.containsNode(6));
		// Storing the loaded set again gives the first content byte for byte, so no id is lost
		// when the content is loaded.
		assertArrayEquals(content, store(loaded));
	}
}
