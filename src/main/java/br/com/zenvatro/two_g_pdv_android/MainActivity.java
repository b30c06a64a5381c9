/*
 * Parses an XML string, signs one element in it with an enveloped XML-DSig signature, and returns
 * the whole document re-serialized as a string. signXmlDocument drives the work: it gets the key
 * and certificate from loadPkcs12Credential, then finds the target element by its Id. It uses
 * serializeElementToBytes to canonicalize first the target, for its digest, and then SignedInfo,
 * for the RSA signature. An empty XML string, a missing target element or a missing Id is reported
 * through ErrorReporter and yields null. Parse, key-store and crypto failures propagate as checked
 * exceptions.
 */
package br.com.zenvatro.two_g_pdv_android;

import android.util.Base64;

import errors.ErrorReporter;

import activity.BaseActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import lang.Equality;

import signing.SigningCredential;

import text.Strings;
import text.TextCharsets;

/**
 * Signs fiscal XML documents with an enveloped XML-DSig signature:
 * enveloped-signature, SHA-1, C14N 2001-03-15, RSA-SHA1, inserted right
 * after the signed element.
 */
public final class MainActivity extends BaseActivity {
    public static final int INITIAL_INDEX = 0;
    /**
     * Namespace given to every ds:-prefixed element built during signing, and bound to the ds
     * prefix on the Signature element.
     */
    public final String dsigNamespaceUri = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * referenceId may carry a leading '#' or none; when it is blank, the first infNFe, infEvento
     * or infInut element that has an Id is signed instead.
     */
    public final String signXmlDocument(
        String xmlContent,
        String pkcs12Base64,
        String pkcs12Password,
        String referenceId
    ) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException, ParserConfigurationException, TransformerException, SAXException, XMLSecurityException {
        // Whitespace-only XML counts as empty; it is rejected before the key store is opened or
        // the XML is parsed.
        if (Strings.trim(xmlContent).toString().length() == 0) {
            ErrorReporter.report("XML nao informado para assinatura.");
            return null;
        }
        // The credential is loaded before parsing, so a wrong password or bad PKCS#12 data fails
        // before any XML work.
        SigningCredential certData = loadPkcs12Credential(pkcs12Base64, pkcs12Password);

        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required because the fallback match uses getLocalName, which DOM
        // returns as null for elements built by a non-namespace-aware parser.
        documentFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
        // The parser decodes these bytes itself, so any encoding named in the XML declaration
        // should agree with TextCharsets.DEFAULT.
        ByteArrayInputStream xmlInputStream = new ByteArrayInputStream(
            xmlContent.getBytes(TextCharsets.DEFAULT)
        );
        Document xmlDocument = documentBuilder.parse(xmlInputStream);

        Element root = xmlDocument.getDocumentElement();
        String normalizedReferenceId = Strings.trim(referenceId).toString();
        // Accepts both forms of the reference, for example "#abc" and "abc" both become "abc".
        if (normalizedReferenceId.startsWith("#")) {
            normalizedReferenceId = normalizedReferenceId.substring("#".length());
        }
        // The "*" query yields all descendants of the root in document order, but not the root
        // itself, so the first qualifying match in the document wins.
        NodeList nodes = root.getElementsByTagName("*");
        int nodeCount = nodes.getLength();
        Element targetElement = null;

        // Finds the element whose Id matches the reference, or, without a reference,
        // the first infNFe/infEvento/infInut element that has an Id.
        for (int i = 0; i < nodeCount; i++) {
            Node node = nodes.item(i);
            Element element = node instanceof Element ? (Element) node : null;
            if (element != null) {
                String elementIdAttr = element.getAttribute("Id");
                // An empty "Id" falls back to lowercase "id"; for example Id absent and id="x"
                // yields "x".
                String idValue = elementIdAttr.length() == 0 ? element.getAttribute("id") : elementIdAttr;
                // With a non-empty reference only an exact Id match counts, and the fiscal tag
                // names are not considered at all.
                if (normalizedReferenceId.length() > 0 && Equality.areEqual(idValue, normalizedReferenceId)) {
                    targetElement = element;
                    break;
                }
                if (normalizedReferenceId.length() == 0 && idValue.length() > 0) {
                    String localName = element.getLocalName();
                    if (Equality.areEqual(localName, "infNFe") || Equality.areEqual(localName, "infEvento") || Equality.areEqual(localName, "infInut")) {
                        targetElement = element;
                        break;
                    }
                }
            }
        }

        if (targetElement == null) {
            ErrorReporter.report("Nao foi possivel localizar a tag fiscal para assinatura.");
            return null;
        }
        String targetId = targetElement.getAttribute("Id");
        if (targetId.length() == 0) {
            targetId = targetElement.getAttribute("id");
        }
        if (targetId.length() == 0) {
            ErrorReporter.report("Tag fiscal sem atributo Id.");
            return null;
        }
        String idAttrName = targetElement.hasAttribute("Id") ? "Id" : "id";
        // Registers the attribute as a DOM ID so the element can be resolved by the value that the
        // Reference URI "#" + targetId names.
        targetElement.setIdAttribute(idAttrName, true);

        // The digest covers the canonical target subtree taken before the Signature exists. Since
        // the Signature is later placed beside the target rather than inside it, these bytes stay
        // the same. A SHA-1 digest is 20 bytes, which NO_WRAP encodes as 28 Base64 characters with
        // no line breaks.
        byte[] elementBytes = serializeElementToBytes(targetElement);
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        byte[] digestBytes = messageDigest.digest(elementBytes);
        String digestValueBase64 = Base64.encodeToString(digestBytes, Base64.NO_WRAP);

        String xmldsigNamespace = dsigNamespaceUri;
        Element signatureElement = xmlDocument.createElementNS(xmldsigNamespace, "ds:Signature");
        // Declares the ds prefix explicitly on Signature, so that serialization and
        // canonicalization emit the xmlns:ds binding.
        signatureElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:ds", xmldsigNamespace);

        Element signedInfoElement = xmlDocument.createElementNS(xmldsigNamespace, "ds:SignedInfo");
        signatureElement.appendChild(signedInfoElement);

        Element canonMethodElement = xmlDocument.createElementNS(xmldsigNamespace, "ds:CanonicalizationMethod");
        canonMethodElement.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        signedInfoElement.appendChild(canonMethodElement);

        Element signMethodElement = xmlDocument.createElementNS(xmldsigNamespace, "ds:SignatureMethod");
        signMethodElement.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        signedInfoElement.appendChild(signMethodElement);

        Element referenceElement = xmlDocument.createElementNS(xmldsigNamespace, "ds:Reference");
        referenceElement.setAttribute("URI", "#" + targetId);
        signedInfoElement.appendChild(referenceElement);

        Node transformsNode = xmlDocument.createElementNS(xmldsigNamespace, "ds:Transforms");
        referenceElement.appendChild(transformsNode);

        // The transforms are listed in the order a verifier applies them: it removes the enveloped
        // Signature first and then canonicalizes.
        Element transformEnveloped = xmlDocument.createElementNS(xmldsigNamespace, "ds:Transform");
        transformEnveloped.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#enveloped-signature");
        transformsNode.appendChild(transformEnveloped);

        Element transformC14n = xmlDocument.createElementNS(xmldsigNamespace, "ds:Transform");
        transformC14n.setAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        transformsNode.appendChild(transformC14n);

        Element digestMethodElement = xmlDocument.createElementNS(xmldsigNamespace, "ds:DigestMethod");
        digestMethodElement.setAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");
        referenceElement.appendChild(digestMethodElement);

        Node digestValueNode = xmlDocument.createElementNS(xmldsigNamespace, "ds:DigestValue");
        digestValueNode.setTextContent(digestValueBase64);
        referenceElement.appendChild(digestValueNode);

        // In place before SignedInfo is canonicalized, which takes in the namespaces in scope there.
        Node parentNode = targetElement.getParentNode();
        // When the target is its parent's last child, getNextSibling is null and insertBefore
        // appends the Signature at the end of the parent.
        parentNode.insertBefore(signatureElement, targetElement.getNextSibling());

        Signature rsaSignature = Signature.getInstance("SHA1withRSA");
        rsaSignature.initSign(certData.privateKey);
        // Only the canonical SignedInfo bytes are signed, so it must already hold the digest and
        // every method element at this point.
        byte[] signedInfoBytes = serializeElementToBytes(signedInfoElement);
        rsaSignature.update(signedInfoBytes);
        byte[] signatureBytes = rsaSignature.sign();
        String signatureValueBase64 = Base64.encodeToString(signatureBytes, Base64.NO_WRAP);

        Node signatureValueNode = xmlDocument.createElementNS(xmldsigNamespace, "ds:SignatureValue");
        signatureValueNode.setTextContent(signatureValueBase64);
        // SignatureValue and KeyInfo are appended after signing, outside SignedInfo, so adding
        // them leaves the signed bytes unchanged. Appending keeps the schema order: SignedInfo,
        // then SignatureValue, then KeyInfo.
        signatureElement.appendChild(signatureValueNode);

        Node keyInfoElement = xmlDocument.createElementNS(xmldsigNamespace, "ds:KeyInfo");
        Node x509DataElement = xmlDocument.createElementNS(xmldsigNamespace, "ds:X509Data");
        Node x509CertificateElement = xmlDocument.createElementNS(xmldsigNamespace, "ds:X509Certificate");
        // Embeds the DER-encoded signing certificate so a verifier can take the public key from
        // the document itself.
        String certificateDerBase64 = Base64.encodeToString(certData.certificate.getEncoded(), Base64.NO_WRAP);
        x509CertificateElement.setTextContent(certificateDerBase64);
        x509DataElement.appendChild(x509CertificateElement);
        keyInfoElement.appendChild(x509DataElement);
        signatureElement.appendChild(keyInfoElement);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Keeps the XML declaration in the output. Because the result is written to a
        // StringWriter, the UTF-8 setting affects only the declared encoding text, not the
        // characters of the string.
        transformer.setOutputProperty("omit-xml-declaration", "no");
        transformer.setOutputProperty("encoding", "UTF-8");
        StringWriter sw = new StringWriter();
        DOMSource source = new DOMSource(xmlDocument);
        StreamResult result = new StreamResult(sw);
        transformer.transform(source, result);

        return sw.toString();
    }

