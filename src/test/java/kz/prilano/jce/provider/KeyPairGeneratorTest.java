/*
 * Checks key pair generation through the GammaTech provider in three cases: a GOST key made for a
 * registered profile, an RSA key made at a container URL, and a generator that was never
 * initialized, which must be refused. Csp.start runs once before the tests. Each generation test
 * then checks three things: the container file on disk, the algorithm OID (GOST R 34.10-2001 or
 * rsaEncryption) in the public key's encoding, and that the pair signs and verifies.
 */
package kz.prilano.jce.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.Csp;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class KeyPairGeneratorTest {

    @BeforeClass
    public static void start() {
        Csp.start();
    }

    @Test
    public void ecgostKeyLandsInTheProfilesContainerAndSigns() throws Exception {
        Csp.profile("kpg_gost", "bin", Csp.PASSWORD);
        KeyPair keys = Csp.generate("ECGOST34310", "kpg_gost", Csp.PASSWORD, LibraryWrapper.DEFAULT_ALG_SIGN);

        assertTrue(new File(Csp.DIR, "kpg_gost.bin").isFile());
        assertEquals("1.2.643.2.2.19", algorithm(keys));
        assertSigns("ECGOST34310", keys);
    }

    @Test
    public void rsaKeyIsMadeInAContainerNamedByUrl() throws Exception {
        // A verify context is enough here because it only serves cpCreateUrl to build the URL
        // text. It is released before the URL is used for generation.
        Number h = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        String url = TumarCspFunctions.cpCreateUrl("kpg_rsa", "file", "kpg_rsa", Csp.PASSWORD, Csp.DIR.getPath(), "p12",
                LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN, h);
        TumarCspFunctions.cpReleaseContext(h, 0);
        KeyPair keys = Csp.generate("RSA", url, Csp.PASSWORD, 0x2400);

        // The expected file name joins the third and sixth URL arguments, kpg_rsa and p12, and
        // lies under Csp.DIR, the fifth argument.
        assertTrue(new File(Csp.DIR, "kpg_rsa.p12").isFile());
        assertEquals("1.2.840.113549.1.1.1", algorithm(keys));
        assertSigns("SHA1withRSA", keys);
    }

    @Test
    public void generatorWithoutProfileIsRefused() throws Exception {
        try {
            // No initialize call comes before generateKeyPair, so the provider has no profile or
            // container for the key and is expected to throw.
            KeyPairGenerator.getInstance("ECGOST34310", GammaTechProvider.PROVIDER_NAME).generateKeyPair();
            fail();
        } catch (CSPException e) {
            assertTrue(e.getMessage().startsWith("Key Pair Generator not initialized"));
        }
    }

    private static String algorithm(KeyPair keys) throws Exception {
        // Parses the public key's encoding as a SubjectPublicKeyInfo and returns its algorithm OID
        // in dotted form, which the tests compare as a string.
        return SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(keys.getPublic().getEncoded()))
                .getAlgorithmId().getObjectId().getId();
    }

    private static void assertSigns(String algorithm, KeyPair keys) throws Exception {
        // One Signature object signs three bytes and then, reinitialized for verifying, checks the
        // same three bytes against the public key.
        Signature signer = Signature.getInstance(algorithm, GammaTechProvider.PROVIDER_NAME);
        signer.initSign(keys.getPrivate());
        signer.update(new byte[] {1, 2, 3});
        byte[] signature = signer.sign();
        signer.initVerify(keys.getPublic());
        signer.update(new byte[] {1, 2, 3});
        assertTrue(signer.verify(signature));
    }
}
