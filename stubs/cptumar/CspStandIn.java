/*
 * Stand-in for the native CSP library cptumar, used by the tests and the example in place of the
 * real library, which can't be had here. libcptumar.so, built from cptumar.c beside this file,
 * hands every native call of kz.prilano.tumarcsp.LibraryWrapper (long-handle overloads) to the
 * static method of the same name in this class.
 *
 * What it keeps:
 * - profiles: one file per profile in the folder named by the system property cptumar.dir
 *   (default ${user.home}/.cptumar), holding the profile's URL;
 * - containers of device "file": the file <path>/<user>.<type> (bin and p12 alike) in this
 *   stand-in's own format, holding the container's password and its keys (private key, public
 *   key, algorithm id, serial number, creation time, state, certificate, CA certificate);
 * - contexts, keys and hashes: in memory, under non-zero long handles.
 * Passwords and private keys are kept in clear: this is a stand-in for tests, not a secure CSP.
 *
 * Crypto is Bouncy Castle 1.46's lightweight API: GOST R 34.10-2001 on the CryptoPro-A curve,
 * GOST R 34.11-94, SHA-1, GOST 28147-89 and RSA (1024 bits, PKCS#1 v1.5 signatures).
 */
package cptumar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.digests.GOST3411Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.GOST28147Engine;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.macs.GOST28147Mac;
import org.bouncycastle.crypto.modes.GOFBBlockCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.math.ec.ECPoint;

public final class CspStandIn {

    // Last-error codes (CryptoAPI and smart card).
    static final int ERROR_NO_MORE_ITEMS = 0x103;
    static final int NTE_BAD_UID = 0x80090001;       // unknown handle
    static final int NTE_BAD_KEY = 0x80090003;       // key of the wrong kind for the call
    static final int NTE_BAD_DATA = 0x80090005;
    static final int NTE_BAD_SIGNATURE = 0x80090006;
    static final int NTE_BAD_ALGID = 0x80090008;
    static final int NTE_BAD_TYPE = 0x8009000A;      // unknown parameter, field, blob type or mode
    static final int NTE_NO_KEY = 0x8009000D;
    static final int NTE_NOT_FOUND = 0x80090011;     // no certificate on the key
    static final int NTE_BAD_KEYSET = 0x80090016;    // no such container or profile
    static final int NTE_FAIL = 0x80090020;          // anything unexpected
    static final int SCARD_E_NO_SMARTCARD = 0x8010000C;
    static final int SCARD_W_WRONG_CHV = 0x8010006B;

    // Numbers of LibraryWrapper that this class answers to.
    static final int CRYPT_FIRST = 1, CRYPT_NEWKEYSET = 0x8, CRYPT_DELETEKEYSET = 0x10;
    static final int CRYPT_VERIFYCONTEXT = 0xF0000000;
    static final int PP_CONTAINER = 6, PP_CHANGE_PASSWORD = 7, PP_ENUMALGS_EX = 22;
    static final int PP_ENUM_CNT_PRIV_KEYS = 45, PP_CNT_KEYS_COUNT = 47, PP_ENUM_EXCH_KEY_ALG = 51;
    static final int PP_ENUM_SIGN_KEY_ALG = 52, PP_LAST_ERROR = 55, PP_ENUMPROFILES = 57;
    static final int KP_ALGID = 7, KP_PUBLIC_KEY_INFO = 15, KP_CERTIFICATE = 26;
    static final int KP_USER_KEY = 67, KP_CERTIFICATE_CA = 68, HP_HASHVAL = 2;
    static final int SIMPLEBLOB = 1, PUBLICKEYBLOB = 6, AT_KEYEXCHANGE = 1, AT_SIGNATURE = 2;
    static final int KEY_STATE_ACTIVE = 0, KEY_STATE_NEW = 1, KEY_ALG_TYPE_EC = 2, KEY_ALG_TYPE_RSA = 3;

    // Algorithm ids.
    static final int CALG_GR3411 = 32797, CALG_SHA1 = 32772, CALG_TUMAR = 32796, CALG_G28147 = 26655;
    static final int ALG_SIGN = 43578, ALG_EXCH = 41029, ALG_RSA_SIGN = 9216;
    static final String OID_GOST2001 = "1.2.643.2.2.19", OID_RSA = "1.2.840.113549.1.1.1";
    /** TUMAR has no registered OID; this is a UUID-based one (2.25, X.667), private to the stand-in. */
    static final String OID_TUMAR = "2.25.307254127420183372481902365148247552812";

    /** An algorithm the stand-in offers; key algorithms have a public key size. */
    private static final class Alg {
        final int id, secBits, pubBits, type;
        final String name, oid;

        Alg(int id, String name, String oid, int secBits, int pubBits, int type) {
            this.id = id; this.name = name; this.oid = oid;
            this.secBits = secBits; this.pubBits = pubBits; this.type = type;
        }
    }

