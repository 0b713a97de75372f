/*
 * Wraps a single ConstEntry and writes it to a TaggedWriter as numbered tags that
 * ConstantsSet.load reads back. assign copies another entry field by field into the wrapped one.
 * save picks which tags to write from the ignore flag, the applied function, the data type and the
 * runtime class of the value. ConstantsSet drives both: it assigns entries when merging and calls
 * save once per constant.
 */
package inform.agent.exchange;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.db.types.DataType;

import java.io.IOException;

/**
 * Класс константы для обмена
 */
public class Constant
{
    /**
     * Идентификатор константы в дереве констант
     */
    public int id()
    {
        return _entry.id;
    }
    
    public void id(int v)
    {
        _entry.id = v;
    }

    public ConstEntry constEntry()
    {
        return _entry;
    }
    
    /**
     * Created in the constructor and never replaced, so constEntry() hands out a live reference
     * that callers edit in place.
     */
    private ConstEntry _entry;
    
    public Constant()
    {
        _entry = new ConstEntry();    
    }
    
    /**
     * Заполнение константы
     * @param c - параметры константы
     */
    public void assign(ConstEntry c)
    {
        // Copies references, not contents: afterwards both entries share the same displayField
        // list, associateForm array and value object, so a change to the list is seen through
        // both.
        _entry.id          = c.id;
        _entry.data_type   = c.data_type;
        _entry.name        = c.name;
        _entry.caption     = c.caption;
        _entry.comment     = c.comment;
        _entry.value       = c.value;
        _entry.ref_node    = c.ref_node;
        _entry.ref_field   = c.ref_field;
        _entry.ref_rec     = c.ref_rec;
        _entry.ignore      = c.ignore;
        _entry.parented    = c.parented;
        _entry.func        = c.func;

        _entry.prnt_value  = c.prnt_value;
        _entry.prnt_rec    = c.prnt_rec;
        _entry.prnt_ignore = c.prnt_ignore;
        _entry.prnt_func   = c.prnt_func;
        
        _entry.value_sel_ref = c.value_sel_ref; 
        _entry.value_sel_fld = c.value_sel_fld; 
        _entry.associateForm = c.associateForm;
        _entry.displayField  = c.displayField;
        _entry.access      = c.access;
        _entry.isNull      = c.isNull;
        _entry.prntIsNull  = c.prntIsNull;
        _entry.formatId    = c.formatId;
   }
    
