package inform.agent.scripts.soap;

import inform.adt.InformException;
import inform.agent.scripts.libs.XmlLibrary;
import inform.common.SmartScriptableObject;

import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;

import javax.xml.namespace.QName;
import javax.xml.transform.dom.DOMSource;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A SOAP message for scripts (the request and response of a SOAP node, messages of the Soap
 * library): the envelope, body and header as XML text, and the fault. Unwraps to the SAAJ message,
 * so the Crypto library signs and ciphers it in place.
 */
public class SoapMessage extends SmartScriptableObject implements Wrapper
{
	private final SOAPMessage message;
	private final String protocol;

	public SoapMessage(Scriptable scope, SOAPMessage message, String protocol)
	{
		this.message = message;
		this.protocol = protocol;
		setParentScope(scope);
	}

	@Override
	public String getClassName()
	{
		return "SoapMessage";
	}

	/**
	 * Gives the live SAAJ message, so changes made through it show up in later reads.
	 */
	@Override
	public Object unwrap()
	{
		return message;
	}

	@PropertyTag
	public String getProtocol()
	{
		return protocol;
	}

	/** The whole envelope as XML text */
	@PropertyTag
	public String getXml() throws Exception
	{
		// saveChanges runs first so the text reflects changes not yet saved.
		message.saveChanges();
		return XmlLibrary.toXml(message.getSOAPPart().getEnvelope());
	}

	public void setXml(String xml) throws Exception
	{
		// Replaces the whole SOAP part with the parsed document, envelope included.
		message.getSOAPPart().setContent(new DOMSource(XmlLibrary.parseDocument(xml, null)));
		message.saveChanges();
	}

	/** The content of the body as XML text */
	@PropertyTag
	public String getBodyXml() throws Exception
	{
		return childrenXml(message.getSOAPBody());
	}

	/** Replaces the content of the body with the given XML element */
	public void setBodyXml(String xml) throws Exception
	{
		SOAPBody body = message.getSOAPBody();
		// The body is emptied first, so null or "" leaves an empty body.
		body.removeContents();
		if (xml != null && !xml.isEmpty())
			importXml(body, xml);
		message.saveChanges();
	}

	/** The content of the header as XML text, null without a header */
	@PropertyTag
	public String getHeaderXml() throws Exception
	{
		SOAPHeader header = message.getSOAPHeader();
		return header == null ? null : childrenXml(header);
	}

	/** Appends the XML element to the header (created when missing) */
	@FunctionTag
	public void addHeaderXml(String xml) throws Exception
	{
		SOAPHeader header = message.getSOAPHeader();
		// A header is added to the envelope only when none exists.
		if (header == null)
			header = message.getSOAPPart().getEnvelope().addHeader();
		importXml(header, xml);
		message.saveChanges();
	}

	/** The fault string of the body, null when the message carries no fault */
	@PropertyTag
	public String getFault() throws Exception
	{
		SOAPFault fault = message.getSOAPBody().getFault();
		return fault == null ? null : fault.getFaultString();
	}

	/**
	 * Replaces the body with a fault; without a code the fault is the server's
	 * (Server / Receiver).
	 */
	@FunctionTag
	public void setFault(String faultString, Object faultCode) throws Exception
	{
		SOAPBody body = message.getSOAPBody();
		body.removeContents();
		SOAPFault fault = body.addFault();
		// A non-string or empty code gets the default for the protocol: Receiver for SOAP 1.2, and
		// "Server" in the 1.1 envelope namespace otherwise.
		if (faultCode instanceof String && !((String)faultCode).isEmpty())
			fault.setFaultCode((String)faultCode);
		else
			fault.setFaultCode(SOAPConstants.SOAP_1_2_PROTOCOL.equals(protocol)
					? SOAPConstants.SOAP_RECEIVER_FAULT : new QName(SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE, "Server"));
		fault.setFaultString(faultString);
		message.saveChanges();
	}

	private static void importXml(Node parent, String xml) throws Exception
	{
		Document doc = XmlLibrary.parseDocument(xml, null);
		// Parsed nodes belong to another Document, so they must be imported, deeply, before they
		// can be appended here.
		parent.appendChild(parent.getOwnerDocument().importNode(doc.getDocumentElement(), true));
	}

	private static String childrenXml(Node parent) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		// Only element children are written, so text and comments between them are dropped. The
		// elements are joined with no separator.
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (c.getNodeType() == Node.ELEMENT_NODE)
				sb.append(XmlLibrary.toXml(c));
		return sb.toString();
	}

	@Override
	public Object getDefaultValue(Class<?> typeHint)
	{
		// String conversion in scripts gives the envelope XML. Checked exceptions are wrapped
		// because this method cannot throw them.
		if (typeHint == null || typeHint == String.class)
		{
			try
			{
				return getXml();
			}
			catch (Exception ex)
			{
				throw InformException.wrap(ex);
			}
		}
		return super.getDefaultValue(typeHint);
	}
}
