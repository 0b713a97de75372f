package inform.agent.scripts.sql;

import inform.adt.collections.IntegerSet;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.scripts.Constants;
import inform.agent.scripts.ParametersList;

import java.io.IOException;

import org.mozilla.javascript.ScriptableObject;

/**
 * Holds the settings of one query run; with a parent query, the constants are shared with the
 * parent, otherwise they are built from the serialized constants.
 */
public class QueryDescriptor
{
	private ScriptableObject parentScope = null; // scope - родительского запроса
	private Query parentQuery; // родительский запрос
	private Constants constants; // константы запроса
	private byte[] constantsContent; // константы запроса в исходном виде
	private String title; // заголовок запроса
	private int entryId; // входной идентификатор
	private ParametersList parameters; // список параметров запроса
	private TaggedReader bindedParameters = null; // список привязанных параметров
	private QuerySortFieldList sortFields = null; // список сортируемых полей и направление сортировки в запросе
	private int blobReceiving = 0; // метод получения данных типа blob
	private ReturnedFields returnedFields = null; // поля выборки
	private byte[] dataRelations = null;
	/**
	 * Fixed at construction; every other setting may be changed later.
	 */
	private final int nullSortKind;
	/**
	 * -1 means no row limit.
	 */
	private int fetchLimit = -1;

	// с родительским запросом
	public QueryDescriptor(
		Query parentQuery,
		ReturnedFields returnedFields, 
		ParametersList parameters,
		String caption,
		int entryId, 
		int nullSortKind
	)
	{
		// Checked only when assertions are enabled; with them off, a null parent fails on the next
		// call.
		assert parentQuery != null;
		
		this.parentQuery = parentQuery;
		// The parent's constants object is shared, not copied, so changes are seen by both
		// queries.
		this.constants = parentQuery.getConstants();
		this.constantsContent = parentQuery.getConstansContent();
		this.title = caption;
		this.entryId = entryId;
		this.parameters = parameters;
		// A child query starts without sorting; it can be set later through setSortFields.
		this.sortFields = null;
		this.returnedFields = returnedFields;
		this.nullSortKind = nullSortKind;
	}

	// без родительского запроса
	public QueryDescriptor(
		ParametersList parameters,
		double userNodeId,
		byte[] constantsContent, 
		String caption, 
		int entryId, 
		QuerySortFieldList sorting,
		int nullSortKind 
	)
		throws	IOException,
				TaggedReaderException
	{
		// Without a parent the returned fields stay null until set.
		this.parentQuery = null;
		this.constants = new Constants(userNodeId);
		this.constantsContent = constantsContent;
		
		// With no serialized content, the constants object stays as created from the user node id.
		if(constantsContent != null)
			constants.load(constantsContent);
		
		this.title = caption;
		this.entryId = entryId;
		this.parameters = parameters;
		this.sortFields = sorting;
		this.nullSortKind = nullSortKind;
	}
	
	/**
	 * Положение null значений при сортировке 
	 */
	public int getNullSortKind()
	{
		return nullSortKind;
	}
	
	/**
	 * Режим получения blob-значений у входного запроса
	 */
	public int getBlobReceiving()
	{
		return blobReceiving;
	}

	/**
	 * Устанавливает режим получения blob-значений.
	 *
	 * @param blobReceiving
	 */
	public void setBlobReceiving(int blobReceiving)
	{
		this.blobReceiving = blobReceiving;
	}

	// ---------- свойства
	public Constants getConstants()
	{
		return constants;
	}

	public int getEntryId()
	{
		return entryId;
	}

	public ParametersList getParameters()
	{
		return parameters;
	}

	public Query getParentQuery()
	{
		return parentQuery;
	}

	public ScriptableObject getParentScope()
	{
		return parentScope;
	}

	/**
	 * @param parentScope The new value of parent.
	 */
	public void setParentScope(ScriptableObject parentScope)
	{
		this.parentScope = parentScope;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * @return Returns the bindedParameters.
	 */
	public TaggedReader getBindedParameters()
	{
		return bindedParameters;
	}

	/**
	 * @param bindedParameters The bindedParameters.
	 */
	public void setBindedParameters(TaggedReader bindedParameters)
	{
		this.bindedParameters = bindedParameters;
	}

	public byte[] getConstantsContent()
	{
		return constantsContent;
	}

	public QuerySortFieldList getSortFields()
	{
		return sortFields;
	}

	public void setSortFields(QuerySortFieldList sortFields)
	{
		this.sortFields = sortFields;
	}

	public ReturnedFields getReturnedFields()
	{
		return returnedFields;
	}
	
	public void setReturnedFields(ReturnedFields fields)
	{
		returnedFields = fields;
	}

	/**
	 * Пустой или null набор сбрасывает поля выборки
	 */
	public void setReturnedFields(IntegerSet fields)
	{
		// Both a null and an empty set clear the selection, so an empty set never means "no
		// fields".
		if(fields != null && !fields.empty())
			returnedFields = new ReturnedFields(fields);
		else
			returnedFields = null;
	}

    public byte[] getDataRelations() 
    {
        return dataRelations;
    }

    public void setDataRelations(byte[] dataRelations) 
    {
        this.dataRelations = dataRelations;
    }
    
    /**
     * @return ограничение числа выбираемых строк, -1 - без ограничения
     */
	public int getFetchLimit()
	{
		return fetchLimit;
	}

	public void setFetchLimit(int fetchLimit)
	{
		this.fetchLimit = fetchLimit;
	}	
}
