package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import jakarta.xml.soap.SOAPException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.NoSuchPaddingException;
import javax.xml.XMLConstants;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML encryption (XML Encryption 1.0 markup): encrypt replaces the root element of a document by an
 * xenc:EncryptedData, decrypt puts back the elements of every EncryptedData of a document. Keys go
 * as with CryptoCipher, which does the work: a session key of the cipher algorithm is wrapped with
 * the key agreed from the own private key and the other side's certificate, and travels in an
 * xenc:EncryptedKey inside the EncryptedData; for GOST exchange algorithms a random UKM goes along
 * as the KA-Nonce of an xenc:AgreementMethod. The cipher value is the IV followed by the cipher
 * text. Algorithms are given by their JCA names or by the URIs of CryptoLibrary.
 */
public class CryptoXmlCipher extends SmartScriptableObject {
    static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";
    private static final String TYPE_ELEMENT = XENC_NS + "Element";
    /**
     * Length in bytes of the random UKM that travels as the KA-Nonce.
     */
    private static final int UKM_LENGTH = 8;

    /**
     * Algorithm URIs with the JCA names they stand for (those of CryptoLibrary: GOST_CIPHER_NAME,
     * GOST_EL_NAME, GOST_EL_2012_256_NAME, GOST_EL_2012_512_NAME).
     */
    private static final String[][] ALGORITHMS = {
        {"urn:ietf:params:xml:ns:cpxmlsec:algorithms:gost28147", "GOST28147"},
        {"urn:ietf:params:xml:ns:cpxmlsec:algorithms:transport-gost2001", "GOST3410EL"},
        {"urn:ietf:params:xml:ns:cpxmlsec:algorithms:transport-gost2012-256", "GOST3410_2012_256"},
        {"urn:ietf:params:xml:ns:cpxmlsec:algorithms:transport-gost2012-512", "GOST3410_2012_512"}};

    private final CryptoCipher cipher;
    private final String exchKeyAlgName;
    private final String algName;

    public CryptoXmlCipher(
        Scriptable scope,
        CryptoPrivateKey privateKey,
        CryptoCertificate certificate,
        String exchKeyAlgName,
        String algName)
    throws NoSuchAlgorithmException, NoSuchPaddingException {
        setParentScope(scope);
        // URIs become JCA names once, here. uri() turns the names back into URIs when the XML is
        // written.
        this.exchKeyAlgName = jcaName(exchKeyAlgName);
        this.algName = jcaName(algName);
        // One CryptoCipher serves every element. Each call to encrypt gives it a new session key
        // and IV.
        cipher = new CryptoCipher(this, privateKey, certificate, this.algName);
    }

    @Override
    public String getClassName() {
        return "XmlCipher";
    }

    /**
     * Returns the document with its root element encrypted.
     */
    @FunctionTag
    public BinaryObject encrypt(Object data, Object codepage)
    throws
        IOException,
        ParserConfigurationException,
        SAXException,
        SOAPException,
        TransformerException,
        GeneralSecurityException {
        Document doc = CryptoUtils.dataAsDocument(data, codepage);
        encrypt(doc.getDocumentElement());
        return new BinaryObject(CryptoUtils.documentAsBytes(doc));
    }

    /**
     * Returns the document with its encrypted elements decrypted.
     */
    @FunctionTag
    public BinaryObject decrypt(Object data, Object codepage)
    throws
        IOException,
        ParserConfigurationException,
        SAXException,
        SOAPException,
        TransformerException,
        GeneralSecurityException {
        Document doc = CryptoUtils.dataAsDocument(data, codepage);
        decryptAll(doc);
        return new BinaryObject(CryptoUtils.documentAsBytes(doc));
    }

