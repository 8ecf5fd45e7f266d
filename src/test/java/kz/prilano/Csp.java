package kz.prilano;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import kz.prilano.core.UtilCM;
import kz.prilano.example.Example;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.JDKKeyPairGenerator;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Test support: starts GAMMA over the cptumar stand-in and makes file containers, keys and
 * certificates under target/, as a caller of the library would.
 */
public final class Csp {

    /**
     * The one password of every test profile, container and key.
     */
    public static final String PASSWORD = "secret123";
    /** Where the tests' containers live; the stand-in keeps its profiles in target/cptumar. */
    public static final File DIR = new File("target/containers").getAbsoluteFile();

    private static final Map<String, Party> parties = new HashMap<String, Party>();

    static {
        // Containers and profiles from earlier runs are removed before the provider loads, so each
        // run starts empty.
        delete(DIR);
        // The cptumar.dir system property must be set; new File(null) throws NullPointerException.
        delete(new File(System.getProperty("cptumar.dir")));
        DIR.mkdirs();
        // Registering at class initialization makes GAMMA available to any test that touches Csp.
        Security.addProvider(new GammaTechProvider());
    }

    private Csp() {
    }

    public static void start() {
        // the static initializer does the work, once
    }

    private static void delete(File file) {
        // listFiles returns null for plain files and missing paths, so both go straight to delete.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /**
     * Registers a profile of device "file" whose container is DIR/name.type.
     */
    public static String profile(String name, String type, String password) {
        // The profile is created in a verify-only context, which is released even when creation
        // fails.
        Number h = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        try {
            return TumarCspFunctions.cpCreateProfile(name, "file", name, password, DIR.getPath(), type,
                    LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN, h);
        } finally {
            TumarCspFunctions.cpReleaseContext(h, 0);
        }
    }

    /**
     * Generates an ECGOST34310 (GOST algorithm id) or RSA key pair in the profile's container.
     */
    public static KeyPair generate(String algorithm, String profile, String password, int algId) throws Exception {
        java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance(algorithm, GammaTechProvider.PROVIDER_NAME);
        // setProfName isn't part of KeyPairGenerator, so the generator is cast to the provider's
        // own class.
        if (generator instanceof JDKKeyPairGenerator.RSA) {
            ((JDKKeyPairGenerator.RSA) generator).setProfName(profile, password);
        } else {
            ((JDKKeyPairGenerator.ECGOST34310) generator).setProfName(profile, password);
        }
        generator.initialize(algId);
        return generator.generateKeyPair();
    }

    public static KeyStore load(String type, byte[] stream, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(type, GammaTechProvider.PROVIDER_NAME);
        store.load(new ByteArrayInputStream(stream), password == null ? null : password.toCharArray());
        return store;
    }

    /**
     * A key in its own container (DIR/name.type) with a self-signed certificate installed on it through KeyStore
     * PROFILE; made once per name.
     */
    public static synchronized Party party(String name, String type, boolean rsa) throws Exception {
        Party party = parties.get(name);
        if (party == null) {
            party = new Party();
            party.profile = profile(name, type, PASSWORD);
            party.keys = rsa ? generate("RSA", name, PASSWORD, 0x2400)
                    : generate("ECGOST34310", name, PASSWORD, LibraryWrapper.DEFAULT_ALG_SIGN);
            String dn = "CN=" + name + ",O=Prilano,C=KZ";
            party.certificate = Example.issueCertificate(dn, party.keys.getPublic(), dn, party.keys.getPrivate(), rsa,
                    BigInteger.valueOf(System.nanoTime() & 0xFFFFFFFFFFFFL));
            // The profile name, as Cp1251 bytes, is the PROFILE store's input.
            KeyStore store = load("PROFILE", name.getBytes("Cp1251"), PASSWORD);
            store.setCertificateEntry(null, party.certificate);
            // Reloaded so that the store, and the key taken from it, see the installed
            // certificate.
            party.store = load("PROFILE", name.getBytes("Cp1251"), PASSWORD);
            // Aliases are serial numbers in hex, so the certificate's serial selects its key.
            party.alias = UtilCM.array2hex(party.certificate.getSerialNumber().toByteArray());
            party.privateKey = (PrivateKey) party.store.getKey(party.alias, PASSWORD.toCharArray());
            parties.put(name, party);
        }
        return party;
    }

    public static final class Party {
        public String profile;
        public KeyPair keys;
        public X509Certificate certificate;
        /** The PROFILE store loaded after the certificate was installed. */
        public KeyStore store;
        public String alias;
        public PrivateKey privateKey;
    }
}