    /**
     * Сохранение константы
     * @param out - навигатор, настроенный на запись
     * @throws IOException
     */
    public void save(TaggedWriter out) throws IOException
    {
        // Header tag 10 carries the id and the type id as a two-int array; ConstantsSet.load opens
        // a new constant on this tag, so it has to precede every other tag of the constant.
        int []iHeader = new int[2];
        iHeader[0] = _entry.id;
        iHeader[1] = _entry.data_type.getTypeId();
        out.putIntArray(10, iHeader);
        out.putAnsi(11, _entry.name);
        out.putAnsi(12, _entry.caption);
        out.putAnsiIf(30, _entry.comment);
        // Written only for a non-default level: access 2 writes tag 35 with 2, while access 1
        // writes nothing.
        if ( _entry.access  != ConstEntry.ACCESS_ADMIN ) // default
          out.putInt32(35, _entry.access);
        // An ignored constant writes marker tag 26 and, for DIRECTORY or PRIMARY_KEY, its record
        // reference, but never its value or function.
        if (_entry.ignore)
        {
            out.putEmpty(26);
            if (_entry.data_type == DataType.DIRECTORY){
            	out.putDouble(22, _entry.ref_rec);
            	out.putInt32(23, _entry.ref_field);
            	out.putDouble(151, _entry.ref_node);
            } else if (_entry.data_type == DataType.PRIMARY_KEY){
            	out.putDouble(28, _entry.ref_rec);
            	out.putDouble(29, _entry.ref_node);
            	out.putDouble(151, _entry.ref_node);
            } 
        }
        else
        {
            // A nonzero function replaces the value entirely: tag 27 is written and no value tag
            // or null marker follows.
            if (_entry.func != ConstEntry.FUNC_TYPE_NONE)
                out.putInt32(27, _entry.func);
            else
            {
                // Reference types are kept out of this check because their null marker is written
                // further down, after their reference tags; for any other type a null value
                // becomes tag 17.
                if (_entry.data_type != DataType.DIRECTORY &&  _entry.data_type != DataType.PRIMARY_KEY &&  _entry.value == null)
                    out.putEmpty(17);
                else
                    if (_entry.data_type == DataType.INTEGER)
                    {
                        // In every type branch an object of the wrong Java class writes no tag at
                        // all, e.g. an INTEGER constant holding a Double saves with neither a
                        // value nor a null marker.
                        if (_entry.value != null && _entry.value instanceof Integer)
                        {
                            Integer v = (Integer)_entry.value;
                            if (v != null)
                                out.putInt32(13, v.intValue());        
                        }
                    }
                    else
                    {
                        // FLOAT, INTERVAL and METATREE_NODE share double tag 14, which load
                        // accepts for exactly these three types.
                        if (_entry.data_type == DataType.FLOAT || 
                            _entry.data_type == DataType.INTERVAL ||
                            _entry.data_type == DataType.METATREE_NODE)
                        {
                            if (_entry.value != null && _entry.value instanceof Double)
                            {
                                Double v = (Double)_entry.value;
                                if (v != null)
                                    out.putDouble(14, v.doubleValue());                             
                            }
                        }
                        else
                        {
                            // STRING and BIG_NUMBER both go to ANSI tag 15; UNICODE text uses tag
                            // 34 instead.
                            if (_entry.data_type == DataType.STRING || _entry.data_type == DataType.BIG_NUMBER)
                            {
                                if (_entry.value != null && _entry.value instanceof String)
                                {
                                    String v = (String)_entry.value;
                                    if (v != null)
                                        out.putAnsi(15, v);                                        
                                }
                            }
                            else
                            {
                                if (_entry.data_type == DataType.UNICODE)
                                {
                                    if (_entry.value != null && _entry.value instanceof String)
                                    {
                                        String v = (String)_entry.value;
                                        if (v != null)
                                            out.putUnicode(34, v);                                        
                                    }
                                }
                                else
                                {
                                    // DATE_TIME has its own double tag 16, so load can tell it
                                    // from the doubles under tag 14.
                                    if (_entry.data_type == DataType.DATE_TIME)
                                    {
                                        if (_entry.value != null && _entry.value instanceof Double)
                                        {
                                            Double v = (Double)_entry.value;
                                            if (v != null)
                                                out.putDouble(16, v.doubleValue());
                                        }
                                    }
                                    else
                                    {
                                        if (_entry.data_type == DataType.BOOLEAN)
                                        {
                                            if (_entry.value != null && _entry.value instanceof Integer)
                                            {
                                                Integer v = (Integer)_entry.value;
                                                // Booleans share integer tag 13 with INTEGER but are
                                                // normalized, e.g. a stored 5 is written as 1; load
                                                // tells the two apart by the header's type.
                                                if (v != null)
                                                    out.putInt32(13, v.intValue () != 0 ? 1 : 0);
                                            }
                                        } else
                                            if (_entry.data_type == DataType.DIRECTORY){
                                            	// The reference is written only when both node and
                                            	// field are nonzero; otherwise the directory
                                            	// constant saves with no reference and no null
                                            	// marker.
                                            	if(_entry.ref_node != 0 && _entry.ref_field != 0){
                                            		out.putDouble(22, _entry.ref_rec);
                                            		out.putInt32(23, _entry.ref_field);
                                            		out.putDouble(151, _entry.ref_node);
                                            		if(_entry.value == null){
                                                        out.putEmpty(17);
                                                    }
                                            	}
                                            } else
                                            	if (_entry.data_type == DataType.PRIMARY_KEY){
                                            		out.putDouble(28, _entry.ref_rec);
                                            		out.putDouble(29, _entry.ref_node);
                                                	out.putDouble(151, _entry.ref_node);
                                                	if(_entry.value == null){
                                                      out.putEmpty(17);
                                                    }
                                            	}
                                                
                                    }
                                }
                            }
                        }
                    }
            }
        }
        
        // The selection source is written only as a complete pair, after marker tag 24; if either
        // part is zero, all three tags are left out.
        if (_entry.value_sel_ref != 0 && _entry.value_sel_fld != 0){
            out.putEmpty(24);
            out.putDouble(151, _entry.value_sel_ref);
            out.putInt32(25, _entry.value_sel_fld);
        }
        // An empty form array counts as absent and writes nothing.
        if(_entry.associateForm != null && _entry.associateForm.length > 0){
            out.putEmpty(32);
            out.putRaw(202, _entry.associateForm);
        }
        // The format id is kept only for DATE_TIME; for any other type it is dropped even when
        // nonzero.
        if(_entry.data_type == DataType.DATE_TIME && _entry.formatId != 0){
            out.putInt32(36, _entry.formatId);
        }
    }
    
}
