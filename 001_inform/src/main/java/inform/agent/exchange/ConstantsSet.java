/*
 * Keeps an ordered list of Constant objects and moves it between tagged byte streams, the
 * constants node of the metadata tree and other sets. load walks a flat tag stream in which tag 10
 * opens a new constant and every later tag fills the most recently opened one. Both open methods
 * feed load and append to whatever the list already holds. open() also records the node's
 * lastContentTime, which setContent passes back to MtdEngine with new content. merge folds an
 * imported set into this one by id.
 */
package inform.agent.exchange;

import inform.adt.InformException;
import inform.adt.LittleEndian;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.db.types.DataType;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.SSContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Класс констант для обмена
 */
public class ConstantsSet extends ArrayList<Constant>
{
    /**
     * Identifier of the metadata node that both open() and setContent address.
     */
    private final int CONST_NODE_ID = 3;
    
    /**
     * Stays 0 until open() succeeds; setContent sends whatever value it holds.
     */
    private long lastContentTime = 0;
    
    /**
     * Загрузка констант. Используется для импорта констант из файла обмена и из ноды дерева "Константы"
     * @param in - навигатор, настроенный на константы
     * @throws IOException
     */
    private void load(TaggedReader in) throws IOException
    {
        // Stays null until the first tag 10, so the stream must start with a header; any other tag
        // arriving first dereferences null.
        Constant c = null;
        while (in.next())
        {
            switch (in.getCurrentTag())
            {
                case 10: // header: id and data type
                    // A header shorter than two ints still adds a constant, which keeps id 0 and
                    // type NONE.
                    int [] header = LittleEndian.toIntArray(in.getRaw());
                    c = new Constant();
                    add(c);
                    if(header.length > 1){
                        c.constEntry().id = header[0];
                        c.constEntry().data_type = DataType.getDataTypeById(header[1]);
                    }
                    break;
                case 11: // name
                    c.constEntry().name = in.getAnsi();
                    break;
                case 12: // caption
                    c.constEntry().caption = in.getAnsi();
                    break;
                case 30: // comment
                    c.constEntry().comment = in.getAnsi();
                    break;
                case 26: // do not use
                    c.constEntry().ignore = true;
                    break;
                // Only the flag is set and value stays null, which matches Constant.save writing
                // tag 17 when value is null.
                case 17: // null value
                    c.constEntry().isNull = true;
                    break;
                // Each value tag is accepted only for the data types checked in its case; any
                // other type aborts the whole load with InformException. Tags with no case here
                // are passed over.
                case 13: // integer / boolean value
                    if ( c.constEntry().data_type == DataType.BOOLEAN )
                        c.constEntry().value = new Integer(in.getInt() != 0 ? 1 : 0);
                    else
                        if ( c.constEntry().data_type == DataType.INTEGER )
                            c.constEntry().value = new Integer(in.getInt());
                        else
                            throw new InformException("Ошибка загрузки константных значений");
                    break;
                case 15: // ansi value
                    if ( c.constEntry().data_type == DataType.STRING )
                        c.constEntry().value = new String(in.getAnsi());
                    else
                        throw new InformException("Ошибка загрузки константных значений");
                    break;
                case 34: // unicode value
                    if ( c.constEntry().data_type == DataType.UNICODE )
                        c.constEntry().value = new String(in.getUnicode());
                    else
                        throw new InformException("Ошибка загрузки константных значений");
                    break;
                case 14: // float value
                    if ( c.constEntry().data_type == DataType.FLOAT ||
                         c.constEntry().data_type == DataType.INTERVAL || 
                         c.constEntry().data_type == DataType.METATREE_NODE )
                        c.constEntry().value = new Double(in.getDouble());
                    else
                        throw new InformException("Ошибка загрузки константных значений");
                    break;
                case 16: // date-time value
                    if ( c.constEntry().data_type == DataType.DATE_TIME )
                        c.constEntry().value = new Double(in.getDouble());
                    else
                        throw new InformException("Ошибка загрузки константных значений");                    
                    break;
                // Pairs with Constant.save, which writes empty tag 24, then the reference under
                // 151, then the field as a separate tag 25.
                case 24: // directory value from table
                    in.skip();
                    c.constEntry().value_sel_ref = in.getDouble(151);
                    break;
                case 25: // directory value from field
                    c.constEntry().value_sel_fld = in.getInt();
                    break;
                // Reference tags are ignored unless the header type matches, so directory tags on
                // a non-directory constant leave its reference at 0.
                case 22: // directory record
                    if (c.constEntry().data_type == DataType.DIRECTORY){
                    	c.constEntry().ref_rec = in.getDouble();
                    	c.constEntry().ref_field = in.getInt();
                    	c.constEntry().ref_node = in.getDouble(151);
                    }
                    break;
                case 28: // primary key record
                    if (c.constEntry().data_type == DataType.PRIMARY_KEY){
                        c.constEntry().ref_rec = in.getDouble();
                        // -1 marks a primary-key reference, which has no field; save never writes
                        // a field tag for this type.
                        c.constEntry().ref_field = -1;
                        c.constEntry().ref_node = in.getDouble(29);
                    }
                    break;
                // Tag 29 may also arrive on its own and then overwrites the ref_node set under tag
                // 28.
                case 29: // primary key node
                    if (c.constEntry().data_type == DataType.PRIMARY_KEY){
                		c.constEntry().ref_node = in.getDouble();
                	}
                    break;
                case 27: // applied function
                    c.constEntry().func = in.getInt();
                    break;
                // Pairs with Constant.save, which writes empty tag 32 followed by the bytes under
                // raw tag 202.
                case 32: // associated form
                    in.skip();
                    c.constEntry().associateForm = in.getRaw(202);
                    break;
                // The display path is a nested stream of alternating pairs: tag 5 opens an item
                // with its table id and the next tag 17 gives its field id. The asserts check this
                // alternation only when assertions are enabled; otherwise a 17 with no preceding 5
                // dereferences null.
                case 33: // directory display field path
                {
                    ConstEntry.FieldPathItem fieldItem = null;
                    in.skip();
                    TaggedReader subReader = in.getStreamReader();
                    while(subReader.next()){
                        switch (subReader.getCurrentTag()) {
                            case 5:
                            {
                               assert fieldItem == null;
                               fieldItem = c.constEntry().createFieldPathItem();
                               c.constEntry().displayField.add(fieldItem);
                               fieldItem.tableId = subReader.getDouble();
                               break;
                            }
                            case 17:
                            {
                               assert fieldItem != null;
                               fieldItem.fieldId = subReader.getInt(); 
                               // Reset so that the assert under tag 5 can catch two table ids in a
                               // row with no field between them.
                               fieldItem = null; // for check next pair
                               break;
                            }
                            default:
                              break;
                        }
                    }
                    break;
                }
                case 35: // access
                    c.constEntry().access = in.getInt();
                    break;
                case 36: // date-time format
                    c.constEntry().formatId = in.getInt();
                    break;
            }
        }
    }
    
    
    /**
     * Сохранение констант. Используется при экспорте констант в файл обмена и в ноду дерева "Константы"
     * @param out - навигатор, настроенный на запись
     * @throws IOException
     */
    public void save(TaggedWriter out) throws IOException
    {
        // Constants are written back to back in list order, each starting with its own header tag,
        // so load rebuilds the same sequence; flush runs once after all of them.
        for (int i = 0; i < size(); i++)
            get(i).save(out);
        out.flush();
    }
    

