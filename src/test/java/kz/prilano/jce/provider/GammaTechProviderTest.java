/*
 * Starts the CSP once and checks the GAMMA provider against it. The checks cover the library's
 * bitness, the algorithm tables in GammaTechProvider.algUtil and the services the provider
 * registers. Digests computed in the CSP are checked for a known SHA1 value, output length,
 * repeatability and sensitivity to input. A failed hash must throw, and a clone must leave the
 * original's state alone.
 */
package kz.prilano.jce.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.Csp;
import kz.prilano.core.UtilCM;
import kz.prilano.crypto.digests.GammaGost3411Digest;
import kz.prilano.tumarcsp.AlgParamUtil;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class GammaTechProviderTest {

    @BeforeClass
    public static void start() {
        Csp.start();
    }

    @Test
    public void providerLoadsTheCspReadsItsTablesAndRegistersItsServices() {
        // The tests expect the 64-bit build of the CSP library.
        assertEquals(64, TumarCspFunctions.getLibraryBit());
        AlgParamUtil tables = GammaTechProvider.algUtil;
        assertFalse(tables.alg.isEmpty() || tables.algName.isEmpty() || tables.algKey.isEmpty() || tables.algKeyName.isEmpty());
        // The name GOST3411 resolves through algName to a key whose entry in alg is 32797.
        assertEquals(Integer.valueOf(32797), tables.alg.get(tables.algName.get("GOST3411")));
        assertEquals("1.2.643.2.2.19", tables.getOID(LibraryWrapper.DEFAULT_ALG_SIGN));
        // getOID maps an algorithm number to its identifier; 0x2400 gives the same identifier
        // Example.issueCertificate uses when rsa is true.
        assertEquals("1.2.840.113549.1.1.1", tables.getOID(0x2400));

        Provider gamma = Security.getProvider(GammaTechProvider.PROVIDER_NAME);
        // The first column is the service type and the rest are algorithm names; each pair must be
        // registered, and a missing one is reported as type.name.
        String[][] services = {
            {"MessageDigest", "GOST3411", "SHA1", "TUMAR"},
            {"Signature", "GOST3411withECGOST34310", "ECGOST34310", "TUMARwithECGOST34310", "SHA1withRSA", "RSA"},
            {"KeyPairGenerator", "ECGOST34310", "RSA"},
            {"KeyStore", "PROFILE", "BINPATH", "BINPATHNP", "BINBODY", "BINBODYNP", "PKCS12", "PKCS12NP", "PKCS12BODY",
                "PKCS12BODYNP", "PROFILES"},
            {"CertificateFactory", "X.509"}, {"CertStore", "Collection"}};
        for (String[] type : services) {
            for (int i = 1; i < type.length; i++) {
                assertNotNull(type[0] + "." + type[i], gamma.getService(type[0], type[i]));
            }
        }
    }

    @Test
    public void digestsHashInTheCsp() throws Exception {
        byte[] abc = "abc".getBytes("ASCII");
        // The known SHA-1 value for "abc".
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", UtilCM.array2hex(digest("SHA1", abc)));
        assertEquals(32, digest("GOST3411", abc).length);
        assertEquals(32, digest("TUMAR", abc).length);
        for (String name : new String[] {"GOST3411", "TUMAR"}) {
            // Each hash must be repeatable and must change when one byte of input changes.
            assertArrayEquals(digest(name, abc), digest(name, abc));
            assertFalse(Arrays.equals(digest(name, abc), digest(name, "abd".getBytes("ASCII"))));
        }
        assertFalse(Arrays.equals(digest("GOST3411", abc), digest("TUMAR", abc)));

        // a hash the CSP could not make refuses the data rather than leaving it out of the digest
        try {
            new GammaGost3411Digest(1).update(abc, 0, abc.length);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Hash not create", e.getMessage());
        }
    }

    @Test
    public void aCloneGoesOnWithoutTouchingTheOriginal() throws Exception {
        for (String name : new String[] {"GOST3411", "SHA1", "TUMAR"}) {
            MessageDigest digest = MessageDigest.getInstance(name, GammaTechProvider.PROVIDER_NAME);
            digest.update("abc".getBytes("ASCII"));
            // The clone takes "xyz" while the original must still finish with the digest of "abc"
            // alone.
            MessageDigest clone = (MessageDigest) digest.clone();
            clone.update("xyz".getBytes("ASCII"));
            assertArrayEquals(name, digest(name, "abc".getBytes("ASCII")), digest.digest());
        }
    }

    /**
     * A fresh instance per call, so no state carries over between digests.
     */
    private static byte[] digest(String name, byte[] data) throws Exception {
        return MessageDigest.getInstance(name, GammaTechProvider.PROVIDER_NAME).digest(data);
    }
}
