/*
 * Gives scripts XML parsing, document building, XPath queries and XSLT transforms over the JDK
 * DOM. parseDocument is the common entry: it unwraps script wrappers, passes a DOM document
 * through as it is, and parses text or binary data with a builder from newBuilder. XmlNode wraps
 * one DOM node, and its accessors return new wrappers around the same live DOM, so a change made
 * through one wrapper shows through every other. element resolves a document to its root element
 * before attribute and child operations, and toXml serializes any node back to text.
 */
package inform.agent.scripts.libs;

import inform.adt.InformException;
import inform.agent.scripts.BinaryObject;
import inform.agent.scripts.Task;
import inform.common.SmartScriptableObject;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Script library "Xml": reads XML text or binary data into a DOM, builds documents, queries them
 * with XPath and transforms them with XSLT (JDK javax.xml).
 */
public class XmlLibrary extends SmartScriptableObject
{
	public XmlLibrary(Task task)
	{
		if (task instanceof Scriptable)
			setParentScope((Scriptable)task);
	}

	@Override
	public String getClassName()
	{
		return "Xml";
	}

	/**
	 * Reads a document from text or from a binary object (its encoding from the XML declaration
	 * unless a codepage is given).
	 */
	@FunctionTag
	public XmlNode parse(Object data, Object codepage) throws Exception
	{
		return new XmlNode(this, parseDocument(data, codepage));
	}

	@FunctionTag
	public XmlNode createDocument(String rootName, Object namespace) throws Exception
	{
		Document doc = newBuilder().newDocument();
		// A namespace is used only when it is given as a string; otherwise the root is created
		// without one.
		doc.appendChild(namespace instanceof String
				? doc.createElementNS((String)namespace, rootName) : doc.createElement(rootName));
		return new XmlNode(this, doc);
	}

