/*
 * Signs and verifies SOAP messages after the WS-Security X.509 token profile, on top of
 * CryptoXmlSignature. sign makes sure the body has a wsu:Id and adds a wsse:Security header that
 * holds the certificate as a Base64 BinarySecurityToken. It then builds a KeyInfo whose
 * SecurityTokenReference points to that token by id and hands the body's id reference to the
 * inherited sign. The certificateOf override adds one more way to find the key: a token reference
 * is followed back to the BinarySecurityToken in the same document.
 */
package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;

import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPEnvelope;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;
import jakarta.xml.soap.SOAPPart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

import javax.xml.XMLConstants;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Signature of a SOAP message after WS-Security (X.509 token profile): the body is signed by a
 * ds:Signature in the wsse:Security header, beside the certificate as a BinarySecurityToken that
 * the signature's KeyInfo refers to. A message is given as a SOAPMessage (signed in place) or as
 * the XML of its envelope.
 */
public class CryptoSoapSignature extends CryptoXmlSignature {
    /**
     * Namespace of the Security header, the token, the token reference and its Reference, and of
     * the lookup in token().
     */
    static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    /**
     * Namespace of the wsu:Id attributes that the body reference and the token reference point to.
     */
    static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    /**
     * ValueType of both the token and the Reference to it.
     */
    private static final String X509_TOKEN = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3";
    /**
     * EncodingType of the token, whose text is the Base64 of the encoded certificate.
     */
    private static final String BASE64_ENCODING = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

    public CryptoSoapSignature(Scriptable scope) {
        super(scope);
    }

    @Override
    public String getClassName() {
        return "SoapSignature";
    }

    /**
     * Returns the signed message.
     */
    @Override
    @FunctionTag
    public BinaryObject sign(
        Object data,
        CryptoPrivateKey privateKey,
        CryptoCertificate certificate,
        Object codepage)
    throws
        IOException,
        ParserConfigurationException,
        SAXException,
        SOAPException,
        TransformerException,
        CertificateEncodingException,
        NoSuchAlgorithmException,
        InvalidAlgorithmParameterException,
        MarshalException,
        XMLSignatureException {
        // This runs before the message is read, so if it throws, a passed SOAPMessage is still
        // untouched.
        checkSigner(privateKey, certificate);
        SOAPMessage message = CryptoUtils.dataAsSoapMessage(data, codepage);
        SOAPPart part = message.getSOAPPart();
        SOAPEnvelope envelope = part.getEnvelope();
        // A header is added when the message has none, because the Security element must go into
        // it.
        SOAPHeader header = envelope.getHeader() != null ? envelope.getHeader() : envelope.addHeader();
        SOAPBody body = envelope.getBody();

        // DOM returns "" for a missing attribute. An Id the body already has is kept; otherwise it
        // gets "id-" followed by a random UUID.
        String bodyId = body.getAttributeNS(WSU_NS, "Id");
        if (bodyId.isEmpty()) {
            bodyId = "id-" + UUID.randomUUID();
            setWsuId(body, bodyId);
        }
        // A new Security element is appended on every call. It declares wsse itself so that the
        // prefix resolves when the element is written out.
        Element security = wsse(part, "Security");
        security.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wsse", WSSE_NS);
        header.appendChild(security);
        Element token = wsse(part, "BinarySecurityToken");
        token.setAttribute("EncodingType", BASE64_ENCODING);
        token.setAttribute("ValueType", X509_TOKEN);
        // The token gets its own random id, which the Reference's URI names as "#" + tokenId.
        String tokenId = "id-" + UUID.randomUUID();
        setWsuId(token, tokenId);
        // The certificate's encoded bytes, written as one Base64 line.
        token.setTextContent(Base64.getEncoder().encodeToString(certificate.certificate().getEncoded()));
        security.appendChild(token);

        // This is created in the message's document but not placed in the tree; it becomes the
        // only content of the KeyInfo.
        Element tokenReference = wsse(part, "SecurityTokenReference");
        Element reference = wsse(part, "Reference");
        reference.setAttribute("URI", "#" + tokenId);
        reference.setAttribute("ValueType", X509_TOKEN);
        tokenReference.appendChild(reference);

        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        KeyInfo keyInfo = fac.getKeyInfoFactory().newKeyInfo(
            Collections.singletonList(new DOMStructure(tokenReference)));
        // The signature refers to the body by "#" + bodyId. The Security element and the body are
        // passed on to the inherited sign.
        sign(fac, privateKey, "#" + bodyId, false, keyInfo, security, body);
        // The bytes are those of the message after saveChanges.
        return new BinaryObject(CryptoUtils.soapMessageAsBytes(message));
    }

