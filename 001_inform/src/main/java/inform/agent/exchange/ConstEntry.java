/*
 * Holds every attribute of one exchanged constant as package-visible fields that Constant and
 * ConstantsSet read and write directly: identity, type, texts, value, a reference to a directory
 * or primary-key record, parent-side counterparts, a selection source, associated form bytes, a
 * display path, access level and null flags. The constructor gives each field a neutral default,
 * so a fresh entry saves with admin access and no applied function.
 */
package inform.agent.exchange;

import inform.agent.db.types.DataType;

import java.util.ArrayList;

public class ConstEntry
{
    public int id;
    
    DataType    data_type;
    String      name;
    String      caption;
    String      comment;
    Object      value;
    double      ref_node;
    int         ref_field;
    double      ref_rec;
    boolean     ignore;
    boolean     parented;
    int         func;
    
    Object      prnt_value;
    double      prnt_rec;
    boolean     prnt_ignore;
    int         prnt_func;
    
    double      value_sel_ref;
    int         value_sel_fld;
    byte []     associateForm;
    
    ArrayList<FieldPathItem> displayField; // list of tableID:fieldID: 5:17:5:18 - list string of field from dir''s table
    
    int         access;
    boolean     isNull;
    boolean     prntIsNull;
    int         formatId;
    
    /**
     * FieldPathItem is an inner class and needs this entry as its enclosing instance, so
     * ConstantsSet.load creates items through this method.
     */
    public FieldPathItem createFieldPathItem(){
        return new FieldPathItem();
    }
    
    class FieldPathItem {
        double tableId;
        double fieldId;
        FieldPathItem(){
            tableId = 0;
            fieldId = 0;
        }
    }
    
    public ConstEntry()
    {
        id          = 0;
        data_type   = DataType.NONE;
        name        = "";
        caption     = "";
        comment     = "";
        value       = null;
        ref_node    = 0;
        ref_field   = 0;
        ref_rec     = 0;
        ignore      = false;
        parented    = false;
        func        = FUNC_TYPE_NONE;

        prnt_value  = null;
        prnt_rec    = 0;
        prnt_ignore = false;
        prnt_func   = FUNC_TYPE_NONE;
        
        value_sel_ref = 0;
        value_sel_fld = 0;
        associateForm = null;
        
        displayField = new ArrayList<FieldPathItem>();
        
        access      = ACCESS_ADMIN;
        isNull      = false;
        prntIsNull  = false;
        formatId    = 0;
    }

    /**
     * Constant.save writes the function tag only when func differs from this value.
     */
    public final static int FUNC_TYPE_NONE  = 0;

    /**
     * Default access level; Constant.save omits the access tag when access equals it, and load
     * then keeps this default.
     */
    public final static int ACCESS_ADMIN  = 1;
}
