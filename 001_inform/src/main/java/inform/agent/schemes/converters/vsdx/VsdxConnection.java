/*
 * Holds the connection rows of one shape as strings and finds a row by its ID.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.List;

public class VsdxConnection
{
	public static class VsdxConnectionRow
	{
		public String ID          = "";
		public String X;
		public String Y;
		public String Type;
	}
	
	public String ID              = "";
	public List<VsdxConnectionRow> rows;
	
	private final VsdxShape shape;
	
	public VsdxConnection(VsdxShape shape)
	{
		this.shape = shape;
	}
	
	/**
	 * Returns the first row whose ID equals id, or null when id or rows is null or nothing
	 * matches.
	 */
	public VsdxConnectionRow findRowById(String id)
	{
		if (id != null && rows != null)
		{
			for (VsdxConnectionRow r : rows)
			{
				if (id.equals(r.ID)) return r;
			}
		}
		return null;
	}
}
