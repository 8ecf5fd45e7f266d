/*
 * Presents the keys in the CSP's profile listing as a read-only KeyStoreSpi whose aliases are key
 * serial numbers. engineLoad builds the ProfileParams listing into prm, which every lookup reads,
 * so it must run first. Each lookup scans prm.lst for the first entry whose serial number matches
 * the alias, ignoring case. It then takes that entry's KeyParams from prm.profileList by profile
 * name. The serial number's index in that KeyParams selects both the key algorithm and the
 * certificate, and the key and chain lookups also open a CSP context on the entry's full profile.
 */
package kz.prilano.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.params.StoreObjectParam;

/**
 * JCE реализация СУБФ TumarCA
 * (на основе провайдера GAMMA)
 */

public class JDKKeyStoreEx extends KeyStoreSpi {
    /**
     * Profile listing shared by all lookups; it stays null until engineLoad succeeds, and a lookup
     * before that fails with NullPointerException.
     */
    private ProfileParams prm = null;
    /**
     * Turns an algorithm ID from KeyParams into the key type passed to cpGetUserKey.
     */
    private CSPUtil util = new CSPUtil();
    /**
     * Инициализация хранилища ключей
     *
     * @param stream
     *            поток ввода
     * @param password
     *            пароль
     */
    @Override
    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException {
        // The stream and password are not read; the listing comes from the CSP alone. Both checked
        // exceptions become IOException to fit engineLoad's throws clause.
        try {
            prm = new ProfileParams();
        }
        catch (NoSuchProviderException e) {
            throw new IOException("Error list profile. " + e.getMessage());
        }
        catch (ParseException e) {
            throw new IOException("Error list profile. " + e.getMessage());
        }
    }

    /**
     * Получение ключа
     *
     * @param alias
     *            SN ключа
     * @param password
     *            пароль к контейнеру
     * @return секретный ключ {@see Key}
     */
    public Key engineGetKey(String alias, char[] password)
        throws NoSuchAlgorithmException, UnrecoverableKeyException {

        KeyParams kps = null;
        // Fallback key type, kept whenever the algorithm lookup below fails.
        int keyAlgType = 2;
        Number hProv = 0;


        // A whitespace-only alias counts as empty, so " " is rejected like null.
        if (alias == null || alias.trim().equals("")) {
            throw new IllegalArgumentException(
                "Alias cannot be null and must be longer than 1 symbol");
        }

        StoreObjectParam entry = null;
        // The first match wins. When nothing matches, entry still holds the last element scanned,
        // so kps, not entry, tells whether a match was found.
        for (Enumeration keys = KeyParams
                .makeEnumeration(prm.lst.toArray()); keys.hasMoreElements();) {
            // key alias with profile param class
            entry = (StoreObjectParam) keys.nextElement();
            // match the requested alias against the key serial number
            if (alias.equalsIgnoreCase(entry.getSn())) {
                kps = (KeyParams) prm.profileList.get(entry.getProfile());
                break;
            }
        }
        JCEECPrivateKey privKey = null;
        // No key has this serial number.
        if (kps == null) {
            return null;
        }

        // тип ключа определяется по алгоритму ключа с данным SN
        Object[] algorithmsTmp = kps.getKeyAlgIDList();//Берем список алгоритмов из класса KeyParams
        // getIndexSN gives the alias's position in this KeyParams, and the algorithm at that
        // position is converted to a key type. Any failure here, such as a null index, an index
        // past the array or a non-Integer element, is printed and leaves keyAlgType at 2.
        try {
            keyAlgType = util.getTypeKey(((Integer) (algorithmsTmp[kps.getIndexSN(alias).intValue()])).intValue());
        }catch(Exception e){
            e.printStackTrace();
        }


        if (entry != null) {
            // The context is opened on the matched entry's full profile name; entry is not null
            // here because kps was found through it.
            hProv = TumarCspFunctions.cpAcquireContext(entry.getFullProfile(), LibraryWrapper.CRYPT_SILENT,
                    LibraryWrapper.PV_TABLE);
        }

        // The context and key handles go into the returned private key and are not released in
        // this method, unlike in engineGetCertificateChain.
        Number hKey = TumarCspFunctions.cpGetUserKey(hProv, keyAlgType);

        if (entry != null) {
            privKey = new JCEECPrivateKey(entry.getFullProfile(), hProv, hKey);
        }

        return privKey;
    }

