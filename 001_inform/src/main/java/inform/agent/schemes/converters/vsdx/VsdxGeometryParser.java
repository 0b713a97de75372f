/*
 * Wraps one geometry DOM element and reads its attributes, cells and Row children through the
 * shared VsdxParser. The rows are gathered once at construction, and a null element leaves no
 * rows. Element-level reads assert that an element exists. Row reads check the index and return an
 * empty string, false or 0.0 when the index is out of range.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.List;

import org.w3c.dom.Element;

public class VsdxGeometryParser
{
	private final VsdxParser   vsdxParser;
	
	private final Element      geometryNode;
	private final List<Element> rows;
	
	VsdxGeometryParser(VsdxParser vsdxParser, Element geometryNode)
	{
		this.vsdxParser   = vsdxParser;
		this.geometryNode = geometryNode;
		// Rows are read once here, so every later row index refers to this snapshot.
		this.rows         = geometryNode == null ? null : vsdxParser.getElements(geometryNode, "Row", null, null);
	}
	
	public String getAttribute(String name)
	{
		assert geometryNode != null;
		return geometryNode.getAttribute(name);
	}
	
	public boolean hasAttribute(String name)
	{
		assert geometryNode != null;
		return geometryNode.hasAttribute(name);
	}
	
	public String getCellValue(String name)
	{
		assert geometryNode != null;
		return vsdxParser.getCellValue(geometryNode, name);
	}
	
	public double getCellNumberValue(String name)
	{
		assert geometryNode != null;
		return vsdxParser.getCellNumberValue(geometryNode, name);
	}
	
	public boolean hasCell(String name)
	{
		assert geometryNode != null;
		return vsdxParser.hasCellAttribute(geometryNode, name);
	}
	
	public int countRows()
	{
		return rows == null ? 0 : rows.size();
	}
	
	public boolean hasRowAttribute(int rowIndex, String name)
	{
		// Index checks use countRows(), which is 0 when no element was given.
		if (rowIndex >= 0 && rowIndex < countRows())
		{
			Element row = rows.get(rowIndex);
			assert row != null;
			
			return row.hasAttribute(name);
		}
		return false;
	}
	
	public String getRowAttribute(int rowIndex, String name)
	{
		if (rowIndex >= 0 && rowIndex < countRows())
		{
			Element row = rows.get(rowIndex);
			assert row != null;
			
			return row.getAttribute(name);
		}
		return "";
	}
	
	public boolean hasRowCell(int rowIndex, String cellName)
	{
		if (rowIndex >= 0 && rowIndex < countRows())
		{
			return (vsdxParser.hasCellAttribute(rows.get(rowIndex), cellName));
		}
		return false;
	}
	
	/**
	 * An out-of-range index gives an empty string rather than an exception.
	 */
	public String getRowCellValue(int rowIndex, String cellName)
	{
		if (rowIndex >= 0 && rowIndex < countRows())
		{
			return (vsdxParser.getCellValue(rows.get(rowIndex), cellName));
		}
		return "";
	}
	
	/**
	 * Null or empty text gives 0.0; otherwise Double.parseDouble is used, so "2" gives 2.0 and
	 * text that is not a number throws NumberFormatException.
	 */
	public double getRowCellNumberValue(int rowIndex, String cellName)
	{
		String s = getRowCellValue(rowIndex, cellName);
		if (s != null && s.length() > 0) return Double.parseDouble(s);
		return 0.0d;
	}
}
