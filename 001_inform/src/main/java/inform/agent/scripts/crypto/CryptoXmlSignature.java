package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;
import inform.common.SmartScriptableObject;

import jakarta.xml.soap.SOAPException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML signature (XMLDSig through javax.xml.crypto): sign puts an enveloped signature of the whole
 * document into its root element, verify checks every signature of a document. The signature and
 * digest algorithms follow the key: GOST R 34.10-2001/2012 with GOST R 34.11, or RSA, ECDSA, DSA
 * with SHA-256. The GOST ones need a "DOM" XMLDSig provider that knows their URIs (the JDK's does
 * not).
 */
public class CryptoXmlSignature extends SmartScriptableObject {
    /**
     * Signature and digest method URIs written into the signature; the DOM provider must recognize
     * these exact strings, or newSignatureMethod and newDigestMethod throw
     * NoSuchAlgorithmException.
     */
    private static final String GOST_2001_SIGNATURE = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";
    private static final String GOST_2001_DIGEST = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";
    private static final String GOST_2012_256_SIGNATURE = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-256";
    private static final String GOST_2012_256_DIGEST = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-256";
    private static final String GOST_2012_512_SIGNATURE = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34102012-gostr34112012-512";
    private static final String GOST_2012_512_DIGEST = "urn:ietf:params:xml:ns:cpxmlsec:algorithms:gostr34112012-512";

    public CryptoXmlSignature(Scriptable scope) {
        setParentScope(scope);
    }

    @Override
    public String getClassName() {
        return "XmlSignature";
    }

