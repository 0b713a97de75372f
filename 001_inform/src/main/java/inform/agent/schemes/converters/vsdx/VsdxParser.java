package inform.agent.schemes.converters.vsdx;

import inform.adt.InformException;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads a Visio package (a zip of XML parts). The parts are found through the package
 * relationships: _rels/.rels gives the document part, its relationships give the pages, masters
 * and theme parts, and those of pages.xml and masters.xml give each page's and master's contents.
 * Element lookups go over direct children only, by local name.
 */
public class VsdxParser
{
	/**
	 * Namespace of the r:id attribute that links Page and Master elements to their parts.
	 */
	private static final String RELS_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
	
	/**
	 * Accent 1 of the document's theme, the default fill of themed shapes; null without a theme.
	 */
	public Color themeColor1;
	
	/**
	 * Every file of the zip, keyed by its name without a leading slash, the form that resolve()
	 * produces.
	 */
	private final Map<String, byte[]> parts = new HashMap<>();
	private final DocumentBuilder     builder;
	
	private final List<Element>       pages = new ArrayList<>();
	private final List<String>        pageParts = new ArrayList<>();
	
	private final Map<String, Element> masters = new HashMap<>();
	private final Map<String, String>  masterParts = new HashMap<>();
	private final Map<String, VsdxMasterParser> masterParsers = new HashMap<>();
	