    /**
     * Replaces the element by its xenc:EncryptedData, with a session key of its own.
     */
    void encrypt(Element element)
    throws TransformerException, IOException, GeneralSecurityException {
        byte[] ukm = null;
        // Only GOST exchange algorithms get a UKM. For the others null is passed, and no
        // AgreementMethod is written.
        if (exchKeyAlgName.startsWith("GOST")) {
            ukm = new byte[UKM_LENGTH];
            new SecureRandom().nextBytes(ukm);
        }
        // The session key is wrapped before the encrypter is set up and used. decryptAll follows
        // the same order: decryptKey, then initDecrypter.
        byte[] wrappedKey = cipher.encryptKey(
            exchKeyAlgName, algName, ukm == null ? null : new BinaryObject(ukm)).toByteArray();
        // A null IV lets the cipher choose one. The IV it returns goes in front of the cipher
        // text.
        byte[] iv = cipher.initEncrypter(algName, null).toByteArray();
        // The element is encrypted as its own serialised XML without a declaration, so decryption
        // can parse it as a document.
        byte[] value = cipher.encrypt(CryptoUtils.documentAsBytes(element), null).toByteArray();

        Document doc = element.getOwnerDocument();
        Element encryptedData = xenc(doc, "EncryptedData");
        // The xenc prefix is declared on EncryptedData itself, because the document it goes into
        // need not declare it.
        encryptedData.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xenc", XENC_NS);
        encryptedData.setAttribute("Type", TYPE_ELEMENT);
        encryptedData.appendChild(encryptionMethod(doc, algName));
        Element keyInfo = dsKeyInfo(doc);
        encryptedData.appendChild(keyInfo);
        Element encryptedKey = xenc(doc, "EncryptedKey");
        keyInfo.appendChild(encryptedKey);
        encryptedKey.appendChild(encryptionMethod(doc, exchKeyAlgName));
        if (ukm != null) {
            Element agreementInfo = dsKeyInfo(doc);
            Element agreement = xenc(doc, "AgreementMethod");
            agreement.setAttribute("Algorithm", uri(exchKeyAlgName));
            agreement.appendChild(xenc(doc, "KA-Nonce")).setTextContent(
                Base64.getEncoder().encodeToString(ukm));
            agreementInfo.appendChild(agreement);
            encryptedKey.appendChild(agreementInfo);
        }
        encryptedKey.appendChild(cipherData(doc, wrappedKey));
        // For example, an 8-byte IV and 100 bytes of cipher text give a 108-byte CipherValue, with
        // the IV first.
        byte[] ivAndValue = Arrays.copyOf(iv, iv.length + value.length);
        System.arraycopy(value, 0, ivAndValue, iv.length, value.length);
        encryptedData.appendChild(cipherData(doc, ivAndValue));
        // For the root element the parent is the Document, so a whole document can be encrypted as
        // well.
        element.getParentNode().replaceChild(encryptedData, element);
    }

