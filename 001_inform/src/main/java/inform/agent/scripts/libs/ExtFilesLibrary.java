package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.adt.taggedio.TaggedReader;
import inform.agent.mtd.nodes.ExtFilesNode;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.BlobField;
import inform.common.SmartScriptableObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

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
		// A blob without data gives null as well, the same as data holding no container.
		if (binary == null)
			return null;
		ExtFilesNode.Container container = ExtFilesNode.readContainer(new TaggedReader(binary.toByteArray()));
		if (container == null)
			return null;
		Container c = new Container(container);
		// Entries are built without a scope, so the scope is set on the whole tree once it exists.
		c.setScope(getParentScope());
		return c;
	}

	/**
	 * A file or a folder of a container.
	 */
	public static class Entry extends SmartScriptableObject
	{
		private final Entry parent;
		private final ExtFilesNode.Entry entry;
		/** Entries of a folder by lowercase name, null for a file */
		private Map<String, Entry> entries;

		Entry(Entry parent, ExtFilesNode.Entry entry)
		{
			this.parent = parent;
			this.entry = entry;
			if (entry instanceof ExtFilesNode.Folder)
			{
				entries = new LinkedHashMap<>();
				// Keys are copied as the folder holds them. find lowercases each path part, so it
				// matches only keys stored in lower case. Insertion order is kept for getEntries.
				for (Map.Entry<String, ExtFilesNode.Entry> e : ((ExtFilesNode.Folder)entry).entries.entrySet())
					entries.put(e.getKey(), new Entry(this, e.getValue()));
			}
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

		@PropertyTag
		public String getName()
		{
			return entry.getName();
		}

		@PropertyTag
		public String getPath()
		{
			String name = getName();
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
			byte[] content = internalGetContent();
			return content == null ? null : new BinaryObject(content);
		}

		public byte[] internalGetContent()
		{
			return entry instanceof ExtFilesNode.File ? ((ExtFilesNode.File)entry).getContent() : null;
		}

		/** Entries of a folder, an empty array for a file */
		@PropertyTag
		public Scriptable getEntries()
		{
			ArrayList<Object> list = new ArrayList<>();
			if (entries != null)
				list.addAll(entries.values());
			// Needs a script context entered on this thread; each call builds a new array.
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
			// Empty parts are skipped, so "a//b", "/a/b" and "a\b" are the same path, all relative
			// to this entry. An empty path returns this entry itself.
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
		private final String executable;
		private final String action;

		/**
		 * Reads the container tags (with ExtFilesNode.Container); the file list must come after the
		 * file to start and the action, since reading stops at the first root stream.
		 */
		public Container(TaggedReader reader) throws IOException
		{
			this(new ExtFilesNode.Container(reader));
		}

		Container(ExtFilesNode.Container container)
		{
			// The container itself is the root folder, so its entries are the top-level files and
			// folders.
			super(null, container);
			executable = container.getExecutable();
			action = container.getAction();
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
			// The path is resolved from the container root under the same rules as find, so case
			// and separators are not significant.
			return executable == null || executable.isEmpty() ? null : find(executable);
		}
	}
}
