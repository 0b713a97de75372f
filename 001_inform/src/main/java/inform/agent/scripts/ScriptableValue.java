package inform.agent.scripts;

/**
 * A script value holder (constant, parameter): its value, and whether it is ignored (explicitly
 * absent).
 */
public interface ScriptableValue
{
	/** The value, an Object[] for several values; null when ignored. */
	Object getRawValue();

	/**
	 * True when the value is explicitly absent; getRawValue then gives null.
	 */
	boolean getIsIgnored();
}
