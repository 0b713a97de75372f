package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobField;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Script library "ExtFiles": reads a container of external files (a tree of folders and files
 * with a file to start, as the client stores it in a blob or an ExtFiles node; the layout is the
 * one of ExtFilesNode.Container).
 */
public class ExtFilesLibrary extends SmartScriptableObject
{
	public ExtFilesLibrary(Scriptable scope)
	{
		setParentScope(scope);
	}

	@Override
	public String getClassName()
	{
		return "ExtFiles";
	}

	/**
	 * The container held by a binary object or a blob field, null when the data holds none.
	 */
	@FunctionTag
	public Container open(Object data) throws IOException
	{
		BinaryObject binary;
		if (data instanceof BinaryObject)
			binary = (BinaryObject)data;
		else if (data instanceof BlobField)
			binary = ((BlobField)data).getAsBinary();
		else
			throw new InformException("Контейнер файлов должен быть бинарным объектом или полем таблицы с типом Blob");
		if (binary == null)
			return null;
		// Tag 2 holds a nested stream, 3 a raw deflate stream, 150 the container tags inline
		TaggedReader reader = new TaggedReader(binary.toByteArray());
		Container c = null;
		if (reader.next())
			switch (reader.getCurrentTag())
			{
				case 2:
					c = new Container(reader.getStreamReader());
					break;
				case 3:
					c = new Container(new TaggedReader(new InflaterInputStream(reader.getStream(), new Inflater(true))));
					break;
				case 150:
					c = new Container(reader);
					break;
			}
		if (c != null)
			c.setScope(getParentScope());
		return c;
	}

	/**
	 * A file or a folder of a container.
	 */
	public static class Entry extends SmartScriptableObject
	{
		private static final int TAG_FOLDER_BEGIN = 0x01;
		private static final int TAG_FILE_BEGIN = 0x02;
		private static final int TAG_CONTENT_OLD = 0x03;
		private static final int TAG_FILE_END = 0x05;
		private static final int TAG_FOLDER_END = 0x06;
		private static final int TAG_CONTENT = 0x07;

		private final Entry parent;
		protected String name;
		private byte[] content;
		/** Entries of a folder by lowercase name, null for a file */
		protected Map<String, Entry> entries;

		Entry(Entry parent)
		{
			this.parent = parent;
		}

		@Override
		public String getClassName()
		{
			return "ExtFile";
		}

		void setScope(Scriptable scope)
		{
			setParentScope(scope);
			if (entries != null)
				for (Entry e : entries.values())
					e.setScope(scope);
		}

		/** Reads a file after its TAG_FILE_BEGIN */
		private void readFile(TaggedReader reader) throws IOException
		{
			name = reader.getAnsi();
			while (reader.next())
				switch (reader.getCurrentTag())
				{
					case TAG_CONTENT_OLD:
						// the old content tag is taken only when tag 202 follows it
						reader.next();
						if (reader.getCurrentTag() == 202)
							content = reader.getRaw();
						break;
					case TAG_CONTENT:
						content = reader.getRaw();
						break;
					case TAG_FILE_END:
						return;
				}
		}

		/** Reads the entries of a folder up to its TAG_FOLDER_END or the end of the stream */
		void readEntries(TaggedReader reader) throws IOException
		{
			entries = new LinkedHashMap<>();
			while (reader.next())
				switch (reader.getCurrentTag())
				{
					case TAG_FOLDER_BEGIN:
					{
						Entry f = new Entry(this);
						f.name = reader.getAnsi();
						f.readEntries(reader);
						entries.put(f.name.toLowerCase(), f);
						break;
					}
					case TAG_FILE_BEGIN:
					{
						Entry f = new Entry(this);
						f.readFile(reader);
						entries.put(f.name.toLowerCase(), f);
						break;
					}
					case TAG_FOLDER_END:
						return;
				}
		}

		@PropertyTag
		public String getName()
		{
			return name;
		}

		@PropertyTag
		public String getPath()
		{
			if (parent == null)
				return name == null ? "" : name;
			String p = parent.getPath();
			return p.isEmpty() ? name : p + '/' + name;
		}

		@PropertyTag
		public boolean getIsFolder()
		{
			return entries != null;
		}

		/** Content of a file, null for a folder */
		@PropertyTag
		public BinaryObject getContent()
		{
			return content == null ? null : new BinaryObject(content);
		}

		public byte[] internalGetContent()
		{
			return content;
		}

		/** Entries of a folder, an empty array for a file */
		@PropertyTag
		public Scriptable getEntries()
		{
			ArrayList<Object> list = new ArrayList<>();
			if (entries != null)
				list.addAll(entries.values());
			return Context.getCurrentContext().newArray(getParentScope(), list.toArray());
		}

		/**
		 * The entry at the path relative to this folder ('/' or '\' separated, case ignored), null
		 * when there is none.
		 */
		@FunctionTag
		public Entry find(String path)
		{
			Entry e = this;
			for (String p : path.replace('\\', '/').split("/"))
				if (!p.isEmpty())
				{
					if (e.entries == null)
						return null;
					e = e.entries.get(p.toLowerCase());
					if (e == null)
						return null;
				}
			return e;
		}
	}

	/**
	 * The root folder of a container with its file to start and the action on it.
	 */
	public static class Container extends Entry
	{
		private static final int TAG_EXEC_FILE = 0x01;
		private static final int TAG_FILE_ACTION = 0x02;
		private static final int TAG_EXTERNAL_FILES_OLD = 0x04;
		private static final int TAG_EXTERNAL_FILES = 0x07;
		private static final int TAG_ROOT_ID_OLD = 0x02;
		private static final int TAG_ROOT_DATA_STREAM = 0x04;

		private String executable;
		private String action = "open";

		/**
		 * Reads the container tags; the file list must come after the file to start and the
		 * action, since reading stops at the first root stream.
		 */
		public Container(TaggedReader reader) throws IOException
		{
			super(null);
			entries = new LinkedHashMap<>();
			while (reader.next())
				switch (reader.getCurrentTag())
				{
					case TAG_EXEC_FILE:
						executable = reader.getAnsi();
						break;
					case TAG_FILE_ACTION:
						action = reader.getAnsi();
						break;
					case TAG_EXTERNAL_FILES_OLD:
					case TAG_EXTERNAL_FILES:
						if (reader.getCurrentTag() == TAG_EXTERNAL_FILES_OLD)
						{
							reader.next();
							if (reader.getCurrentTag() != 202)
								break;
						}
						TaggedReader rdr = reader.getStreamReader();
						while (rdr.next())
							if (rdr.getCurrentTag() == TAG_ROOT_DATA_STREAM || rdr.getCurrentTag() == TAG_ROOT_ID_OLD)
							{
								if (rdr.getCurrentTag() == TAG_ROOT_ID_OLD)
								{
									rdr.next();
									if (rdr.getCurrentTag() != 202)
										continue;
								}
								readEntries(rdr.getStreamReader());
								return;
							}
						break;
				}
		}

		@Override
		public String getClassName()
		{
			return "ExtFilesContainer";
		}

		/** Path of the file to start */
		@PropertyTag
		public String getExecutablePath()
		{
			return executable;
		}

		@PropertyTag
		public String getAction()
		{
			return action;
		}

		/**
		 * The file to start, null when it is not given or not in the container.
		 */
		@PropertyTag
		public Entry getExecutable()
		{
			return executable == null || executable.isEmpty() ? null : find(executable);
		}
	}
}
