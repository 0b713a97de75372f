/*
 * Parses a node's tagged binary content into a tree of folders and files under a nameless
 * Container root, and returns file bytes from that tree by path. Parsed containers are kept in one
 * static cache keyed by node id or table id. The public lookups lock that cache, try the cached
 * container first and, on a miss, reparse the node content and replace the cache entry. Relative
 * lookups resolve paths against the folder of the container's executable. getFileContentFromBlob
 * streams a database blob to an HTTP response, either passing it through unchanged or writing the
 * executable's bytes from a parsed container and caching that container under the table id.
 */
package inform.agent.mtd.nodes;

import inform.adt.Cache;
import inform.adt.IO;
import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Core;
import inform.agent.db.BlobDataReader;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.TableDescriptor;
import inform.agent.db.types.BlobValueId;
import inform.agent.db.types.DataType;
import inform.agent.mtd.NodeRecord;
import inform.agent.web.Session;
import inform.agent.web.WebServerSideHost;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;

public class ExtFilesNode extends BasicNode {
	public ExtFilesNode(NodeRecord record) {
		super(record);
	}

	/**
	 * Tree node with a parent link; the root Container has a null name and no parent.
	 */
	public static class Entry {
		private final Entry parent;

		protected String name;

		public Entry(Entry parent) {
			this.parent = parent;
		}

		public String getName() {
			return name;
		}

		/**
		 * Appends the parent path, then '/' only if the parent wrote a name, and returns whether
		 * this entry wrote one. For Container > Folder "bin" > File "a.exe" the result is
		 * "bin/a.exe", with no leading slash because the root returns false.
		 */
		protected boolean path(StringBuilder result) {
			if (parent != null && parent.path(result))
				result.append('/');
			if (name != null)
				result.append(name);
			return name != null;
		}

		public String path() {
			StringBuilder sb = new StringBuilder();
			path(sb);
			return sb.toString();
		}
	}

	public static class File extends Entry {
		private static final int TAG_BEGIN = 0x02;
		private static final int TAG_CONTENT_OLD = 0x03;
		private static final int TAG_END = 0x05;
		private static final int TAG_CONTENT = 0x07;

		private byte[] content;

		public File(Entry parent) {
			super(parent);
		}

		public File(Entry parent, TaggedReader reader) throws IOException, TaggedReaderException {
			this(parent);
			name = reader.getAnsi(TAG_BEGIN);
			// Unknown tags are ignored; the loop ends at TAG_END or at the end of the stream.
			for (; reader.next();) {
				switch (reader.getCurrentTag()) {
				case TAG_CONTENT_OLD:
				case TAG_CONTENT:
					// The old content tag takes raw bytes only if the next item carries tag 202;
					// otherwise content stays unset and scanning continues. If content appears
					// twice, the last one wins.
					if (reader.getCurrentTag() == TAG_CONTENT_OLD) {
						reader.next();
						if (reader.getCurrentTag() != 202)
							break;
					}
					content = reader.getRaw();
					break;
				case TAG_END:
					return;
				}
			}
		}

		public byte[] getContent() {
			return content;
		}
	}

	public static class Folder extends Entry {
		private static final int TAG_BEGIN = 0x01;
		private static final int TAG_END = 0x06;

		/**
		 * Keys are lowercased names, so lookups ignore case and a later entry whose name differs
		 * only in case replaces the earlier one. Entries keep the order of the content.
		 */
		public final Map<String, Entry> entries = new LinkedHashMap<String, Entry>(); // lowercase keys

		public Folder(Entry parent) {
			super(parent);
		}

		/**
		 * A nested folder tag builds a child that reads the same reader up to its own TAG_END, so
		 * on return the parent continues after the child's entries.
		 */
		public Folder(Entry parent, TaggedReader reader) throws IOException {
			this(parent);
			name = reader.getAnsi(TAG_BEGIN);
			for (; reader.next();) {
				switch (reader.getCurrentTag()) {
				case TAG_BEGIN:
					Folder f = new Folder(this, reader);
					// A later entry whose name differs only in case replaces the earlier one under
					// the same key.
					entries.put(f.name.toLowerCase(), f);
					break;
				case File.TAG_BEGIN:
					File file = new File(this, reader);
					entries.put(file.name.toLowerCase(), file);
					break;
				case TAG_END:
					return;
				}
			}
		}
	}

