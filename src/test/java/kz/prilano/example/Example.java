/*
 * Runs the whole flow once against a file container. It creates a profile, generates a GOST key
 * pair in it, issues a self-signed certificate and stores that through the PROFILE key store. It
 * then signs, reads back and verifies a revoke request, envelopes a text to the same certificate
 * and decrypts it. The tests also use issueCertificate to make certificates for any public key,
 * signed by any issuer key.
 */
package kz.prilano.example;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x509.X509Name;

import kz.prilano.asn1.cms.RevokeRequest;
import kz.prilano.cms.CMSGammaEnvelopedData;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.jce.provider.JDKKeyPairGenerator;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * What a caller does: a key in a file container, a certificate for it, a signed CMC revoke
 * request and an enveloped text, all through the GAMMA provider.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new GammaTechProvider());
        String password = "example123";

        // A profile of device "file": its container is target/example/example.bin.
        File folder = new File("target/example").getAbsoluteFile();
        folder.mkdirs();
        // Removes the container of an earlier run, so each run starts without it.
        new File(folder, "example.bin").delete();
        // The handle opened with CRYPT_VERIFYCONTEXT serves only cpCreateProfile and is released
        // right after; the returned profile string is what the key generator and key store take.
        Number h = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        String profile = TumarCspFunctions.cpCreateProfile("example", "file", "example", password, folder.getPath(), "bin",
                LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN, h);
        TumarCspFunctions.cpReleaseContext(h, 0);
        System.out.println("profile:     " + profile);

        JDKKeyPairGenerator.ECGOST34310 generator = (JDKKeyPairGenerator.ECGOST34310) KeyPairGenerator.getInstance("ECGOST34310", "GAMMA");
        // The profile and its password are set before initialize and generateKeyPair, which needs
        // the cast to the provider's own generator class.
        generator.setProfName(profile, password);
        generator.initialize(LibraryWrapper.DEFAULT_ALG_SIGN);
        KeyPair keys = generator.generateKeyPair();

        String dn = "CN=Example,O=Prilano,C=KZ";
        // Subject and issuer are one DN and the new private key signs its own certificate; the
        // serial is the current time in milliseconds.
        X509Certificate cert = issueCertificate(dn, keys.getPublic(), dn, keys.getPrivate(), false, BigInteger.valueOf(new Date().getTime()));
        System.out.println("certificate: " + cert.getSubjectDN() + ", serial " + cert.getSerialNumber().toString(16));

        KeyStore store = KeyStore.getInstance("PROFILE", "GAMMA");
        // The profile string goes in as Cp1251 bytes; the store is loaded again after the
        // certificate entry is set, and the aliases listed come from that second load.
        store.load(new ByteArrayInputStream(profile.getBytes("Cp1251")), password.toCharArray());
        store.setCertificateEntry(null, cert);
        store.load(new ByteArrayInputStream(profile.getBytes("Cp1251")), password.toCharArray());
        String alias = null;
        // alias ends as the last alias listed, or stays null if there is none.
        for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
            alias = e.nextElement();
            System.out.println("alias:       " + alias);
        }
        PrivateKey key = (PrivateKey) store.getKey(alias, password.toCharArray());

        RevokeRequest request = new RevokeRequest(cert, 1, new Date());
        byte[] signed = request.getSignedRequest(key, cert);
        RevokeRequest read = new RevokeRequest(signed);
        System.out.println("revoke:      " + read.getDnIssuer() + ", reason " + read.getRevokeReason() + ", date " + read.getrevokeDate());
        System.out.println("verified:    " + read.verifyRevSignRequest(signed));

        CMSGammaEnvelopedData envelope = new CMSGammaEnvelopedData();
        // Sender and recipient are the same key and certificate, so the store loaded above is the
        // one that decrypts the result.
        envelope.cryptText("Hello, GAMMA".getBytes("UTF-8"), (JCEECPrivateKey) key);
        envelope.addKeyRecipient(cert);
        byte[] enveloped = new ContentInfo(CMSObjectIdentifiers.envelopedData, envelope.generateEnvelopedData(cert)).getEncoded();
        byte[] text = new CMSGammaEnvelopedData(enveloped).decryptText(store, password);
        System.out.println("decrypted:   " + new String(text, "UTF-8"));
    }

    /**
     * The CA's part: a certificate for subjectKey built with Bouncy Castle's structures and signed
     * by the issuer's key with a GAMMA Signature (self-signed when the two keys are one pair).
     */
    public static X509Certificate issueCertificate(String subject, PublicKey subjectKey, String issuer, PrivateKey issuerKey,
            boolean rsa, BigInteger serial) throws Exception {
        // One algorithm identifier goes both into the TBS signature field and beside the
        // signature: the RSA identifier when rsa is true, otherwise the one used with ECGOST34310.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(
                new DERObjectIdentifier(rsa ? "1.2.840.113549.1.1.1" : "1.2.643.2.2.3"), new DERNull());
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new DERInteger(serial));
        generator.setSignature(algorithm);
        generator.setIssuer(new X509Name(issuer));
        generator.setSubject(new X509Name(subject));
        // Validity runs from one minute ago to 365 days on; 365L * 86400000L is 31,536,000,000 ms,
        // beyond int range, so the long suffixes keep it from overflowing.
        generator.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000L)));
        generator.setEndDate(new Time(new Date(System.currentTimeMillis() + 365L * 86400000L)));
        // The public key's own encoding is parsed into SubjectPublicKeyInfo as it stands.
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(subjectKey.getEncoded())));
        TBSCertificateStructure tbs = generator.generateTBSCertificate();

        Signature signature = Signature.getInstance(rsa ? "RSA" : "ECGOST34310", "GAMMA");
        signature.initSign(issuerKey);
        // The signature covers the DER encoding of the TBS structure; the certificate is the
        // sequence of TBS, algorithm and signature bit string, parsed by the GAMMA
        // CertificateFactory.
        signature.update(tbs.getDEREncoded());
        ASN1EncodableVector cert = new ASN1EncodableVector();
        cert.add(tbs);
        cert.add(algorithm);
        cert.add(new DERBitString(signature.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509", "GAMMA")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(cert).getDEREncoded()));
    }
}
