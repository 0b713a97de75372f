/*
 * Runs the script text of a replication card and turns its result into tagged bytes.
 * createTopLevelScope registers the MtdReplicationLibrary in the script scope. evaluateContent
 * then evaluates the "REPLICATION PROPS" region, keeps the script object named replication, and
 * copies it into a new DReplication. getContent and getObjectContent expose that DReplication, and
 * closeTopLevelScope drops the library reference.
 */
package inform.agent.mtd.obj.replication;

import inform.adt.taggedio.ByteArrayOutputStream;
import inform.adt.taggedio.TaggedWriter;
import inform.agent.ServerSideHost;
import inform.agent.mtd.obj.DItem;
import inform.agent.mtd.obj.DProperty;
import inform.agent.mtd.obj.DslRuntime;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;
import inform.agent.scripts.dsl.MtdReplicationLibrary;

import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

/** Среда выполнения вставок скриптов в карточку репликации  */
public class DslRuntimeReplication extends DslRuntime
{
    public DslRuntimeReplication(SSContext parentContext, Task parentTask, ServerSideHost ssHost, double nodeId, int nodeType, String nodeName, String dslContent)
    {
        super(parentContext, parentTask, ssHost, nodeId, nodeType, nodeName, dslContent);
    }

    @Override
    protected void evaluateContent() throws Exception
    {

    	// Together these form "REPLICATION PROPS", the region name that
    	// DReplication.storeTextContent writes.
    	final String NAME = "REPLICATION";
    	final String PROPS = " PROPS";

    	// A new DReplication is made on each evaluation, so nothing from a previous run remains.
    	replication = new DReplication();
        ArrayList<DProperty> publicIds = new ArrayList<>();

        // The callback reads the const named replication that the region declares.
        // DReplication.storeTextContent emits a const under that same name.
        evaluateRegions(
            NAME + PROPS, "Свойства репликации", NAME + PROPS, publicIds,
            () -> jsProps = getJavaScriptObject("replication")
        );
        
        // This copies only if the script produced a DReplication; otherwise the new object keeps
        // its defaults.
        replication.createPropsJavaScriptObjects(jsProps);
    }

    //******************************************************************************
    @Override
    protected DItem getObjectContent()
    {
        return replication;
    }

    @Override
    protected byte[] getContent() throws Exception
    {
        // Returns an empty array when no evaluation has set replication.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (replication != null) {
            TaggedWriter out = new TaggedWriter(data);
            replication.storeTaggedContent(out);
            out.flush();
        }
        return data.toByteArray();
    }

    @Override
    protected void createTopLevelScope()
    {
        super.createTopLevelScope();
        mtdReplication = new MtdReplicationLibrary(topLevelScope);
        // Registers the library as a constant under its class name in the top-level scope, so
        // scripts can call it but cannot reassign it.
        ScriptableObject.putConstProperty(topLevelScope, mtdReplication.getClassName(), mtdReplication);
    }
    
    @Override
    protected void closeTopLevelScope()
    {
        super.closeTopLevelScope();
        // Clears the reference after the scope closes, so it does not outlive the scope it was
        // created for.
        mtdReplication = null;
    }

	@Override
	public String getClassName() {
		return "DslRuntimeReplication";
	}

	//******************************************************************************
    DReplication                    replication = null;
    /**
     * Set by the evaluateRegions callback and passed to createPropsJavaScriptObjects.
     */
    Object                          jsProps = null;

    //******************************************************************************
    private MtdReplicationLibrary        mtdReplication = null;
}
