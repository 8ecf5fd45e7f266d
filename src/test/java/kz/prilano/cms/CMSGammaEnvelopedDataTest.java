/*
 * Envelopes one text from a GOST sender to one or two recipients through CMSGammaEnvelopedData and
 * reads it back. Each recipient's store must decrypt the same bytes, and a store holding no
 * recipient's key is refused. A certificate that names one recipient but carries another's public
 * key gives an envelope the named recipient cannot open.
 */
package kz.prilano.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.Csp;
import kz.prilano.example.Example;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.jce.provider.JCEECPrivateKey;

public class CMSGammaEnvelopedDataTest {

    private static final byte[] DATA = "enveloped for two".getBytes();

    private static Csp.Party sender;
    private static Csp.Party first;
    private static Csp.Party second;

    @BeforeClass
    public static void start() throws Exception {
        sender = Csp.party("alice", "bin", false);
        first = Csp.party("bob", "bin", false);
        // carol's container is a p12 file and is opened with a null password below, while the bin
        // containers take Csp.PASSWORD.
        second = Csp.party("carol", "p12", false);
    }

    /**
     * Encrypts DATA with the sender's private key and adds a key recipient for each certificate in
     * the order given. It then adds one unprotected attribute of the test's own and wraps the
     * result in a ContentInfo of type envelopedData, built with the sender's certificate.
     */
    private static byte[] envelope(X509Certificate... recipients) throws Exception {
        CMSGammaEnvelopedData envelope = new CMSGammaEnvelopedData();
        envelope.cryptText(DATA, (JCEECPrivateKey) sender.privateKey);
        for (X509Certificate recipient : recipients) {
            envelope.addKeyRecipient(recipient);
        }
        envelope.addUnprotectedAttrs(new Attribute(new DERObjectIdentifier("1.2.3.4"), new DERSet(new DERPrintableString("note"))));
        return new ContentInfo(CMSObjectIdentifiers.envelopedData, envelope.generateEnvelopedData(sender.certificate)).getEncoded();
    }

    @Test
    public void everyRecipientDecryptsTheData() throws Exception {
        byte[] enveloped = envelope(first.certificate, second.certificate);

        CMSGammaEnvelopedData read = new CMSGammaEnvelopedData(enveloped);
        assertEquals(sender.certificate, read.getSenderCert());
        List<String> attributes = new ArrayList<String>();
        for (int i = 0; i < read.getUnAttr().size(); i++) {
            attributes.add(Attribute.getInstance(read.getUnAttr().get(i).getDERObject()).getAttrType().getId());
        }
        Collections.sort(attributes);
        // Besides the test's own attribute the read envelope carries three more, one type of them
        // twice; sorting the identifiers makes the check independent of their order.
        assertEquals(Arrays.asList("1.2.3.4", "1.3.6.1.4.1.6801.2.8", "1.3.6.1.4.1.6801.2.9", "1.3.6.1.4.1.6801.2.9"), attributes);

        assertArrayEquals(DATA, read.decryptText(first.store, Csp.PASSWORD));
        assertArrayEquals(DATA, new CMSGammaEnvelopedData(enveloped).decryptText(second.store, null));
    }

    @Test
    public void storeWithoutARecipientsKeyIsRefused() throws Exception {
        try {
            // With bob as the only recipient, carol's store has no matching private key and
            // decryptText throws IllegalArgumentException.
            new CMSGammaEnvelopedData(envelope(first.certificate)).decryptText(second.store, Csp.PASSWORD);
            fail();
        } catch (IllegalArgumentException e) {
            // no private key for any recipient
        }
    }

    @Test
    public void recipientWhoseSessionKeyWasWrappedForAnotherKeyGetsNoData() throws Exception {
        // names the first recipient, but carries the second one's public key
        X509Certificate misdirected = Example.issueCertificate(first.certificate.getSubjectDN().getName(), second.keys.getPublic(),
                first.certificate.getIssuerDN().getName(), first.privateKey, false, first.certificate.getSerialNumber());
        // The certificate is signed with bob's key and reuses his subject, issuer and serial, so
        // the failure comes as CSPException rather than the IllegalArgumentException raised when
        // no recipient's key is found.
        try {
            new CMSGammaEnvelopedData(envelope(misdirected)).decryptText(first.store, Csp.PASSWORD);
            fail();
        } catch (CSPException e) {
            // the session key does not unwrap
        }
    }
}
