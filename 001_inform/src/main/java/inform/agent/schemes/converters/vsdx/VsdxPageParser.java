package inform.agent.schemes.converters.vsdx;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads one page: its attributes and layers from the Page element of pages.xml, its top-level
 * shapes from the page contents part; either part may be absent.
 */
public class VsdxPageParser
{
	private final VsdxParser    vsdxParser;
	
	private final Element       pageNode;
	private final List<Element> layers = new ArrayList<>();
	private final List<Element> shapes = new ArrayList<>();
	
	/**
	 * page is the parsed contents part, or null when there is none; the page then has no shapes
	 * but keeps its attributes and layers.
	 */
	VsdxPageParser(VsdxParser vsdxParser, Element pageNode, Document page)
	{
		this.vsdxParser = vsdxParser;
		this.pageNode   = pageNode;
		
		// Layers come from the first PageSheet only; any later ones are ignored.
		List<Element> nodes = VsdxParser.getElementsByLocalName(pageNode, "PageSheet");
		if (!nodes.isEmpty())
		{
			// Only the first Layer section is read, as for masters.
			List<Element> sections = vsdxParser.getElements(nodes.get(0), "Section", "N", "Layer");
			if (!sections.isEmpty())
			{
				layers.addAll(VsdxParser.getElementsByLocalName(sections.get(0), "Row"));
			}
		}
		
		if (page != null)
		{
			// Only the direct Shape children of the first Shapes element are taken, so shapes
			// inside groups are not counted here.
			nodes = VsdxParser.getElementsByLocalName(page.getDocumentElement(), "Shapes");
			if (!nodes.isEmpty())
			{
				shapes.addAll(VsdxParser.getElementsByLocalName(nodes.get(0), "Shape"));
			}
		}
	}
	
	public String getPageAttribute(String name)
	{
		return pageNode.getAttribute(name);
	}
	
	public int countLayers()
	{
		return layers.size();
	}
	
	/**
	 * The layer's index (attribute IX), the number that shapes name in their LayerMember cell.
	 */
	public String getLayerId(int layerIndex)
	{
		// An index out of range gives an empty string, the same as a missing attribute.
		if (layerIndex >= 0 && layerIndex < layers.size())
		{
			return layers.get(layerIndex).getAttribute("IX");
		}
		return "";
	}
	
	public String getLayerCellValue(int layerIndex, String cellName)
	{
		if (layerIndex >= 0 && layerIndex < layers.size())
		{
			return vsdxParser.getCellValue(layers.get(layerIndex), cellName);
		}
		return "";
	}
	
	public double getLayerCellNumberValue(int layerIndex, String cellName)
	{
		String s = getLayerCellValue(layerIndex, cellName);
		// A missing layer or cell reads as 0; text that is not a number throws
		// NumberFormatException.
		if (s != null && s.length() > 0) return Double.parseDouble(s);
		return 0.0d;
	}
	
	public int countShapes()
	{
		return shapes.size();
	}
	
	/**
	 * Builds a new parser on each call; an index out of range gives null.
	 */
	public VsdxShapeParser getShape(int index)
	{
		if (index >= 0 && index < shapes.size())
		{
			return new VsdxShapeParser(vsdxParser, shapes.get(index));
		}
		return null;
	}
}
