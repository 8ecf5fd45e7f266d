/*
 * Parses a DER-encoded ContentInfo in the constructor and keeps both it and the SignedData inside
 * it, so every getter works from these two in-memory objects. Signer infos become
 * SignerInformation objects in a new store, encapsulated content comes back as a byte-array
 * processable, and embedded certificates are re-encoded and parsed by a CertificateFactory into a
 * collection-backed CertStore. Decoding failures, whether IO or runtime, reach the caller as
 * CMSException.
 */
package kz.prilano.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;

/**
 * A CMS signed-data message (PKCS#7).
 */
public class CMSSignedData {

    /**
     * Kept whole so getEncoded returns the outer ContentInfo, not only the SignedData.
     */
    ContentInfo contentInfo;
    private SignedData signedData;

    public CMSSignedData(byte[] encoded) throws CMSException {
        try {
            contentInfo = ContentInfo.getInstance(ASN1Object.fromByteArray(encoded));
            // A structure of the wrong shape fails here with a runtime exception, which the second
            // catch turns into CMSException.
            signedData = SignedData.getInstance(contentInfo.getContent());
        } catch (IOException e) {
            throw new CMSException("Malformed signed data", e);
        } catch (RuntimeException e) {
            throw new CMSException("Malformed signed data", e);
        }
    }

    public SignerInformationStore getSignerInfos() {
        List<SignerInformation> signers = new ArrayList<SignerInformation>();
        // Signers come back in the order of the encoded SignerInfos set.
        for (Enumeration<?> e = signedData.getSignerInfos().getObjects(); e.hasMoreElements();) {
            signers.add(new SignerInformation(SignerInfo.getInstance(e.nextElement())));
        }
        return new SignerInformationStore(signers);
    }

    /**
     * The content, or null when it is detached.
     */
    public CMSProcessable getSignedContent() {
        DEREncodable content = signedData.getEncapContentInfo().getContent();
        // Detached signatures carry no content, so the signed bytes must come from elsewhere.
        if (content == null) {
            return null;
        }
        // The content must be an OCTET STRING; its octets are the bytes that were digested when
        // signing.
        return new CMSProcessableByteArray(ASN1OctetString.getInstance(content).getOctets());
    }

    /**
     * The embedded certificates, parsed by the given provider, in a CertStore of the given type.
     */
    public CertStore getCertificatesAndCRLs(String type, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        ASN1Set set = signedData.getCertificates();
        try {
            // Certificate parsing is done by the named provider's X.509 factory.
            CertificateFactory factory = CertificateFactory.getInstance("X.509", provider);
            // A missing certificates field leaves the set null, which gives an empty store instead
            // of an error.
            for (int i = 0; set != null && i < set.size(); i++) {
                // Each element is encoded back to DER because the factory reads certificates from
                // a stream.
                byte[] cert = set.getObjectAt(i).getDERObject().getEncoded();
                certs.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert)));
            }
            // The store type is passed through, e.g. "Collection", which GammaTechProvider
            // registers.
            return CertStore.getInstance(type, new CollectionCertStoreParameters(certs), provider);
        } catch (CertificateException e) {
            throw new CMSException("Bad certificate in signed data", e);
        } catch (IOException e) {
            throw new CMSException("Bad certificate in signed data", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CMSException("Certificate store not created", e);
        }
    }

    public byte[] getEncoded() throws IOException {
        return contentInfo.getEncoded();
    }
}