    /**
     * Replaces every xenc:EncryptedData under the node by the element it holds.
     */
    void decryptAll(Node node)
    throws IOException, ParserConfigurationException, SAXException, GeneralSecurityException {
        Document doc = node instanceof Document ? (Document)node : node.getOwnerDocument();
        NodeList found = node instanceof Document ?
            doc.getElementsByTagNameNS(XENC_NS, "EncryptedData") :
                ((Element)node).getElementsByTagNameNS(XENC_NS, "EncryptedData");
        // The list is copied first because getElementsByTagNameNS is live, and replacing an
        // EncryptedData would shift it during the loop.
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < found.getLength(); i++)
            list.add((Element)found.item(i));
        for (Element encryptedData : list) {
            // child accepts null, so a missing KeyInfo also ends up at this error.
            Element encryptedKey = child(child(encryptedData, XMLSignature.XMLNS, "KeyInfo"), XENC_NS, "EncryptedKey");
            if (encryptedKey == null)
                throw new IllegalArgumentException("Не найден зашифрованный ключ сессии (xenc:EncryptedKey)");
            // Algorithms named in the document take precedence. The constructor's algorithms are
            // used only when an EncryptionMethod is missing or empty.
            String exchAlg = algorithm(encryptedKey, exchKeyAlgName);
            String alg = algorithm(encryptedData, algName);
            Element agreement = child(child(encryptedKey, XMLSignature.XMLNS, "KeyInfo"), XENC_NS, "AgreementMethod");
            // Without an AgreementMethod the nonce is null, as for a non-GOST exchange.
            Element nonce = child(agreement, XENC_NS, "KA-Nonce");
            cipher.decryptKey(
                new BinaryObject(cipherValue(encryptedKey)),
                exchAlg,
                alg,
                nonce == null ? null : new BinaryObject(decode(nonce)));
            // The IV is as long as the one that the cipher makes for itself.
            int ivLength = cipher.initEncrypter(alg, null).getSize();
            byte[] value = cipherValue(encryptedData);
            cipher.initDecrypter(alg, ivLength == 0 ? null : new BinaryObject(Arrays.copyOf(value, ivLength)));
            byte[] plain = cipher.decrypt(new BinaryObject(Arrays.copyOfRange(value, ivLength, value.length)))
                .toByteArray();
            // The plaintext is parsed as a separate document and imported, because nodes of
            // another document cannot be inserted directly.
            Node element = doc.importNode(CryptoUtils.loadDocument(plain).getDocumentElement(), true);
            encryptedData.getParentNode().replaceChild(element, encryptedData);
        }
    }

    /**
     * The JCA name that an algorithm URI stands for; any other name as it is.
     */
    private static String jcaName(String name) {
        // The URI must match exactly, case included.
        for (String[] a : ALGORITHMS)
            if (a[0].equals(name))
                return a[1];
        return name;
    }

    /**
     * The URI of a JCA name; a name without one is written as it is.
     */
    private static String uri(String name) {
        for (String[] a : ALGORITHMS)
            if (a[1].equals(name))
                return a[0];
        return name;
    }

    /**
     * The JCA name of the xenc:EncryptionMethod of the element, or the default without one.
     */
    private static String algorithm(Element element, String defaultName) {
        Element method = child(element, XENC_NS, "EncryptionMethod");
        // getAttribute gives "" when the attribute is missing, which counts as no method.
        return method == null || method.getAttribute("Algorithm").isEmpty() ?
            defaultName : jcaName(method.getAttribute("Algorithm"));
    }

    private static byte[] cipherValue(Element element) {
        Element value = child(child(element, XENC_NS, "CipherData"), XENC_NS, "CipherValue");
        if (value == null)
            throw new IllegalArgumentException("Не найдено зашифрованное значение (xenc:CipherValue)");
        return decode(value);
    }

    private static byte[] decode(Element element) {
        return Base64.getMimeDecoder().decode(element.getTextContent().trim());
    }

    /**
     * The first child element of the given name; null for none or for a null parent.
     */
    private static Element child(Element parent, String ns, String localName) {
        if (parent != null)
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && ns.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName()))
                    return (Element)n;
        return null;
    }

    private static Element xenc(Document doc, String name) {
        return doc.createElementNS(XENC_NS, "xenc:" + name);
    }

    private static Element dsKeyInfo(Document doc) {
        Element keyInfo = doc.createElementNS(XMLSignature.XMLNS, "ds:KeyInfo");
        // The ds prefix is declared on each KeyInfo, so each element is self-contained wherever it
        // is placed.
        keyInfo.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", XMLSignature.XMLNS);
        return keyInfo;
    }

    private static Element encryptionMethod(Document doc, String name) {
        Element method = xenc(doc, "EncryptionMethod");
        // A name without a URI is written as it is, and jcaName reads it back unchanged.
        method.setAttribute("Algorithm", uri(name));
        return method;
    }

    private static Element cipherData(Document doc, byte[] value) {
        Element cipherData = xenc(doc, "CipherData");
        cipherData.appendChild(xenc(doc, "CipherValue")).setTextContent(
            Base64.getEncoder().encodeToString(value));
        return cipherData;
    }
}
