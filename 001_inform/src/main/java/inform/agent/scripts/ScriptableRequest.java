/*
 * Base for requests that run server-side scripts. It supplies the top-level JavaScript scope,
 * where library objects such as Dates or FileSystem are built only when a script first reads their
 * name, and it holds the script constants. Its idle hook periodically measures the memory held by
 * the attached executable and its components. When the total goes over a clamped limit, it throws
 * an exception listing the largest objects. setServerSideExecutable must be called for that check
 * to run.
 */
package inform.agent.scripts;

import inform.adt.InformException;
import inform.adt.ObjectSizer;
import inform.agent.Core;
import inform.agent.Ini;
import inform.agent.Request;
import inform.agent.RequestDuration;
import inform.agent.RequestHeader;
import inform.agent.ServerSideHost;
import inform.agent.am.Telemeter;
import inform.agent.db.AbstractConnectionManager;
import inform.agent.replication.ScriptReplicationsPack;
import inform.agent.scripts.libs.ExtFilesLibrary;
import inform.agent.scripts.libs.GeoLibrary;
import inform.agent.scripts.libs.SchemesLibrary;
import inform.agent.scripts.libs.SdoLibrary;
import inform.agent.scripts.libs.SoapLibrary;
import inform.agent.scripts.libs.TestInternalsLibrary;
import inform.agent.scripts.libs.XmlLibrary;
import inform.agent.scripts.metadata.MetadataLibrary;
import inform.agent.scripts.metadata.Permissions;
import inform.agent.scripts.notify.NotifyLib;
import inform.agent.scripts.server.ServerLib;
import inform.agent.scripts.server.SessionLib;
import inform.agent.scripts.sql.DatabaseTypesLibrary;

