/*
 * Declares the numeric codes and native entry points used to drive a native crypto library from
 * Java, and loads that library. initialize loads the library by name and then asks it for a bit
 * value, which it keeps in libraryBit. Every handle-based function is declared twice, once with
 * long handles and once with int handles. The constants are passed as parameter codes, flags, blob
 * types and field indexes to these calls; ProfileLoader and ProfileParams use some of them.
 * SUN_CPU_ENDIAN is worked out once, when the class is initialized, from the JVM's byte-order
 * property.
 */
package kz.prilano.tumarcsp;

public class LibraryWrapper {

    /**
     * Starts at 0 and is written only by initialize, from cpGetTumarCspBit; it keeps its old value
     * if loading the library or that call throws, because the error is only printed.
     */
    protected static int libraryBit=0;

    /**
     * Reads "sun.cpu.endian", trims it and compares it in upper case, so " big " gives
     * SUN_CPU_ENDIAN_BIG (1). A missing property, "little", any other text, or any Throwable while
     * reading (such as a SecurityException) gives SUN_CPU_ENDIAN_LITTLE (0).
     */
    static private int calculateEndian() {
        String result = null;
        try {
            result = System.getProperty("sun.cpu.endian");
            if (result == null)
                return SUN_CPU_ENDIAN_LITTLE;
            else if (result.trim().toUpperCase().equals("LITTLE"))
                return SUN_CPU_ENDIAN_LITTLE;
            else if (result.trim().toUpperCase().equals("BIG"))
                return SUN_CPU_ENDIAN_BIG;
            else return SUN_CPU_ENDIAN_LITTLE;
        } catch (Throwable t) {
            return SUN_CPU_ENDIAN_LITTLE;
        }
    }

    /**
     * PP_ values are passed as dwParam to the provider-parameter calls, for example
     * PP_ENUMPROFILES in ProfileParams. The native side reads them, so changing a number changes
     * which parameter is asked for.
     */
    public static final int PP_LAST_ERROR = 55;
    public static final int PP_CNT_KEYS_COUNT = 47;

    public static final int PP_ENUMPROFILES = 57;

    public static final int PP_ENUM_KEYSTORAGE = 44;

    public static final int PP_ENUM_SIGN_KEY_ALG = 52;

    public static final int PP_ENUM_EXCH_KEY_ALG = 51;

    public static final int PP_VERSION = 5;

    public static final int PP_ENUM_LICENSES = 66;

    public static final int PP_ENUM_CNT_PRIV_KEYS = 45;

    /**
     * As a Java int this hex literal is negative (-268435456), since its top bit is set.
     * ProfileParams passes it with an empty container name to open the context it uses to list
     * profiles.
     */
    public static final int CRYPT_VERIFYCONTEXT = 0xF0000000;

    public static final int KP_CERTIFICATE =26;
    public static final int HP_HASHVAL=2;
    public static final int AT_KEYEXCHANGE=1;

    public static final int AT_SIGNATURE=2;
    /**
     * ProfileParams passes CRYPT_FIRST as the index of the first PP_ENUMPROFILES call and 0 for
     * every later call, so the listing starts at the first profile.
     */
    public static final int CRYPT_FIRST=1;

    /**
     * These flag values are single bits or bit combinations, meant to be ORed together into a
     * dwFlags argument.
     */
    public static final int CRYPT_NEWKEYSETEX = 0x01000008;
    public static final int CRYPT_EXPORTABLE = 0x00000001;

    public static final int KP_USER_KEY =67;

    public static final int PUBLICKEYBLOB = 0x6;
    /**
     * Not final, so any code can reassign it at run time.
     */
    public static String LIBRARY_NAME="cptumar";

    public static final int PP_CHANGE_PASSWORD = 7;
    public static final int KP_CERTIFICATE_CA =68;
    public static final int KP_CERTIFICATE_CHAIN=69;
    public static final int PRIVATEKEYBLOB_PKCS8 =48;
    public static final int PRIVATEKEYBLOB_PKCS12 = 49;
    public static final int CRYPT_P12_STD_EXPORT = 0x00200000;
    public static final int CRYPT_P12_STD_EXPORT_S = 0x00800000;

    /**
     * Passed as dwFlags to cpReleaseContext and cpGetProvParamByte in ProfileParams.
     */
    public static final int ZERO = 0;
    public static final int CRYPT_DELETEKEYSET = 0x00000010;
    public static final int PP_ENUMALGS_EX = 22;
    public static final int PP_ENUMALGS = 1;
    public static final int PP_CNT_ENTER_BY_SN = 62;
    public static final int CRYPT_SILENT = 0x00000040;
    public static final int KP_ALGID = 7;
    public static final int PP_CONTAINER = 6;