    // The exchange key comes before the signature key, so that an OID-to-id table built in this
    // order maps the shared GOST OID to the signature key (DEFAULT_ALG_SIGN).
    private static final List<Alg> ALGS = Arrays.asList(
            new Alg(CALG_GR3411, "GOST3411", "1.2.643.2.2.9", 256, 0, 0),
            new Alg(CALG_SHA1, "SHA1", "1.3.14.3.2.26", 160, 0, 0),
            new Alg(CALG_TUMAR, "TUMAR", OID_TUMAR, 256, 0, 0),
            new Alg(CALG_G28147, "GOST28147", "1.2.643.2.2.21", 256, 0, 0),
            new Alg(ALG_EXCH, "GOST3410-2001-EXCH", OID_GOST2001, 256, 512, KEY_ALG_TYPE_EC),
            new Alg(ALG_SIGN, "GOST3410-2001-SIGN", OID_GOST2001, 256, 512, KEY_ALG_TYPE_EC),
            new Alg(ALG_RSA_SIGN, "RSA-SIGN", OID_RSA, 1024, 1024, KEY_ALG_TYPE_RSA));

    private static final ECDomainParameters GOST_CURVE =
            ECGOST3410NamedCurves.getByName("GostR3410-2001-CryptoPro-A");
    /** As LibraryWrapper.SUN_CPU_ENDIAN: big-endian only when sun.cpu.endian says "BIG". */
    private static final boolean BIG_ENDIAN_CPU =
            "BIG".equalsIgnoreCase(String.valueOf(System.getProperty("sun.cpu.endian")).trim());
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final ThreadLocal<Integer> LAST_ERROR = ThreadLocal.withInitial(() -> 0);
    private static final Map<Long, Object> HANDLES = new HashMap<>();
    private static long lastHandle = 0x1000;

    private CspStandIn() {
    }

    // ---- Entry points, one per native of LibraryWrapper, called from cptumar.c ----

    public static int cpGetTumarCspBit() {
        return 64;
    }

    public static byte[] cpGetTumarCspBuild() {
        return utf8("cptumar stand-in (Bouncy Castle 1.46)");
    }

    public static long cpAcquireContext(String url, int flags, long reserved) {
        return call(0L, () -> acquire(url, flags));
    }

    public static int cpReleaseContext(long h, int flags) {
        return call(0, () -> release(h));
    }

    public static int cpSetProvParam(long h, int param, byte[] data, int flags) {
        return call(0, () -> setProvParam(h, param, data));
    }

    public static int cpGetProvParamSize(long h, int param, int flags) {
        return call(0, () -> provParam(h, param, flags, 0, false).length);
    }

    public static byte[] cpGetProvParamByte(long h, int param, int flags, int field) {
        return call(null, () -> provParam(h, param, flags, field, true));
    }

    public static String cpCreateProfile(String name, String dev, String user, String pass, String path,
            String type, int algExch, int algSign, long reserved) {
        return call(null, () -> {
            File dir = profileDir();
            dir.mkdirs();
            Url url = new Url(name, dev, user, pass, path, type, algExch, algSign);
            Files.write(profileFile(url.get("name")).toPath(), utf8(url.toString()));
            return url.get("name");
        });
    }

    public static String cpCreateUrl(String name, String dev, String user, String pass, String path,
            String type, int algExch, int algSign, long reserved) {
        return call(null, () -> new Url(name, dev, user, pass, path, type, algExch, algSign).toString());
    }

    public static String cpUrlToNewUrl(String url, String value, int mode, long reserved) {
        return call(null, () -> {
            if (mode != 0 && mode != 1) {
                throw new Fail(NTE_BAD_TYPE);
            }
            return Url.resolve(url).with(mode == 0 ? "pass" : "sn", value).toString();
        });
    }

    public static byte[] cpGetDataFromUrl(long h, String url, int part) {
        return call(null, () -> urlPart(Url.resolve(url), part));
    }

    public static long cpGenKey(long h, int alg, int flags) {
        return call(0L, () -> own(h, genKey(alg)));
    }

    public static long cpGetUserKey(long h, int spec) {
        return call(0L, () -> own(h, userKey(ctx(h), k -> spec(k.alg) == spec)));
    }

    public static int cpSetKeyParam(long h, long hKey, int param, byte[] data, int flags) {
        return call(0, () -> setKeyParam(ctx(h), get(hKey, Key.class), param, data));
    }

    public static int cpGetKeyParamSize(long h, long hKey, int param, int flags) {
        return call(0, () -> keyParam(get(hKey, Key.class), param).length);
    }

    public static byte[] cpGetKeyParamData(long h, long hKey, int param, int flags) {
        return call(null, () -> keyParam(get(hKey, Key.class), param));
    }

    public static long cpDuplicateKey(long h, long hKey, int flags) {
        return call(0L, () -> own(h, get(hKey, Key.class).copy()));
    }

    public static int cpDestroyKey(long h, long hKey) {
        return call(0, () -> destroy(hKey, Key.class));
    }

    public static int cpExportKeySize(long h, long hKey, long hExpKey, int type, int flags) {
        return call(0, () -> exportKey(ctx(h), get(hKey, Key.class), type, () -> get(hExpKey, Key.class).spki).length);
    }

    public static byte[] cpExportKeyData(long h, long hKey, long hExpKey, int type, int flags) {
        return call(null, () -> exportKey(ctx(h), get(hKey, Key.class), type, () -> get(hExpKey, Key.class).spki));
    }

    public static byte[] cpExportKeyDataSecond(long h, long hKey, byte[] peerSpki, int type, int flags) {
        return call(null, () -> exportKey(ctx(h), get(hKey, Key.class), type, () -> peerSpki));
    }

    public static long cpImportKey(long h, byte[] data, int len, long hPubKey, int flags) {
        return call(0L, () -> own(h, hPubKey == 0 ? publicKeyOf(head(data, len))
                : unwrap(ctx(h), head(data, len), get(hPubKey, Key.class).spki)));
    }

