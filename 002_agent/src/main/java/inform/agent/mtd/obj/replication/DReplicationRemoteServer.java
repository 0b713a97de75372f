/*
 * Groups the remote-server attributes, URL, database name, login and password, and writes them as
 * tags 10 to 13. DReplication.loadTaggedContent reads these tags straight into the fields, and
 * DReplication.storeTaggedContent calls this class's store only for the network transfer kinds.
 */
package inform.agent.mtd.obj.replication;

import inform.adt.taggedio.TaggedWriter;
import inform.agent.mtd.obj.DObject;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DPropertyString;

import java.io.IOException;

/** Дополнительные атрибуты репликации */
public class DReplicationRemoteServer extends DObject
{
    public DReplicationRemoteServer(DProperty object, String name, int propOptions)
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
        // The write order is 10, 11, 12, 13. The loader matches by tag number, so the order is not
        // required for reading.
        serverUrl.storeTaggedContentAs(10, out);
        DbName.storeTaggedContentAs(11, out);
        login.storeTaggedContentAs(12, out);
        password.storeTaggedContentAs(13, out);
    }

    //******************************************************************************
    //ИМЕНА ПОЛЕЙ
    //******************************************************************************
    protected final DPropertyString                     serverUrl = new DPropertyString(this, "serverUrl", 524290);
    /**
     * Written under tag 11.
     */
    protected final DPropertyString                     DbName = new DPropertyString(this, "DbName", 524290);
    /**
     * Written under tag 12.
     */
    protected final DPropertyString                     login = new DPropertyString(this, "login", 524290);
    /**
     * Written under tag 13.
     */
    protected final DPropertyString                     password = new DPropertyString(this, "password", 524290);
}
