/*
 * Applies the element encryption of CryptoXmlCipher to SOAP messages. encrypt turns each element
 * child of the body into an EncryptedData. decrypt restores every EncryptedData found under the
 * envelope. Both read the input through CryptoUtils.dataAsSoapMessage, so a SOAPMessage argument
 * is changed in place, and both return the bytes of the saved message.
 */
package inform.agent.scripts.crypto;

import inform.agent.scripts.BinaryObject;

import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Encryption of a SOAP message: each element of the body becomes an xenc:EncryptedData, as
 * CryptoXmlCipher makes them. A message is given as a SOAPMessage (changed in place) or as the XML
 * of its envelope.
 */
public class CryptoSoapCipher extends CryptoXmlCipher {

    /**
     * Keys and algorithm names go straight to CryptoXmlCipher, which maps algorithm URIs to JCA
     * names and builds the CryptoCipher. The declared exceptions come from that setup.
     */
    public CryptoSoapCipher(
        Scriptable scope,
        CryptoPrivateKey privateKey,
        CryptoCertificate certificate,
        String exchKeyAlgName,
        String algName)
    throws NoSuchAlgorithmException, NoSuchPaddingException {
        super(scope, privateKey, certificate, exchKeyAlgName, algName);
    }

    @Override
    public String getClassName() {
        return "SoapCipher";
    }

    /**
     * Returns the message with its body encrypted.
     */
    @Override
    @FunctionTag
    public BinaryObject encrypt(Object data, Object codepage)
    throws
        IOException,
        ParserConfigurationException,
        SAXException,
        SOAPException,
        TransformerException,
        GeneralSecurityException {
        // The SOAP version, 1.1 or 1.2, is chosen from the namespace of the envelope.
        SOAPMessage message = CryptoUtils.dataAsSoapMessage(data, codepage);
        SOAPBody body = message.getSOAPBody();
        // The element children are collected first because encrypting one replaces it in the body,
        // and a replaced node no longer leads to its next sibling. Text and comment nodes are
        // skipped, and an empty body stays as it is.
        List<Element> elements = new ArrayList<>();
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                elements.add((Element)n);
        // Each element gets its own session key, IV and EncryptedData.
        for (Element element : elements)
            encrypt(element);
        return new BinaryObject(CryptoUtils.soapMessageAsBytes(message));
    }

    /**
     * Returns the message with its encrypted elements decrypted.
     */
    @Override
    @FunctionTag
    public BinaryObject decrypt(Object data, Object codepage)
    throws
        IOException,
        ParserConfigurationException,
        SAXException,
        SOAPException,
        TransformerException,
        GeneralSecurityException {
        SOAPMessage message = CryptoUtils.dataAsSoapMessage(data, codepage);
        // The search starts at the envelope rather than the body, so EncryptedData in the header
        // is decrypted too. A message with none comes back without any decryption.
        decryptAll(message.getSOAPPart().getEnvelope());
        return new BinaryObject(CryptoUtils.soapMessageAsBytes(message));
    }
}
