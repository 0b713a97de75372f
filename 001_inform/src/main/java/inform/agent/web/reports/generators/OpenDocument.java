package inform.agent.web.reports.generators;

import inform.agent.web.reports.controls.ReportPageOrientation;
import inform.agent.web.reports.document.DocBorders;
import inform.agent.web.reports.document.DocCell;
import inform.agent.web.reports.document.DocImage;
import inform.agent.web.reports.document.DocSection;
import inform.agent.web.reports.document.Document;
import inform.agent.web.utils.Font;
import inform.agent.web.utils.HorizontalAlign;
import inform.agent.web.utils.ImageInfo;
import inform.agent.web.utils.TableMargins;
import inform.agent.web.utils.VerticalAlign;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An OpenDocument package being built for ODTGenerator and ODSGenerator: content.xml and
 * styles.xml as DOM trees, automatic styles shared by equal properties, and pictures; write()
 * stores it as a zip with mimetype, META-INF/manifest.xml, the two parts and Pictures/. It also
 * writes what the two generators write alike: page layouts, cells, pictures' frames.
 */
final class OpenDocument
{
	/**
	 * These prefixes are declared on both roots. attr() can set attributes only with one of these
	 * prefixes.
	 */
	static final String OFFICE = "urn:oasis:names:tc:opendocument:xmlns:office:1.0";
	static final String STYLE = "urn:oasis:names:tc:opendocument:xmlns:style:1.0";
	static final String TEXT = "urn:oasis:names:tc:opendocument:xmlns:text:1.0";
	static final String TABLE = "urn:oasis:names:tc:opendocument:xmlns:table:1.0";
	static final String FO = "urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0";
	static final String SVG = "urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0";
	static final String DRAW = "urn:oasis:names:tc:opendocument:xmlns:drawing:1.0";
	static final String XLINK = "http://www.w3.org/1999/xlink";
	static final String NUMBER = "urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0";
	private static final String MANIFEST = "urn:oasis:names:tc:opendocument:xmlns:manifest:1.0";
	/**
	 * The msoxl prefix is declared here but has no constant of its own.
	 */
	private static final String[][] NAMESPACES = { { "office", OFFICE }, { "style", STYLE }, { "text", TEXT },
		{ "table", TABLE }, { "fo", FO }, { "svg", SVG }, { "draw", DRAW }, { "xlink", XLINK }, { "number", NUMBER },
		{ "msoxl", "http://schemas.microsoft.com/office/excel/formula" } };

	/** Colour value meaning "no colour" (transparent). */
	static final int NO_COLOR = 536870911;

	/**
	 * Elements of content.xml and styles.xml are created only through root() and add(). That way,
	 * each part's nodes come from its own DOM document.
	 */
	final org.w3c.dom.Document content;
	final org.w3c.dom.Document styles;
	/** office:text or office:spreadsheet of content.xml. */
	final Element body;
	/** Automatic styles of styles.xml: page layouts and the styles of headers and footers. */
	final Element stylesAutomatic;
	final Element masterStyles;
	/** Automatic styles of content.xml. */
	final Element contentAutomatic;
	/** Style names by document part and properties. */
	private final Map<String, String> styleNames = new HashMap<>();
	/**
	 * One counter serves both parts, so no two automatic styles share a number.
	 */
	private int lastStyle = 0;
	/** Picture paths and their data. */
	private final Map<String, byte[]> pictures = new LinkedHashMap<>();