    @Override
    @FunctionTag
    public boolean verify(Object data, Object certificate, Object codepage)
    throws
        IOException,
        ParserConfigurationException,
        SAXException,
        SOAPException,
        MarshalException,
        XMLSignatureException {
        // A certificate argument that is not a CryptoCertificate goes on as null.
        return verify(
            CryptoUtils.dataAsSoapMessage(data, codepage).getSOAPPart(),
            certificate instanceof CryptoCertificate ?
                ((CryptoCertificate)certificate).certificate() : null);
    }

    /**
     * Besides X509Data, a wsse:SecurityTokenReference to a BinarySecurityToken of the message.
     */
    @Override
    Certificate certificateOf(KeyInfo keyInfo)
    throws KeySelectorException {
        // The parent's lookup runs first. When it finds a certificate, the loop below stops at
        // once.
        Certificate certificate = super.certificateOf(keyInfo);
        for (Object content : keyInfo.getContent()) {
            if (certificate != null)
                break;
            // Only DOM content in the wsse namespace is taken, as with the SecurityTokenReference
            // that sign writes.
            if (!(content instanceof DOMStructure))
                continue;
            Node node = ((DOMStructure)content).getNode();
            if (!(node instanceof Element) || !WSSE_NS.equals(node.getNamespaceURI()))
                continue;
            // Each wsse:Reference is tried in order until one gives a certificate.
            NodeList references = ((Element)node).getElementsByTagNameNS(WSSE_NS, "Reference");
            for (int i = 0; i < references.getLength() && certificate == null; i++)
                certificate = token(
                    node.getOwnerDocument(), ((Element)references.item(i)).getAttribute("URI"));
        }
        return certificate;
    }

    /**
     * The certificate of the BinarySecurityToken that the reference "#id" names, or null.
     */
    private static Certificate token(Document doc, String uri)
    throws KeySelectorException {
        // Only references within the same document are followed. For example, "#id-1" matches a
        // token whose wsu:Id is "id-1".
        if (!uri.startsWith("#"))
            return null;
        // The whole document is searched, not just the Security header.
        NodeList tokens = doc.getElementsByTagNameNS(WSSE_NS, "BinarySecurityToken");
        for (int i = 0; i < tokens.getLength(); i++) {
            Element token = (Element)tokens.item(i);
            if (token.getAttributeNS(WSU_NS, "Id").equals(uri.substring(1)))
                try {
                    // The MIME decoder accepts line breaks in the token text, and trim drops the
                    // whitespace around it.
                    return CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.getMimeDecoder().decode(token.getTextContent().trim())));
                } catch (CertificateException e) {
                    // Unreadable certificate bytes surface as a key selection failure.
                    throw new KeySelectorException(e);
                }
        }
        // A "#" reference that names no token gives null.
        return null;
    }

    private static Element wsse(Document doc, String name) {
        return doc.createElementNS(WSSE_NS, "wsse:" + name);
    }

    /**
     * wsu:Id with its namespace declared on the element itself, so that the canonical form of a
     * signed element holds it.
     */
    private static void setWsuId(Element element, String id) {
        element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:wsu", WSU_NS);
        element.setAttributeNS(WSU_NS, "wsu:Id", id);
    }
}
