/*
 * Checks the provider's KeyStore types against containers made by Csp. It covers loading by
 * profile name, by file path or by file body, and the failure on a wrong password. It also covers
 * the PROFILES store that spans every profile, and how a certificate installed through the store
 * becomes the alias. The parties keys1 (bin) and keys2 (p12) are made once before the tests and
 * shared by them; each entry is expected under the hex serial number of its certificate. The alias
 * helper requires a store with exactly one alias.
 */
package kz.prilano.jce.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kz.prilano.Csp;
import kz.prilano.example.Example;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileLoader;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class KeyStoreTest {

    private static Csp.Party bin;
    private static Csp.Party p12;

    @BeforeClass
    public static void start() throws Exception {
        bin = Csp.party("keys1", "bin", false);
        p12 = Csp.party("keys2", "p12", false);
    }

    @Test
    public void installedCertificateListsTheKeyByItsSerialNumber() throws Exception {
        Csp.profile("store_ca", "bin", Csp.PASSWORD);
        KeyPair keys = Csp.generate("ECGOST34310", "store_ca", Csp.PASSWORD, LibraryWrapper.DEFAULT_ALG_SIGN);
        // A self-signed certificate with serial number 10, which the store is expected to list as
        // the alias 0A once it is installed.
        X509Certificate cert = Example.issueCertificate("CN=store_ca", keys.getPublic(), "CN=store_ca", keys.getPrivate(), false, BigInteger.TEN);
        KeyStore store = Csp.load("PROFILE", "store_ca".getBytes(), Csp.PASSWORD);
        // Before any certificate is installed, the container already shows its one key, but with
        // no certificate under its alias.
        assertEquals(1, store.size());
        assertNull(store.getCertificate(alias(store)));

        // The alias is null: the store is expected to find the matching key from the certificate
        // itself.
        store.setCertificateEntry(null, cert);
        // the CA's certificate goes on the key with KP_CERTIFICATE_CA
        Number h = new ProfileLoader().loadProfile("store_ca", Csp.PASSWORD, null, 0).getHandleProv();
        Number hKey = TumarCspFunctions.cpGetUserKey(h, LibraryWrapper.AT_SIGNATURE);
        // The keys1 party's certificate serves as the CA certificate here. The chain check below
        // only expects it as the second element.
        TumarCspFunctions.cpSetKeyParam(h, hKey, LibraryWrapper.KP_CERTIFICATE_CA, bin.certificate.getEncoded(), 0);
        TumarCspFunctions.cpReleaseContext(h, 0);

        // The reload passes an empty password and is still expected to open the profile.
        store = Csp.load("PROFILE", "store_ca".getBytes(), "");
        // Serial 10 is the single byte 0x0A, written as the two hex digits 0A. The lowercase
        // lookup 0a that follows must find the same entry.
        assertEquals("0A", alias(store));
        assertEquals(cert, store.getCertificate("0a"));
        Certificate[] chain = store.getCertificateChain("0A");
        assertEquals(cert, chain[0]);
        assertEquals(bin.certificate, chain[1]);
        assertTrue(store.getKey("0A", null) instanceof JCEECPrivateKey);
        // The creation date must lie within 600000 ms, ten minutes, of now in either direction,
        // since the key was generated moments before.
        assertTrue(Math.abs(store.getCreationDate("0A").getTime() - System.currentTimeMillis()) < 600000L);
    }

    @Test
    public void everyKeyStoreOfOneContainerLoadsIt() throws Exception {
        File binFile = new File(Csp.DIR, "keys1.bin");
        File p12File = new File(Csp.DIR, "keys2.p12");
        // Each row gives three things: a KeyStore type, the bytes handed to load (a profile name,
        // a file path or the file's contents), and the party whose key the load must yield. The
        // path and body types come in pairs with and without an NP suffix. All nine must give the
        // same single entry.
        Object[][] loads = {
            {"PROFILE", "keys1".getBytes(), bin},
            {"BINPATH", binFile.getPath().getBytes(), bin},
            {"BINPATHNP", binFile.getPath().getBytes(), bin},
            {"PKCS12", p12File.getPath().getBytes(), p12},
            {"PKCS12NP", p12File.getPath().getBytes(), p12},
            {"BINBODY", Files.readAllBytes(binFile.toPath()), bin},
            {"BINBODYNP", Files.readAllBytes(binFile.toPath()), bin},
            {"PKCS12BODY", Files.readAllBytes(p12File.toPath()), p12},
            {"PKCS12BODYNP", Files.readAllBytes(p12File.toPath()), p12}};
        for (Object[] load : loads) {
            Csp.Party party = (Csp.Party) load[2];
            KeyStore store = Csp.load((String) load[0], (byte[]) load[1], Csp.PASSWORD);
            // The type name leads each message, so a failure shows which load broke.
            assertEquals(load[0] + " size", 1, store.size());
            assertEquals(load[0] + " alias", party.alias, alias(store));
            assertEquals(load[0] + " certificate", party.certificate, store.getCertificate(party.alias));
            assertEquals(party.certificate, store.getCertificateChain(party.alias)[0]);
            assertTrue(store.getKey(party.alias, null) instanceof JCEECPrivateKey);
        }
    }

    @Test
    public void wrongPasswordFailsTheLoad() throws Exception {
        for (String type : new String[] {"PROFILE", "BINPATH"}) {
            // PROFILE gets the profile name and BINPATH gets the path of keys1.bin. Both must fail
            // on the wrong password with a CSPException carrying the asserted code.
            byte[] stream = type.equals("PROFILE") ? "keys1".getBytes() : new File(Csp.DIR, "keys1.bin").getPath().getBytes();
            try {
                Csp.load(type, stream, "wrong-password");
                fail(type);
            } catch (CSPException e) {
                assertEquals(0x8010006B, e.errorRes.getError()); // SCARD_W_WRONG_CHV
            }
        }
    }

    @Test
    public void profilesStoreListsTheKeysWithCertificatesOfEveryProfile() throws Exception {
        KeyStore store = KeyStore.getInstance("PROFILES", GammaTechProvider.PROVIDER_NAME);
        // The PROFILES store takes neither a stream nor a password; it is expected to gather the
        // keys of every registered profile itself.
        store.load(null, null);
        List<String> aliases = new ArrayList<String>();
        for (Enumeration<String> e = store.aliases(); e.hasMoreElements();) {
            aliases.add(e.nextElement());
        }
        // Other tests register further profiles, so the store may list more keys. Only the
        // presence of the two parties' aliases is required.
        assertTrue(aliases.contains(bin.alias) && aliases.contains(p12.alias));

        assertEquals(p12.certificate, store.getCertificate(p12.alias));
        assertEquals(p12.certificate, store.getCertificateChain(p12.alias)[0]);
        assertTrue(store.getKey(p12.alias, null) instanceof JCEECPrivateKey);

        // An alias that matches no key must give null from all three lookups rather than an
        // exception.
        assertNull(store.getCertificate("ABCDEF"));
        assertNull(store.getCertificateChain("ABCDEF"));
        assertNull(store.getKey("ABCDEF", null));
    }

    @Test
    public void storesLoadedFromBytesKeepTheirOwnContainers() throws Exception {
        byte[] p12Bytes = Files.readAllBytes(new File(Csp.DIR, "keys2.p12").toPath());
        byte[] binBytes = Files.readAllBytes(new File(Csp.DIR, "keys1.bin").toPath());
        for (String type : new String[] {"BINBODY", "BINBODYNP", "PKCS12BODY", "PKCS12BODYNP"}) {
            // For each body type, the keys2 body is loaded first and the keys1 body second. The
            // key taken from the first store must still sign as the keys2 key, which its
            // certificate verifies. So a later load must not take over the container of an earlier
            // store.
            KeyStore first = Csp.load(type, p12Bytes, Csp.PASSWORD);
            Csp.load(type, binBytes, Csp.PASSWORD);
            Signature signature = Signature.getInstance("ECGOST34310", GammaTechProvider.PROVIDER_NAME);
            signature.initSign((PrivateKey) first.getKey(p12.alias, null));
            signature.update(p12Bytes);
            byte[] signed = signature.sign();
            signature.initVerify(p12.certificate);
            signature.update(p12Bytes);
            assertTrue(type, signature.verify(signed));
        }
    }

    private static String alias(KeyStore store) throws Exception {
        // An empty store makes nextElement throw NoSuchElementException, and a second alias fails
        // the assertion, so the helper returns only a store's sole alias.
        Enumeration<String> aliases = store.aliases();
        String alias = aliases.nextElement();
        assertTrue(!aliases.hasMoreElements());
        return alias;
    }
}
