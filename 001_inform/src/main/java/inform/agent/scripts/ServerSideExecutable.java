/*
 * Holds the state a server-side script runs against: components read from the node, parameters,
 * constants, database wrappers and the objects the script creates while it runs. The constructor
 * links the connection manager, host and optional parent task. load() reads tagged content and
 * registers each component as a read-only property of this scope, and subclasses handle extra tags
 * through loadTag. executeScript compiles the script lazily and runs it with this object as scope.
 * Transactions go through the connection manager, and close() releases components and every
 * tracked object. Profiling calls climb to the root task, so only a task without a parent keeps a
 * profile.
 */
package inform.agent.scripts;

import inform.adt.Cache;
import inform.adt.InformException;
import inform.adt.NumberConverter;
import inform.adt.collections.DoubleHash;
import inform.adt.taggedio.TaggedReader;
import inform.adt.taggedio.TaggedReaderException;
import inform.agent.Ini;
import inform.agent.ServerSideHost;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.db.DirectoryRowset;
import inform.agent.db.utils.DirectoryRowsetCacheKey;
import inform.agent.mtd.MtdEngine;
import inform.agent.mtd.nodes.BasicNode;
import inform.agent.scripts.stat.DatasourceProfile;
import inform.agent.scripts.stat.DirectoryProfile;
import inform.agent.scripts.stat.Profile;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Класс, содержащий данные, на которых происходит выполнение скриптов
 */