	/**
	 * Root of the tree, with an unnamed entry, the executable path and an action that defaults to
	 * "open".
	 */
	public static class Container extends Folder {
		private static final int TAG_EXEC_FILE = 0x01;
		private static final int TAG_FILE_ACTION = 0x02;
		private static final int TAG_EXTERNAL_FILES_OLD = 0x04;
		private static final int TAG_OWNER_EXFILE = 0x05;
		private static final int TAG_EXTERNAL_FILES = 0x07;
		/**
		 * The root tags reuse values of the outer tags without clashing, because they are read
		 * from a nested stream reader.
		 */
		private static final int TAG_ROOT_TEXT = 0x01;
		private static final int TAG_ROOT_ID_OLD = 0x02;
		private static final int TAG_ROOT_ID = 0x03;
		private static final int TAG_ROOT_DATA_STREAM = 0x04;

		private String executable;
		private String action = "open";

		public Container() {
			super(null);
		}

		/**
		 * Executable and action are taken from outer tags seen before the file list. The
		 * constructor returns right after the first root data stream, so any outer tags after it
		 * are never read.
		 */
		public Container(TaggedReader reader) throws IOException, TaggedReaderException {
			super(null);
			for (; reader.next();) {
				switch (reader.getCurrentTag()) {
				case TAG_EXEC_FILE:
					executable = reader.getAnsi();
					break;
				case TAG_FILE_ACTION:
					action = reader.getAnsi();
					break;
				case TAG_EXTERNAL_FILES_OLD:
				case TAG_EXTERNAL_FILES:
					if (reader.getCurrentTag() == TAG_EXTERNAL_FILES_OLD) {
						reader.next();
						if (reader.getCurrentTag() != 202)
							break;
					}
					// Within the nested stream, only the data-stream tag or the old id tag
					// (followed by tag 202) leads to entries; other tags are skipped.
					TaggedReader rdr = reader.getStreamReader();
					for (; rdr.next();)
						switch (rdr.getCurrentTag()) {
						case TAG_ROOT_DATA_STREAM:
						case TAG_ROOT_ID_OLD:
							if (rdr.getCurrentTag() == TAG_ROOT_ID_OLD) {
								rdr.next();
								if (rdr.getCurrentTag() != 202)
									break;
							}
							TaggedReader r = rdr.getStreamReader();
							for (; r.next();) {
								switch (r.getCurrentTag()) {
								case Folder.TAG_BEGIN:
									Folder f = new Folder(this, r);
									entries.put(f.name.toLowerCase(), f);
									break;
								case File.TAG_BEGIN:
									File file = new File(this, r);
									entries.put(file.name.toLowerCase(), file);
									break;
								}
							}
							return;
						}
					break;
				}
			}
		}

		/**
		 * Turns backslashes into slashes, splits, skips empty segments and walks folders by
		 * lowercase key. For example, "Bin\\App.EXE" looks up "bin" and then "app.exe". An empty
		 * path returns the container itself. A missing segment, or any further segment below a
		 * file, throws InformException.
		 */
		private Entry find(String str) {
			String sp[] = str.replaceAll("\\\\", "/").split("/");
			Entry f = this;
			for (String p : sp)
				if (!p.isEmpty()) {
					if (f instanceof Folder) {
						Object o = ((Folder) f).entries.get(p.toLowerCase());
						if (o == null)
							throw new InformException("Файл \"" + f.path() + '/' + p + "\" не найден");
						else if (o instanceof Entry)
							f = (Entry) o;
						else
							throw new InformException("\"" + f.path() + '/' + p + "\" это не инод");
					} else
						throw new InformException("\"" + f.path() + "\" это не каталог");
				}
			return f;
		}

		public String getExecutable() {
			return executable;
		}

		public String getAction() {
			return action;
		}
	}

	/**
	 * The first tag picks the format: 2 reads a nested stream, 3 reads raw deflate data, and 150
	 * parses the same reader. Any other tag, or an empty stream, returns null.
	 */
	public static Container readContainer(TaggedReader reader) throws IOException {
		Container c = null;
		if (reader.next())
			switch (reader.getCurrentTag()) {
			case 2:
				c = new Container(reader.getStreamReader());
				break;
			case 3:
				// Inflater(true) expects deflate data with no zlib header or checksum.
				c = new Container(new TaggedReader(new InflaterInputStream(reader.getStream(), new Inflater(true))));
				break;
			case 150:
				c = new Container(reader);
				break;
			}
		return c;
	}