import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public abstract class ScriptableRequest extends Request implements ScriptableHost
{
	/**
	 * Minimum gap, in Core.clock units, between two memory measurements in idle.
	 */
	private static final int MEMORY_CHECK_INTERVAL = 20000;

	protected ScriptableObject topLevelScope;

	public ScriptableRequest(RequestHeader rq)
	{
		super(rq, RequestDuration.COMPLEX);
	}

	@Override
	public SSContext getRootContext()
	{
		return ssContext;
	}

	@Override
	public Scriptable getTopLevelScope()
	{
		return topLevelScope;
	}

	@Override
	public void setTopLevelScope(Scriptable topLevelScope)
	{
	}

	static class TopLevelScope extends ScriptableObject
	{
		/**
		 * Built once per class and shared by all scopes. After that it is only read, mapping a
		 * global name to the code that creates its library.
		 */
		static final HashMap<String, PackageSupplier> pkgFactory = createPkgFactory();

		final Task task;
		final ServerSideHost ssHost;
		final AbstractConnectionManager databaseManager;
		/**
		 * Set while a supplier runs, so lookups made during that creation do not start building
		 * other packages. It is cleared in finally even when creation fails.
		 */
		boolean creatingPackage;

		TopLevelScope(Task task, ServerSideHost ssHost, AbstractConnectionManager databaseManager)
		{
			this.task = task;
			this.ssHost = ssHost;
			this.databaseManager = databaseManager;
		}

		// library packages are created lazily on first access by name
		@Override
		public Object get(String name, Scriptable start)
		{
			Object result = super.get(name, start);
			if (result == NOT_FOUND && !creatingPackage)
			{
				PackageSupplier supplier = pkgFactory.get(name);
				if (supplier != null)
				{
					creatingPackage = true;
					try
					{
						// Most suppliers return the library object, which is stored as a constant
						// on this scope so later reads find it directly. A supplier that returns
						// null must have defined the name itself, as Decimal does through
						// defineClass, so the name is read again.
						result = supplier.create(this);
						if (result != null)
							putConst(name, start, result);
						else
							result = super.get(name, start);
					}
					catch (Exception ex)
					{
						// Any failure is rethrown with the package name attached, and this method
						// stores nothing for that name.
						throw InformException.wrap(ex, "Create package "+name);
					}
					finally
					{
						creatingPackage = false;
					}
				}
			}
			return result;
		}

		static HashMap<String, PackageSupplier> createPkgFactory()
		{
			int index = 0;
			HashMap<String, PackageSupplier> r = new HashMap<>(128);

			// Each supplier receives the scope and takes the task, host and connection manager
			// from it.
			r.put("requestState", scope -> new RequestStateDialog(scope.ssHost));
			r.put("Dates", scope -> new DateLibrary(scope));
			r.put("Log", scope -> new LogLibrary(scope, scope.ssHost));
			r.put("Strings", scope -> new StringsLibrary(scope));
			r.put("SysLog", scope -> new SysLogLibrary(scope, scope.ssHost));
			r.put("TaggedIO", scope -> new TaggedIOLibrary(scope));
			r.put("Metadata", scope -> new MetadataLibrary(scope, scope.ssHost, scope.databaseManager));
			r.put("DataTypes", scope -> new DataTypesLibrary(scope, scope.ssHost));
			r.put("Permissions", scope -> new Permissions(scope));
			r.put("Mail", scope -> new MailLibrary(scope, scope.ssHost));
			r.put("Notifications", scope -> new NotifyLib(scope));
			r.put("Server", scope -> new ServerLib(scope.task, scope));
			r.put("Session", scope -> new SessionLib(scope, scope.ssHost));
			r.put("Net", scope -> new NetLibrary(scope, scope.task));
			r.put("Text", scope -> new TextLibrary(scope));
			r.put("FileSystem", scope -> new FileSystemLibrary(scope));
			r.put("Debug", scope -> new DebugLibrary(scope, scope.ssHost, scope.task));
			r.put("Replications", scope -> new ScriptReplicationsPack(scope, scope.ssHost));
			r.put("Formats", scope -> new FormatLibrary(scope, scope.ssHost));
			r.put("Colors", scope -> new ColorsLibrary(scope, scope.ssHost));
			r.put("Fonts", scope -> new FontsLibrary(scope, scope.ssHost));
			r.put("Borders", scope -> new BordersLibrary(scope, scope.ssHost));
			r.put("Aligns", scope -> new AlignsLibrary(scope, scope.ssHost));

			r.put("ExtFiles", scope -> new ExtFilesLibrary(scope));
			r.put("SDO", scope -> new SdoLibrary(scope));
			r.put("Geo", scope -> new GeoLibrary(scope));
			r.put("Graphics", scope -> new WebCanvasLibrary(scope));
			r.put("Documents", scope -> new DocumentsLibrary(scope));
			r.put("PageFormat", scope -> new PageFormatLibrary(scope));
			r.put("Schemes", scope -> new SchemesLibrary(scope, scope.ssHost));
			r.put("Xml", scope -> new XmlLibrary(scope.task));
			r.put("Soap", scope -> new SoapLibrary(scope.task));
			r.put("TestInternals", scope -> new TestInternalsLibrary(scope.ssHost));
			r.put("DatabaseTypes", scope -> new DatabaseTypesLibrary(scope, null));
			r.put("Excel", scope -> new ExcelLibrary(scope));
			r.put("Crypto", scope -> new CryptoLibrary(scope));
			r.put("Pdf", scope -> new PdfLibrary(scope));

			r.put("Decimal", scope ->
			{
				ScriptableObject.defineClass(scope, Decimal.class);
				return null;
			});
			return r;
		}

		@Override
		public String getClassName()
		{
			return "TopLavelScope";
		}
	}

	public static ScriptableObject createTopLevelScope(Context cx, Task task, ServerSideHost ssHost, AbstractConnectionManager databaseManager)
	{
		TopLevelScope scope = new TopLevelScope(task, ssHost, databaseManager);
		// Installs the standard JavaScript objects into this scope, so those names are found by
		// super.get and never reach the package factory.
		cx.initStandardObjects(scope);
		return scope;
	}

	private Constants constants = null;

	@Override
	public Constants getConstants()
	{
		return constants;
	}

	@Override
	public void setConstants(Constants constants)
	{
		this.constants = constants;
	}

	/**
	 * Starting one interval below zero lets the first check pass the interval test at any clock
	 * value from zero up.
	 */
	private long lastMemoryCheck = -MEMORY_CHECK_INTERVAL;
	private ServerSideExecutable objectSizerRef;

	@Override
	public void idle()
	{
		super.idle();

		if (Ini.JMemLimitDisable)
			return;

		ServerSideExecutable exec = objectSizerRef;
		// The check runs only when an executable is attached and Core reports GC overheating.
		if (exec == null || !Core.gcOverheated)
			return;

		long tick = Core.clock();
		if (tick - lastMemoryCheck < MEMORY_CHECK_INTERVAL)
			return;

		lastMemoryCheck = tick;
		// The balloon is restored in finally only if this blow-down succeeded.
		boolean blowedDown = Core.ballonTryBlowDown();
		try
		{
			Top top = new Top(10);
			// The first pass only registers the executable's objects and this request in the
			// tracker, without sizing them. The second pass then measures each one with that same
			// tracker.
			top.scan(exec, false);
			top.push(this, false, this, "прочее");
			long size = top.scan(exec, true);

			long limit = exec.getMemoryLimit();
			// Clamps the limit to the range from HEAP_MAX/5 up to HEAP_LIM, and the lower bound
			// wins if the two cross. For example, a limit above HEAP_LIM becomes HEAP_LIM.
			limit = Math.max(ServerSideExecutable.HEAP_MAX/5, Math.min(limit, ServerSideExecutable.HEAP_LIM));

			size += top.push(this, true, this, "прочее");
			long tick2 = Core.clock();

			Core.logger.warn("memory usage for {} = {} (calculated in {}ms)", exec, DebugLibrary.formatSize(size), tick2 - tick);
			// Moved to the end time so the next interval counts from when this measurement
			// finished.
			lastMemoryCheck = tick2;
			if (size > limit)
			{
				int count = top.sizes.length;
				// With 10 entries the threshold is 524288/10 = 52428 bytes. The list stops at the
				// first smaller entry or empty slot, which works because the entries are sorted in
				// descending order.
				long sizeTreshold = 512*1024/count;
				StringBuilder buff = new StringBuilder();
				buff.append("объекты, занимающие наибольше кол-во памяти:");
				for (int i = 0; i < count; i++)
				{
					if (top.sizes[i] < sizeTreshold)
						break;
					Object ho = top.hinto[i];
					if (ho == null)
						break;
					buff.append('\n').append(DebugLibrary.formatSize(top.sizes[i])).append(" - ").append(ho).append(" {").append(top.hints[i]);
					if (ho instanceof Datasource)
					{
						Datasource ds = (Datasource)ho;
						if (ds.isLoaded())
							buff.append(", ").append(ds.getRecordCount()).append(" row(s)");
					}
					buff.append('}');
				}
				buff.append("\n Выполняемые задачи:\n").append(Telemeter.getRunningTaskLog());
				InformException exception = new InformException("Превышен лимит использования памяти: "+DebugLibrary.formatSize(size)+" > "+DebugLibrary.formatSize(limit));
				if (buff.length() != 0)
					exception = exception.detail(buff.toString());
				throw exception;
			}
		}
		finally
		{
			if (blowedDown)
				Core.ballonBlowUp();
		}
	}

	// keeps the largest measured objects, sorted by size in descending order
	private static class Top extends ObjectSizer.Objects
	{
		/**
		 * Parallel arrays: sizes in descending order, with the object each size is attributed to
		 * and its label at the same index. Unused slots hold 0 and null.
		 */
		final long[] sizes;
		final Object[] hinto;
		final String[] hints;

		Top(int limit)
		{
			sizes = new long[limit];
			hinto = new Object[limit];
			hints = new String[limit];
		}

		/**
		 * Visits the modified rows, the connection manager, each datasource component, nested
		 * executables reached through script components, each property value and finally the
		 * executable itself. It sums their sizes when calculate is set and returns 0 otherwise.
		 */
		long scan(ServerSideExecutable exec, boolean calculate)
		{
			long result = 0L;
			result += push(exec.dbManager.getModifiedRows(), calculate, exec, "изменённые записи");
			result += push(exec.dbManager, calculate, exec, "подключения к бд");
			for (ServerSideComponent c : exec.getComponents())
			{
				if (c instanceof Datasource)
					result += push(c, calculate, c, "источник данных");
				else if (c instanceof Script)
				{
					Scriptable s = ((Script)c).scriptableOrNull();
					if (s instanceof ServerSideExecutable)
						result += scan((ServerSideExecutable)s, calculate);
				}
			}
			for (Object k : exec.getAllIds())
				result += push(exec.get(k), calculate, exec, String.valueOf(k));
			result += push(exec, calculate, exec, "прочее");
			return result;
		}

		long push(Object object, boolean calculate, Object hintobj, String hintstr)
		{
			if (!calculate)
			{
				add(object);
				return 0;
			}
			// Sizes the object with this tracker, which already holds the objects registered in
			// the first pass.
			long objsize = ObjectSizer.calculateObjectSize(object, this, true);

			// binary search for the insertion position
			int length = sizes.length;
			// Finds the first slot whose size is not larger than objsize, so ties go before
			// existing equal entries. Example: sizes {50, 30, 10, 0} and objsize 30 give r0 = 1.
			// Then 30 and 10 shift right, the last entry drops off, and the result is {50, 30, 30,
			// 10}.
			int r0 = 0, r1 = length;
			while (r0 < r1)
			{
				int m = (r0+r1)/2;
				long s = sizes[m];
				if (objsize < s)
					r0 = m+1;
				else
					r1 = m;
			}
			// r0 equals length only when objsize is below every stored size. The object is then
			// not kept, but its size is still returned for the total.
			if (r0 < length)
			{
				int p = r0;
				if (p < length-1)
				{
					System.arraycopy(sizes, p, sizes, p+1, length-p-1);
					System.arraycopy(hinto, p, hinto, p+1, length-p-1);
					System.arraycopy(hints, p, hints, p+1, length-p-1);
				}
				sizes[p] = objsize;
				hinto[p] = hintobj;
				hints[p] = hintstr;
			}
			return objsize;
		}
	}

	protected void setServerSideExecutable(ServerSideExecutable exec)
	{
		// Attaching an executable enables the memory check in idle; until then idle returns early.
		objectSizerRef = exec;
	}

	@FunctionalInterface
	interface PackageSupplier
	{
		Scriptable create(TopLevelScope scope) throws Exception;
	}

}
