package inform.agent.scripts.sql;

import inform.adt.InformException;
import inform.adt.Strings;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.db.FieldDescriptor;
import inform.agent.db.GeneratedSql;
import inform.agent.db.SortField;
import inform.agent.db.TableDescriptor;
import inform.agent.scripts.Constants;
import inform.agent.scripts.ParametersList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Запрос: содержимое узла запроса дерева метаданных (теги QueryConsts) и настройки его
 * выполнения (QueryDescriptor).
 * <p>
 * Node ids are read as a tag followed by tag 151, or as a tag holding the double itself; field ids
 * likewise with tag 163 or an int.
 */
public class Query
{
	private final QueryDescriptor descriptor;
	private final QueryMetadataPool metadataPool = new QueryMetadataPool();
	private final ArrayList<Integer> extraFieldIds = new ArrayList<Integer>();
	private ArrayList<ExtraField> extraFields = null;
	private double rootTableId;
	private RootQueryNode rootNode;
	private String onGetData;

	public Query(QueryDescriptor descriptor)
	{
		this.descriptor = descriptor;
	}

	/**
	 * Reads the content of a query node; unknown tags are skipped.
	 */
	public void load(TaggedReader in)
		throws IOException,
			TaggedReaderException
	{
		while (in.getNextTag() != 0)
		{
			switch (in.getCurrentTag())
			{
				case QueryConsts.TAG_QUERY_ROOT_TABLE:
					rootTableId = readNodeId(in);
					break;
				case QueryConsts.TAG_QUERY_ROOT_NODE:
					// A repeated TAG_QUERY_ROOT_NODE replaces the tree read before it.
					rootNode = new RootQueryNode(this);
					rootNode.loadChildNodes(in.getStreamReader());
					break;
				case QueryConsts.TAG_QUERY_EXTRA_FIELD:
					extraFieldIds.add(readFieldId(in));
					// Each new extra field clears the cached list, so getExtraFields rebuilds it.
					extraFields = null;
					break;
				case QueryConsts.TAG_QUERY_ON_GETDATA:
					onGetData = in.getString();
					break;
			}
		}
	}

	static double readNodeId(TaggedReader in)
		throws IOException,
			TaggedReaderException
	{
		// A tag of 8 bytes holds the double id itself. Any other size is read through getNodeID.
		return (in.getCurrentTagSize() == 8) ? in.getDouble() : in.getNodeID();
	}

	static int readFieldId(TaggedReader in)
		throws IOException,
			TaggedReaderException
	{
		// A tag of 4 bytes holds the int id itself. Any other size is read through getFieldID.
		return (in.getCurrentTagSize() == 4) ? in.getInt() : in.getFieldID();
	}

	/**
	 * The result table of a query or search content, 0 when it has none.
	 */
	static double readRootTableId(byte[] content)
	{
		if (content == null || content.length == 0)
			return 0;
		try
		{
			TaggedReader in = new TaggedReader(content);
			// The loop stops at the first TAG_QUERY_ROOT_TABLE. Other tags are skipped unread.
			while (in.getNextTag() != 0)
			{
				if (in.getCurrentTag() == QueryConsts.TAG_QUERY_ROOT_TABLE)
					return readNodeId(in);
			}
			return 0;
		}
		catch (IOException e)
		{
			throw InformException.wrap(e);
		}
	}

	RootQueryNode getRootNode()
	{
		return rootNode;
	}

	// ---------- настройки выполнения

	public Constants getConstants()
	{
		return descriptor.getConstants();
	}

	public byte[] getConstansContent()
	{
		return descriptor.getConstantsContent();
	}

	public ParametersList getInputParameters()
	{
		return descriptor.getParameters();
	}

	// ---------- результат

	/**
	 * Описание полей результата запроса - таблица TAG_QUERY_ROOT_TABLE.
	 */
	public QueryNodeMetadata getResultMetadata()
	{
		// throwError always throws, so no metadata is looked up for table id 0.
		if (rootTableId == 0)
			throwError("Не задана таблица результата запроса");
		return getNodeMetadata(rootTableId);
	}

	QueryNodeMetadata getNodeMetadata(double tableId)
	{
		try
		{
			return metadataPool.getNodeMetadata(tableId);
		}
		catch (IOException e)
		{
			throw InformException.wrap(e);
		}
	}

	public Collection<ExtraField> getExtraFields()
	{
		// The list is built on first use, so the result table is read only when extra fields are
		// asked for.
		if (extraFields == null)
		{
			ArrayList<ExtraField> fields = new ArrayList<ExtraField>(extraFieldIds.size());
			// With no extra fields the result table is not required, and an empty list is cached.
			if (!extraFieldIds.isEmpty())
			{
				QueryNodeMetadata result = getResultMetadata();
				for (int fieldId : extraFieldIds)
				{
					FieldDescriptor field = result.getFieldById(fieldId);
					if (field == null)
						throwError(String.format("Дополнительное поле(id: %d) не найдено в таблице результата запроса", fieldId));
					fields.add(new ExtraField(field));
				}
			}
			extraFields = fields;
		}
		return extraFields;
	}

	/**
	 * Whether the requested sorting can be applied: every sort path starts at a field of the
	 * result and goes on through existing fields of the directories it names.
	 */
	public GeneratedSql.Sorting getSortingGeneration()
	{
		QuerySortFieldList sorting = descriptor.getSortFields();
		// When no sorting is requested, the default order is used.
		if (sorting == null || sorting.isEmpty())
			return GeneratedSql.Sorting.DEFAULT;

		QueryNodeMetadata result = getResultMetadata();
		for (SortField field : sorting.fields())
		{
			List<SortField.Step> path = field.getPath();
			// The first step must be a field of the result, and an empty path fails.
			if (path.isEmpty() || result.getFieldById(path.get(0).fieldId) == null)
				return GeneratedSql.Sorting.FAILED;
			// Each further step is checked against the table it names, not against the reference
			// of the step before it.
			for (int i = 1; i < path.size(); i++)
			{
				SortField.Step step = path.get(i);
				TableDescriptor directory = TableDescriptor.getIfExists(step.tableId);
				if (directory == null || directory.getFieldDescriptor(step.fieldId) == null)
					return GeneratedSql.Sorting.FAILED;
			}
		}
		return GeneratedSql.Sorting.SUCCESS;
	}

	/**
	 * Строки результата обрабатываются скриптом TAG_QUERY_ON_GETDATA.
	 */
	public boolean hasOnGetData()
	{
		// Text that Strings.isVoid rejects counts as no script, although getOnGetData still
		// returns it.
		return !Strings.isVoid(onGetData);
	}

	/**
	 * Текст скрипта обработки строк результата, null - нет.
	 */
	public String getOnGetData()
	{
		return onGetData;
	}

	// ---------- узлы

	/**
	 * The node with the given name (case-insensitive), null when there is none.
	 */
	public GenericQueryNode findNodeByName(String name)
	{
		return (rootNode == null || name == null) ? null : rootNode.findByName(name);
	}

	/**
	 * Always throws: the error with the title of the query as its detail.
	 */
	public void throwError(String message)
	{
		String title = descriptor.getTitle();
		// Without a title the error carries no detail.
		throw new InformException(message).detail(Strings.isVoid(title) ? null : "Запрос: " + title);
	}
}