    /**
     * Returns the signed document; the certificate goes into the signature's KeyInfo.
     */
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
        // Checked before the data is parsed, so a missing key or certificate fails with its own
        // message and no document work is wasted.
        checkSigner(privateKey, certificate);
        Document doc = CryptoUtils.dataAsDocument(data, codepage);
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The cast throws ClassCastException when the certificate is not X.509.
        KeyInfo keyInfo = fac.getKeyInfoFactory().newKeyInfo(Collections.singletonList(
            fac.getKeyInfoFactory().newX509Data(Collections.singletonList(
                (X509Certificate)certificate.certificate()))));
        // The empty URI references the whole document, and the signature is placed inside the root
        // it signs, so the enveloped transform is required. No wsu:Id is needed for an empty URI,
        // hence null.
        sign(fac, privateKey, "", true, keyInfo, doc.getDocumentElement(), null);
        return new BinaryObject(CryptoUtils.documentAsBytes(doc));
    }

    /**
     * True when the document has signatures and each of them holds, its references included.
     * Without a certificate, each signature is checked with the certificate that it carries.
     */
    @FunctionTag
    public boolean verify(Object data, Object certificate, Object codepage)
    throws
        IOException,
        ParserConfigurationException,
        SAXException,
        SOAPException,
        MarshalException,
        XMLSignatureException {
        return verify(
            CryptoUtils.dataAsDocument(data, codepage),
            certificate instanceof CryptoCertificate ?
                ((CryptoCertificate)certificate).certificate() : null);
    }

    /**
     * Signs the reference uri (with the enveloped transform when the signature lies inside what it
     * signs) by a ds:Signature appended to parent; idElement, if any, is the element whose wsu:Id
     * the uri names.
     */
    static void sign(
        XMLSignatureFactory fac,
        CryptoPrivateKey privateKey,
        String uri,
        boolean enveloped,
        KeyInfo keyInfo,
        Element parent,
        Element idElement)
    throws
        NoSuchAlgorithmException,
        InvalidAlgorithmParameterException,
        MarshalException,
        XMLSignatureException {
        PrivateKey key = privateKey.privateKey();
        String[] algorithms = algorithms(key.getAlgorithm());
        Transform c14n = fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec)null);
        // Transform order matters: the enveloped transform removes the signature from the
        // referenced content before exclusive canonicalization. Reversed, the digest would cover
        // the signature being written.
        Reference reference = fac.newReference(
            uri,
            fac.newDigestMethod(algorithms[1], null),
            enveloped ?
                Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null), c14n) :
                    Collections.singletonList(c14n),
            null,
            null);
        SignedInfo signedInfo = fac.newSignedInfo(
            fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec)null),
            fac.newSignatureMethod(algorithms[0], null),
            Collections.singletonList(reference));
        // The ds:Signature element is appended as the last child of parent.
        DOMSignContext context = new DOMSignContext(key, parent);
        context.setDefaultNamespacePrefix("ds");
        // Without this mark the DOM does not know wsu:Id is an ID attribute, and a "#id" URI could
        // not be resolved while signing.
        if (idElement != null)
            context.setIdAttributeNS(idElement, CryptoSoapSignature.WSU_NS, "Id");
        fac.newXMLSignature(signedInfo, keyInfo).sign(context);
    }

    static void checkSigner(CryptoPrivateKey privateKey, CryptoCertificate certificate) {
        if (privateKey == null)
            throw new IllegalArgumentException(
                "Не задано значение закрытого ключа");
        if (certificate == null)
            throw new IllegalArgumentException(
                "Не задано значение сертификата");
    }

    /**
     * The signature and digest method URIs for a key algorithm; the GOST names are those of the
     * JCP keys (GOST3410EL, GOST3410_2012_256, GOST3410_2012_512, also with DH).
     */
    private static String[] algorithms(String keyAlgorithm) {
        // Order matters: the 2012 key names also contain "GOST". Checked later,
        // "GOST3410_2012_256" would get the 2001 URIs.
        if (keyAlgorithm.contains("2012_512"))
            return new String[] {GOST_2012_512_SIGNATURE, GOST_2012_512_DIGEST};
        if (keyAlgorithm.contains("2012_256"))
            return new String[] {GOST_2012_256_SIGNATURE, GOST_2012_256_DIGEST};
        if (keyAlgorithm.contains("GOST"))
            return new String[] {GOST_2001_SIGNATURE, GOST_2001_DIGEST};
        // Exact names only; any other algorithm name throws, whatever its family.
        switch (keyAlgorithm) {
            case "RSA":
                return new String[] {SignatureMethod.RSA_SHA256, DigestMethod.SHA256};
            case "EC":
                return new String[] {SignatureMethod.ECDSA_SHA256, DigestMethod.SHA256};
            case "DSA":
                return new String[] {SignatureMethod.DSA_SHA256, DigestMethod.SHA256};
            default:
                throw new IllegalArgumentException(
                    "Неподдерживаемый алгоритм ключа подписи: " + keyAlgorithm);
        }
    }

    /**
     * Checks every ds:Signature of the document with the certificate given, or else with the one
     * that each signature's KeyInfo gives. Attributes named Id (also wsu:Id) serve as the ids that
     * references name.
     */
    boolean verify(Document doc, final Certificate certificate)
    throws MarshalException, XMLSignatureException {
        NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        // A document with no signature counts as not verified rather than as trivially valid.
        if (signatures.getLength() == 0)
            return false;
        KeySelector selector = new KeySelector() {
            @Override
            public KeySelectorResult select(
                KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {
                // A given certificate overrides any KeyInfo. With neither a certificate nor a
                // KeyInfo, signer is null and selection fails.
                Certificate signer = certificate != null || keyInfo == null ?
                    certificate : certificateOf(keyInfo);
                if (signer == null)
                    throw new KeySelectorException("Не найден сертификат для проверки подписи");
                final PublicKey key = signer.getPublicKey();
                // The same key is returned whatever the purpose or method; the key is not matched
                // against the signature algorithm here.
                return () -> key;
            }
        };
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        for (int i = 0; i < signatures.getLength(); i++) {
            // The context is rooted at this signature node, so unmarshalling reads exactly this
            // ds:Signature.
            DOMValidateContext context = new DOMValidateContext(selector, signatures.item(i));
            // Id marks belong to the context, so the whole document is walked again for each
            // signature. The cost grows with signatures times elements.
            markIds(doc.getDocumentElement(), context);
            // validate checks the signature value and every reference. A KeySelectorException
            // surfaces as an XMLSignatureException, not as false. The first failing signature ends
            // the check.
            if (!fac.unmarshalXMLSignature(context).validate(context))
                return false;
        }
        return true;
    }

    /**
     * The certificate of an X509Data of the KeyInfo; null when there is none.
     */
    Certificate certificateOf(KeyInfo keyInfo)
    throws KeySelectorException {
        // The first certificate of the first X509Data wins; other KeyInfo content, such as key
        // names or issuer-serial entries, is ignored.
        for (Object content : keyInfo.getContent())
            if (content instanceof X509Data)
                for (Object o : ((X509Data)content).getContent())
                    if (o instanceof X509Certificate)
                        return (X509Certificate)o;
        return null;
    }

    private static void markIds(Element element, DOMValidateContext context) {
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr)attributes.item(i);
            // Attributes created without namespace support have a null local name, so their
            // qualified name is used instead.
            String name = a.getLocalName() != null ? a.getLocalName() : a.getName();
            // Case is ignored, so "ID" and "id" also count, but only without a namespace or in the
            // wsu namespace.
            if (name.equalsIgnoreCase("Id") && (a.getNamespaceURI() == null
                || a.getNamespaceURI().equals(CryptoSoapSignature.WSU_NS)))
                context.setIdAttributeNS(element, a.getNamespaceURI(), name);
        }
        // Recursion depth equals the element depth of the document.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                markIds((Element)n, context);
    }
}
