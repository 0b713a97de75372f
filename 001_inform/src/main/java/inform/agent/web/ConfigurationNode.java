package inform.agent.web;

import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.connect.Connector;
import inform.agent.db.connect.DatabaseConnection;
import inform.agent.mtd.MetadataNodeReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * A named configuration of a user (MTD_CONF_NODES) holding data of the web server: folders, one
 * per node and topic, each keeping data blocks by id.
 * <p>
 * Content: per folder TAG_FOLDER with a sub-stream of TAG_FOLDER_NODE, TAG_FOLDER_TOPIC and the
 * items, each TAG_ITEM with a sub-stream of TAG_ITEM_ID and TAG_ITEM_DATA.
 */
public class ConfigurationNode {

	private static final int TAG_FOLDER = 1;
	/**
	 * Tag numbers restart inside each sub-stream, so the folder and item tags may reuse the values
	 * of TAG_FOLDER and TAG_ITEM.
	 */
	private static final int TAG_FOLDER_NODE = 1;
	private static final int TAG_FOLDER_TOPIC = 2;
	private static final int TAG_ITEM = 3;
	private static final int TAG_ITEM_ID = 1;
	private static final int TAG_ITEM_DATA = 2;

	public static class Folder {
		private final double nodeId;
		private final String topic;
		private final ArrayList<Double> ids = new ArrayList<Double>();
		private final ArrayList<byte[]> data = new ArrayList<byte[]>();

		Folder(double nodeId, String topic) {
			this.nodeId = nodeId;
			this.topic = topic;
		}

		/** The data kept under the id, null when there is none. */
		public byte[] content(double id) {
			// ids and data are parallel lists indexed alike. indexOf boxes the id and compares it
			// with Double.equals.
			int i = ids.indexOf(id);
			return i < 0 ? null : data.get(i);
		}

		/** Keeps the data under the id; null removes it. */
		public void content(double id, byte[] content) {
			int i = ids.indexOf(id);
			if (content == null) {
				if (i >= 0) {
					ids.remove(i);
					data.remove(i);
				}
			} else if (i >= 0)
				data.set(i, content);
			else {
				ids.add(id);
				data.add(content);
			}
		}
	}

	private final ArrayList<Folder> folders = new ArrayList<Folder>();

	/** The folder of the node and topic, added when there is none. */
	public Folder folder(double nodeId, String topic) {
		for (Folder f : folders)
			if (f.nodeId == nodeId && f.topic.equals(topic))
				return f;
		Folder f = new Folder(nodeId, topic);
		folders.add(f);
		return f;
	}

	/** The configuration of the user with the name; an empty one when the user has none. */
	public static ConfigurationNode load(double userId, String name) throws SQLException, IOException {
		ConfigurationNode result = new ConfigurationNode();
		Connector.Metabase connector = new Connector.Metabase("web:ConfigurationNode.load");
		try {
			DatabaseConnection connection = connector.connection();
			MetadataNodeReader.ConfNode node = find(userId, name, connection);
			// The node from the user's list is used only for its id. It is read again by id to get
			// its content.
			if (node != null)
				result.read(new MetadataNodeReader.ConfNode(node.id, connection).content);
		} finally {
			connector.close();
		}
		return result;
	}

	/** Writes the configuration as the user's configuration with the name, creating it if needed. */
	public static void store(ConfigurationNode conf, double userId, String name) throws SQLException, IOException {
		byte[] content = conf.write();
		Connector.Metabase connector = new Connector.Metabase("web:ConfigurationNode.store");
		try {
			DatabaseConnection connection = connector.connection();
			MetadataNodeReader.ConfNode node = find(userId, name, connection);
			if (node == null) {
				// A new node is created first, then its content is written by the same update as
				// for an existing one.
				node = new MetadataNodeReader.ConfNode(userId, name);
				node.create(connection);
			}
			new MetadataNodeReader.ConfNode(node.id, content).update(connection);
		} finally {
			connector.close();
		}
	}

	private static MetadataNodeReader.ConfNode find(double userId, String name, DatabaseConnection connection) throws SQLException {
		for (MetadataNodeReader.ConfNode node : MetadataNodeReader.ConfNode.selectUserConf(userId, connection))
			if (name.equals(node.name))
				return node;
		return null;
	}

	private void read(byte[] content) throws IOException {
		if (content == null || content.length == 0)
			return;
		TaggedReader in = new TaggedReader(content);
		while (in.next())
			if (in.getCurrentTag() == TAG_FOLDER) {
				TaggedReader f = in.getSubStreamReader();
				double nodeId = 0;
				// A folder stored without a node or topic falls under node 0 and topic "".
				String topic = "";
				ArrayList<byte[]> items = new ArrayList<byte[]>();
				while (f.next())
					switch (f.getCurrentTag()) {
						case TAG_FOLDER_NODE:
							nodeId = f.getDouble();
							break;
						case TAG_FOLDER_TOPIC:
							topic = f.getString();
							break;
						case TAG_ITEM:
							// Items are kept raw and applied after the loop, because TAG_ITEM may
							// come before the node and topic tags.
							items.add(f.getRaw());
							break;
					}
				// A folder repeated in the content merges into the one already read.
				Folder folder = folder(nodeId, topic);
				for (byte[] item : items) {
					TaggedReader i = new TaggedReader(item);
					double id = 0;
					byte[] data = null;
					while (i.next())
						switch (i.getCurrentTag()) {
							case TAG_ITEM_ID:
								id = i.getDouble();
								break;
							case TAG_ITEM_DATA:
								data = i.getRaw();
								break;
						}
					// An item without TAG_ITEM_DATA has null data, which removes the id rather
					// than storing it.
					folder.content(id, data);
				}
			}
	}

	private byte[] write() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TaggedWriter w = new TaggedWriter(out);
		for (Folder f : folders) {
			ByteArrayOutputStream fd = new ByteArrayOutputStream();
			TaggedWriter fw = new TaggedWriter(fd);
			fw.putDouble(TAG_FOLDER_NODE, f.nodeId);
			fw.putString(TAG_FOLDER_TOPIC, f.topic);
			for (int i = 0; i < f.ids.size(); i++) {
				ByteArrayOutputStream id = new ByteArrayOutputStream();
				TaggedWriter iw = new TaggedWriter(id);
				iw.putDouble(TAG_ITEM_ID, f.ids.get(i));
				iw.putRaw(TAG_ITEM_DATA, f.data.get(i));
				// Flushed before toByteArray so that every tag written is in the bytes.
				iw.flush();
				fw.putRaw(TAG_ITEM, id.toByteArray());
			}
			fw.flush();
			w.putRaw(TAG_FOLDER, fd.toByteArray());
		}
		w.flush();
		return out.toByteArray();
	}
}