    /**
     * URL_ values are distinct codes from 0 to 9. ProfileLoader passes the literals 1 and 0 to
     * UtilCM.getUrl for the serial number and the password, which match URL_SN and URL_PASS.
     */
    public static final int URL_NAME = 2;
    public static final int URL_DEV = 3;

    public static final int URL_USER = 4;
    public static final int URL_PASS = 0;
    public static final int URL_PARAM = 5;

    public static final int URL_CONT = 6;
    public static final int URL_ALG_EXCH = 7;
    public static final int URL_ALG_SIGN = 8;
    public static final int URL_SN = 1;
    public static final int URL_SN_SIZE = 9;
    public static final int PP_DEL_PROFILE = 68;

    /**
     * These match the key states listed in the PK_KEYSTATE comment below.
     */
    public static final int KEY_STATE_ACTIVE = 0;
    public static final int KEY_STATE_NEW = 1;
    /**
     * Declared as Number, so it holds a boxed Integer zero. ProfileLoader and ProfileParams pass
     * it as the reserved argument to TumarCspFunctions.cpAcquireContext.
     */
    public static final Number PV_TABLE=0;
    public static final int SUN_CPU_ENDIAN_LITTLE = 0;
    public static final int SUN_CPU_ENDIAN_BIG = 1;
    /**
     * Worked out once, during class initialization. calculateEndian can return the LITTLE and BIG
     * codes even though they are declared near this line, because compile-time constant ints are
     * inlined.
     */
    public static final int SUN_CPU_ENDIAN = calculateEndian();
    /**
     * These are the four values that the KEY_ALG_TYPE field can take.
     */
    public static final int KEY_ALG_TYPE_DH_EC_RSA = 0;
    public static final int KEY_ALG_TYPE_DH = 1;
    public static final int KEY_ALG_TYPE_EC = 2;
    public static final int KEY_ALG_TYPE_RSA = 3;
    public static final int KEY_ALG_CODE = 0; //уникальный код относительно формата ключа и алгоритма, слово
    public static final int KEY_ALG_ID = 1; //Идентификатор алгоритма CryptoAPI, слово
    /**
     * KEY_ALG_CODE through KEY_ALG_TYPE are field indexes 0 to 6 of an algorithm description.
     * KEY_ALG_SEC_BITS and KEY_ALG_PUB_BITS sit between the CryptoAPI id and the OID.
     */
    public static final int KEY_ALG_SEC_BITS = 2;
    public static final int KEY_ALG_PUB_BITS = 3;
    public static final int KEY_ALG_OID = 4; //OID алгоритма PKI, null-terminated строка
    public static final int KEY_ALG_NAME = 5; //Имя алгоритма, null-terminated строка
    public static final int KEY_ALG_TYPE = 6; //DH_EC_RSA, DH, EC, RSA
    public static final int KEY_ALG_MAX_LEVEL = 7;
    public static final int KEY_ALG_ZERO_LEVEL = 0;
    public static final int KEY_ALG_FIRST_LEVEL = 1;
    public static final int KEY_ALG_SECOND_LEVEL = 2;
    public static final int KEY_ALG_THIRD_LEVEL = 3;
    public static final int KEY_ALG_FOURTH_LEVEL = 4;
    public static final int DEFAULT_ALG_SIGN = 43578;
    public static final int DEFAULT_ALG_EXCH = 41029;
    public static final int PK_CREATETIME=1;           //  Time of Key Creation with time zone
    public static final int PK_SZOID=2;                //  Null-terminated text presentation of key algorithm OID
    public static final int PK_SERIALNUM=3;            //  Null-terminated text presentation of key Serial Number
    public static final int PK_PUBLICKEY=4;            //  Public Key in SubjectPublicKeyInfo form
    public static final int PK_CERTIFICATE=5;          //  Certificate in DER-encoding form
    public static final int PK_KEYSTATE=6;             //  Key State: {NEW=1, ACTIVE=0}
    public static final int PK_KEY_EXP_STATE=7;
    public static final int PK_KEY_ALGID=8;



    //  Library function declarations

    protected static native long cpAcquireContext(String szContainer, int dwFlags, long pvReserved);
    /**
     * From here on, each function has a long-handle and an int-handle overload whose other
     * parameters are the same. Java picks the overload from the static types of the arguments, so
     * a handle kept as a Number must be unboxed to the width that is meant.
     */
    protected static native int cpAcquireContext(String szContainer, int dwFlags, int pvReserved);

    /**
     * Release, destroy, set and hash-data calls return an int status, not data.
     */
    protected static native int cpReleaseContext(long hProv, int dwFlags);
    protected static native int cpReleaseContext(int hProv, int dwFlags);

    protected static native int cpSetProvParam(long hProv, int dwParam, byte[] pbData, int dwFlags);
    protected static native int cpSetProvParam(int hProv, int dwParam, byte[] pbData, int dwFlags);

