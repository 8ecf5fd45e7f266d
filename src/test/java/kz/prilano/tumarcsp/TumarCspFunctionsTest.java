/*
 * Calls TumarCspFunctions directly, one native operation at a time. It covers random bytes and the
 * creation, copying and values of hashes. It also covers session keys that are derived,
 * duplicated, and wrapped for another party and unwrapped, as well as size queries that must match
 * their data calls and the deletion of a container. Contexts come either from a verify context or
 * from ProfileLoader on the parties alice and bob, which are made once before the tests. Each test
 * releases the contexts it opens, except the deletion test, whose acquire call returns 0.
 */
package kz.prilano.tumarcsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.Csp;
import kz.prilano.core.UtilCM;

/**
 * The low-level calls that no class of the library makes.
 */
public class TumarCspFunctionsTest {

    private static final int CALG_GOST28147 = 26655;
    private static final byte[] DATA = "low-level data".getBytes();

    private static Csp.Party alice;
    private static Csp.Party bob;

    @BeforeClass
    public static void start() throws Exception {
        alice = Csp.party("alice", "bin", false);
        bob = Csp.party("bob", "bin", false);
    }

    /**
     * Opens the party's profile with the shared test password and returns the provider handle,
     * which the caller must release.
     */
    private static Number open(Csp.Party party) {
        return new ProfileLoader().loadProfile(party.profile, Csp.PASSWORD, null, 0).getHandleProv();
    }

    private static Number hash(Number h, byte[] data) {
        // Creates a hash with the algorithm id 32797 and feeds it the data in one call. The hash
        // stays open, so callers can still read its value, copy it or derive a key from it.
        Number hHash = TumarCspFunctions.cpCreateHash(h, 32797, 0, 0);
        TumarCspFunctions.cpHashData(h, hHash, data, data.length, 0);
        return hHash;
    }

    private static byte[] decrypt(Number h, Number hKey, byte[] data) {
        byte[] plain = TumarCspFunctions.cpDecrypt(h, hKey, 0, 1, 0, data, data.length);
        // The decrypted output is taken to end with two bytes beyond the plaintext. They are cut
        // off before comparing with the original data.
        return Arrays.copyOf(plain, plain.length - 2);
    }

    @Test
    public void randomDerivedDuplicatedKeysAndHashes() {
        Number h = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        assertEquals(16, TumarCspFunctions.cpGenRandom(h, 16).length);
        // Two separate 16-byte draws are expected to differ.
        assertFalse(Arrays.equals(TumarCspFunctions.cpGenRandom(h, 16), TumarCspFunctions.cpGenRandom(h, 16)));

        Number hHash = hash(h, DATA);
        Number copy = TumarCspFunctions.cpDuplicateHash(h, hHash, 0);
        byte[] value = TumarCspFunctions.cpGetHashParamData(h, hHash, LibraryWrapper.HP_HASHVAL, 0);
        // The duplicate must hold the same value as the original hash. The size query must give
        // the length of that value.
        assertArrayEquals(value, TumarCspFunctions.cpGetHashParamData(h, copy, LibraryWrapper.HP_HASHVAL, 0));
        assertEquals(value.length, TumarCspFunctions.cpGetHashParamSize(h, hHash, LibraryWrapper.HP_HASHVAL, 0));

        // Keys derived from two separate hashes of the same data must be equal: a ciphertext made
        // with the first decrypts with the second and with the duplicate of the first.
        Number key = TumarCspFunctions.cpDeriveKey(h, CALG_GOST28147, hash(h, DATA), 0);
        Number sameKey = TumarCspFunctions.cpDeriveKey(h, CALG_GOST28147, hash(h, DATA), 0);
        Number duplicate = TumarCspFunctions.cpDuplicateKey(h, key, 0);
        byte[] cipher = TumarCspFunctions.cpEncrypt(h, key, 0, 1, 0, DATA, DATA.length, DATA.length);
        assertArrayEquals(DATA, decrypt(h, duplicate, cipher));
        assertArrayEquals(DATA, decrypt(h, sameKey, cipher));

        Number keyHash = hash(h, new byte[0]);
        // The value of a fresh hash over no data is the reference. Hashing the session key into
        // keyHash, which also starts empty, must move its value off that reference.
        byte[] empty = TumarCspFunctions.cpGetHashParamData(h, hash(h, new byte[0]), LibraryWrapper.HP_HASHVAL, 0);
        TumarCspFunctions.cpHashSessionKey(h, keyHash, key, 0);
        assertFalse(Arrays.equals(empty, TumarCspFunctions.cpGetHashParamData(h, keyHash, LibraryWrapper.HP_HASHVAL, 0)));
        TumarCspFunctions.cpReleaseContext(h, 0);
    }

