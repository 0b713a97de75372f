/*
 * Wraps one connection DOM element and reads its attributes and cells through the shared
 * VsdxParser. The Row children are collected once in the constructor, so later changes to the
 * element are not seen, and a null element gives zero rows. Element-level reads assert that the
 * element is non-null, while row reads check the index and fall back to an empty string, false or
 * 0.0.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.List;

import org.w3c.dom.Element;

public class VsdxConnectionParser
{
	private final VsdxParser   vsdxParser;
	
	private final Element      connectionNode;
	private final List<Element> rows;
	
	VsdxConnectionParser(VsdxParser vsdxParser, Element connectionNode)
	{
		this.vsdxParser     = vsdxParser;
		this.connectionNode = connectionNode;
		// Rows are fetched here once and reused by every row accessor below.
		this.rows           = connectionNode == null ? null : vsdxParser.getElements(connectionNode, "Row", null, null);
	}
	
	public String getAttribute(String name)
	{
		assert connectionNode != null;
		return connectionNode.getAttribute(name);
	}
	
	public boolean hasAttribute(String name)
	{
		assert connectionNode != null;
		return connectionNode.hasAttribute(name);
	}
	
	public String getCellValue(String name)
	{
		assert connectionNode != null;
		return vsdxParser.getCellValue(connectionNode, name);
	}
	
	public double getCellNumberValue(String name)
	{
		assert connectionNode != null;
		return vsdxParser.getCellNumberValue(connectionNode, name);
	}
	
	public boolean hasCell(String name)
	{
		assert connectionNode != null;
		return vsdxParser.hasCellAttribute(connectionNode, name);
	}
	
	public int countRows()
	{
		return rows == null ? 0 : rows.size();
	}
	
	public boolean hasRowAttribute(int rowIndex, String name)
	{
		// An index outside 0 to countRows()-1 gives false instead of throwing.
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
		// Out-of-range indexes give an empty string, as they do for a missing element.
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
	
	public String getRowCellValue(int rowIndex, String cellName)
	{
		if (rowIndex >= 0 && rowIndex < countRows())
		{
			return (vsdxParser.getCellValue(rows.get(rowIndex), cellName));
		}
		return "";
	}
	
	/**
	 * Null or empty cell text gives 0.0; other text goes to Double.parseDouble, so "1.5" gives 1.5
	 * and non-numeric text throws NumberFormatException.
	 */
	public double getRowCellNumberValue(int rowIndex, String cellName)
	{
		String s = getRowCellValue(rowIndex, cellName);
		if (s != null && s.length() > 0) return Double.parseDouble(s);
		return 0.0d;
	}
}
