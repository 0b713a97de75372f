/*
 * Reads a master's layer table from the single PageSheet under the master element, and its shapes
 * from a separate master document. The constructor does every lookup once. Layers come only from
 * the first Section whose N attribute is Layer; they are kept in order, with a map from each row's
 * IX attribute to its position. Page sheet and layer accessors assume a PageSheet was found, since
 * pageSheet and pageLayers stay null otherwise. Shape accessors return 0 or null when no shapes
 * were read.
 */
package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VsdxMasterParser
{
	private final VsdxParser vsdxParser;
	
	private final Element    masterNode;
	
	private Element          pageSheet;
	private List<Element>    pageLayers;
	private Map<String, Integer> pageLayersIdx;
	
	private List<Element>    shapes;
	
	VsdxMasterParser(VsdxParser vsdxParser, Element masterNode, Document master)
	{
		this.vsdxParser = vsdxParser;
		this.masterNode = masterNode;

		if (masterNode != null)
		{
			List<Element> nodes = VsdxParser.getElementsByLocalName(masterNode, "PageSheet");
			// Zero or several PageSheet elements leave pageSheet and both layer collections null.
			if (nodes.size() == 1)
			{
				pageLayers = new ArrayList<>();
				pageLayersIdx = new HashMap<>();
				
				pageSheet = nodes.get(0);
				
				List<Element> sections = VsdxParser.getElementsByLocalName(pageSheet, "Section");

				Element e;
				
				int cnt = sections.size();
				for (int i = 0; i < cnt; i++)
				{
					e = sections.get(i);
					if ("Layer".equals(e.getAttribute("N")))
					{
						nodes = VsdxParser.getElementsByLocalName(e, "Row");
						int cnt1 = nodes.size();

						for (int j = 0; j < cnt1; j++)
						{
							e = nodes.get(j);
							// A repeated IX replaces the earlier map entry and breaks the
							// equal-size condition asserted by the ID-based lookups.
							pageLayersIdx.put(e.getAttribute("IX"), pageLayers.size());
							pageLayers.add(e);
						}
						// Only the first Layer section is used; later ones are ignored.
						break;
					}
				}
			}
		}

		// Shapes come from the first Shapes element of the master document; they stay null when
		// there is no document or no Shapes element.
		if (master != null)
		{
			List<Element> nodes = VsdxParser.getElementsByLocalName(master.getDocumentElement(), "Shapes");
			if (!nodes.isEmpty())
			{
				assert nodes.size() == 1;
				shapes = VsdxParser.getElementsByLocalName(nodes.get(0), "Shape");
			}
		}
	}
	
	public String getMasterAttribute(String name)
	{
		assert masterNode != null;
		return masterNode.getAttribute(name);
	}
	
	public String getPageSheetAttribute(String name)
	{
		assert pageSheet != null;
		return pageSheet.getAttribute(name);
	}
	
	public String getPageSheetCellValue(String name)
	{
		assert pageSheet != null;
		return vsdxParser.getCellValue(pageSheet, name);
	}
	
	public double getPageSheetCellNumberValue(String name)
	{
		assert pageSheet != null;
		return vsdxParser.getCellNumberValue(pageSheet, name);
	}
	
	public int countLayers()
	{
		assert pageLayers != null;
		return pageLayers.size();
	}
	
	public String getLayerCellValue(int layerIndex, String cellName)
	{
		assert pageLayers != null;
		
		// Out-of-range indexes give an empty string.
		if (layerIndex >= 0 && layerIndex < pageLayers.size())
		{
			return vsdxParser.getCellValue(pageLayers.get(layerIndex), cellName);
		}
		return "";
	}
	
	public double getLayerCellNumberValue(int layerIndex, String cellName)
	{
		String s = getLayerCellValue(layerIndex, cellName);
		// Null or empty text gives 0.0; other text goes to Double.parseDouble and throws
		// NumberFormatException if it is not numeric.
		if (s != null && s.length() > 0) return Double.parseDouble(s);
		return 0.0d;
	}
	
	public String getLayerCellValue(String layerID, String cellName)
	{
		assert pageLayers != null;
		assert pageLayersIdx != null;
		assert pageLayers.size() == pageLayersIdx.size();
		
		// Maps the layer's IX value to its position; an unknown ID gives an empty string.
		Integer idx = pageLayersIdx.get(layerID);
		
		return (idx == null ? "" : getLayerCellValue(idx.intValue(), cellName));
	}
	
	public double getLayerCellNumberValue(String layerID, String cellName)
	{
		assert pageLayers != null;
		assert pageLayersIdx != null;
		assert pageLayers.size() == pageLayersIdx.size();
		
		Integer idx = pageLayersIdx.get(layerID);
		
		// An unknown ID gives 0.0, the same as an empty cell.
		return (idx == null ? 0.0d : getLayerCellNumberValue(idx.intValue(), cellName));
	}
	
	public int countShapes()
	{
		return shapes == null ? 0 : shapes.size();
	}
	
	public VsdxShapeParser getShape(int index)
	{
		if (shapes != null && index >= 0 && index < shapes.size())
		{
			// Builds a new VsdxShapeParser on each call; an invalid index or missing shapes gives
			// null.
			return new VsdxShapeParser(vsdxParser, shapes.get(index));
		}
		return null;
	}
}
