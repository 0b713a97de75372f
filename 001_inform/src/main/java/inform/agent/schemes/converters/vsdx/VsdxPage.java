/*
 * Groups one page's ID and name with its layer and shape lists.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.List;

public class VsdxPage
{
	public String ID;
	public String Name;
	
	public List<VsdxLayer> layers;
	public List<VsdxShape> shapes;
}