    /**
     * Получение сертификатов ключа
     *
     * @param alias
     *            SN ключа
     * @return цепочка сертификатов ключа
     */
    public Certificate[] engineGetCertificateChain(String alias) {
        // Same blank-alias rule as engineGetKey, with the alias in the message.
        if (alias == null || alias.trim().equals(""))
            throw new IllegalArgumentException("Certificate not found. Alias - " + alias);

        X509Certificate caCert = null;

        int keyAlgType = 2;
        KeyParams kps = null;
        Certificate[] certChain = null;
        Number hKey = 0;
        Number hProv = 0;

        StoreObjectParam entry = null;
        for (Enumeration keys = KeyParams
                .makeEnumeration(prm.lst.toArray()); keys.hasMoreElements();) {
            entry = (StoreObjectParam) keys.nextElement();
            if (alias.equalsIgnoreCase(entry.getSn())) {
                kps = (KeyParams) prm.profileList.get(entry.getProfile());
                break;
            }
        }

        // An alias with no matching serial number returns null before any CSP context is opened.
        Object[] certificates = new Object[0];

        if (kps != null)
            certificates = kps.getCertificateList();//Получаем список сертификатов
        else
            return null;

        Object[] algorithmsTmp = kps.getKeyAlgIDList();//Берем список алгоритмов из класса KeyParams
        try {
            // Same fallback as in engineGetKey: any failure leaves keyAlgType at 2.
            keyAlgType = util.getTypeKey(((Integer) (algorithmsTmp[kps.getIndexSN(alias).intValue()])).intValue());
        }catch(Exception e){
            e.printStackTrace();
        }

        if (entry != null) {
            hProv = TumarCspFunctions.cpAcquireContext(entry.getFullProfile(), LibraryWrapper.CRYPT_SILENT,
                    LibraryWrapper.PV_TABLE);
        }

        hKey = TumarCspFunctions.cpGetUserKey(hProv, keyAlgType);

        // The CA certificate parameter is read as an encoded certificate, which becomes the second chain element.
        byte[] CaBlob = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, LibraryWrapper.KP_CERTIFICATE_CA, 0);
        // When the key has no CA parameter, caCert stays null and the chain still has two
        // elements.
        if (CaBlob != null) {
            CertificateFactory cf = null;
            try {
                // If the named provider is not installed, or the bytes do not parse as a
                // certificate, the call fails with an unchecked RuntimeException, since this
                // method declares no checked exceptions.
                cf = CertificateFactory.getInstance("X.509", "GAMMA");
                caCert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(CaBlob));
            }
            catch (CertificateException e) {
                throw new RuntimeException("Error load certificate", e);
            }
            catch (NoSuchProviderException e) {
                throw new RuntimeException("Error load certificate. Provider not found", e);
            }
        }

        // Index 0 is the key's own certificate from KeyParams and index 1 the CA certificate;
        // either slot may be null.
        certChain = new Certificate[2];
        try {
            // This uses the same index as the algorithm lookup; any failure leaves the slot null
            // instead of failing the call.
            certChain[0] = (Certificate) certificates[(kps.getIndexSN(alias)).intValue()];
        }catch(Exception e){
            e.printStackTrace();
            certChain[0] = null;
        }
        certChain[1] = caCert;

        // The key handle is destroyed before the context it came from is released; both happen
        // only when the chain was built without throwing.
        TumarCspFunctions.cpDestroyKey(hProv, hKey);
        TumarCspFunctions.cpReleaseContext(hProv, 0);
        return certChain;
    }

    /**
     * Получение сертификата ключа
     *
     * @param alias
     *            SN ключа
     * @return сертификат ключа
     */
    public Certificate engineGetCertificate(String alias) {
        if (alias == null || alias.trim().equals("")) {
            throw new IllegalArgumentException("Certificate not found alias - " + alias);
        }

        // Unlike the other lookups, this one reads only the cached KeyParams and opens no CSP
        // context.
        KeyParams kps = null;
        for (Enumeration keys = KeyParams
                .makeEnumeration(prm.lst.toArray()); keys.hasMoreElements();) {
            StoreObjectParam entry = (StoreObjectParam) keys.nextElement();

            if (alias.equalsIgnoreCase(entry.getSn())) {
                kps = (KeyParams) prm.profileList.get(entry.getProfile());
                break;
            }
        }

        // No key has this serial number.
        if (kps == null) {
            return null;
        }
        Object[] certificates = kps.getCertificateList();

        // A missing serial number or an index past the list's end yields null rather than an
        // exception.
        try {
            return (Certificate) certificates[(kps.getIndexSN(alias)).intValue()];
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException {
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
    }

    /**
     * Получение алиасов контейнеров
     * 
     * @return список алиасов
     */
    public Enumeration<String> engineAliases() {
        // Aliases are the serial numbers of the store-object entries from the profile listing.
        Vector<String> aliases = new Vector<String>();
        // Entries are added in listing order and duplicates are kept. A serial number listed twice
        // gives two equal aliases, and the lookups resolve both to the first entry.
        for (StoreObjectParam entry : prm.lst) {
            aliases.add(entry.getSn());
        }
        return aliases.elements();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return false;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException {
        new Throwable("Method is not implemented");
    }

    @Override
    public int engineSize() {
        return 0;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String aliase) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }
}