	public VsdxParser(byte[] content) throws IOException, ParserConfigurationException, SAXException
	{
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(content)))
		{
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null)
			{
				// readAllBytes reads only the current entry. A repeated entry name replaces the
				// earlier one.
				if (!entry.isDirectory()) parts.put(stripSlash(entry.getName()), in.readAllBytes());
			}
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		// DOCTYPE declarations are refused and entities are not expanded, so a part with a DOCTYPE
		// fails to parse with SAXException.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setExpandEntityReferences(false);
		builder = factory.newDocumentBuilder();
		
		// The package relationships must name a document part; theme, pages and masters are all
		// optional.
		String documentPart = getRelationTarget("", "/document");
		if (documentPart == null) throw new IOException("Файл не является документом Visio (VSDX)");
		
		String themePart = getRelationTarget(documentPart, "/theme");
		// A theme without the expected colour path leaves themeColor1 null.
		if (themePart != null) themeColor1 = readThemeColor(themePart);
		
		String pagesPart = getRelationTarget(documentPart, "/pages");
		Document doc = pagesPart == null ? null : parsePart(pagesPart);
		if (doc != null)
		{
			Map<String, String> rels = getRelations(pagesPart);
			for (Element page : getElementsByLocalName(doc.getDocumentElement(), "Page"))
			{
				pages.add(page);
				// A page with no Rel, or with an r:id that is not in rels, keeps a null part and
				// so gets no shapes.
				pageParts.add(rels.get(getRelId(page)));
			}
		}
		
		String mastersPart = getRelationTarget(documentPart, "/masters");
		doc = mastersPart == null ? null : parsePart(mastersPart);
		if (doc != null)
		{
			Map<String, String> rels = getRelations(mastersPart);
			for (Element master : getElementsByLocalName(doc.getDocumentElement(), "Master"))
			{
				String id = master.getAttribute("ID");
				// A repeated master ID replaces the earlier one.
				masters.put(id, master);
				masterParts.put(id, rels.get(getRelId(master)));
			}
		}
	}
	
	public int countPages()
	{
		return pages.size();
	}
	
	/**
	 * Builds a new parser on each call; an index out of range gives null. A page whose contents
	 * part is missing has no shapes.
	 */
	public VsdxPageParser getPage(int index) throws IOException, SAXException
	{
		if (index < 0 || index >= pages.size()) return null;
		
		String part = pageParts.get(index);
		return new VsdxPageParser(this, pages.get(index), part == null ? null : parsePart(part));
	}
	
	/**
	 * The master with the given ID, parsed once and then shared; an empty or unknown ID gives null.
	 */
	VsdxMasterParser getMaster(String masterId)
	{
		// Null and empty both give null, even though a Master with an empty ID may be stored.
		if (masterId == null || masterId.isEmpty()) return null;
		
		VsdxMasterParser result = masterParsers.get(masterId);
		if (result == null)
		{
			Element masterNode = masters.get(masterId);
			if (masterNode == null) return null;
			
			String part = masterParts.get(masterId);
			try
			{
				// A missing contents part still gives a parser, built from the master element
				// alone.
				result = new VsdxMasterParser(this, masterNode, part == null ? null : parsePart(part));
			}
			catch (IOException | SAXException e)
			{
				throw new InformException("Ошибка чтения мастера " + masterId + " документа Visio", e);
			}
			// Only parsers that were built are cached; a master that failed to parse is parsed
			// again on the next call.
			masterParsers.put(masterId, result);
		}
		return result;
	}
	
	/**
	 * Direct child elements of parent with the given local name; with attrName set, only those whose
	 * attribute attrName equals attrValue.
	 */
	List<Element> getElements(Element parent, String localName, String attrName, String attrValue)
	{
		List<Element> result = getElementsByLocalName(parent, localName);
		// With attrName null every match is kept; a missing attribute reads as "" and so matches
		// only an empty attrValue.
		if (attrName != null) result.removeIf(e -> !e.getAttribute(attrName).equals(attrValue));
		return result;
	}
	
	static List<Element> getElementsByLocalName(Element parent, String localName)
	{
		List<Element> result = new ArrayList<>();
		// A null parent gives an empty list that can be modified; getElements removes items from
		// it.
		if (parent == null) return result;
		
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// getLocalName relies on the namespace-aware factory; without it the name would be
			// null and nothing would match.
			if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName())) result.add((Element) n);
		}
		return result;
	}
	
	/**
	 * The Cell child of node named name (attribute N), or null.
	 */
	private static Element getCell(Element node, String name)
	{
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && "Cell".equals(n.getLocalName()) && name.equals(((Element) n).getAttribute("N")))
			{
				return (Element) n;
			}
		}
		return null;
	}
	
	boolean hasCellAttribute(Element node, String name)
	{
		Element cell = getCell(node, name);
		// Tells a cell without V from one whose V is empty; getCellValue gives "" for both.
		return cell != null && cell.hasAttribute("V");
	}
	
	/**
	 * The value (attribute V) of a cell; an empty string when the cell is missing.
	 */
	String getCellValue(Element node, String name)
	{
		return getCellAttributeValue(node, name, "V");
	}
	
	String getCellAttributeValue(Element node, String name, String attr)
	{
		Element cell = getCell(node, name);
		// getAttribute gives "" for an absent attribute, so a missing cell and a cell lacking attr
		// look the same.
		return cell == null ? "" : cell.getAttribute(attr);
	}
	
	double getCellNumberValue(Element node, String name)
	{
		String s = getCellValue(node, name);
		// An empty value reads as 0; text that is not a number throws NumberFormatException.
		if (s != null && s.length() > 0) return Double.parseDouble(s);
		return 0.0d;
	}
	
	private Document parsePart(String name) throws IOException, SAXException
	{
		byte[] data = parts.get(name);
		// A part missing from the zip gives null, not an exception.
		if (data == null) return null;
		return builder.parse(new ByteArrayInputStream(data));
	}
	
	/**
	 * Relationship ids of a part mapped to the package names of their targets.
	 */
	private Map<String, String> getRelations(String part) throws IOException, SAXException
	{
		Map<String, String> result = new HashMap<>();
		for (Element rel : readRelations(part))
		{
			// When an Id is repeated, the last target is kept.
			result.put(rel.getAttribute("Id"), resolve(part, rel.getAttribute("Target")));
		}
		return result;
	}
	
	/**
	 * The target of the first relationship of a part (the package itself for "") whose type ends
	 * with typeSuffix, or null.
	 */
	private String getRelationTarget(String part, String typeSuffix) throws IOException, SAXException
	{
		for (Element rel : readRelations(part))
		{
			// External targets are not package parts, so they are skipped; the first match wins.
			if (rel.getAttribute("Type").endsWith(typeSuffix) && !"External".equals(rel.getAttribute("TargetMode")))
			{
				return resolve(part, rel.getAttribute("Target"));
			}
		}
		return null;
	}
	
	private List<Element> readRelations(String part) throws IOException, SAXException
	{
		int slash = part.lastIndexOf('/');
		// E.g. "visio/document.xml" gives "visio/_rels/document.xml.rels", and "" gives
		// "_rels/.rels".
		String relsPart = part.substring(0, slash + 1) + "_rels/" + part.substring(slash + 1) + ".rels";
		Document doc = parsePart(relsPart);
		return doc == null ? new ArrayList<>() : getElementsByLocalName(doc.getDocumentElement(), "Relationship");
	}
	
	/**
	 * Package name of a relationship target, which is relative to the folder of the source part
	 * unless it starts with a slash.
	 */
	private static String resolve(String sourcePart, String target)
	{
		// E.g. source "visio/document.xml" with target "../theme/theme1.xml" gives
		// "theme/theme1.xml"; a leading slash is dropped, which matches the keys of parts.
		String path = target.startsWith("/") ? target : sourcePart.substring(0, sourcePart.lastIndexOf('/') + 1) + target;
		
		List<String> segments = new ArrayList<>();
		for (String s : path.split("/"))
		{
			if (s.isEmpty() || s.equals(".")) continue;
			if (s.equals(".."))
			{
				// A ".." above the root is ignored instead of failing.
				if (!segments.isEmpty()) segments.remove(segments.size() - 1);
			}
			else segments.add(s);
		}
		return String.join("/", segments);
	}
	
	/**
	 * The r:id of the Rel child that links a Page or Master element to its contents part.
	 */
	private static String getRelId(Element node)
	{
		List<Element> rels = getElementsByLocalName(node, "Rel");
		if (rels.isEmpty()) return null;
		
		Element rel = rels.get(0);
		// The namespaced lookup is tried first; otherwise any attribute with the local name id is
		// used, whatever its prefix.
		if (rel.hasAttributeNS(RELS_NS, "id")) return rel.getAttributeNS(RELS_NS, "id");
		
		NamedNodeMap attrs = rel.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr a = (Attr) attrs.item(i);
			if ("id".equals(a.getLocalName())) return a.getValue();
		}
		return null;
	}
	
	private Color readThemeColor(String themePart) throws IOException, SAXException
	{
		Document doc = parsePart(themePart);
		if (doc == null) return null;
		
		Element e = doc.getDocumentElement();
		// A missing step anywhere on this path gives null, not an exception.
		for (String name : new String[] {"themeElements", "clrScheme", "accent1"})
		{
			List<Element> nodes = getElementsByLocalName(e, name);
			if (nodes.isEmpty()) return null;
			e = nodes.get(0);
		}
		
		List<Element> nodes = getElementsByLocalName(e, "srgbClr");
		String value = nodes.isEmpty() ? null : nodes.get(0).getAttribute("val");
		// A sysClr's lastClr is used only when there is no srgbClr.
		if (nodes.isEmpty())
		{
			nodes = getElementsByLocalName(e, "sysClr");
			if (!nodes.isEmpty()) value = nodes.get(0).getAttribute("lastClr");
		}
		// Six hex digits RRGGBB are read into an opaque Color; any other length gives null, while
		// non-hex text throws NumberFormatException.
		return value == null || value.length() != 6 ? null : new Color(Integer.parseInt(value, 16));
	}
	
	private static String stripSlash(String name)
	{
		return name.startsWith("/") ? name.substring(1) : name;
	}
}