    /**
     * Linear scan returning the first match, or null; with duplicate ids, later ones are never
     * found.
     */
    public Constant findById(int constId)
    {
        for (int i = 0; i < size(); i++)
            if (get(i).id() == constId)
                return get(i);
        return null;
    }
    
    
    /**
     * Объединение двух наборов констант. Используется при слиянии констант импортируемых и существующих
     * @param set - набор импортируемых констант
     */
    public void merge(ConstantsSet set)
    {
        // Example: merging a set with ids 1 and 2 into one holding 2 and 3 updates 2 in place and
        // appends 1, giving the order 2, 3, 1.
        for (int i = 0; i < set.size(); i++)
        {
            Constant c = set.get(i);
            Constant target = findById(c.id());
            
            if (target == null)
            {
                // A new id gets a fresh Constant through assign, which shares the imported entry's
                // list, array and value objects.
                target = new Constant();
                target.assign(c.constEntry());
                add(target);
            }
            else
            {
                // For an existing id only the definition is replaced; value, ref_rec, ignore,
                // parented, the prnt_ fields, isNull, prntIsNull and formatId keep their current
                // values.
                target.constEntry().data_type    = c.constEntry().data_type;
                target.constEntry().name         = c.constEntry().name;
                target.constEntry().caption      = c.constEntry().caption;
                target.constEntry().comment      = c.constEntry().comment;
                target.constEntry().ref_node     = c.constEntry().ref_node;
                target.constEntry().ref_field    = c.constEntry().ref_field;
                target.constEntry().func         = c.constEntry().func;
                target.constEntry().value_sel_ref    = c.constEntry().value_sel_ref;
                target.constEntry().value_sel_fld    = c.constEntry().value_sel_fld;
                target.constEntry().associateForm = c.constEntry().associateForm; 
                target.constEntry().displayField   = c.constEntry().displayField;
                target.constEntry().access       = c.constEntry().access;
           }
        }
    }
    
    /**
     * Загрузка констант из содержимого ноды
     * @param content - массив содержимого ноды
     * @throws IOException
     */
    public void open(byte [] content) throws IOException
    {
        // A null array loads nothing; a non-null one appends its constants after any already in
        // the list.
        if (content != null)
        {
            TaggedReader reader = new TaggedReader(content);
            load(reader);
        }        
    }

    /**
     * Загрузка констант из существующей ноды "Константы"
     * @throws IOException 
     */
    public boolean open() throws IOException
    {
        BasicNode node;
        node = MtdEngine.getValidNode(CONST_NODE_ID);
        
        node = node.getRealNode();
        // A missing real node or missing content returns false before load runs, leaving the list
        // and lastContentTime unchanged.
        if (node == null)
            return false;
 
        BasicNode.NodeContent nodeContent = node.getNodeContent(0, true);
        if (nodeContent == null)
            return false;
        
        // Stored so that a later setContent can hand this time back to MtdEngine together with the
        // new content.
        lastContentTime = nodeContent.lastContentTime;
        TaggedReader reader = new TaggedReader(nodeContent.content);
        load(reader);
        
        return true;
    }

    /**
     * Сохранение констант в ноду "Константы"
     * Вызывается только при импорте констант
     * @param context - контекст отдельной сессии для вызова из серверного языка сценариев
     * @param host - хост-обработчик для вызова из серверного языка сценариев
     * @throws InformException 
     * @throws SQLException 
     */
    public void setContent(SSContext context, ServerSideHost host, byte [] content) throws InformException, SQLException
    {
        // Empty content ends the call without reaching MtdEngine, so the node keeps its current
        // content.
        if (content.length == 0)
            return;
        MtdEngine.setNodeContent(context, host, CONST_NODE_ID, lastContentTime, content, host.getUserID(), host.getSessionID(), host.security());
    }
}