	OpenDocument(String bodyName) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		content = f.newDocumentBuilder().newDocument();
		styles = f.newDocumentBuilder().newDocument();
		Element root = root(content, "office:document-content");
		contentAutomatic = add(root, OFFICE, "office:automatic-styles");
		body = add(add(root, OFFICE, "office:body"), OFFICE, bodyName);
		Element stylesRoot = root(styles, "office:document-styles");
		stylesAutomatic = add(stylesRoot, OFFICE, "office:automatic-styles");
		masterStyles = add(stylesRoot, OFFICE, "office:master-styles");
	}

	private static Element root(org.w3c.dom.Document d, String name)
	{
		// Declaring every prefix on the root means every element and attribute below is declared
		// once, at the top of the part.
		Element root = d.createElementNS(OFFICE, name);
		for (String[] ns : NAMESPACES)
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + ns[0], ns[1]);
		root.setAttributeNS(OFFICE, "office:version", "1.2");
		d.appendChild(root);
		return root;
	}

	static Element add(Node parent, String ns, String name)
	{
		// The parent may be a DOM document itself, which happens when the root element is added.
		org.w3c.dom.Document d = parent instanceof org.w3c.dom.Document ? (org.w3c.dom.Document) parent : parent.getOwnerDocument();
		Element e = d.createElementNS(ns, name);
		parent.appendChild(e);
		return e;
	}

	/** Sets an attribute whose prefix is one of the package's namespaces. */
	static Element attr(Element e, String name, String value)
	{
		// A name without a colon throws here. A prefix that is not listed sets nothing and raises
		// no error.
		String prefix = name.substring(0, name.indexOf(':'));
		for (String[] ns : NAMESPACES)
			if (ns[0].equals(prefix))
				e.setAttributeNS(ns[1], name, value);
		return e;
	}

	/**
	 * The name of an automatic style of the family with the given properties, in the part (content
	 * or styles) that holds the node; an equal style is shared. props are triples: properties
	 * element (e.g. "text-properties", or "" for an attribute of the style itself), attribute, value.
	 */
	String style(Node at, String family, String... props)
	{
		// Styles of styles.xml and of content.xml are kept apart. Equal properties in both parts
		// give two styles.
		boolean inStyles = (at instanceof org.w3c.dom.Document ? at : at.getOwnerDocument()) == styles;
		// The key depends on the order of the triples. The same properties given in another order
		// make a second style.
		String key = (inStyles ? "s|" : "c|") + family + "|" + String.join("|", props);
		String name = styleNames.get(key);
		if (name != null)
			return name;
		// The first two letters of the family plus the counter form the name. Example: the first
		// paragraph style in content.xml is "pa1", and the next in styles.xml is "Mpa2". The
		// family needs at least two characters.
		name = (inStyles ? "M" : "") + family.substring(0, 2) + (++lastStyle);
		styleNames.put(key, name);
		Element st = add(inStyles ? stylesAutomatic : contentAutomatic, STYLE, "style:style");
		attr(attr(st, "style:name", name), "style:family", family);
		Map<String, Element> elements = new HashMap<>();
		// An incomplete trailing triple is ignored.
		for (int i = 0; i + 2 < props.length; i += 3)
		{
			if (props[i].isEmpty())
			{
				attr(st, props[i + 1], props[i + 2]);
				continue;
			}
			// Triples naming the same properties element go into one child of the style.
			Element pe = elements.get(props[i]);
			if (pe == null)
			{
				pe = add(st, STYLE, "style:" + props[i]);
				elements.put(props[i], pe);
			}
			attr(pe, props[i + 1], props[i + 2]);
		}
		return name;
	}

	/**
	 * Adds the picture to the package; its path (href), or null when the data is empty or of an
	 * unknown format.
	 */
	String picture(byte[] data, int imageType)
	{
		// Returns null when there is no data, and no picture is stored.
		if (data == null || data.length == 0)
			return null;
		String ext = extension(imageType);
		if (ext == null)
		{
			ImageInfo ii = new ImageInfo();
			ii.setInput(new ByteArrayInputStream(data));
			if (!ii.check())
				return null;
			// getFormat() is taken as an index into this order. Any other value throws.
			ext = new String[] { "jpg", "gif", "png", "bmp" }[ii.getFormat()];
		}
		// Names follow the count of stored pictures, image1 first. Data added twice is stored
		// twice. Insertion order sets the order in the manifest and in the zip.
		String path = "Pictures/image" + (pictures.size() + 1) + "." + ext;
		pictures.put(path, data);
		return path;
	}

	private static String extension(int imageType)
	{
		switch (imageType)
		{
			case DocImage.IMAGE_TYPE_BMP: return "bmp";
			case DocImage.IMAGE_TYPE_WMF: return "wmf";
			case DocImage.IMAGE_TYPE_EMF: return "emf";
			case DocImage.IMAGE_TYPE_GIF: return "gif";
			case DocImage.IMAGE_TYPE_JPEG: return "jpg";
			case DocImage.IMAGE_TYPE_PNG: return "png";
			default: return null;
		}
	}

	private static String mediaType(String path)
	{
		// The media type follows the extension. Example: "png" gives "image/png".
		String ext = path.substring(path.lastIndexOf('.') + 1);
		switch (ext)
		{
			case "jpg": return "image/jpeg";
			case "wmf": return "image/x-wmf";
			case "emf": return "image/x-emf";
			default: return "image/" + ext;
		}
	}

	/**
	 * Writes the package: mimetype first and uncompressed, as the format requires.
	 */
	void write(OutputStream out, String mimeType) throws Exception
	{
		ZipOutputStream zip = new ZipOutputStream(out);
		byte[] mt = mimeType.getBytes(StandardCharsets.US_ASCII);
		ZipEntry e = new ZipEntry("mimetype");
		// A STORED entry must have its size and CRC set before putNextEntry, otherwise
		// ZipOutputStream throws.
		e.setMethod(ZipEntry.STORED);
		e.setSize(mt.length);
		CRC32 crc = new CRC32();
		crc.update(mt);
		e.setCrc(crc.getValue());
		zip.putNextEntry(e);
		zip.write(mt);
		zip.closeEntry();

		org.w3c.dom.Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = manifest.createElementNS(MANIFEST, "manifest:manifest");
		root.setAttributeNS(MANIFEST, "manifest:version", "1.2");
		manifest.appendChild(root);
		ArrayList<String[]> entries = new ArrayList<>();
		// The "/" entry names the package's own media type. It is the only entry that carries
		// manifest:version.
		entries.add(new String[] { "/", mimeType });
		entries.add(new String[] { "content.xml", "text/xml" });
		entries.add(new String[] { "styles.xml", "text/xml" });
		for (String path : pictures.keySet())
			entries.add(new String[] { path, mediaType(path) });
		for (String[] entry : entries)
		{
			Element fe = manifest.createElementNS(MANIFEST, "manifest:file-entry");
			fe.setAttributeNS(MANIFEST, "manifest:full-path", entry[0]);
			fe.setAttributeNS(MANIFEST, "manifest:media-type", entry[1]);
			if (entry[0].equals("/"))
				fe.setAttributeNS(MANIFEST, "manifest:version", "1.2");
			root.appendChild(fe);
		}
		writeXml(zip, "META-INF/manifest.xml", manifest);
		writeXml(zip, "content.xml", content);
		writeXml(zip, "styles.xml", styles);
		for (Map.Entry<String, byte[]> p : pictures.entrySet())
		{
			zip.putNextEntry(new ZipEntry(p.getKey()));
			zip.write(p.getValue());
			zip.closeEntry();
		}
		// finish() rather than close() leaves the caller's stream open.
		zip.finish();
		zip.flush();
	}

	private static void writeXml(ZipOutputStream zip, String name, org.w3c.dom.Document d) throws Exception
	{
		zip.putNextEntry(new ZipEntry(name));
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// Each part is written as UTF-8 whatever the servlet encoding is.
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(d), new StreamResult(zip));
		zip.closeEntry();
	}

	/**
	 * Adds the page layout "pm" + n of the section (size, orientation, margins) and returns its
	 * name. With a header the page's top margin is the header margin and the header stands off the
	 * body by the rest of the section's top margin; the same at the bottom with a footer.
	 */
	String pageLayout(DocSection s, int n, boolean hasHeader, boolean hasFooter)
	{
		TableMargins m = s.margins();
		String layout = "pm" + n;
		Element pl = attr(add(stylesAutomatic, STYLE, "style:page-layout"), "style:name", layout);
		Element pp = add(pl, STYLE, "style:page-layout-properties");
		attr(pp, "fo:page-width", mm(s.getPageWidth()));
		attr(pp, "fo:page-height", mm(s.getPageHeight()));
		attr(pp, "style:print-orientation", s.getOrientation() == ReportPageOrientation.LANDSCAPE ? "landscape" : "portrait");
		attr(pp, "fo:margin-left", mm(m.getLeft()));
		attr(pp, "fo:margin-right", mm(m.getRight()));
		// Example: a top margin of 20 mm and a header margin of 10 mm give a page margin-top of 10
		// mm. The header then stands 10 mm off the body.
		attr(pp, "fo:margin-top", mm(hasHeader ? s.getHeaderMargin() : m.getTop()));
		attr(pp, "fo:margin-bottom", mm(hasFooter ? s.getFooterMargin() : m.getBottom()));
		if (hasHeader)
			attr(attr(add(add(pl, STYLE, "style:header-style"), STYLE, "style:header-footer-properties"), "fo:min-height", "0mm"),
				"fo:margin-bottom", mm(m.getTop() - s.getHeaderMargin()));
		if (hasFooter)
			attr(attr(add(add(pl, STYLE, "style:footer-style"), STYLE, "style:header-footer-properties"), "fo:min-height", "0mm"),
				"fo:margin-top", mm(m.getBottom() - s.getFooterMargin()));
		return layout;
	}

	/** The picture of a draw:frame, embedded from the package. */
	static void image(Element frame, String href)
	{
		Element im = add(frame, DRAW, "draw:image");
		attr(im, "xlink:href", href);
		attr(im, "xlink:type", "simple");
		attr(im, "xlink:show", "embed");
		attr(im, "xlink:actuate", "onLoad");
	}

	/** A table cell of the row with the spans of the document's cell. */
	static Element cell(Element row, DocCell c)
	{
		Element cell = add(row, TABLE, "table:table-cell");
		// Spans of 1 or less write no attribute.
		if (c.colSpan() > 1)
			attr(cell, "table:number-columns-spanned", String.valueOf(c.colSpan()));
		if (c.rowSpan() > 1)
			attr(cell, "table:number-rows-spanned", String.valueOf(c.rowSpan()));
		return cell;
	}

	/** Adds the table-cell-properties triples of the cell borders b (as DocCell.borders()) to props. */
	static void cellBorders(ArrayList<String> props, Document doc, int b)
	{
		addProps(props, "table-cell-properties", "fo:border-top", border(DocBorders.topStyle(b), DocBorders.topColor(doc, b)),
			"table-cell-properties", "fo:border-bottom", border(DocBorders.bottomStyle(b), DocBorders.bottomColor(doc, b)),
			"table-cell-properties", "fo:border-left", border(DocBorders.leftStyle(b), DocBorders.leftColor(doc, b)),
			"table-cell-properties", "fo:border-right", border(DocBorders.rightStyle(b), DocBorders.rightColor(doc, b)));
	}

	/** Adds the table-cell-properties triples of the cell's background colour and text rotation to props. */
	static void cellColorAndRotation(ArrayList<String> props, DocCell c)
	{
		// A cell whose colour is NO_COLOR gets no background attribute.
		if (c.getEffectiveColor() != NO_COLOR)
			addProps(props, "table-cell-properties", "fo:background-color", color(c.getEffectiveColor()));
		// orientation 1 - bottom to top, other non-zero values - top to bottom
		if (c.getTextOrientation() != 0)
			addProps(props, "table-cell-properties", "style:rotation-angle", c.getTextOrientation() == 1 ? "90" : "270");
	}

	static String mm(double v)
	{
		// Locale.ROOT keeps a dot as the decimal separator. Example: 10.5 becomes "10.50mm", and
		// -3 becomes "0.00mm".
		return String.format(Locale.ROOT, "%.2fmm", v < 0 ? 0 : v);
	}

	/** The colour holds red in the low byte, then green, then blue. */
	static String color(int c)
	{
		// Example: 255 (0x0000FF) gives "#ff0000", and 0xFF0000 gives "#0000ff".
		return String.format("#%02x%02x%02x", c & 0xFF, (c >> 8) & 0xFF, (c >> 16) & 0xFF);
	}

	/** Border codes: 0 - none, 1 - dotted, 2 - thin, 3 - medium, 4 - thick, 5 - double. */
	static String border(int style, int color)
	{
		switch (style)
		{
			case 1: return "0.5pt dotted " + color(color);
			case 2: return "0.5pt solid " + color(color);
			case 3: return "1pt solid " + color(color);
			case 4: return "1.5pt solid " + color(color);
			case 5: return "2pt double " + color(color);
			default: return "none";
		}
	}

	static String verticalAlign(VerticalAlign a)
	{
		// Null counts as DEFAULT.
		switch (a == null ? VerticalAlign.DEFAULT : a)
		{
			case TOP: return "top";
			case BOTTOM: return "bottom";
			default: return "middle";
		}
	}

	static String textAlign(HorizontalAlign a)
	{
		switch (a == null ? HorizontalAlign.DEFAULT : a)
		{
			case CENTER: return "center";
			case RIGHT: return "end";
			case WIDTH: return "justify";
			default: return "start";
		}
	}

	/**
	 * Adds the text-properties triples of the font (style bits: 1 - bold, 2 - italic, 4 -
	 * underline, 8 - strike out) to props.
	 */
	static void font(ArrayList<String> props, Font f)
	{
		if (f == null)
			return;
		if (f.getName() != null && !f.getName().isEmpty())
			addProps(props, "text-properties", "fo:font-family", "'" + f.getName() + "'");
		addProps(props, "text-properties", "fo:font-size", f.getSize() + "pt",
			"text-properties", "fo:font-weight", (f.getStyle() & Font.BOLD) != 0 ? "bold" : "normal",
			"text-properties", "fo:font-style", (f.getStyle() & Font.ITALIC) != 0 ? "italic" : "normal",
			"text-properties", "fo:color", color(f.getColor()));
		if ((f.getStyle() & Font.UNDERLINE) != 0)
			addProps(props, "text-properties", "style:text-underline-style", "solid", "text-properties", "style:text-underline-width", "auto",
				"text-properties", "style:text-underline-color", "font-color");
		if ((f.getStyle() & Font.STRIKEOUT) != 0)
			addProps(props, "text-properties", "style:text-line-through-style", "solid");
		if (f.getSup())
			addProps(props, "text-properties", "style:text-position", "super 58%");
	}

	/**
	 * Adds text to the element: line feeds as text:line-break, tabs as text:tab, runs of spaces as
	 * text:s.
	 */
	static void text(Element parent, String text)
	{
		if (text == null)
			return;
		StringBuilder sb = new StringBuilder();
		// Only CR LF pairs are joined. A lone CR stays in the text.
		String s = text.replace("\r\n", "\n");
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			// A character goes out as plain text unless it is a line feed, a tab, or a space that
			// follows another space. The first space of a run therefore stays in the text.
			if (ch != '\n' && ch != '\t' && (ch != ' ' || i == 0 || s.charAt(i - 1) != ' '))
			{
				sb.append(ch);
				continue;
			}
			int spaces = 0;
			// Counts the rest of a run of spaces. For a line feed or a tab the count stays 0.
			while (ch == ' ' && i < s.length() && s.charAt(i) == ' ')
			{
				spaces++;
				i++;
			}
			// Steps back one character because the for loop advances i again.
			if (spaces > 0)
				i--;
			if (sb.length() > 0)
				parent.appendChild(parent.getOwnerDocument().createTextNode(sb.toString()));
			sb.setLength(0);
			Element e = add(parent, TEXT, ch == '\n' ? "text:line-break" : ch == '\t' ? "text:tab" : "text:s");
			// Example: "a   b" becomes "a ", then text:s with text:c="2", then "b". A single extra
			// space gets text:s without a count.
			if (spaces > 1)
				attr(e, "text:c", String.valueOf(spaces));
		}
		if (sb.length() > 0)
			parent.appendChild(parent.getOwnerDocument().createTextNode(sb.toString()));
	}

	static void addProps(ArrayList<String> props, String... values)
	{
		for (String v : values)
			props.add(v);
	}
}
