/*
 * Builds a DER signed-data ContentInfo from content buffered once in memory, with one SignerInfo
 * per added signer and an optional certificates set. addSigner and addCertificatesAndCRLs fill two
 * lists that generate reads and leaves in place, so they must be called first and repeated
 * generate calls reuse them. For each signer the digest OID chooses the whole algorithm family:
 * SHA-1 means SHA1 hashing and RSA signing, any other OID means GOST3411 and ECGOST34310. The
 * finished encoding is parsed back through CMSSignedData, so the caller gets the same view a
 * received message gives.
 */
package kz.prilano.cms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;

/**
 * Makes CMS signed-data messages with signed attributes (content type and message digest), signed
 * by the provider's Signature that Pkcs7Data.verify checks them with.
 */
public class CMSSignedDataGenerator {

    /**
     * Any digest OID other than DIGEST_SHA1 is handled as GOST by generate.
     */
    public static final String DIGEST_GOST3411G = "1.2.643.2.2.9";
    public static final String DIGEST_SHA1 = "1.3.14.3.2.26";

    /**
     * Written as the SignerInfo's signature algorithm, picked by the same SHA-1 test as the
     * digest.
     */
    private static final String ENCRYPTION_ECGOST3410 = "1.2.643.2.2.19";
    private static final String ENCRYPTION_RSA = "1.2.840.113549.1.1.1";

    private static class Signer {
        PrivateKey key;
        X509Certificate cert;
        String digestOID;
    }

    private List<Signer> signers = new ArrayList<Signer>();
    private List<Certificate> certificates = new ArrayList<Certificate>();

    public void addSigner(PrivateKey key, X509Certificate cert, String digestOID) {
        Signer signer = new Signer();
        signer.key = key;
        signer.cert = cert;
        signer.digestOID = digestOID;
        signers.add(signer);
    }

    /**
     * A null selector makes getCertificates return every certificate in the store; CRLs are not
     * taken.
     */
    public void addCertificatesAndCRLs(CertStore store) throws CertStoreException {
        certificates.addAll(store.getCertificates(null));
    }

    public CMSSignedData generate(String contentTypeOID, CMSProcessable content, boolean encapsulate, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // Content is buffered in full: the same bytes are hashed for each signer and, when
            // encapsulating, embedded.
            content.write(data);
            DERObjectIdentifier contentType = new DERObjectIdentifier(contentTypeOID);

            ASN1EncodableVector digestAlgorithms = new ASN1EncodableVector();
            ASN1EncodableVector signerInfos = new ASN1EncodableVector();
            for (Signer signer : signers) {
                // E.g. digestOID 1.3.14.3.2.26 gives SHA1 hashing, the "RSA" signature and OID
                // 1.2.840.113549.1.1.1; 1.2.643.2.2.9 gives GOST3411, "ECGOST34310" and OID
                // 1.2.643.2.2.19.
                boolean rsa = DIGEST_SHA1.equals(signer.digestOID);
                AlgorithmIdentifier digestAlgorithm = new AlgorithmIdentifier(new DERObjectIdentifier(signer.digestOID), new DERNull());
                digestAlgorithms.add(digestAlgorithm);

                // This hash of the raw content goes into the messageDigest attribute; the content
                // itself is never signed directly.
                byte[] hash = MessageDigest.getInstance(rsa ? "SHA1" : "GOST3411", provider).digest(data.toByteArray());
                ASN1EncodableVector attributes = new ASN1EncodableVector();
                attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(contentType)));
                attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash))));
                DERSet signedAttributes = new DERSet(attributes);

                Signature signature = Signature.getInstance(rsa ? "RSA" : "ECGOST34310", provider);
                signature.initSign(signer.key);
                // The signature covers the DER encoding of the signed-attributes SET, the bytes
                // SignerInformation.getSignedAttributesByte gives a verifier.
                signature.update(signedAttributes.getDEREncoded());

                // The issuer's own DER encoding is re-read so IssuerAndSerialNumber matches the
                // certificate's issuer bytes.
                X509Name issuer = X509Name.getInstance(ASN1Object.fromByteArray(signer.cert.getIssuerX500Principal().getEncoded()));
                signerInfos.add(new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(issuer, signer.cert.getSerialNumber())),
                        digestAlgorithm, signedAttributes,
                        new AlgorithmIdentifier(new DERObjectIdentifier(rsa ? ENCRYPTION_RSA : ENCRYPTION_ECGOST3410), new DERNull()),
                        new DEROctetString(signature.sign()), null));
            }

            ASN1EncodableVector certs = new ASN1EncodableVector();
            for (Certificate cert : certificates) {
                certs.add(ASN1Object.fromByteArray(cert.getEncoded()));
            }

            ContentInfo encapContentInfo = new ContentInfo(new ASN1ObjectIdentifier(contentTypeOID),
                    encapsulate ? new DEROctetString(data.toByteArray()) : null);
            SignedData signedData = new SignedData(new DERSet(digestAlgorithms), encapContentInfo,
                    certs.size() == 0 ? null : new DERSet(certs), null, new DERSet(signerInfos));
            return new CMSSignedData(new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getDEREncoded());
        } catch (NoSuchAlgorithmException e) {
            // Missing algorithms or provider pass through as declared; these catches must precede
            // GeneralSecurityException, their supertype.
            throw e;
        } catch (NoSuchProviderException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            // Other security failures, such as a key the Signature rejects, are wrapped.
            throw new CMSException("Signed data not generated", e);
        } catch (IOException e) {
            throw new CMSException("Signed data not generated", e);
        }
    }
}
