package inform.agent.scripts.libs;

import inform.agent.scripts.Task;
import inform.agent.scripts.soap.SoapMessage;
import inform.common.SmartScriptableObject;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPMessage;

import javax.xml.transform.dom.DOMSource;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;

/**
 * Script library "Soap": creates SOAP messages and calls web services (SAAJ).
 */
public class SoapLibrary extends SmartScriptableObject
{
	public SoapLibrary(Task task)
	{
		// When the task is not a Scriptable, this library and every message it makes get a null
		// parent scope.
		if (task instanceof Scriptable)
			setParentScope((Scriptable)task);
		putConstProperty(this, "SOAP_1_1", SOAPConstants.SOAP_1_1_PROTOCOL);
		putConstProperty(this, "SOAP_1_2", SOAPConstants.SOAP_1_2_PROTOCOL);
	}

	@Override
	public String getClassName()
	{
		return "Soap";
	}

	/**
	 * An empty message of the protocol (SOAP_1_1 when not given).
	 */
	@FunctionTag
	public SoapMessage createMessage(Object protocol) throws Exception
	{
		// Any non-string protocol, such as undefined, null or a number, falls back to SOAP 1.1.
		String p = protocol instanceof String ? (String)protocol : SOAPConstants.SOAP_1_1_PROTOCOL;
		return new SoapMessage(getParentScope(), MessageFactory.newInstance(p).createMessage(), p);
	}

	/**
	 * A message read from the XML of an envelope; the protocol follows its namespace.
	 */
	@FunctionTag
	public SoapMessage parseMessage(Object xml, Object codepage) throws Exception
	{
		Document doc = XmlLibrary.parseDocument(xml, codepage);
		// Only the SOAP 1.2 envelope namespace selects 1.2. Any other root namespace is treated as
		// 1.1.
		String p = SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(doc.getDocumentElement().getNamespaceURI())
				? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL;
		SOAPMessage message = MessageFactory.newInstance(p).createMessage();
		message.getSOAPPart().setContent(new DOMSource(doc));
		return new SoapMessage(getParentScope(), message, p);
	}

	/**
	 * Sends the message to the endpoint and returns the answer.
	 */
	@FunctionTag
	public SoapMessage call(SoapMessage request, String url) throws Exception
	{
		SOAPMessage msg = (SOAPMessage)request.unwrap();
		// saveChanges writes edits made through the wrapper into the message before it is sent.
		msg.saveChanges();
		SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
		try
		{
			// The answer is labelled with the protocol of the request.
			return new SoapMessage(getParentScope(), connection.call(msg, url), request.getProtocol());
		}
		finally
		{
			// The connection is closed even when the call throws.
			connection.close();
		}
	}
}