    @Test
    public void sessionKeyTravelsWithThePublicKeysAsBytes() {
        Number hAlice = open(alice);
        Number hBob = open(bob);
        Number session = TumarCspFunctions.cpGenKey(hAlice, CALG_GOST28147, 1);
        // Alice wraps the session key for bob's encoded public key, and bob unwraps it with
        // alice's encoded public key. What alice then encrypts with the original key must decrypt
        // under bob's imported copy.
        byte[] blob = TumarCspFunctions.cpExportKeyData(hAlice, session, bob.certificate.getPublicKey().getEncoded(), 1, 0);
        Number imported = TumarCspFunctions.cpImportKey(hBob, blob, blob.length, alice.certificate.getPublicKey().getEncoded(), 0);

        byte[] cipher = TumarCspFunctions.cpEncrypt(hAlice, session, 0, 1, 0, DATA, DATA.length, DATA.length);
        assertArrayEquals(DATA, decrypt(hBob, imported, cipher));
        TumarCspFunctions.cpReleaseContext(hAlice, 0);
        TumarCspFunctions.cpReleaseContext(hBob, 0);
    }

    @Test
    public void sizeQueriesGiveTheSizesOfTheResults() throws Exception {
        Number h = open(alice);
        Number hKey = TumarCspFunctions.cpGetUserKey(h, LibraryWrapper.AT_SIGNATURE);
        assertEquals(alice.certificate.getEncoded().length,
                TumarCspFunctions.cpGetKeyParamSize(h, hKey, LibraryWrapper.KP_CERTIFICATE, 0));
        // Each size query must equal the length that the matching data call returns for the same
        // key, parameter or hash.
        assertEquals(TumarCspFunctions.cpExportKeyData(h, hKey, 0, LibraryWrapper.PUBLICKEYBLOB, 0).length,
                TumarCspFunctions.cpExportKeySize(h, hKey, 0, LibraryWrapper.PUBLICKEYBLOB, 0));
        assertEquals(TumarCspFunctions.cpGetProvParamByte(h, LibraryWrapper.PP_CONTAINER, 0, 0).length,
                TumarCspFunctions.cpGetProvParamSize(h, LibraryWrapper.PP_CONTAINER, 0));
        Number hHash = hash(h, DATA);
        // The hash value is replaced with 32 zero bytes before signing, so both signing calls
        // cover that value rather than the digest of DATA.
        TumarCspFunctions.cpSetHashParam(h, hHash, LibraryWrapper.HP_HASHVAL, new byte[32], 0);
        assertEquals(TumarCspFunctions.cpSignHashData(h, hHash, LibraryWrapper.AT_SIGNATURE, null, 0).length,
                TumarCspFunctions.cpSignHashSize(h, hHash, LibraryWrapper.AT_SIGNATURE, null, 0));
        TumarCspFunctions.cpDestroyKey(h, hKey);
        TumarCspFunctions.cpReleaseContext(h, 0);
        // The build text is only required to be non-empty.
        assertTrue(TumarCspFunctions.cpGetTumarCspBuild().length > 0);
    }

    @Test
    public void deleteKeySetRemovesTheContainer() throws Exception {
        Csp.profile("doomed", "bin", Csp.PASSWORD);
        Csp.generate("ECGOST34310", "doomed", Csp.PASSWORD, LibraryWrapper.DEFAULT_ALG_SIGN);
        File container = new File(Csp.DIR, "doomed.bin");
        assertTrue(container.isFile());
        // Acquiring with CRYPT_DELETEKEYSET must delete the container file and return a zero
        // handle, so there is no context to release afterwards.
        Number h = TumarCspFunctions.cpAcquireContext(UtilCM.getUrl("doomed", Csp.PASSWORD, 0), LibraryWrapper.CRYPT_DELETEKEYSET,
                LibraryWrapper.PV_TABLE);
        assertEquals(0, h.longValue());
        assertFalse(container.exists());
    }
}
