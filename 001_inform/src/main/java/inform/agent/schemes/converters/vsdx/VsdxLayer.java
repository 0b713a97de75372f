/*
 * Holds one layer's ID and name; new layers start visible and unlocked.
 */
package inform.agent.schemes.converters.vsdx;

public class VsdxLayer
{
	public String ID;
	public String Name;
	public  boolean Visible = true;
	public  boolean Lock    = false;
}