    public static long cpImportKeySecond(long h, byte[] data, int len, byte[] peerSpki, int flags) {
        return call(0L, () -> own(h, unwrap(ctx(h), head(data, len), peerSpki)));
    }

    public static byte[] cpGenRandom(long h, int len) {
        return call(null, () -> {
            ctx(h);
            return random(len);
        });
    }

    public static long cpDeriveKey(long h, int alg, long hHash, int flags) {
        return call(0L, () -> {
            if (alg != CALG_G28147) {
                throw new Fail(NTE_BAD_ALGID);
            }
            return own(h, sessionKey(digest(CALG_GR3411, get(hHash, Hash.class).value())));
        });
    }

    public static byte[] cpEncrypt(long h, long hKey, long hHash, int last, int flags, byte[] data, int len,
            int bufLen) {
        return call(null, () -> {
            byte[] plain = head(data, len);
            byte[] iv = random(8);
            return concat(iv, gamma(secret(hKey), iv, concat(plain, check(plain))));
        });
    }

    public static byte[] cpDecrypt(long h, long hKey, long hHash, int last, int flags, byte[] data, int len) {
        return call(null, () -> {
            byte[] in = head(data, len);
            if (in.length < 10) {
                throw new Fail(NTE_BAD_DATA);
            }
            byte[] out = gamma(secret(hKey), Arrays.copyOf(in, 8), Arrays.copyOfRange(in, 8, in.length));
            byte[] plain = Arrays.copyOf(out, out.length - 2);
            if (!Arrays.equals(check(plain), Arrays.copyOfRange(out, plain.length, out.length))) {
                throw new Fail(NTE_BAD_DATA);
            }
            return out;
        });
    }

    public static long cpCreateHash(long h, int alg, long hKey, int flags) {
        return call(0L, () -> {
            newDigest(alg);
            return own(h, new Hash(alg));
        });
    }

    public static long cpDuplicateHash(long h, long hHash, int flags) {
        return call(0L, () -> own(h, get(hHash, Hash.class).copy()));
    }

    public static int cpDestroyHash(long h, long hHash) {
        return call(0, () -> destroy(hHash, Hash.class));
    }

    public static int cpHashData(long h, long hHash, byte[] data, int len, int flags) {
        return call(0, () -> {
            get(hHash, Hash.class).data.write(head(data, len));
            return 1;
        });
    }

    public static int cpHashSessionKey(long h, long hHash, long hKey, int flags) {
        return call(0, () -> {
            get(hHash, Hash.class).data.write(secret(hKey));
            return 1;
        });
    }

    public static int cpSetHashParam(long h, long hHash, int param, byte[] data, int flags) {
        return call(0, () -> {
            hashParamCheck(param);
            get(hHash, Hash.class).value = data.clone();
            return 1;
        });
    }

    public static int cpGetHashParamSize(long h, long hHash, int param, int flags) {
        return call(0, () -> {
            hashParamCheck(param);
            Hash hash = get(hHash, Hash.class);
            return hash.value != null ? hash.value.length : newDigest(hash.alg).getDigestSize();
        });
    }

    public static byte[] cpGetHashParamData(long h, long hHash, int param, int flags) {
        return call(null, () -> {
            hashParamCheck(param);
            return get(hHash, Hash.class).value();
        });
    }

    public static int cpSignHashSize(long h, long hHash, int spec, String description, int flags) {
        return call(0, () -> sign(ctx(h), get(hHash, Hash.class), spec).length);
    }

    public static byte[] cpSignHashData(long h, long hHash, int spec, String description, int flags) {
        return call(null, () -> reversed(sign(ctx(h), get(hHash, Hash.class), spec)));
    }

    public static int cpVerifySignature(long h, long hHash, byte[] signature, int len, long hPubKey,
            String description, int flags) {
        return call(0, () -> {
            byte[] sig = reversed(head(signature, len));
            if (!holds(get(hHash, Hash.class), sig, publicKey(get(hPubKey, Key.class).spki))) {
                throw new Fail(NTE_BAD_SIGNATURE);
            }
            return 1;
        });
    }

    // ---- Calls, handles and errors ----

    /** A failed call: its code becomes the thread's last error. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    private interface Body<T> {
        T run() throws Exception;
    }

    /** Runs one call under the global lock; on failure gives {@code failed} and sets the last error. */
    private static <T> T call(T failed, Body<T> body) {
        try {
            synchronized (CspStandIn.class) {
                return body.run();
            }
        } catch (Fail f) {
            LAST_ERROR.set(f.code);
        } catch (Throwable t) {
            LAST_ERROR.set(NTE_FAIL);
        }
        return failed;
    }

    /** A key or hash, released with the context that made it. */
    private static class Owned {
        long ctx;
    }

    private static long handle(Object o) {
        HANDLES.put(++lastHandle, o);
        return lastHandle;
    }

    private static long own(long h, Owned o) {
        ctx(h);
        o.ctx = h;
        return handle(o);
    }

    private static <T> T get(long h, Class<T> type) {
        Object o = HANDLES.get(h);
        if (!type.isInstance(o)) {
            throw new Fail(NTE_BAD_UID);
        }
        return type.cast(o);
    }

    private static Ctx ctx(long h) {
        return get(h, Ctx.class);
    }

    private static int destroy(long h, Class<?> type) {
        get(h, type);
        HANDLES.remove(h);
        return 1;
    }