public class ServerSideExecutable
        extends BaseServerSideExecutable implements Task {
    public static final long HEAP_MAX
            = Runtime.getRuntime().maxMemory();
    /**
     * Heap ceiling in bytes: the larger of 70% of the max heap and the max heap minus 1 GiB. With
     * a 4 GiB heap that is max(2.8, 3) = 3 GiB, and with a 2 GiB heap it is max(1.4, 1) = 1.4 GiB.
     */
    public static final long HEAP_LIM
            = Math.max(HEAP_MAX * 7 / 10, HEAP_MAX - 1073741824L);
    
    
    private static final int TAG_DATAMODEL = 152;
    private static final int TAG_SS_SCRIPT = 1;
    private static final int TAG_SS_MEM_LIMIT = 13;

    /**
     * Filled during load; each entry is also a constant property named after the component.
     */
    private final ComponentList components = new ComponentList();
    private Constants constants;
    /**
     * Raw bytes last given to setConstantsContent, kept next to the parsed constants.
     */
    private byte[] constantsContent = null;
    protected ParametersList parameters = new ParametersList();
    private String scriptSource; 
    /**
     * Null until the first executeScript after a load, because every load resets it.
     */
    private org.mozilla.javascript.Script compiledScript;
    /**
     * True only after the no-argument load() completes, and it decides where executeScript gets
     * its compiled script.
     */
    private boolean loadedFromNode;
    
    protected AbstractConnectionManager dbManager; 
    
    /**
     * Database wrappers keyed by id, created on first request in getDatabase.
     */
    private DoubleHash<Database> databases = new DoubleHash<Database>();
    private ServerSideHost ssHost;
    protected double nodeID;
    
    private final Task parent;
    
    private Cache<DirectoryRowsetCacheKey, DirectoryRowset> directoryRowsetCache = new Cache<DirectoryRowsetCacheKey, DirectoryRowset>();
    
    /**
     * Objects made by the create* methods; close() releases and empties them, and detach drops one
     * without closing it.
     */
    private final Collection<ScriptableObject> dynamical
            = new ArrayList<ScriptableObject>();
    
    /**
     * Created only on a root task by setDatasourceProfile; child tasks always ask their parent.
     */
    private Profile datasourceProfile = null;
    
    public final SSContext.Component ssContext;
    
    public ServerSideExecutable(SSContext parentContext, int componentSSType,
            double nodeID,
            ServerSideHost ssHost, AbstractConnectionManager dbManager,
            Task parent
            ) {
        this.nodeID = nodeID;
        this.dbManager = dbManager;
        this.dbManager.rootConnectionMode(true);
        this.ssHost = ssHost;
        this.parent = parent;
        constants = new Constants(ssHost.getUserID());
        // Null when no parent context is given; it is still passed as is to components,
        // datasources and dbManager.save.
        ssContext = parentContext == null
                ? null
                : new SSContext.Component(parentContext, componentSSType);
        
        // The parameters list resolves names through this scope and is visible to scripts as the
        // constant property "parameters".
        parameters.setParentScope(this);
        putConstProperty(this, "parameters", parameters);
        putConstProperty(this, "METADATA_DB", 2.0);
    }
    
    public String getClassName(){
        return "ServerSideExecutable";
    }

    public void setIsolated(){
    }

    /**
     * Receives every tag that load does not handle itself, including the closing tag 0; the base
     * version ignores all of them.
     */
    protected void loadTag(int tag, TaggedReader dataInputReader) throws IOException{
        //переопределяется потомками
    }

    public final void load() throws IOException {
        // The flag is set only after loading, because load(reader) clears it first.
        load(new TaggedReader(MtdEngine.getNodeContent(nodeID)));
        loadedFromNode = true;
    }

    public void load(TaggedReader reader) throws IOException {
        // Clearing the compiled script makes the next executeScript recompile from the newly read
        // source.
        compiledScript = null;
        loadedFromNode = false;
        // Reads tags until tag 0. The switch runs before the check, so tag 0 also reaches loadTag
        // through the default branch.
        while (true) {
            int tag = reader.getNextTag();
            switch (tag) {
                case TAG_SS_SCRIPT:
                    scriptSource = reader.getAnsi();
                    break;
                case 2:
                    // A null component is skipped; otherwise it gets this as parent scope and is
                    // exposed under its own name.
                    ServerSideComponent c = ComponentsFactory.readAndCreateComponent(ssContext, this, this, reader);
                    if (c != null) {
                        c.setParentScope(this);
                        components.add(c);
                        putConstProperty(this, c.getName(), c);
                    }
                    break;
                case TAG_SS_MEM_LIMIT:
                    // значение задано в мегабайтах
                    memoryLimit = reader.getUnsignedInt()*1024L*1024L;
                    break;
                case TAG_DATAMODEL:
                    // The data model is a nested sub-stream read by its own reader.
                    loadDatamodel(new TaggedReader(reader.getSubStream()));
                    break;
                default:
                    loadTag(tag, reader);
            }
            if (tag == 0) {
                break;
            }
        }
        // Runs only after every component has been added, so components can look each other up.
        components.afterLoad();
    }

    /**
     * Загружает модель данных. Пока что - только параметры.
     */
    private void loadDatamodel(TaggedReader reader) throws IOException, TaggedReaderException{
        // Only the parameters sub-tag is handled; other sub-tags are ignored until tag 0.
        // Parameters are loaded against the constants created in the constructor.
        while (true) {
            int tag = reader.getNextTag();
            switch (tag) {
                case 153: // параметры
                    parameters.load(constants, new TaggedReader(reader.getSubStream()));
                    break;
            }
            if (tag == 0) {
                break;
            }
        }
    }

    public double nodeId(){ return nodeID; }

    public Task parentTask(){ return parent; }

    public DirectoryRowset getDirectoryRowset(DirectoryRowsetCacheKey cacheKey) {
        // Returns the cached rowset for an equal key; otherwise it creates one and caches it for
        // later calls.
        DirectoryRowset result = directoryRowsetCache.get(cacheKey);
        if (result == null) {
            result = new DirectoryRowset(cacheKey);
            directoryRowsetCache.put(cacheKey, result);
        }
        return result;
    }

    public ParametersList getParameters(){ return parameters; }

    public Constants getConstants(){ return constants; }

    public byte[] getConstantsContent(){ return constantsContent; }

    public void setConstantsContent(byte[] constantsContent) throws IOException, TaggedReaderException {
        // The bytes are stored before parsing, so if constants.load throws, the field already
        // holds the new content.
        this.constantsContent = constantsContent;
        constants.load(constantsContent);
    }

    public Object executeScript(Context cx) throws IOException {
        // Compiled once per load. Node-loaded scripts come from the shared cache for the valid
        // node; otherwise scriptSource is compiled, with the node passed only when nodeID is
        // non-zero.
        if (compiledScript == null) {
            if (loadedFromNode) {
                compiledScript = CompiledScriptsCache.get((BasicNode)MtdEngine.getValidNode(nodeID));
            }else{
                compiledScript = CompiledScriptsCache.compileScript(
                    scriptSource, nodeID==0?null:MtdEngine.getNode(nodeID));
            }
        }
        return compiledScript.exec(cx, this);
    }

    public ComponentList getComponents(){ return components; }

    public AbstractConnectionManager getDBManager(){ return dbManager; }

    public Database getDatabase(double dbId){
        Database db = databases.get(dbId);
        if (db == null) {
            // Creates the wrapper on first request for an id, so later calls return the same
            // instance.
            databases.add(db = new Database(this, dbId));
        }
        return db;
    }

    public ServerSideHost getHost(){ return ssHost; }

    double getUserId() { return ssHost.getUserID(); }
    
    public String toString(){
        return getClassName() + "(" + NumberConverter.doubleToString(nodeID) + ")";
    }

    public void startTransaction() {
    }
    
    public void commitTransaction() throws Exception {
        // In read-only mode nothing is saved or committed, while rollback below is not skipped.
        if (Ini.ReadonlyMode) {
            return;
        }
        // Calls idle before the save, then saves pending changes and commits them.
        ssHost.idle();
        dbManager.save(ssContext);
        dbManager.commit();
    }

    public void rollbackTransaction() throws SQLException {
        ssHost.idle();
        dbManager.rollback();
    }
    
    /**
     * Saves without committing, calling idle before and after the save.
     */
    public void save() throws Exception {
        if (Ini.ReadonlyMode) {
            return;
        }
        ssHost.idle();
        dbManager.save(ssContext);
        ssHost.idle();
    }

    public void sleep(int n) throws InterruptedException {
        // Sleeps in slices of at most 100 ms and calls idle between them. For example, n = 250
        // sleeps 100, 100 and 50; n = 0 still runs one zero-length slice.
        do {
            ssHost.idle();
            int sleep = Math.min(100, n);
            Thread.sleep(sleep);
            n -= sleep;
        }
        while (n > 0);
        ssHost.idle();
    }

    public Object createDatasource(double tableId, double searchId) {
        // NaN marks an id that was not given, and the check runs before any datasource is built.
        if (Double.isNaN(tableId) || Double.isNaN(searchId)) {
            throw new InformException("Не задан ID таблицы или ID поиска");
        }
        try {
            // The datasource is tracked for close() and scoped to this object; an IOException is
            // wrapped as an InformException.
            Datasource ds = new Datasource(ssContext, this, tableId, searchId);
            dynamical.add(ds);
            ds.setParentScope(this);
            return ds;
        }
        catch (IOException ex) {
            throw InformException.wrap(ex);
        }
    }

    public Object createScript(double nodeId) {
        try {
            // Same pattern as createDatasource: tracked in dynamical, scoped to this, with
            // IOException wrapped.
            Script s = new Script(ssContext, this, nodeId);
            dynamical.add(s);
            s.setParentScope(this);
            return s;
        }
        catch (IOException ex) {
            throw InformException.wrap(ex);
        }
    }

    /**
     * Statements are tracked for close() but get no parent scope here.
     */
    public Scriptable createSqlStatement(double connectionID) throws SQLException{
        SqlStatement s = new SqlStatement(this, connectionID);
        dynamical.add(s);
        return s;
    }
    
    public Scriptable createCallableStatement(double connectionID) throws SQLException{
        CallableStatement s = new CallableStatement(this, connectionID);
        dynamical.add(s);
        return s;
    }
    
    public void detach(Object o) {
        // Anything that is not a ScriptableObject is ignored. A detached object is no longer
        // closed by close().
        if (o instanceof ScriptableObject) {
            dynamical.remove((ScriptableObject) o);
        }
    }

    public Collection<ScriptableObject> getDynamical() {
        return dynamical;
    }

    public void close() {
        // Loaded components are closed with close(), while script-created objects below use
        // internalClose.
        for (ServerSideComponent c : components) {
            if (c instanceof Datasource) {
                ((Datasource)c).close();
            }
            else if (c instanceof Script) {
                ((Script)c).close();
            }
        }
        // Each object is removed only after it is closed. A wrapped SQLException leaves the loop,
        // so that object and the ones after it stay in the list.
        Iterator<ScriptableObject> i = dynamical.iterator();
        while (i.hasNext()) {
            ScriptableObject o = i.next();
            if (o instanceof Datasource) {
                ((Datasource)o).internalClose();
            }
            else if (o instanceof Script) {
                ((Script)o).internalClose();
            }
            else {
                try {
                    if (o instanceof SqlStatement) {
                        ((SqlStatement)o).internalClose();
                    }
                    else if (o instanceof CallableStatement) {
                        ((CallableStatement)o).internalClose();
                    }
                }
                catch (SQLException e) {
                    throw InformException.wrap(e);
                }
            }
            i.remove();
        }
        // Registered closeables are closed last and only if any were registered.
        if (closeables != null) {
            closeables.closeAll();
        }
    }

    public int generateId() {
        // The first id returned is 1.
        return idGenerator.incrementAndGet();
    }

    /**
     * Raises the counter when id is larger, so later ids come after it. For example, a counter of
     * 5 and id 9 make the next generateId return 10.
     */
    public void updateId(int id) {
        int current = idGenerator.get();
        if (current < id) {
            idGenerator.compareAndSet(current, id);
        }
    }

    public void registerCloseable(Closeable closeable) {
        // The holder is created only on the first registration.
        if (closeables == null) {
            closeables = new Closeables();
        }
        closeables.register(closeable);
    }

    public void detachCloseable(Closeable closeable) {
        if (closeables != null) {
            closeables.detach(closeable);
        }
    }

    public void setDatasourceProfile() {
        // Only a root task creates a profile; on a child task the call does nothing.
        if (parent == null) {
            datasourceProfile = new Profile(nodeId());
        }
    }

    public boolean isDatasourceProfile() {
        // Profiling state always comes from the root task.
        if (parent != null) {
            return parent.isDatasourceProfile();
        }
        return datasourceProfile != null;
    }

    public DatasourceProfile addDatasourceProfile(int uid,
                                                  double nodeId,
                                                  double filterId,
                                                  double moduleId)
    {
        // Walks up to the root task; the result is null when profiling was never enabled there.
        if (parent != null) {
            return parent.addDatasourceProfile(uid, nodeId, filterId, moduleId);
        }
        if (datasourceProfile == null) {
            return null;
        }
        return datasourceProfile.addDatasource(uid, nodeId, filterId, moduleId);
    }

    /**
     * Delegates like addDatasourceProfile and returns null without a profile.
     */
    public DirectoryProfile addDirectory(double nodeId, double moduleId) {
        if (parent != null) {
            return parent.addDirectory(nodeId, moduleId);
        }
        if (datasourceProfile == null) {
            return null;
        }
        return datasourceProfile.addDirectory(nodeId, moduleId);
    }

    /**
     * Returns the root task's profile text, or null without a profile.
     */
    public String getProfile() {
        if (parent != null) {
            return parent.getProfile();
        }
        if (datasourceProfile == null) {
            return null;
        }
        return datasourceProfile.getProfile();
    }

    private final AtomicInteger idGenerator = new AtomicInteger();
    private Closeables closeables = null;

    public long getMemoryLimit(){
        return memoryLimit;
    }
    
    /**
     * Bytes; stays 0 unless load reads the memory-limit tag.
     */
    private long memoryLimit;
}