	private Container getContainer() throws IOException {
		return readContainer(new TaggedReader(getContent()));
	}

	/**
	 * Node ids and table ids share this one Double key space. The public methods change it only
	 * while holding its monitor.
	 */
	private static final Cache<Double, Container> GlobalCache = new Cache<Double, ExtFilesNode.Container>();

	/**
	 * getFileContent calls this while holding the GlobalCache lock.
	 */
	public static byte[] getFileContentFromCache(ExtFilesNode node, String path) throws IOException {
		byte[] content = null;
		Container c = GlobalCache.get(node.getId());
		if (c != null) {
			Entry e = null;
			// A failed lookup in a stale cached container is swallowed, so the fresh parse below
			// gets a chance.
			try {
				e = c.find(path);
			} catch (InformException ex) {
				// Not in the cached container; the fresh parse below looks again.
			}
			if (e != null && e instanceof File)
				content = ((File) e).getContent();
		}
		// A missing entry, a folder, or a file without content all lead to a reparse that replaces
		// the cache entry. This time a failed find propagates.
		if (content == null) {
			if ((c = node.getContainer()) != null) {
				GlobalCache.put(node.getId(), c);
				Entry e = c.find(path);
				if (e != null && e instanceof File)
					content = ((File) e).getContent();
			}
		}
		return content;
	}

	public static byte[] getFileContent(ExtFilesNode node, String path) throws IOException {
		byte[] content = null;
		synchronized (GlobalCache) {
			content = getFileContentFromCache(node, path.toString());
			// Null content becomes an InformException naming the node id and path.
			if (content == null)
				throw new InformException(String.format("Невозможно получить контент файла [node: %.0f; path: %s]", node.getId(), path));
		}
		return content;
	}

	/**
	 * Resolves the path against the executable's folder, split at the last backslash. For
	 * executable "app\\bin\\run.exe" and path "lib/x.dll", this looks up "app\\bin/lib/x.dll". An
	 * empty path returns the executable. With no backslash, or only a leading one, a non-empty
	 * path finds nothing.
	 */
	private static byte[] getFileContentFromCacheRel(ExtFilesNode node, String path) throws IOException {
		final char SEPARATOR = '\\';
		byte[] content = null;
		Container c = GlobalCache.get(node.getId());
		// A cached container without an executable throws at once instead of reparsing.
		if (c != null)
			if (c.executable != null && !c.executable.isEmpty()) {
				Entry e = null;
				try {
					if (!path.isEmpty()) {
						int index = c.executable.lastIndexOf(SEPARATOR);
						if (index > 0) {
							String s = c.executable.subSequence(0, index).toString();
							e = c.find(s + '/' + path);
						}
					} else
						e = c.find(c.executable);
				} catch (InformException ex) {
					// Not in the cached container; the fresh parse below looks again.
				}
				if (e != null && e instanceof File)
					content = ((File) e).getContent();
			} else
				throw new InformException(String.format("Не найден запускаемый файл [node: %.0f]", node.getId()));
		if (content == null) {
			c = node.getContainer();
			if (c != null) {
				GlobalCache.put(node.getId(), c);
				if (c.executable != null && !c.executable.isEmpty()) {
					Entry e = null;
					if (!path.isEmpty()) {
						int index = c.executable.lastIndexOf(SEPARATOR);
						if (index > 0) {
							String s = c.executable.subSequence(0, index).toString();
							e = c.find(s + '/' + path);
						}
					} else
						e = c.find(c.executable);
					if (e != null && e instanceof File)
						content = ((File) e).getContent();
				} else
					throw new InformException(String.format("Не найден запускаемый файл [node: %.0f]", node.getId()));
			}
		}
		return content;
	}

	public static byte[] getFileContentRel(ExtFilesNode node, String path) throws IOException {
		byte[] content = null;
		synchronized (GlobalCache) {
			content = getFileContentFromCacheRel(node, path.toString());
			if (content == null)
				throw new InformException(String.format("Невозможно получить контент файла [node: %.0f; path: %s]", node.getId(), path));
		}
		return content;
	}

	/**
	 * Reads until len bytes arrive or the stream ends, and returns the count, which is below len
	 * only at end of stream.
	 */
	private static int readFullyIfPossible(InputStream in, byte b[], int len) throws IOException {
		int n = 0;
		while (n < len) {
			int count = in.read(b, n, len - n);
			if (count < 0)
				break;
			n += count;
		}
		return n;
	}