    /**
     * Returns the inclusive C14N form of the element without comments. Namespace declarations in
     * scope from ancestors are written into the output, which is why where an element sits in the
     * tree changes its bytes.
     */
    public static byte[] serializeElementToBytes(Element element) throws XMLSecurityException {
        // The canonical form (C14N 2001-03-15, no comments) that the signature declares.
        Init.init();
        Canonicalizer canonicalizer = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        canonicalizer.canonicalizeSubtree(element, output);
        return output.toByteArray();
    }

    /**
     * Decodes a Base64 PKCS#12 store and returns the first key entry that pairs a private key with
     * an X.509 certificate. It returns null, after reporting, when no such entry exists.
     */
    public static SigningCredential loadPkcs12Credential(String pkcs12Base64, String pkcs12Password) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        SigningCredential credential;
        byte[] pfxBytes = Base64.decode(pkcs12Base64, Base64.DEFAULT);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream stream = new ByteArrayInputStream(pfxBytes);
        // The same password both opens the store and recovers the private key of each entry.
        char[] passwordChars = pkcs12Password.toCharArray();
        keyStore.load(stream, passwordChars);

        Enumeration<String> aliases = keyStore.aliases();

        credential = null;
        while (aliases.hasMoreElements()){
            String alias = aliases.nextElement();
            // Entries without a key, such as trusted-certificate entries, are skipped.
            if (!keyStore.isKeyEntry(alias)){
                continue;
            }

            Key key = keyStore.getKey(alias, passwordChars);
            Certificate cert = keyStore.getCertificate(alias);

            if (key instanceof PrivateKey && cert instanceof X509Certificate){
                credential = new SigningCredential((PrivateKey)key, (X509Certificate)cert);

                // checkValidity throws a CertificateException subclass when the current time is
                // outside the certificate's validity period, so an expired or not-yet-valid
                // certificate ends the call with an exception rather than null.
                credential.certificate.checkValidity();
                break;
            }
        }
        // This branch is reached when the store has no entry that combines a private key with an
        // X.509 certificate.
        if (credential == null){
            ErrorReporter.report("Certificado A1 sem chave privada.");
        }
        return credential;
    }
}
