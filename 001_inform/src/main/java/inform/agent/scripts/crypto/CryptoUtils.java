package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPConstants;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Helpers of the crypto wrappers: script values to bytes, hex text, XML documents and SOAP
 * messages to and from bytes.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    /**
     * Bytes as lower-case hex pairs (as Strings.bytes2hex writes them) with the separator between
     * them ("0a,ff,...").
     */
    public static String bytesToHex(byte[] data, char separator) {
        // The capacity is three characters per byte (two digits and a separator), which is one
        // more than the last byte needs.
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0)
                sb.append(separator);
            // The masks keep the sign of a negative byte out: (byte)0xFA gives "fa", not a minus
            // sign.
            sb.append(Character.forDigit((data[i] >> 4) & 0xF, 16))
                .append(Character.forDigit(data[i] & 0xF, 16));
        }
        return sb.toString();
    }

    /**
     * The bytes of a script value: binary data as it is, text encoded with the codepage (a charset
     * name or a Charset; UTF-8 when missing or empty). null or undefined gives null; any other
     * value is refused.
     */
    public static byte[] dataAsBytes(Object data, Object codepage)
    throws IOException {
        // Script wrappers are unwrapped first, so a wrapped byte[] or BinaryObject is recognised.
        if (data instanceof Wrapper)
            data = ((Wrapper)data).unwrap();
        if (data == null || data instanceof Undefined)
            return null;
        if (data instanceof BinaryObject)
            return ((BinaryObject)data).toByteArray();
        // A byte[] is returned as it is, not copied.
        if (data instanceof byte[])
            return (byte[])data;
        if (data instanceof CharSequence) {
            // An unknown charset name throws UnsupportedEncodingException.
            if (codepage instanceof Charset)
                return data.toString().getBytes((Charset)codepage);
            // For example, "windows-1251" encodes with that charset. An empty or non-string
            // codepage means UTF-8.
            return codepage instanceof String && !((String)codepage).isEmpty() ?
                data.toString().getBytes((String)codepage) :
                    data.toString().getBytes(StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException(
            "Неподдерживаемый тип данных: " + data.getClass().getName());
    }

    /**
     * The XML document that a script value holds: text is read as it is, binary data after its
     * XML declaration or, when given, after the codepage. A missing value is refused.
     */
    static Document dataAsDocument(Object data, Object codepage)
    throws IOException, ParserConfigurationException, SAXException {
        if (data instanceof Wrapper)
            data = ((Wrapper)data).unwrap();
        // Text is already decoded, so the codepage and any encoding named in its XML declaration
        // have no effect.
        if (data instanceof CharSequence)
            return parse(new InputSource(new StringReader(data.toString())));
        // With a null codepage, binary data comes back as it is. Text never reaches this line.
        byte[] bytes = dataAsBytes(data, null);
        if (bytes == null)
            throw new IllegalArgumentException("Не задан XML-документ");
        InputSource source = new InputSource(new ByteArrayInputStream(bytes));
        // A given codepage overrides the encoding in the XML declaration.
        if (codepage instanceof String && !((String)codepage).isEmpty())
            source.setEncoding((String)codepage);
        return parse(source);
    }

    /**
     * A SOAP message from a script value: a SOAPMessage is taken as it is (and changed in place by
     * the caller), any other value is read as the XML of an envelope, of SOAP 1.1 or 1.2 after its
     * namespace.
     */
    static SOAPMessage dataAsSoapMessage(Object data, Object codepage)
    throws IOException, ParserConfigurationException, SAXException, SOAPException {
        if (data instanceof Wrapper)
            data = ((Wrapper)data).unwrap();
        if (data instanceof SOAPMessage)
            return (SOAPMessage)data;
        Document doc = dataAsDocument(data, codepage);
        // The root's namespace picks the protocol. The SOAP 1.2 envelope namespace gives 1.2, and
        // anything else, including no namespace, is handled as 1.1.
        SOAPMessage message = MessageFactory.newInstance(
            SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(doc.getDocumentElement().getNamespaceURI()) ?
                SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL)
            .createMessage();
        message.getSOAPPart().setContent(new DOMSource(doc));
        return message;
    }

    /**
     * The message as it goes on the wire, after its changes are saved.
     */
    static byte[] soapMessageAsBytes(SOAPMessage message)
    throws IOException, SOAPException {
        // saveChanges runs before writeTo so that the MIME headers match the changed content.
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
    }

    /**
     * Parses an XML document with namespaces (as XML signatures and encryption need), without
     * reaching out for external entities or DTDs.
     */
    public static Document loadDocument(byte[] data)
    throws IOException, ParserConfigurationException, SAXException {
        return parse(new InputSource(new ByteArrayInputStream(data)));
    }

    private static Document parse(InputSource source)
    throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, getNamespaceURI and getElementsByTagNameNS, which the
        // signature and cipher code rely on, would find nothing.
        dbf.setNamespaceAware(true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // Errors go to the caller only, not to the standard error stream as well.
        db.setErrorHandler(null);
        return db.parse(source);
    }

    /**
     * A document, or an element with what it holds, as UTF-8 text unchanged (no indenting, which
     * would break signatures); only a whole document gets the XML declaration.
     */
    public static byte[] documentAsBytes(Node node)
    throws TransformerException {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // An element alone gets no declaration, so its bytes can be parsed later as a document of
        // their own. CryptoXmlCipher encrypts exactly these bytes.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node instanceof Document ? "no" : "yes");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.transform(new DOMSource(node), new StreamResult(out));
        return out.toByteArray();
    }
}