    /**
     * Size and Data variants, such as cpGetKeyParamSize with cpGetKeyParamData, split one query in
     * two: the Size call returns an int length and the Data call returns the bytes as a byte[].
     */
    protected static native int cpGetProvParamSize(long hProv, int dwParam, int dwFlags);
    protected static native int cpGetProvParamSize(int hProv, int dwParam, int dwFlags);

    protected static native int cpSetKeyParam(long hProv, long hKey, int dwParam, byte[] pbData, int dwFlags);
    protected static native int cpSetKeyParam(int hProv, int hKey, int dwParam, byte[] pbData, int dwFlags);

    protected static native int cpGetKeyParamSize(long hProv, long hKey, int dwParam, int dwFlags);
    protected static native int cpGetKeyParamSize(int hProv, int hKey, int dwParam, int dwFlags);


    protected static native byte[] cpGetKeyParamData(long hProv, long hKey, int dwParam, int dwFlags);
    protected static native byte[] cpGetKeyParamData(int hProv, int hKey, int dwParam, int dwFlags);


    protected static native int cpDestroyKey(long hProv, long hKey);
    protected static native int cpDestroyKey(int hProv, int hKey);


    protected static native int cpExportKeySize(long hProv, long hKey, long hExpKey, int dwBlobType, int dwFlags);
    protected static native int cpExportKeySize(int hProv, int hKey, int hExpKey, int dwBlobType, int dwFlags);


    protected static native byte[] cpExportKeyData(long hProv, long hKey, long hExpKey, int dwBlobType, int dwFlags);
    protected static native byte[] cpExportKeyData(int hProv, int hKey, int hExpKey, int dwBlobType, int dwFlags);


    /**
     * The same as cpExportKeyData, except a byte[] pbExtra takes the place of the hExpKey handle.
     */
    protected static native byte[] cpExportKeyDataSecond(long hProv, long hKey, byte[] pbExtra, int dwBlobType, int dwFlags);
    protected static native byte[] cpExportKeyDataSecond(int hProv, int hKey, byte[] pbExtra, int dwBlobType, int dwFlags);

    protected static native long cpGetUserKey(long hProv, int dwKeySpec);
    protected static native int cpGetUserKey(int hProv, int dwKeySpec);


    protected static native long cpImportKey(long hProv, byte[] pbData, int dwDataLen, long hPubKey, int dwFlags);
    protected static native int cpImportKey(int hProv, byte[] pbData, int dwDataLen, int hPubKey, int dwFlags);

    /**
     * The same as cpImportKey, except a byte[] pbSecondData takes the place of the hPubKey handle.
     */
    protected static native long cpImportKeySecond(long hProv, byte[] pbData, int dwDataLen, byte[] pbSecondData, int dwFlags);
    protected static native int cpImportKeySecond(int hProv, byte[] pbData, int dwDataLen, byte[] pbSecondData, int dwFlags);

    /**
     * Calls that create or look up an object return its handle in the same width as the hProv
     * argument: long for long, int for int.
     */
    protected static native long cpCreateHash(long hProv, int Algid, long  hKey, int dwFlags);
    protected static native int cpCreateHash(int hProv, int Algid, int  hKey, int dwFlags);

    protected static native int cpDestroyHash(long hProv, long hHash);
    protected static native int cpDestroyHash(int hProv, int hHash);

    protected static native int cpGetHashParamSize(long hProv, long hHash, int dwParam, int dwFlags);
    protected static native int cpGetHashParamSize(int hProv, int hHash, int dwParam, int dwFlags);

    protected static native byte[] cpGetHashParamData(long hProv, long hHash, int dwParam, int dwFlags);
    protected static native byte[] cpGetHashParamData(int hProv, int hHash, int dwParam, int dwFlags);

    protected static native int cpHashData(long hProv, long hHash, byte[] pbData, int dwDataLen, int dwFlags);
    protected static native int cpHashData(int hProv, int hHash, byte[] pbData, int dwDataLen, int dwFlags);

    protected static native int cpSignHashSize(long hProv, long hHash, int dwKeySpec, String szDescription, int dwFlags);
    protected static native int cpSignHashSize(int hProv, int hHash, int dwKeySpec, String szDescription, int dwFlags);

    protected static native byte[] cpSignHashData(long hProv, long hHash, int dwKeySpec, String szDescription, int dwFlags);
    protected static native byte[] cpSignHashData(int hProv, int hHash, int dwKeySpec, String szDescription, int dwFlags);

    protected static native int cpVerifySignature(long hProv, long hHash, byte[] pbSignature, int dwSigLen, long hPubKey, String szDescription, int dwFlags);
    protected static native int cpVerifySignature(int hProv, int hHash, byte[] pbSignature, int dwSigLen, int hPubKey, String szDescription, int dwFlags);