    // ---- Contexts, profiles and containers ----

    /** A context: a container opened through its URL, or none (CRYPT_VERIFYCONTEXT). */
    private static final class Ctx {
        Url url;
        final Map<Integer, Integer> next = new HashMap<>(); // enumeration positions by parameter

        Ctx(Url url) {
            this.url = url;
        }

        File file() {
            if (url == null) {
                throw new Fail(NTE_BAD_KEYSET);
            }
            return url.file();
        }
    }

    private static long acquire(String name, int flags) throws IOException {
        if ((flags & CRYPT_VERIFYCONTEXT) == CRYPT_VERIFYCONTEXT) {
            return handle(new Ctx(null));
        }
        Url url = Url.resolve(name);
        File file = url.file();
        if ((flags & CRYPT_DELETEKEYSET) != 0) {
            Container.open(url);
            Files.delete(file.toPath());
            LAST_ERROR.set(0);
            return 0;
        }
        if ((flags & CRYPT_NEWKEYSET) != 0 && !file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            Container created = new Container();
            created.password = url.get("pass");
            created.write(file);
        }
        Container.open(url);
        return handle(new Ctx(url));
    }

    private static int release(long h) {
        ctx(h);
        HANDLES.values().removeIf(o -> o instanceof Owned && ((Owned) o).ctx == h);
        HANDLES.remove(h);
        return 1;
    }

    private static File profileDir() {
        return new File(System.getProperty("cptumar.dir",
                System.getProperty("user.home") + File.separator + ".cptumar"));
    }

    private static File profileFile(String name) {
        return new File(profileDir(), encode(name) + ".profile");
    }

    private static List<String> profileNames() {
        List<String> names = new ArrayList<>();
        File[] files = profileDir().listFiles((dir, n) -> n.endsWith(".profile"));
        for (File f : files == null ? new File[0] : files) {
            names.add(decode(f.getName().substring(0, f.getName().length() - ".profile".length())));
        }
        Collections.sort(names);
        return names;
    }

    /**
     * A container's address in this stand-in's URL text, which carries every part:
     * {@code cptumar://?name=N&dev=D&user=U&pass=P&path=F&type=T&exch=41029&sign=43578&sn=HEX}, each
     * value URL-encoded (so the text never holds "profile://"). "profile://name" or a bare name
     * stands for the URL of that registered profile.
     */
    private static final class Url {
        static final String SCHEME = "cptumar://?";
        static final String[] KEYS = {"name", "dev", "user", "pass", "path", "type", "exch", "sign", "sn"};
        /** The keys in the order of LibraryWrapper's URL_* indexes (URL_PASS 0 ... URL_ALG_SIGN 8). */
        static final String[] BY_INDEX = {"pass", "sn", "name", "dev", "user", "path", "type", "exch", "sign"};
        final Map<String, String> parts = new LinkedHashMap<>();

        Url(String... values) {
            for (int i = 0; i < values.length; i++) {
                parts.put(KEYS[i], values[i] == null ? "" : values[i]);
            }
        }

        Url(String name, String dev, String user, String pass, String path, String type, int exch, int sign) {
            this(name, dev, user, pass, path, type, String.valueOf(exch), String.valueOf(sign), "");
        }

        static Url resolve(String text) throws IOException {
            text = text == null ? "" : text.trim();
            if (!text.startsWith(SCHEME)) {
                if (text.contains("://") && !text.startsWith("profile://")) {
                    throw new Fail(NTE_BAD_KEYSET);
                }
                File profile = profileFile(text.startsWith("profile://") ? text.substring(10) : text);
                if (!profile.isFile()) {
                    throw new Fail(NTE_BAD_KEYSET);
                }
                text = new String(Files.readAllBytes(profile.toPath()), StandardCharsets.UTF_8);
            }
            Url url = new Url();
            for (String pair : text.substring(SCHEME.length()).split("&")) {
                String[] kv = pair.split("=", 2);
                url.parts.put(kv[0], kv.length > 1 ? decode(kv[1]) : "");
            }
            return url;
        }

        String get(String key) {
            return parts.getOrDefault(key, "");
        }

        Url with(String key, String value) {
            Url url = new Url();
            url.parts.putAll(parts);
            url.parts.put(key, value == null ? "" : value);
            return url;
        }

        File file() {
            if (!"file".equals(get("dev"))) {
                throw new Fail(SCARD_E_NO_SMARTCARD);
            }
            String name = get("user") + "." + get("type");
            return get("path").isEmpty() ? new File(name) : new File(get("path"), name);
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(SCHEME);
            for (String key : KEYS) {
                s.append(s.length() == SCHEME.length() ? "" : "&").append(key).append('=').append(encode(get(key)));
            }
            return s.toString();
        }
    }

    private static byte[] urlPart(Url url, int part) {
        if (part == 9) { // URL_SN_SIZE: bytes of the serial number
            return intBytes(url.get("sn").length() / 2);
        }
        if (part < 0 || part >= Url.BY_INDEX.length) {
            throw new Fail(NTE_BAD_TYPE);
        }
        String value = url.get(Url.BY_INDEX[part]);
        return part >= 7 ? intBytes(Integer.parseInt(value)) : utf8(value);
    }

    /** A container file: its password and its keys, oldest first. */
    private static final class Container {
        static final byte[] MAGIC = utf8("cptumar stand-in container 1\n");
        String password;
        final List<Key> keys = new ArrayList<>();

