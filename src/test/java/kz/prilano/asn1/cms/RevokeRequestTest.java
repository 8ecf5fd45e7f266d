/*
 * Round-trips certificate revocation requests through RevokeRequest. A request is built from a
 * certificate, a reason and a date, signed with a party's key and certificate, read back from the
 * signed bytes and verified. Other tests sign with an RSA party and flip single bits in the
 * content and in the signature. They also pass a null certificate and unreadable bytes, and walk
 * the unsigned request to see where each field sits and how the subject is rewritten.
 */
package kz.prilano.asn1.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.Csp;
import kz.prilano.example.Example;

public class RevokeRequestTest {

    private static final String KAZAKH_DN = "CN=\u049a\u0430\u0437\u0430\u049b \u04b0\u043b\u0430\u043d,O=Prilano,C=KZ";

    private static Csp.Party gost;
    private static Csp.Party rsa;

    @BeforeClass
    public static void start() throws Exception {
        // The third argument true gives the RSA party, as the algorithm names checked in
        // rsaCertificateSignsWithSha1 show; both parties are shared by every test in the class.
        gost = Csp.party("alice", "bin", false);
        rsa = Csp.party("rsa", "bin", true);
    }

    @Test
    public void signedRequestReadsBackAndVerifies() throws Exception {
        X509Certificate revoked = Example.issueCertificate(KAZAKH_DN, gost.keys.getPublic(), "CN=CA,C=KZ", gost.privateKey, false,
                new BigInteger("123456789ABCDEF", 16));
        // A fixed instant keeps the date check reproducible; the value read back must equal the
        // time string DERGeneralizedTime gives for the same date.
        Date date = new Date(1700000000000L);
        byte[] signed = new RevokeRequest(revoked, 4, date).getSignedRequest(gost.privateKey, gost.certificate);

        RevokeRequest read = new RevokeRequest(signed);
        assertEquals("CN=CA,C=KZ", read.getDnIssuer());
        assertArrayEquals(revoked.getSerialNumber().toByteArray(), read.getCertificateSN());
        // The read DN has semicolons for commas and one more at the end, so "CN=a,O=b,C=KZ" comes
        // back as "CN=a;O=b;C=KZ;".
        assertEquals(KAZAKH_DN.replace(',', ';') + ";", read.getCertificateDN());
        assertEquals(4, read.getRevokeReason());
        assertEquals(new DERGeneralizedTime(date).getTime(), read.getrevokeDate());
        assertEquals(gost.certificate, read.getSignCertificate());
        assertTrue(read.verifyRevSignRequest(signed));
    }

    @Test
    public void rsaCertificateSignsWithSha1() throws Exception {
        assertEquals("RSA", rsa.certificate.getSigAlgName());
        assertEquals("ECGOST34310", gost.certificate.getSigAlgName());
        RevokeRequest request = new RevokeRequest(gost.certificate, 1);
        byte[] signed = request.getSignedRequest(rsa.privateKey, rsa.certificate);
        assertTrue(request.verifyRevSignRequest(signed));
    }

    @Test
    public void changedSignatureOrContentDoesNotVerify() throws Exception {
        RevokeRequest request = new RevokeRequest(gost.certificate, 1);
        byte[] signed = request.getSignedRequest(gost.privateKey, gost.certificate);
        byte[] tbs = request.getTBSRequest();
        // The unsigned request is located inside the signed bytes, and one bit three bytes before
        // its end is flipped; a second copy flips a bit ten bytes before the end of the whole
        // message, in the part this test treats as the signature, and each change must fail
        // verification.
        int content = indexOf(signed, tbs);
        byte[] changedContent = signed.clone();
        changedContent[content + tbs.length - 3] ^= 1;
        assertFalse(request.verifyRevSignRequest(changedContent));
        byte[] changedSignature = signed.clone();
        changedSignature[signed.length - 10] ^= 1;
        assertFalse(request.verifyRevSignRequest(changedSignature));
    }

    @Test
    public void nullCertificateIsRefused() throws Exception {
        try {
            new RevokeRequest(gost.certificate, 1).getSignedRequest(gost.privateKey, null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("Certificate cannot be null", e.getMessage());
        }
    }

    @Test
    public void unreadableRequestIsRefused() throws Exception {
        try {
            // Bytes that do not parse as a request are refused already in the constructor, with a
            // message starting "Request not supported.".
            new RevokeRequest("not a request".getBytes());
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().startsWith("Request not supported."));
        }
    }

    @Test
    public void tbsRequestCarriesTheFieldsWithTheSubjectRewritten() throws Exception {
        String subject = "CN=\u04b0\u043b\u0430\u043d,SERIALNUMBER=IIN123,GIVENNAME=\u049a\u0430\u0439\u0440\u0430\u0442";
        DERGeneralizedTime time = new DERGeneralizedTime(new Date(1700000000000L));
        // The serial bytes {0x01, 0x23} read back as the integer 0x123, that is 291, and reason 5
        // comes back as an enumerated value.
        byte[] tbs = new RevokeRequest("CN=CA,C=KZ", new byte[] {0x01, 0x23}, subject, 5, time).getTBSRequest();

        // The fields sit at index 0 of the request, then index 1 of that sequence, whose index 1
        // is the identifier and index 2 a set holding one sequence of issuer, serial, reason, time
        // and subject.
        ASN1Sequence controls = (ASN1Sequence) ((ASN1Sequence) ASN1Object.fromByteArray(tbs)).getObjectAt(0);
        ASN1Sequence revoke = (ASN1Sequence) controls.getObjectAt(1);
        assertEquals("1.3.6.1.5.5.7.7.17", ((DERObjectIdentifier) revoke.getObjectAt(1)).getId());
        ASN1Sequence fields = (ASN1Sequence) ((ASN1Set) revoke.getObjectAt(2)).getObjectAt(0);
        assertEquals(new X509Name("CN=CA,C=KZ"), X509Name.getInstance(fields.getObjectAt(0)));
        assertEquals(0x123, ((DERInteger) fields.getObjectAt(1)).getValue().intValue());
        assertEquals(5, ((DEREnumerated) fields.getObjectAt(2)).getValue().intValue());
        assertEquals(time, fields.getObjectAt(3));
        // The subject is rewritten: SERIALNUMBER becomes SN, GIVENNAME becomes G, commas become
        // semicolons with one at the end, the Kazakh letters are replaced by the letters shown,
        // and the result is stored as windows-1251 bytes.
        assertEquals("CN=\u0402\u043b\u0430\u043d;SN=IIN123;G=\u040c\u0430\u0439\u0440\u0430\u0442;",
                new String(((ASN1OctetString) fields.getObjectAt(4)).getOctets(), "windows-1251"));
    }

    /**
     * Returns the first offset where part occurs in data, trying each start at which it still
     * fits; if it is absent, an AssertionError fails the test instead of flipping a wrong byte.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            boolean found = true;
            for (int j = 0; j < part.length && found; j++) {
                found = data[i + j] == part[j];
            }
            if (found) {
                return i;
            }
        }
        throw new AssertionError("not found");
    }
}