    protected static native long cpDeriveKey(long hProv, int Algid, long hBaseData, int dwFlags);
    protected static native int cpDeriveKey(int hProv, int Algid, int hBaseData, int dwFlags);

    protected static native long cpDuplicateKey(long hKey, long pvReserved, int dwFlags);
    protected static native int cpDuplicateKey(int hKey, int pvReserved, int dwFlags);


    protected static native byte[] cpGenRandom(long hProv, int dwLen);
    protected static native byte[] cpGenRandom(int hProv, int dwLen);


    protected static native long cpGenKey(long hProv, int Algid, int dwFlags);
    protected static native int cpGenKey(int hProv, int Algid, int dwFlags);


    /**
     * The buffer is passed as pbData together with dwDataLen, and the result comes back as a new
     * byte[]. Final is an int here, not a boolean.
     */
    protected static native byte[] cpDecrypt(long hProv, long hKey, long hHash, int Final, int dwFlags, byte[] pbData, int dwDataLen);
    protected static native byte[] cpDecrypt(int hProv, int hKey, int hHash, int Final, int dwFlags, byte[] pbData, int dwDataLen);

    /**
     * Unlike cpDecrypt, this also takes dwBufLen, a buffer size given apart from the input length
     * dwDataLen.
     */
    protected static native byte[] cpEncrypt(long hProv, long hKey, long hHash, int Final, int dwFlags, byte[] pbData, int dwDataLen, int dwBufLen);
    protected static native byte[] cpEncrypt(int hProv, int hKey, int hHash, int Final, int dwFlags, byte[] pbData, int dwDataLen, int dwBufLen);


    protected static native long cpDuplicateHash(long hHash, long pvReserved, int dwFlags);
    protected static native int cpDuplicateHash(int hHash, int pvReserved, int dwFlags);


    protected static native int cpHashSessionKey(long hProv, long hHash, long hKey, int dwFlags);
    protected static native int cpHashSessionKey(int hProv, int hHash, int hKey, int dwFlags);


    protected static native int cpSetHashParam(long hProv, long hHash, int dwParam, byte[] pbData, int dwFlags);
    protected static native int cpSetHashParam(int hProv, int hHash, int dwParam, byte[] pbData, int dwFlags);

    /**
     * cpCreateProfile and cpCreateUrl take the same arguments (name, device, user, password,
     * parameters, container and two algorithm ids) and return a String.
     */
    protected static native String cpCreateProfile(String szName, String szDev, String szUser, String szPass, String szParam, String szCont, int dwAlgExch, int dwAlgSign, long rezerv);
    protected static native String cpCreateProfile(String szName, String szDev, String szUser, String szPass, String szParam, String szCont, int dwAlgExch, int dwAlgSign, int rezerv);

    protected static native String cpCreateUrl(String szName, String szDev, String szUser, String szPass, String szParam, String szCont, int dwAlgExch, int dwAlgSign, long rezerv);
    protected static native String cpCreateUrl(String szName, String szDev, String szUser, String szPass, String szParam, String szCont, int dwAlgExch, int dwAlgSign, int rezerv);

    protected static native String cpUrlToNewUrl(String szUrl, String szSn, int dwMode, long rez);
    protected static native String cpUrlToNewUrl(String szUrl, String szSn, int dwMode, int rez);


    /**
     * Takes dwIndex as well as dwFlags. ProfileParams calls this repeatedly with PP_ENUMPROFILES,
     * first passing CRYPT_FIRST as the index and then 0, and stops when it returns null.
     */
    protected static native byte[] cpGetProvParamByte(long hProv, int dwParam, int dwIndex, int dwFlags);
    protected static native byte[] cpGetProvParamByte(int hProv, int dwParam, int dwIndex, int dwFlags);

    /**
     * This call and cpGetTumarCspBit take no handle, so each has a single declaration.
     */
    protected static native byte[] cpGetTumarCspBuild();

    protected static native byte[] cpGetDataFromUrl(long hProv, String szUrl, int dwParam);
    protected static native byte[] cpGetDataFromUrl(int hProv, String szUrl, int dwParam);

    protected static native int cpGetTumarCspBit();

    /**
     * Synchronized, so concurrent calls run one at a time. System.loadLibrary must come first,
     * because cpGetTumarCspBit is native and throws UnsatisfiedLinkError until the library is
     * linked. Per the JDK, a second load of the same name in the same class loader is ignored. Any
     * Throwable is printed and swallowed, so the caller gets no error and later native calls fail
     * instead.
     */
    protected synchronized static void initialize(final String name) {
        try {
            System.loadLibrary(name);
            libraryBit=LibraryWrapper.cpGetTumarCspBit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
