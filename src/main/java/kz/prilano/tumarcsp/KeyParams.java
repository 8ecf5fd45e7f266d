/*
 * Reads every key record of the container behind a CSP context into parallel arrays, one array per
 * field, where index i is the same record in each array. The constructor reads the record count
 * and the container name, then fills the arrays in a fixed order. The CA certificate and private
 * key arrays come last because they look records up by serial and by key algorithm id, which must
 * already be set. Those two open a new context per record from the container name and serial. The
 * arrays are returned as they are or wrapped in enumerations.
 */
package kz.prilano.tumarcsp;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Array;
import java.security.Key;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.SimpleTimeZone;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.tumarcsp.params.StoreObjectParam;

@SuppressWarnings("deprecation")
public class KeyParams {
	
    /**
     * Record count from the provider; it sizes every list and bounds every loop, so a count of 0
     * leaves all lists empty.
     */
    private int length;	
    private Number hProv;	
    /**
     * Container name, combined with a record's serial in cpUrlToNewUrl to open a context for that
     * single key.
     */
    private String pszContainer = "";	
    private CSPUtil cspUtil = new CSPUtil();	
    /**
     * Element types by list: Date for creation time; String for OID, serial and public key (the
     * last two as uppercase hex); X509Certificate for both certificate lists; Integer for the
     * states and the algorithm id; and Key for private keys. An entry stays null where a record
     * gave nothing.
     */
    private Object[] createTimeList;	
    private Object[] szOIDList;	
    private Object[] serialNumList;	
    private Object[] publicKeyList;	
    private Object[] certificateList;	
    private Object[] keyStateList;	
    private Object[] keyExpStateList;	
    private Object[] keyAlgIDList;	
    private Object[] caCertificateList;	
    private Object[] privateKeyList;

    /**  
     * <code>public static final int PK_CREATETIME = 1;</code>  
     *   Key Time Creation   */  
    @Deprecated
    public static final int PK_CREATETIME = 1;

    /**
     * <code>public static final int PK_SZOID = 2;</code>
     */
    @Deprecated
    public static final int PK_SZOID = 2;

    /**
     * <code>public static final int PK_SERIALNUM = 3;</code>
     */
    @Deprecated
    public static final int PK_SERIALNUM = 3;

    /**
     * <code>public static final int PK_PUBLICKEY = 4;</code>
     *   Public Key    */
    @Deprecated
    public static final int PK_PUBLICKEY = 4;

    /**
     * <code>public static final int PK_CERTIFICATE = 5;</code>
     */
    @Deprecated
    public static final int PK_CERTIFICATE = 5;

    /**
     * <code>public static final int PK_KEYSTATE = 6;</code>
     */
    @Deprecated
    public static final int PK_KEYSTATE = 6;

    /**
     * <code>public static final int PK_KEY_EXP_STATE = 7;</code>
     */
    @Deprecated
    public static final int PK_KEY_EXP_STATE = 7;

    /**
     * <code>public static final int PK_KEY_ALGID = 8;</code>
     */
    @Deprecated
    public static final int PK_KEY_ALGID = 8;

