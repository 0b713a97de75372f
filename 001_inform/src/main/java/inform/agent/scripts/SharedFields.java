package inform.agent.scripts;

import inform.adt.ObjectSizer;

/**
 * Fields that lead out of the data of a script (its scope chain and prototypes, the host and the
 * task that started it): the memory statistics do not charge what they refer to to the object that
 * holds them.
 */
public class SharedFields
{
	/**
	 * Each row is a class name followed by the names of its declared fields.
	 */
	private static final String[][] FIELDS = {
		{ "org.mozilla.javascript.ScriptableObject", "prototypeObject", "parentScopeObject" },
		{ "org.mozilla.javascript.NativeJavaObject", "prototype", "parent" },
		{ "inform.agent.scripts.ServerSideExecutable", "ssHost", "parent" },
		{ "inform.agent.scripts.AbstractScriptableTask", "ssHost", "parent" },
	};

	private static volatile boolean registered;

	/**
	 * Registers the fields with ObjectSizer, once.
	 */
	public static void registerSharedFields() throws ClassNotFoundException
	{
		// Fast path without the lock; the volatile flag makes a finished registration visible to
		// other threads.
		if (registered)
			return;
		synchronized (SharedFields.class)
		{
			if (registered)
				return;
			for (String[] item : FIELDS)
			{
				// A missing class throws ClassNotFoundException to the caller.
				Class<?> cls = Class.forName(item[0]);
				for (int i = 1; i < item.length; i++)
				{
					try
					{
						ObjectSizer.registerSharedField(cls.getDeclaredField(item[i]));
					}
					catch (NoSuchFieldException e)
					{
						// A field that is no longer declared fails at once rather than being left
						// uncounted.
						throw new IllegalStateException(item[0] + '.' + item[i], e);
					}
				}
			}
			// Set only after every field is registered, so a failure leaves it false and a later
			// call tries again.
			registered = true;
		}
	}
}