	/**
	 * Looks only in the cache under the table id that getFileContentFromBlob fills, with no
	 * reparse. The path is resolved from the root and find errors propagate. With no cache entry
	 * it returns null.
	 */
	private static byte[] getFileContentFromCacheRelBlob(String tid, String path) throws IOException {
		byte[] content = null;

		// A non-numeric tid throws NumberFormatException.
		double tableId = Double.parseDouble(tid);
		Container c = GlobalCache.get(tableId);
		if (c != null)
			if (c.executable != null && !c.executable.isEmpty()) {
				Entry e = null;
				if (!path.isEmpty())
					e = c.find(path);
				else
					e = c.find(c.executable);
				if (e != null && e instanceof File)
					content = ((File) e).getContent();
			} else
				throw new InformException(String.format("Не найден запускаемый файл [tableId: %.0f]", tableId));

		return content;
	}

	public static byte[] getFileContentRelBlob(String tid, String path) throws IOException {
		byte[] content = null;
		synchronized (GlobalCache) {
			content = getFileContentFromCacheRelBlob(tid, path);
			if (content == null)
				throw new InformException(String.format("Невозможно получить контент файла [tableId: %s; path: %s]", tid, path));
		}
		return content;
	}

	/**
	 * The status is set to 200 before the blob is read, so errors raised later follow it.
	 */
	public static void getFileContentFromBlob(String tid, String rid, String fid, final HttpServletResponse resp, final HttpServletRequest req, final Session session) throws IOException {
		resp.setStatus(HttpServletResponse.SC_OK);
		OutputStream out = resp.getOutputStream();
		byte[] content = null;
		BlobDataReader blobData = null;
		double nodeId = 0;
		double tableId = Double.parseDouble(tid);
		int fieldId = Integer.parseInt(fid);
		double rowId = Double.parseDouble(rid);
		BlobValueId blobId = new BlobValueId(tableId, fieldId, rowId);
		Session.User user = session.user();
		WebServerSideHost host = new WebServerSideHost(nodeId, user, ((Request) req).getConnection());
		RuntimeException exception = null;
		try {
			blobData = new BlobDataReader(-1, host);
		} catch (final InterruptedException e) {
			throw InformException.wrap(e);
		}
		try {
			TableDescriptor tableDescriptor = TableDescriptor.get(tableId);
			InputStream in = blobData.readData(null, tableDescriptor.getDbId(), blobId);
			if (in != null) {
				try {
					byte[] buffer = new byte[1024];
					// Peeks at up to the first 1024 bytes to decide whether the blob is a tagged
					// container.
					int l = readFullyIfPossible(in, buffer, buffer.length);
					FieldDescriptor field = tableDescriptor.getExistingFieldDescriptor(blobId.getFieldId());
					// A FILE field, or a header with neither tag 2 nor tag 3, is copied as is: the
					// peeked bytes first, then the rest of the stream.
					if (field.getType() == DataType.FILE || (!TaggedReader.containsTag(2, buffer) && !TaggedReader.containsTag(3, buffer))) {
						out.write(buffer, 0, l);
						IO.transfer(in, out);
					} else {
						in = new SequenceInputStream(new ByteArrayInputStream(buffer, 0, l), in);
						Container c = readContainer(new TaggedReader(in));
						// A null container writes no body.
						if (c != null) {
							if (c.executable != null && !c.executable.isEmpty()) {
								Entry e = c.find(c.executable);
								if (e != null && e instanceof File)
									content = ((File) e).getContent();
								if (content != null) {
									out.write(content);
								}
								// Replacing the entry under the lock makes later
								// getFileContentRelBlob calls resolve against this blob.
								synchronized (GlobalCache) {
									GlobalCache.remove(tableId);
									GlobalCache.put(tableId, c);
								}
							} else
								throw new InformException(String.format("Не найден запускаемый файл [tableId: %.0f]", tableId));
						}
					}
				} finally {
					in.close();
				}
			}
		} catch (final SQLException e) {
			Core.logger.error(null, e);
			exception = InformException.wrap(e);
		} finally {
			try {
				blobData.release();
			} catch (final SQLException e) {
				Core.logger.error(null, e);
				if (exception != null)
					InformException.detail(exception, e.toString());
			}
			if (exception != null)
				throw exception;
		}
	}

}
