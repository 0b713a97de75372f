package inform.agent.mtd.obj;

import inform.adt.InformException;
import inform.agent.ServerSideHost;
import inform.agent.scripts.SSContext;
import inform.agent.scripts.Task;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs the script text (DSL) of a metadata node: the text is split in regions
 * ("//#region NAME" ... "//#endregion NAME"), each evaluated in a scope of its own where the
 * libraries of the node kind are defined; a subclass then reads the objects the script built and
 * gives the node content they describe.
 */
public abstract class DslRuntime extends ScriptableObject
{
    protected final SSContext parentContext;
    protected final Task parentTask;
    protected final ServerSideHost ssHost;
    protected final double nodeId;
    protected final int nodeType;
    protected final String nodeName;
    protected final String dslContent;

    protected Scriptable topLevelScope;

    public DslRuntime(SSContext parentContext, Task parentTask, ServerSideHost ssHost, double nodeId, int nodeType, String nodeName, String dslContent)
    {
        this.parentContext = parentContext;
        this.parentTask = parentTask;
        this.ssHost = ssHost;
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.nodeName = nodeName;
        this.dslContent = dslContent;
    }

    /** Work done after a region has been evaluated */
    protected interface RegionAction
    {
        void run() throws Exception;
    }

    /** Evaluates the script text and returns the node content it describes */
    public byte[] evaluate() throws Exception
    {
        // Every enterContext must be matched by Context.exit, which the outer finally does even
        // when evaluation fails.
        Context cx = ContextFactory.getGlobal().enterContext();
        try {
            createTopLevelScope();
            try {
                evaluateContent();
                // getContent runs while the scope is still open, since the inner finally closes it
                // only afterwards.
                return getContent();
            } finally {
                closeTopLevelScope();
            }
        } finally {
            Context.exit();
        }
    }

    protected abstract void evaluateContent() throws Exception;

    /** The object the script built */
    protected abstract DItem getObjectContent();

    protected abstract byte[] getContent() throws Exception;

    protected void createTopLevelScope()
    {
        // Uses the context that evaluate entered, so this must run inside evaluate.
        topLevelScope = Context.getCurrentContext().initStandardObjects();
        // Makes this object's name lookups fall back to the standard globals.
        setParentScope(topLevelScope);
    }

    protected void closeTopLevelScope()
    {
        topLevelScope = null;
    }

    /**
     * Evaluates the text between "//#region beginRegion" and "//#endregion endRegion" with the
     * given properties published in the scope under their names, then runs the action; a missing
     * region evaluates nothing.
     */
    protected void evaluateRegions(String beginRegion, String caption, String endRegion, ArrayList<DProperty> publicIds, RegionAction action) throws Exception
    {
        // Published before evaluation, so the script text can refer to these properties by name.
        // Java objects are wrapped, and getJavaScriptObject unwraps them.
        for (DProperty p : publicIds)
            ScriptableObject.putProperty(topLevelScope, p.getName(), Context.javaToJS(p, topLevelScope));
        String text = dslContent == null ? "" : dslContent;
        String begin = "//#region " + beginRegion;
        String end = "//#endregion " + endRegion;
        // Only the first begin marker is used.
        int b = text.indexOf(begin);
        if (b >= 0) {
            // The body starts on the line after the marker, so any text following the marker on
            // its own line is skipped.
            int from = text.indexOf('\n', b);
            // The end is looked for after the begin marker. It is missing, or it lies before the
            // body, when no newline follows the marker.
            int to = text.indexOf(end, b);
            if (from < 0 || to < 0 || to < from)
                throw new InformException("Не найден конец раздела \u00ab" + caption + "\u00bb узла " + nodeName);
            int line = 1;
            for (int i = 0; i < from; i++) {
                if (text.charAt(i) == '\n')
                    line++;
            }
            Context.getCurrentContext().evaluateString(topLevelScope, text.substring(from + 1, to), nodeName + ": " + caption, line + 1, null);
        }
        // The action runs even when the region is absent.
        action.run();
    }

    /** The value of a top-level script variable, Java objects unwrapped; null when it is not set */
    protected Object getJavaScriptObject(String name)
    {
        Object value = ScriptableObject.getProperty(topLevelScope, name);
        // A variable the script never defined gives null rather than NOT_FOUND.
        if (value == Scriptable.NOT_FOUND)
            return null;
        if (value instanceof NativeJavaObject)
            return ((NativeJavaObject) value).unwrap();
        return value;
    }
}