        static Container read(File file) throws IOException {
            if (!file.isFile()) {
                throw new Fail(NTE_BAD_KEYSET);
            }
            byte[] all = Files.readAllBytes(file.toPath());
            if (!Arrays.equals(MAGIC, Arrays.copyOf(all, MAGIC.length))) {
                throw new Fail(NTE_BAD_KEYSET);
            }
            DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(all, MAGIC.length, all.length - MAGIC.length));
            Container c = new Container();
            c.password = in.readUTF();
            for (int n = in.readInt(); n > 0; n--) {
                Key k = new Key();
                k.alg = in.readInt();
                k.serial = readBytes(in);
                k.created = in.readLong();
                k.state = in.readInt();
                k.priv = new BigInteger(readBytes(in));
                k.spki = readBytes(in);
                k.cert = readBytes(in);
                k.caCert = readBytes(in);
                k.file = file;
                c.keys.add(k);
            }
            return c;
        }

        /** Reads the URL's container, checking its password. */
        static Container open(Url url) throws IOException {
            Container c = read(url.file());
            if (!c.password.equals(url.get("pass"))) {
                throw new Fail(SCARD_W_WRONG_CHV);
            }
            return c;
        }

        void write(File file) throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.write(MAGIC);
            out.writeUTF(password);
            out.writeInt(keys.size());
            for (Key k : keys) {
                out.writeInt(k.alg);
                writeBytes(out, k.serial);
                out.writeLong(k.created);
                out.writeInt(k.state);
                writeBytes(out, k.priv.toByteArray());
                writeBytes(out, k.spki);
                writeBytes(out, k.cert);
                writeBytes(out, k.caCert);
            }
            Files.write(file.toPath(), buf.toByteArray());
        }

        static byte[] readBytes(DataInputStream in) throws IOException {
            int n = in.readInt();
            if (n < 0) {
                return null;
            }
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }

        static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
            out.writeInt(b == null ? -1 : b.length);
            out.write(b == null ? new byte[0] : b);
        }
    }

    private static int setProvParam(long h, int param, byte[] data) throws IOException {
        Ctx ctx = ctx(h);
        if (param != PP_CHANGE_PASSWORD) {
            throw new Fail(NTE_BAD_TYPE);
        }
        String password = new String(data, StandardCharsets.UTF_8).replaceAll("\0+$", "");
        Container c = Container.read(ctx.file());
        c.password = password;
        c.write(ctx.file());
        ctx.url = ctx.url.with("pass", password);
        return 1;
    }

    /** A provider parameter; {@code advance} false only peeks at an enumeration (for the size). */
    private static byte[] provParam(long h, int param, int flags, int field, boolean advance) throws IOException {
        if (param == PP_LAST_ERROR) {
            return intBytes(LAST_ERROR.get());
        }
        Ctx ctx = ctx(h);
        switch (param) {
            case PP_CONTAINER:
                ctx.file();
                return utf8(ctx.url.toString());
            case PP_CNT_KEYS_COUNT:
                return intBytes(Container.read(ctx.file()).keys.size());
            case PP_ENUMPROFILES:
                return utf8(next(ctx, param, flags, advance, profileNames()));
            case PP_ENUMALGS_EX:
                return algRecord(next(ctx, param, flags, advance, ALGS));
            case PP_ENUM_SIGN_KEY_ALG:
            case PP_ENUM_EXCH_KEY_ALG:
                // Signature: the AT_SIGNATURE key algorithms. Exchange: the GOST ones, as both
                // GOST keys agree keys here (the signature key last, so that AlgParamUtil's
                // OID-to-id table, filled from 52 then 51, maps the shared OID to it).
                List<Alg> keyAlgs = new ArrayList<>();
                for (Alg a : ALGS) {
                    if (a.pubBits > 0 && (param == PP_ENUM_SIGN_KEY_ALG ? spec(a.id) == AT_SIGNATURE : isGost(a.id))) {
                        keyAlgs.add(a);
                    }
                }
                return keyAlgField(next(ctx, param, flags, advance, keyAlgs), field);
            case PP_ENUM_CNT_PRIV_KEYS:
                return keyField(next(ctx, param, flags, advance, Container.read(ctx.file()).keys), field);
            default:
                throw new Fail(NTE_BAD_TYPE);
        }
    }

    /** The current entry of an enumeration; CRYPT_FIRST restarts it, past the end is 0x103. */
    private static <T> T next(Ctx ctx, int param, int flags, boolean advance, List<T> entries) {
        int i = (flags & CRYPT_FIRST) != 0 ? 0 : ctx.next.getOrDefault(param, 0);
        if (i >= entries.size()) {
            throw new Fail(ERROR_NO_MORE_ITEMS);
        }
        if (advance) {
            ctx.next.put(param, i + 1);
        }
        return entries.get(i);
    }

    /** PP_ENUMALGS_EX record: id in bytes 0-3, name from byte 24, OID from byte 48, zero-ended. */
    private static byte[] algRecord(Alg a) {
        byte[] r = new byte[48 + a.oid.length() + 1];
        System.arraycopy(ByteBuffer.allocate(4).putInt(a.id).array(), 0, r, 0, 4);
        System.arraycopy(utf8(a.name), 0, r, 24, a.name.length());
        System.arraycopy(utf8(a.oid), 0, r, 48, a.oid.length());
        return ordered(r);
    }

    private static byte[] keyAlgField(Alg a, int field) {
        switch (field) {
            case 0: return intBytes(ALGS.indexOf(a) + 1); // KEY_ALG_CODE
            case 1: return intBytes(a.id);
            case 2: return intBytes(a.secBits);
            case 3: return intBytes(a.pubBits);
            case 4: return utf8(a.oid);
            case 5: return utf8(a.name);
            case 6: return intBytes(a.type);
            default: throw new Fail(NTE_BAD_TYPE);
        }
    }

    private static byte[] keyField(Key k, int field) {
        switch (field) {
            case 1: // PK_CREATETIME
                SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                return utf8(utc.format(new Date(k.created)));
            case 2: return utf8(alg(k.alg).oid);
            case 3: return k.serial;
            case 4: return k.spki;
            case 5: // PK_CERTIFICATE: none is null with last error 0
                if (k.cert == null) {
                    LAST_ERROR.set(0);
                }
                return k.cert;
            case 6: return intBytes(k.state);
            case 7: return intBytes(0); // PK_KEY_EXP_STATE
            case 8: return intBytes(k.alg);
            default: throw new Fail(NTE_BAD_TYPE);
        }
    }

    private static Alg alg(int id) {
        for (Alg a : ALGS) {
            if (a.id == id) {
                return a;
            }
        }
        throw new Fail(NTE_BAD_ALGID);
    }

    /** The key spec of an algorithm, as kz.prilano.tumarcsp.CSPUtil.getTypeKey computes it. */
    private static int spec(int alg) {
        int c = alg & 0x1E00;
        return c == 1024 || c == 2560 ? AT_SIGNATURE : AT_KEYEXCHANGE;
    }

    // ---- Keys ----

    /** A key pair, a public key alone (priv null) or a GOST 28147-89 session key (secret). */
    private static final class Key extends Owned implements Cloneable {
        int alg;
        byte[] secret;
        BigInteger priv;            // GOST d or RSA private exponent
        byte[] spki;                // public key as SubjectPublicKeyInfo DER
        byte[] serial;              // BigInteger.toByteArray() of the serial number
        byte[] cert, caCert;
        long created;
        int state = KEY_STATE_NEW;
        File file;                  // its container; null while it lives in the context only

        Key copy() throws CloneNotSupportedException {
            return (Key) clone();
        }
    }

    private static Key sessionKey(byte[] secret) {
        Key k = new Key();
        k.alg = CALG_G28147;
        k.secret = secret;
        return k;
    }

    private static byte[] secret(long hKey) {
        Key k = get(hKey, Key.class);
        if (k.secret == null) {
            throw new Fail(NTE_BAD_KEY);
        }
        return k.secret;
    }

    private static boolean isGost(int alg) {
        return alg == ALG_SIGN || alg == ALG_EXCH;
    }

    private static Key genKey(int alg) {
        if (alg == CALG_G28147) {
            return sessionKey(random(32));
        }
        Key k = new Key();
        k.alg = alg == AT_KEYEXCHANGE ? ALG_EXCH : alg == AT_SIGNATURE ? ALG_SIGN : alg;
        if (isGost(k.alg)) {
            ECKeyPairGenerator gen = new ECKeyPairGenerator();
            gen.init(new ECKeyGenerationParameters(GOST_CURVE, RANDOM));
            AsymmetricCipherKeyPair pair = gen.generateKeyPair();
            k.priv = ((ECPrivateKeyParameters) pair.getPrivate()).getD();
            k.spki = gostSpki(((ECPublicKeyParameters) pair.getPublic()).getQ());
        } else if (k.alg == ALG_RSA_SIGN) {
            RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
            gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, 1024, 12));
            AsymmetricCipherKeyPair pair = gen.generateKeyPair();
            RSAKeyParameters pub = (RSAKeyParameters) pair.getPublic();
            k.priv = ((RSAKeyParameters) pair.getPrivate()).getExponent();
            k.spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(new DERObjectIdentifier(OID_RSA), new DERNull()),
                    new RSAPublicKeyStructure(pub.getModulus(), pub.getExponent())).getDEREncoded();
        } else {
            throw new Fail(NTE_BAD_ALGID);
        }
        k.serial = new BigInteger(63, RANDOM).add(BigInteger.ONE).toByteArray();
        k.created = System.currentTimeMillis();
        return k;
    }

    /**
     * A stored key of the context's container: the one the URL's serial number names, else the
     * newest that {@code which} accepts.
     */
    private static Key userKey(Ctx ctx, Predicate<Key> which) throws IOException {
        String sn = ctx.url == null ? "" : ctx.url.get("sn");
        Key found = null;
        for (Key k : Container.read(ctx.file()).keys) {
            if (which.test(k) && (sn.isEmpty() || sn.equalsIgnoreCase(hex(k.serial)))) {
                found = k;
            }
        }
        if (found == null) {
            throw new Fail(NTE_NO_KEY);
        }
        return found;
    }

    /** Writes the key into a container file, replacing its earlier record (same public key). */
    private static void store(Key k, File file) throws IOException {
        Container c = Container.read(file);
        int i = 0;
        while (i < c.keys.size() && !Arrays.equals(c.keys.get(i).spki, k.spki)) {
            i++;
        }
        if (i < c.keys.size()) {
            c.keys.set(i, k);
        } else {
            c.keys.add(k);
        }
        c.write(file);
        k.file = file;
    }

    private static int setKeyParam(Ctx ctx, Key k, int param, byte[] data) throws IOException {
        if (k.priv == null) {
            throw new Fail(NTE_BAD_KEY);
        }
        switch (param) {
            case KP_USER_KEY:
                store(k, ctx.file());
                return 1;
            case KP_CERTIFICATE:
                k.serial = X509CertificateStructure.getInstance(ASN1Object.fromByteArray(data))
                        .getSerialNumber().getValue().toByteArray();
                k.cert = data.clone();
                k.state = KEY_STATE_ACTIVE;
                break;
            case KP_CERTIFICATE_CA:
                k.caCert = data.clone();
                break;
            default:
                throw new Fail(NTE_BAD_TYPE);
        }
        if (k.file != null) {
            store(k, k.file);
        }
        return 1;
    }

    private static byte[] keyParam(Key k, int param) {
        byte[] value;
        switch (param) {
            case KP_ALGID: return intBytes(k.alg);
            case KP_PUBLIC_KEY_INFO: value = k.spki; break;
            case KP_CERTIFICATE: value = k.cert; break;
            case KP_CERTIFICATE_CA: value = k.caCert; break;
            default: throw new Fail(NTE_BAD_TYPE);
        }
        if (value == null) {
            throw new Fail(param == KP_PUBLIC_KEY_INFO ? NTE_BAD_KEY : NTE_NOT_FOUND);
        }
        return value;
    }

    private static Key publicKeyOf(byte[] spki) {
        Key k = new Key();
        k.alg = publicKey(spki) instanceof RSAKeyParameters ? ALG_RSA_SIGN : ALG_SIGN;
        k.spki = spki;
        return k;
    }

    /** PUBLICKEYBLOB: the SubjectPublicKeyInfo; SIMPLEBLOB: the session key wrapped for the peer. */
    private static byte[] exportKey(Ctx ctx, Key k, int type, Supplier<byte[]> peerSpki) throws IOException {
        if (type == PUBLICKEYBLOB && k.spki != null) {
            return k.spki;
        }
        if (type != SIMPLEBLOB || k.secret == null) {
            throw new Fail(NTE_BAD_TYPE);
        }
        byte[] kek = kek(ctx, peerSpki.get());
        return concat(ecb(true, kek, k.secret), mac(kek, k.secret));
    }

    private static Key unwrap(Ctx ctx, byte[] blob, byte[] peerSpki) throws IOException {
        if (blob.length != 36) {
            throw new Fail(NTE_BAD_DATA);
        }
        byte[] kek = kek(ctx, peerSpki);
        byte[] secret = ecb(false, kek, Arrays.copyOf(blob, 32));
        if (!Arrays.equals(mac(kek, secret), Arrays.copyOfRange(blob, 32, 36))) {
            throw new Fail(NTE_BAD_DATA);
        }
        return sessionKey(secret);
    }

    /** Key-encryption key: GOST R 34.11-94 of X of the EC Diffie-Hellman point of the two keys. */
    private static byte[] kek(Ctx ctx, byte[] peerSpki) throws IOException {
        AsymmetricKeyParameter peer = publicKey(peerSpki);
        if (!(peer instanceof ECPublicKeyParameters)) {
            throw new Fail(NTE_BAD_KEY);
        }
        ECDHBasicAgreement dh = new ECDHBasicAgreement();
        dh.init(privateKey(userKey(ctx, k -> isGost(k.alg))));
        return digest(CALG_GR3411, fixed(dh.calculateAgreement(peer), 32));
    }

    /**
     * GOST keys in the layout of Bouncy Castle's X.509 code: OCTET STRING of X then Y, each 32
     * bytes little-endian, with parameters CryptoPro-A and the CryptoPro GOST R 34.11-94 set.
     */
    private static byte[] gostSpki(ECPoint q) {
        byte[] xy = concat(reversed(fixed(q.getX().toBigInteger(), 32)), reversed(fixed(q.getY().toBigInteger(), 32)));
        AlgorithmIdentifier id = new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3410_2001,
                new GOST3410PublicKeyAlgParameters(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_A,
                        CryptoProObjectIdentifiers.gostR3411_94_CryptoProParamSet));
        return new SubjectPublicKeyInfo(id, new DEROctetString(xy)).getDEREncoded();
    }

    private static AsymmetricKeyParameter publicKey(byte[] spki) {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(spki));
            String oid = info.getAlgorithmId().getAlgorithm().getId();
            if (oid.equals(OID_GOST2001)) {
                byte[] xy = ((ASN1OctetString) info.getPublicKey()).getOctets();
                BigInteger x = new BigInteger(1, reversed(Arrays.copyOfRange(xy, 0, 32)));
                BigInteger y = new BigInteger(1, reversed(Arrays.copyOfRange(xy, 32, 64)));
                return new ECPublicKeyParameters(GOST_CURVE.getCurve().createPoint(x, y, false), GOST_CURVE);
            }
            if (oid.equals(OID_RSA)) {
                RSAPublicKeyStructure rsa = RSAPublicKeyStructure.getInstance(info.getPublicKey());
                return new RSAKeyParameters(false, rsa.getModulus(), rsa.getPublicExponent());
            }
        } catch (Exception e) {
            throw new Fail(NTE_BAD_DATA);
        }
        throw new Fail(NTE_BAD_KEY);
    }

    private static CipherParameters privateKey(Key k) {
        if (k.priv == null) {
            throw new Fail(NTE_BAD_KEY);
        }
        AsymmetricKeyParameter pub = publicKey(k.spki);
        return pub instanceof RSAKeyParameters
                ? new RSAKeyParameters(true, ((RSAKeyParameters) pub).getModulus(), k.priv)
                : new ECPrivateKeyParameters(k.priv, GOST_CURVE);
    }

    // ---- Hashes and signatures ----

    private static final class Hash extends Owned {
        final int alg;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] value; // set by HP_HASHVAL

        Hash(int alg) {
            this.alg = alg;
        }

        byte[] value() {
            return value != null ? value : digest(alg, data.toByteArray());
        }

        Hash copy() {
            Hash h = new Hash(alg);
            h.data.write(data.toByteArray(), 0, data.size());
            h.value = value;
            return h;
        }
    }

    private static void hashParamCheck(int param) {
        if (param != HP_HASHVAL) {
            throw new Fail(NTE_BAD_TYPE);
        }
    }

    private static Digest newDigest(int alg) {
        switch (alg) {
            case CALG_GR3411: return new GOST3411Digest();
            case CALG_TUMAR: return new GOST3411Digest(GOST28147Engine.getSBox("E-A"));
            case CALG_SHA1: return new SHA1Digest();
            default: throw new Fail(NTE_BAD_ALGID);
        }
    }

    private static byte[] digest(int alg, byte[] data) {
        Digest d = newDigest(alg);
        d.update(data, 0, data.length);
        byte[] out = new byte[d.getDigestSize()];
        d.doFinal(out, 0);
        return out;
    }

    /** GOST: s || r, 32 bytes each, big-endian; RSA: PKCS#1 v1.5 block over the DigestInfo. */
    private static byte[] sign(Ctx ctx, Hash hash, int spec) throws Exception {
        CipherParameters priv = privateKey(userKey(ctx, k -> spec(k.alg) == spec));
        if (priv instanceof RSAKeyParameters) {
            PKCS1Encoding rsa = new PKCS1Encoding(new RSABlindedEngine());
            rsa.init(true, priv);
            byte[] info = digestInfo(hash);
            return rsa.processBlock(info, 0, info.length);
        }
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(true, priv);
        BigInteger[] rs = signer.generateSignature(hash.value());
        return concat(fixed(rs[1], 32), fixed(rs[0], 32));
    }

    private static boolean holds(Hash hash, byte[] sig, AsymmetricKeyParameter pub) {
        if (pub instanceof RSAKeyParameters) {
            try {
                PKCS1Encoding rsa = new PKCS1Encoding(new RSABlindedEngine());
                rsa.init(false, pub);
                return Arrays.equals(rsa.processBlock(sig, 0, sig.length), digestInfo(hash));
            } catch (Exception e) {
                return false;
            }
        }
        ECGOST3410Signer signer = new ECGOST3410Signer();
        signer.init(false, pub);
        return sig.length == 64 && signer.verifySignature(hash.value(),
                new BigInteger(1, Arrays.copyOfRange(sig, 32, 64)), new BigInteger(1, Arrays.copyOf(sig, 32)));
    }

    private static byte[] digestInfo(Hash hash) {
        return new DigestInfo(new AlgorithmIdentifier(new DERObjectIdentifier(alg(hash.alg).oid), new DERNull()),
                hash.value()).getDEREncoded();
    }

    // ---- GOST 28147-89 ----

    /** Two-byte check of the data that cpEncrypt appends and cpDecrypt verifies. */
    private static byte[] check(byte[] data) {
        return Arrays.copyOf(digest(CALG_GR3411, data), 2);
    }

    private static byte[] gamma(byte[] key, byte[] iv, byte[] data) {
        GOFBBlockCipher cipher = new GOFBBlockCipher(new GOST28147Engine());
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] buf = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        for (int i = 0; i < buf.length; i += 8) {
            cipher.processBlock(buf, i, buf, i);
        }
        return Arrays.copyOf(buf, data.length);
    }

    private static byte[] ecb(boolean encrypt, byte[] key, byte[] data) {
        GOST28147Engine engine = new GOST28147Engine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += 8) {
            engine.processBlock(data, i, out, i);
        }
        return out;
    }

    private static byte[] mac(byte[] key, byte[] data) {
        GOST28147Mac mac = new GOST28147Mac();
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    // ---- Bytes ----

    /** The bytes the caller passed, up to its length (the wrapper passes one more than it has). */
    private static byte[] head(byte[] data, int len) {
        return Arrays.copyOf(data, Math.max(0, Math.min(len, data.length)));
    }

    /** Bytes in the order that the wrapper's SUN_CPU_ENDIAN reordering turns back into these. */
    private static byte[] ordered(byte[] bigEndian) {
        return BIG_ENDIAN_CPU ? bigEndian : reversed(bigEndian);
    }

    private static byte[] intBytes(int v) {
        return ordered(ByteBuffer.allocate(4).putInt(v).array());
    }

    private static byte[] reversed(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }

    /** An unsigned big-endian number in exactly n bytes. */
    private static byte[] fixed(BigInteger v, int n) {
        byte[] b = v.toByteArray();
        int len = Math.min(b.length, n);
        byte[] out = new byte[n];
        System.arraycopy(b, b.length - len, out, n - len, len);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b == null ? new byte[0] : b) {
            s.append(String.format("%02X", x & 0xFF));
        }
        return s.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
