/*
 * Holds a parsed drawing as its list of pages, which starts empty.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;

public class Vsdx
{
	public List<VsdxPage> pages = new ArrayList<>();
}
