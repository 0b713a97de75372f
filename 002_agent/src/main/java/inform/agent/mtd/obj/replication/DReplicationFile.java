/*
 * Groups the file-transfer attributes, a path, a template and a dataOnly flag, and writes them as
 * tags 16, 17 and 34. DReplication.loadTaggedContent reads those tags straight into these fields,
 * and DReplication.storeTaggedContent calls this class's store only for the file transfer kinds.
 */
package inform.agent.mtd.obj.replication;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyBool;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

/** Дополнительные атрибуты репликации */
public class DReplicationFile extends DObject
{
    public DReplicationFile(DProperty object, String name, int propOptions)
    {
        super(object, name, propOptions);
    }

    //******************************************************************************
    /**
     * Показывает, что класс содержит или не содержит значений по умолчанию
     *
     * @return true если класс содержит значения по умолчанию, иначе false
     */
    @Override
    public boolean isDefault()
    {
        // Only properties that are both non-default and storable make the object non-default. With
        // no properties, the result is true.
        boolean isDefault = true;
        for (DProperty p : properties) {
            if (p.isDefault() == false && p.isStorable() == true) {
                isDefault = false;
                break;
            }
        }
        return isDefault;
    }

    //******************************************************************************
    @Override
    public void storeTaggedContent(TaggedWriter out) throws IOException
    {
        // These tag numbers must match the cases for 16, 17 and 34 in
        // DReplication.loadTaggedContent, which reads them back one by one.
        path.storeTaggedContentAs(16, out);
        template.storeTaggedContentAs(17, out);
        dataOnly.storeTaggedContentAs(34, out);
    }

    //******************************************************************************
    //ИМЕНА ПОЛЕЙ 
    //******************************************************************************
    protected final DPropertyBool                       dataOnly = new DPropertyBool(this, "dataOnly", 4098);
    /**
     * Written under tag 16.
     */
    protected final DPropertyString                     path = new DPropertyString(this, "path", 524290);
    protected final DPropertyString                     template = new DPropertyString(this, "template", 524290);
}