    /**
     * Constructor  
     * @throws NoSuchProviderException 
     * @throws CertificateException 
     * @throws ParseException 
     *   KeyParams  */
    public KeyParams(Number hProv) throws NoSuchProviderException, CertificateException, ParseException
    {
        this.hProv = hProv;
        // PP_CNT_KEYS_COUNT with flag 1 gives the record count that sizes all the arrays below.
        byte[] len = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_CNT_KEYS_COUNT, 1, 0);
        this.length = UtilCM.byteToInt(len, 0, 1);
        byte[] pszContainerBytes = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_CONTAINER, 0, 0);
        this.pszContainer = new String(pszContainerBytes, 0, DataConverter.getSizeWithoutNulls(pszContainerBytes, 0));
        this.createTimeList = new Object[length];
        this.szOIDList = new Object[length];
        this.serialNumList = new Object[length];
        this.publicKeyList = new Object[length];
        this.certificateList = new Object[length];
        this.keyStateList = new Object[length];
        this.keyExpStateList = new Object[length];
        this.keyAlgIDList = new Object[length];
        this.caCertificateList = new Object[length];
        this.privateKeyList = new Object[length];
        // Order matters: setCaCertificateList and setPrivateKeyList find records through
        // getIndexSN and read keyAlgIDList, so serialNumList and keyAlgIDList must both be filled
        // before them.
        setCreateTimeList();
        setSzOIDList();
        setSerialNumList();
        setPublicKeyList();
        setCertificateList();
        setKeyStateList();
        setKeyExpStateList();
        setKeyAlgIDList();
        setCaCertificateList();
        setPrivateKeyList();
    }

    /**
     * Linear case-insensitive search that returns the first matching index. Null entries never
     * match, a null sn throws NullPointerException, and no match throws a checked Exception that
     * the two key lookups catch.
     */
    public Integer getIndexSN(String sn) throws Exception
    {
        for (int i = 0; i < serialNumList.length; i++)
        if (sn.equalsIgnoreCase((String) serialNumList[i]))
        return i;
        throw new Exception("Certificate with serial number \"" + sn + "\" not found");
    }

    /**
     * This getter and the other list getters return the internal array itself, so a caller's
     * writes change this object's data.
     */
    public Object[] getCreateTimeList() {
        return createTimeList;
    }
    private void setCreateTimeList() throws ParseException
    {
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        // Each field is read as its own pass over the records, CRYPT_FIRST restarting at the first
        // record, so index i refers to the same record in every list.
        for(int i = 0; i < length; i++) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_CREATETIME);
            String str = new String(result);
            // Each creation time reaches getDate as raw text, so its length and any trailing Z
            // pick the date pattern.
            Date dt = getDate(str);
            createTimeList[i] = dt;
            dwFlags = 0;
        }
    }
    public Object[] getSzOIDList() {
        return szOIDList;
    }
    private void setSzOIDList()
    {
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for(int i = 0; i < length; i++) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_SZOID);
            szOIDList[i] = new String(result);
            dwFlags = 0;
        }
    }
    public Object[] getSerialNumList() {
        return serialNumList;
    }
    private void setSerialNumList()
    {
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for(int i = 0; i < length; i++) {
            byte[] serialNumBytes = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_SERIALNUM);
            // A missing serial leaves a null entry, and that record gets no CA certificate and no
            // private key.
            if( serialNumBytes != null) {
            // Serials are stored as uppercase hex, which is the form getCaCertificate and
            // getPrivateKey receive and the form getIndexSN matches.
            serialNumList[i] = UtilCM.array2hex(serialNumBytes).toUpperCase();
            }
            dwFlags = 0;
        }
    }
    public Object[] getPublicKeyList() {
        return publicKeyList;
    }
    private void setPublicKeyList()
    {
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for(int i = 0; i < length; i++) {
            byte[] publicKeyBytes  = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_PUBLICKEY);
            if (publicKeyBytes != null) {
                publicKeyList[i] = UtilCM.array2hex(publicKeyBytes).toUpperCase();
            }
            dwFlags = 0;
        }
    }
    public Object[] getCertificateList() {
        return certificateList;
    }
    private void setCertificateList() throws NoSuchProviderException, CertificateException
    {
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for(int i = 0; i < length; i++) {
            byte[] certBytes = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_CERTIFICATE);
            if (certBytes != null) {
                // The factory is requested from the provider registered as GAMMA; if that provider
                // is absent, NoSuchProviderException leaves the constructor.
                CertificateFactory cf = CertificateFactory.getInstance("X.509", "GAMMA");
                X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBytes));
                certificateList[i] = cert;
            } else
            certificateList[i] = null;
            dwFlags = 0;
        }
    }
    public Object[] getKeyStateList() {
        return keyStateList;
    }
    private void setKeyStateList()
    {
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for(int i = 0; i < length; i++) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_KEYSTATE);
            keyStateList[i] = UtilCM.byteToInt(result, 0, 1);
            dwFlags = 0;
        }
    }
    public Object[] getKeyExpStateList() {
        return keyExpStateList;
    }
    private void setKeyExpStateList()
    {
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for(int i = 0; i < length; i++) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_KEY_EXP_STATE);
            keyExpStateList[i] = UtilCM.byteToInt(result, 0, 1);
            dwFlags = 0;
        }
    }
    public Object[] getKeyAlgIDList() {
        return keyAlgIDList;
    }
    private void setKeyAlgIDList()
    {
        int dwFlags = LibraryWrapper.CRYPT_FIRST;
        for(int i = 0; i < length; i++) {
            byte[] result = TumarCspFunctions.cpGetProvParamByte(hProv, LibraryWrapper.PP_ENUM_CNT_PRIV_KEYS, dwFlags, PK_KEY_ALGID);
            // Stored as an Integer by autoboxing; getCaCertificate and getPrivateKey cast
            // keyAlgIDList entries back to Integer.
            keyAlgIDList[i] = UtilCM.byteToInt(result, 0, 1);
            dwFlags = 0;
        }
    }

    public Object[] getCaCertificateList() {
        return caCertificateList;
    }
    private void setCaCertificateList() throws NoSuchProviderException, CertificateException
    {
        for(int i = 0; i < length; i++) {
            if (serialNumList[i] != null)
            caCertificateList[i] = getCaCertificate((String)serialNumList[i]);
        }
    }
    /**
     * Opens a new context for the key named by the serial, releases it once its CA certificate is
     * read, and returns that certificate, or null when there is none; most failures are printed and
     * give null instead of being thrown.
     */
    public Object getCaCertificate(String alias)
    {
        if(alias == null || alias.trim().equals(""))
        throw new IllegalArgumentException("CA Certificate not found. Alias is null or empty. Alias: " + alias);
        // The default 2 is replaced by the record's type from CSPUtil.getTypeKey before it is
        // used. The record is found again by getIndexSN, so the serial passed on is the stored
        // uppercase one even when alias differs in case.
        int keySpec = 2;
        String urlLocal = null;
        try {
            keySpec = cspUtil.getTypeKey(((Integer)keyAlgIDList[getIndexSN(alias).intValue()]).intValue());
            urlLocal = TumarCspFunctions.cpUrlToNewUrl(pszContainer, (String)serialNumList[getIndexSN(alias).intValue()], 1, hProv);
            Number hProvKey = TumarCspFunctions.cpAcquireContext(urlLocal, LibraryWrapper.CRYPT_SILENT, LibraryWrapper.PV_TABLE);
            Number hKey = TumarCspFunctions.cpGetUserKey(hProvKey, keySpec);
            byte[] ca = TumarCspFunctions.cpGetKeyParamData(hProvKey, hKey, LibraryWrapper.KP_CERTIFICATE_CA, 0);
            // The key and context are released before the certificate is parsed, since only the
            // returned bytes are still needed.
            TumarCspFunctions.cpDestroyKey(hProvKey, hKey);
            TumarCspFunctions.cpReleaseContext(hProvKey, 0);
            X509Certificate caCert = null;
            if(ca != null)
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME);
                caCert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(ca));
            } catch(CertificateException e) {
                // These RuntimeExceptions are thrown inside the outer try, so they too are printed
                // and turn into a null result.
                throw new RuntimeException("Error load certificate", e);
            } catch(NoSuchProviderException e) {
                throw new RuntimeException("Error load certificate. Provider not found", e);
            }
            return caCert;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    public Object[] getPrivateKeyList() {
        return privateKeyList;
    }
    private void setPrivateKeyList() throws NoSuchProviderException, CertificateException
    {
        for(int i = 0; i < length; i++) {
            if (serialNumList[i] != null)
            privateKeyList[i] = getPrivateKey((String)serialNumList[i]);
        }
    }
    public Object getPrivateKey(String alias)
    {
        // Only a null, empty or blank alias throws; every failure after this point is printed and
        // returns null.
        if(alias == null || alias.trim().equals(""))
        throw new IllegalArgumentException("Private key not found. Alias is null or empty. Alias: " + alias);
        int keySpec = 2;
        String urlLocal = null;
        Number hProvKey = 0;
        try {
            keySpec = cspUtil.getTypeKey(((Integer)keyAlgIDList[getIndexSN(alias).intValue()]).intValue());
            urlLocal = TumarCspFunctions.cpUrlToNewUrl(pszContainer, (String)serialNumList[getIndexSN(alias).intValue()], 1, hProv);
            // On success the new context is not released here: it goes to JCEECPrivateKey together
            // with the key handle and url.
            hProvKey = TumarCspFunctions.cpAcquireContext(urlLocal, LibraryWrapper.CRYPT_SILENT, LibraryWrapper.PV_TABLE);
            Number hKey = TumarCspFunctions.cpGetUserKey(hProvKey, keySpec);
            Key privKey = new JCEECPrivateKey(urlLocal, hProvKey, hKey);
            return privKey;
        } catch(Exception e) {
            e.printStackTrace();
            // The check skips the release when the failure came before cpAcquireContext returned,
            // while hProvKey still holds its initial 0.
            if (hProvKey.longValue() != 0) TumarCspFunctions.cpReleaseContext(hProvKey, 0);
        }
        return null;
    }
    public int getLength() {
        return length;
    }

    /**
     * Picks a pattern by trailing Z and trimmed length: 13 or 15 characters with a Z, 12 or 14
     * without; any other length throws RuntimeException, and every pattern reads UTC. For example,
     * a 13-character value ending in Z uses yyMMddHHmmss'Z', where SimpleDateFormat places the
     * two-digit year within 80 years before and 20 years after the time the format is created.
     */
    public Date getDate(String time) throws ParseException
    {
        SimpleDateFormat dateF;
        if(time.endsWith("Z"))
        if(time.trim().length() == 13) {
            dateF = new SimpleDateFormat("yyMMddHHmmss'Z'");
            dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
        } else
        if(time.trim().length() == 15) {
            dateF = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
            dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
        } else
        throw new RuntimeException("Bad time format: " + time); else
        if(time.trim().length() == 12) {
            dateF = new SimpleDateFormat("yyMMddHHmmss");
            dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
        } else
        if(time.trim().length() == 14) {
            dateF = new SimpleDateFormat("yyyyMMddHHmmss");
            dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
        } else
        throw new RuntimeException("Bad time format: " + time); 
        // Parsing uses the untrimmed text while the length tests trim it; SimpleDateFormat.parse
        // reads from the start and ignores trailing characters.
        return dateF.parse(time);
    }
    /**
     * Wraps any array, primitive or Object, in an Enumeration that reads elements through
     * reflection, so writes to the array after creation still show up. The size is fixed at
     * creation and cursor starts at 0. A null argument throws NullPointerException, a non-array
     * throws IllegalArgumentException naming its class, and calling nextElement past the end
     * throws ArrayIndexOutOfBoundsException.
     */
    @SuppressWarnings("rawtypes")
    public static Enumeration makeEnumeration(final Object obj){
        Class type = obj.getClass();
        if(!type.isArray())
        throw new IllegalArgumentException(obj.getClass().toString());
        return new Enumeration() {
            int size = Array.getLength(obj);
            int cursor;
            public boolean hasMoreElements() {
                return cursor < size;
            }
            public Object nextElement() {
                return Array.get(obj, cursor++);
            }

        };
    } 
    /**
     * Each of these getters starts a new enumeration over the current list, null entries included.
     */
    public Enumeration getCreateTime(){
        return makeEnumeration(createTimeList);
    } 
    public Enumeration getSzOID(){
        return makeEnumeration(szOIDList);
    } 
    public Enumeration getSerialNum(){
        return makeEnumeration(serialNumList);
    } 
    public Enumeration getPublicKey(){
        return makeEnumeration(publicKeyList);
    } 
    public Enumeration getCertificate(){
        return makeEnumeration(certificateList);
    } 
    public Enumeration getKeyState(){
        return makeEnumeration(keyStateList);
    } 
    public Enumeration getKeyExpState(){
        return makeEnumeration(keyExpStateList);
    } 
    public Enumeration getKeyAlgID(){
        return makeEnumeration(keyAlgIDList);
    }
    @SuppressWarnings("rawtypes")
    public Enumeration getObjectParam(){
        // Creates one StoreObjectParam per record index, each given the container name and this
        // object, enumerated in index order.
        List<StoreObjectParam> lst = new ArrayList<>(); 
        StoreObjectParam prm; 
        for(int i=0; i<length; i++){
            prm = new StoreObjectParam(pszContainer,this,i);
            lst.add(prm);
        }
        return makeEnumeration(lst.toArray());
    }

}
