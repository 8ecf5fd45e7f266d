/*
 * Signs a short text with alice's GOST key through CMSSignedDataGenerator and checks what
 * Pkcs7Data reads from the result. That covers verification with and without a given certificate,
 * the embedded text, the digest attribute, the certificate store and the raw signature. Detached
 * messages are checked with their text as bytes, a string or a file. A message with one bad signer
 * among two must fail, and retrieveData must read both the DER message and the BER re-encoding
 * built by toBer.
 */
package kz.prilano.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.util.Collections;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROctetString;
import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.Csp;
import kz.prilano.jce.provider.GammaTechProvider;

public class Pkcs7DataTest {

    private static final byte[] TEXT = "signed text".getBytes();
    /**
     * The content type passed to the generator for every message in this class.
     */
    private static final String DATA = "1.2.840.113549.1.7.1";

    private static Csp.Party alice;

    @BeforeClass
    public static void start() throws Exception {
        alice = Csp.party("alice", "bin", false);
    }

    /**
     * One signer using GOST3411, with a certificate store holding alice's certificate put into the
     * message, which getCertStore returns below; attached decides whether the text is embedded or
     * left for the reader to supply.
     */
    private static byte[] sign(byte[] text, boolean attached) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSigner(alice.privateKey, alice.certificate, CMSSignedDataGenerator.DIGEST_GOST3411G);
        generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singleton(alice.certificate)), GammaTechProvider.PROVIDER_NAME));
        return generator.generate(DATA, new CMSProcessableByteArray(text), attached, GammaTechProvider.PROVIDER_NAME).getEncoded();
    }

    @Test
    public void attachedMessageVerifiesAndShowsItsParts() throws Exception {
        Pkcs7Data data = new Pkcs7Data(sign(TEXT, true));
        assertTrue(data.verify());
        assertTrue(data.verify(alice.certificate));
        assertArrayEquals(TEXT, data.getData());

        byte[] digest = MessageDigest.getInstance("GOST3411", GammaTechProvider.PROVIDER_NAME).digest(TEXT);
        // The attribute comes back DER-encoded, so it is compared with an octet string wrapping
        // the GOST3411 digest of TEXT rather than with the bare digest.
        assertArrayEquals(new DEROctetString(digest).getEncoded(), data.getAttributeByOid("1.2.840.113549.1.9.4"));
        assertEquals(2, data.getSignedAttributes().size());
        assertTrue(data.getCertStore().getCertificates(null).contains(alice.certificate));

        byte[] signedAttributes = data.getSignedAttributesInBytes();
        // 0x31 is the DER SET tag: the signed attributes are returned in the SET form that is
        // hashed and signed, so verifying those bytes directly with alice's public key must accept
        // getSignature.
        assertEquals(0x31, signedAttributes[0]);
        Signature verifier = Signature.getInstance("ECGOST34310", GammaTechProvider.PROVIDER_NAME);
        verifier.initVerify(alice.certificate.getPublicKey());
        verifier.update(signedAttributes);
        assertTrue(verifier.verify(data.getSignature()));
    }

    @Test
    public void detachedMessageVerifiesOnlyWithItsText() throws Exception {
        byte[] detached = sign(TEXT, false);
        assertTrue(new Pkcs7Data(detached, TEXT).verify());
        assertTrue(new Pkcs7Data(detached, new String(TEXT)).verify(alice.certificate));
        // Same signature, different text: the content digest no longer matches.
        assertFalse(new Pkcs7Data(detached, "other text").verify());

        // The same detached message and text are written under Csp.DIR to check the constructors
        // that take a message path with the text as a File, as bytes or as a string.
        File message = new File(Csp.DIR, "detached.p7s");
        File text = new File(Csp.DIR, "detached.txt");
        Files.write(message.toPath(), detached);
        Files.write(text.toPath(), TEXT);
        assertTrue(new Pkcs7Data(message.getPath(), text).verify());
        assertTrue(new Pkcs7Data(message.getPath(), TEXT).verify());
        assertFalse(new Pkcs7Data(message.getPath(), "other text").verify());
    }

    @Test
    public void aWrongSignatureAmongSeveralSignersFailsTheMessage() throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSigner(alice.privateKey, alice.certificate, CMSSignedDataGenerator.DIGEST_GOST3411G);
        // bob's key under alice's certificate: alice's public key does not verify this signature
        generator.addSigner(Csp.party("bob", "bin", false).privateKey, alice.certificate, CMSSignedDataGenerator.DIGEST_GOST3411G);
        generator.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singleton(alice.certificate)), GammaTechProvider.PROVIDER_NAME));
        byte[] message = generator.generate(DATA, new CMSProcessableByteArray(TEXT), true, GammaTechProvider.PROVIDER_NAME).getEncoded();
        // verify fails for the whole message even though the first signature on its own is good.
        assertFalse(new Pkcs7Data(message).verify());
    }

    @Test
    public void contentHashAlsoMatchesCp1251TextOfAUnicodeContent() throws Exception {
        String russian = "\u041f\u0440\u0438\u0432\u0435\u0442";
        // The signed content is UTF-16LE bytes, yet the Cp1251 bytes of the same string verify
        // too, while the string with one extra character does not.
        byte[] detached = sign(russian.getBytes("UTF-16LE"), false);
        assertTrue(new Pkcs7Data(detached, russian.getBytes("Cp1251")).verify());
        assertFalse(new Pkcs7Data(detached, "\u041f\u0440\u0438\u0432\u0435\u0442!".getBytes("Cp1251")).verify());
    }

    @Test
    public void retrieveDataReadsDerAndBerMessages() throws Exception {
        byte[] der = sign(TEXT, true);
        // An empty detached text is given and getData is read only after retrieveData has run, for
        // the DER message and its BER form alike.
        Pkcs7Data data = new Pkcs7Data(der, new byte[0]);
        data.retrieveData();
        assertArrayEquals(TEXT, data.getData());

        data = new Pkcs7Data(toBer(der), new byte[0]);
        data.retrieveData();
        assertArrayEquals(TEXT, data.getData());
    }

    /**
     * The same message with indefinite lengths and the content in chunks of four bytes.
     */
    private static byte[] toBer(byte[] der) throws Exception {
        // ContentInfo index 1 is an explicit tag around SignedData, whose index 2 is the
        // encapsulated content with the text in its [0] tag.
        ASN1Sequence contentInfo = (ASN1Sequence) ASN1Object.fromByteArray(der);
        ASN1Sequence signedData = (ASN1Sequence) ((ASN1TaggedObject) contentInfo.getObjectAt(1)).getObject();
        ASN1Sequence encapsulated = (ASN1Sequence) signedData.getObjectAt(2);
        byte[] text = ((DEROctetString) ((ASN1TaggedObject) encapsulated.getObjectAt(1)).getObject()).getOctets();
        Vector<DEROctetString> chunks = new Vector<DEROctetString>();
        // TEXT is 11 bytes, so it becomes chunks of 4, 4 and 3 bytes; Math.min cuts the last chunk
        // at text.length.
        for (int i = 0; i < text.length; i += 4) {
            chunks.add(new DEROctetString(java.util.Arrays.copyOfRange(text, i, Math.min(text.length, i + 4))));
        }
        ASN1EncodableVector content = new ASN1EncodableVector();
        content.add(encapsulated.getObjectAt(0));
        content.add(new BERTaggedObject(0, new BERConstructedOctetString(chunks)));
        ASN1EncodableVector signed = new ASN1EncodableVector();
        for (int i = 0; i < signedData.size(); i++) {
            // Every SignedData field but index 2 is kept as parsed, so certificates, digests and
            // signer infos are unchanged and only the content wrapper becomes BER.
            signed.add(i == 2 ? new BERSequence(content) : (DEREncodable) signedData.getObjectAt(i));
        }
        ASN1EncodableVector info = new ASN1EncodableVector();
        info.add(contentInfo.getObjectAt(0));
        info.add(new BERTaggedObject(0, new BERSequence(signed)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ASN1OutputStream writes the BER objects with indefinite lengths instead of re-encoding
        // them as DER.
        new ASN1OutputStream(out).writeObject(new BERSequence(info));
        return out.toByteArray();
    }
}