	/**
	 * Applies the XSLT stylesheet to the document and returns the result text.
	 */
	@FunctionTag
	public String transform(Object xml, Object xsl) throws Exception
	{
		// The stylesheet and the input both go through parseDocument, so each may be text, binary
		// data or a wrapped document.
		Transformer t = TransformerFactory.newInstance().newTransformer(
				new DOMSource(parseDocument(xsl, null)));
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(parseDocument(xml, null)), new StreamResult(out));
		return out.toString();
	}

	static DocumentBuilder newBuilder() throws Exception
	{
		// A new factory and builder are made per call. Namespace awareness gives getLocalName and
		// getNamespace their values, and secure processing turns on the JDK's processing limits.
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		return f.newDocumentBuilder();
	}

	/**
	 * A document from a script value: an XML node, text, or a binary object.
	 */
	public static Document parseDocument(Object data, Object codepage) throws Exception
	{
		// A wrapped document is returned itself, not copied, so changes to it show through every
		// wrapper of it.
		if (data instanceof Wrapper)
			data = ((Wrapper)data).unwrap();
		if (data instanceof Document)
			return (Document)data;
		InputSource source;
		if (data instanceof CharSequence)
			source = new InputSource(new StringReader(data.toString()));
		else if (data instanceof BinaryObject)
		{
			BinaryObject b = (BinaryObject)data;
			source = new InputSource(new ByteArrayInputStream(b.getInternalBuffer(), 0, b.getSize()));
			// The codepage overrides the declared encoding only for binary data. It is ignored for
			// text, which is already decoded, and ignored when empty.
			if (codepage instanceof String && !((String)codepage).isEmpty())
				source.setEncoding((String)codepage);
		}
		else
			throw new InformException("XML-документ должен быть строкой или бинарным объектом");
		return newBuilder().parse(source);
	}

	/**
	 * The node as XML text; a whole document keeps its declaration.
	 */
	public static String toXml(Node node) throws Exception
	{
		Transformer t = TransformerFactory.newInstance().newTransformer();
		// A document keeps its XML declaration; any other node is written without one, so the text
		// can be embedded.
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}

	/**
	 * A DOM node for scripts (a document or an element).
	 */
	public static class XmlNode extends SmartScriptableObject implements Wrapper
	{
		private final Node node;

		public XmlNode(Scriptable scope, Node node)
		{
			this.node = node;
			setParentScope(scope);
		}

		@Override
		public String getClassName()
		{
			return "XmlNode";
		}

		@Override
		public Object unwrap()
		{
			return node;
		}

		private Element element()
		{
			// A document stands for its root element; any other node that is not an element, such
			// as text, throws.
			Node n = node instanceof Document ? ((Document)node).getDocumentElement() : node;
			if (!(n instanceof Element))
				throw new InformException("Узел XML не является элементом");
			return (Element)n;
		}

		private Scriptable array(ArrayList<Object> items)
		{
			// Script arrays are built in the current Rhino context, so these calls must run on a
			// thread that has entered one.
			return Context.getCurrentContext().newArray(getParentScope(), items.toArray());
		}

		@PropertyTag
		public String getName()
		{
			return node.getNodeName();
		}

		@PropertyTag
		public String getLocalName()
		{
			return node.getLocalName();
		}

		@PropertyTag
		public String getNamespace()
		{
			return node.getNamespaceURI();
		}

		@PropertyTag
		public String getText()
		{
			return node.getTextContent();
		}

		public void setText(String text)
		{
			// Replaces all children of the element with a single text node; on a document it acts
			// on the root element.
			element().setTextContent(text);
		}

		@PropertyTag
		public String getXml() throws Exception
		{
			return toXml(node);
		}

		@PropertyTag
		public XmlNode getParent()
		{
			Node p = node.getParentNode();
			// The parent of the root element is its document, which is returned wrapped; a
			// document has no parent and gives null.
			return p == null ? null : new XmlNode(getParentScope(), p);
		}

		/**
		 * The child elements.
		 */
		@PropertyTag
		public Scriptable getChildren()
		{
			ArrayList<Object> items = new ArrayList<>();
			// Only element children are listed; text, comments and processing instructions are
			// skipped.
			for (Node c = element().getFirstChild(); c != null; c = c.getNextSibling())
				if (c instanceof Element)
					items.add(new XmlNode(getParentScope(), c));
			return array(items);
		}

		/**
		 * The attribute value, null when the element has none.
		 */
		@FunctionTag
		public String getAttribute(String name)
		{
			Element e = element();
			// DOM getAttribute returns an empty string for a missing attribute, so hasAttribute
			// tells an absent attribute from an empty one.
			return e.hasAttribute(name) ? e.getAttribute(name) : null;
		}

		@FunctionTag
		public XmlNode setAttribute(String name, String value)
		{
			element().setAttribute(name, value);
			return this;
		}

		/**
		 * Appends a new child element (with the namespace, if given) and returns it.
		 */
		@FunctionTag
		public XmlNode addChild(String name, Object namespace)
		{
			Element e = element();
			Document doc = e.getOwnerDocument();
			Element c = namespace instanceof String
					? doc.createElementNS((String)namespace, name) : doc.createElement(name);
			e.appendChild(c);
			return new XmlNode(getParentScope(), c);
		}

		/**
		 * Appends a copy of the given node or XML text.
		 */
		@FunctionTag
		public XmlNode appendXml(Object xml) throws Exception
		{
			Element e = element();
			// Text or binary input is parsed into a new document; any document is replaced by its
			// root element just below.
			Node src = xml instanceof XmlNode ? ((XmlNode)xml).node : parseDocument(xml, null);
			if (src instanceof Document)
				src = ((Document)src).getDocumentElement();
			// importNode makes a deep copy owned by this document, as appendChild requires. Even a
			// node of the same document is copied, so the source stays where it was.
			Node c = e.getOwnerDocument().importNode(src, true);
			e.appendChild(c);
			return new XmlNode(getParentScope(), c);
		}

		@FunctionTag
		public void remove()
		{
			Node p = node.getParentNode();
			// A node without a parent, such as a document or an already removed node, is left
			// alone; the wrapper still holds the detached node.
			if (p != null)
				p.removeChild(node);
		}

		@FunctionTag
		public Scriptable selectNodes(String xpath) throws Exception
		{
			// The expression is evaluated with this node as its context, so relative paths start
			// here; a new XPath object is made for each call.
			NodeList list = (NodeList)XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODESET);
			ArrayList<Object> items = new ArrayList<>();
			for (int i = 0; i < list.getLength(); i++)
				items.add(new XmlNode(getParentScope(), list.item(i)));
			return array(items);
		}

		/**
		 * The first node the XPath selects, null when none.
		 */
		@FunctionTag
		public XmlNode selectNode(String xpath) throws Exception
		{
			// XPathConstants.NODE yields the first selected node in document order.
			Node n = (Node)XPathFactory.newInstance().newXPath().evaluate(xpath, node, XPathConstants.NODE);
			return n == null ? null : new XmlNode(getParentScope(), n);
		}

		/**
		 * The XPath expression evaluated as a string.
		 */
		@FunctionTag
		public String evaluate(String xpath) throws Exception
		{
			// Gives the XPath string value; a path that selects nothing gives an empty string.
			return XPathFactory.newInstance().newXPath().evaluate(xpath, node);
		}

		@Override
		public Object getDefaultValue(Class<?> typeHint)
		{
			// String conversion in scripts, such as concatenation, yields the XML text. Checked
			// serialization errors are rethrown through InformException.wrap.
			if (typeHint == null || typeHint == String.class)
			{
				try
				{
					return toXml(node);
				}
				catch (Exception ex)
				{
					throw InformException.wrap(ex);
				}
			}
			return super.getDefaultValue(typeHint);
		}
	}
}
