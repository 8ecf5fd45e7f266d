/*
 * Signs a fixed message through the GammaTech provider's Signature algorithms, using a GOST party
 * and an RSA party made once by Csp.party. Each signature is verified both with the certificate's
 * public key and with the pair's own public key. Each case must also reject another message and a
 * signature with one flipped bit. A GOST signature must also verify when its bytes are given in
 * three other orders.
 */
package kz.prilano.jce.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.PublicKey;
import java.security.Signature;

import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.Csp;

public class SignatureTest {

    private static final byte[] MESSAGE = "message to sign".getBytes();

    private static Csp.Party gost;
    private static Csp.Party rsa;

    @BeforeClass
    public static void start() throws Exception {
        gost = Csp.party("alice", "bin", false);
        rsa = Csp.party("rsa", "bin", true);
    }

    private static byte[] sign(String algorithm, Csp.Party party) throws Exception {
        Signature signer = Signature.getInstance(algorithm, GammaTechProvider.PROVIDER_NAME);
        signer.initSign(party.privateKey);
        signer.update(MESSAGE);
        return signer.sign();
    }

    private static boolean verify(String algorithm, PublicKey key, byte[] message, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm, GammaTechProvider.PROVIDER_NAME);
        verifier.initVerify(key);
        verifier.update(message);
        return verifier.verify(signature);
    }

    @Test
    public void storeKeysSignAndPublicKeysVerify() throws Exception {
        // Each row pairs an algorithm name with the party whose private key signs under it.
        Object[][] cases = {
            {"GOST3411withECGOST34310", gost}, {"ECGOST34310", gost}, {"TUMARwithECGOST34310", gost},
            {"SHA1withRSA", rsa}, {"RSA", rsa}};
        for (Object[] c : cases) {
            String algorithm = (String) c[0];
            Csp.Party party = (Csp.Party) c[1];
            byte[] signature = sign(algorithm, party);
            assertTrue(algorithm, verify(algorithm, party.certificate.getPublicKey(), MESSAGE, signature));
            assertTrue(algorithm, verify(algorithm, party.keys.getPublic(), MESSAGE, signature));

            assertFalse(algorithm, verify(algorithm, party.keys.getPublic(), "another message".getBytes(), signature));
            // Flips the lowest bit of one byte; for a 64-byte signature that is byte 21. Each pass
            // of the loop signs afresh, so the change does not carry over to the next case.
            signature[signature.length / 3] ^= 1;
            assertFalse(algorithm, verify(algorithm, party.keys.getPublic(), MESSAGE, signature));
        }
        // A signature made over the TUMAR hash must not pass as one made over the GOST R 34.11
        // hash with the same key.
        assertFalse(verify("GOST3411withECGOST34310", gost.keys.getPublic(), MESSAGE, sign("TUMARwithECGOST34310", gost)));
    }

    @Test
    public void signatureVerifiesInTheOtherByteOrdersToo() throws Exception {
        byte[] signature = sign("ECGOST34310", gost);
        int half = signature.length / 2;
        byte[] reversed = new byte[signature.length];
        byte[] halvesReversed = new byte[signature.length];
        byte[] halvesSwapped = new byte[signature.length];
        for (int i = 0; i < signature.length; i++) {
            reversed[i] = signature[signature.length - 1 - i];
            // Worked with a 64-byte signature: half is 32, and reversed[0] is signature[63].
            // halvesReversed[0] is signature[31] and halvesReversed[32] is signature[63], so each
            // half is reversed in place. halvesSwapped[0] is signature[32].
            halvesReversed[i] = signature[i < half ? half - 1 - i : signature.length - 1 - (i - half)];
            halvesSwapped[i] = signature[(i + half) % signature.length];
        }
        for (byte[] order : new byte[][] {reversed, halvesReversed, halvesSwapped}) {
            assertTrue(verify("ECGOST34310", gost.keys.getPublic(), MESSAGE, order));
        }
    }
}
