/*
 * Backs a KeyStoreSpi with a CSP key container. Subclasses call loadUrlOrProfile to open a
 * provider context in hProv and then build kps, a KeyParams read through that context, which every
 * lookup method depends on. An alias is a key serial number: getIndexSN turns it into one index
 * used in parallel across the private key, certificate, CA certificate and creation-time lists.
 * Lookups catch any failure, print it and return null rather than throwing.
 * engineSetCertificateEntry writes a certificate onto the container's user key through hProv, and
 * the static createProfile lets subclasses register a file container before loading it.
 */
package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

import kz.prilano.core.UtilCM;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.ErrorResolver;
import kz.prilano.tumarcsp.KeyParams;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

public abstract class JDKKeyStore extends KeyStoreSpi {

  /**
   * loadUrlOrProfile sets profile, url and pass to non-null trimmed strings.
   */
  protected String profile = null;
  protected String url = null;
  protected String pass = null;
  /**
   * Provider context handle shared by all CSP calls here; zero means none is open.
   */
  protected Number hProv = 0;

  /**
   * Subclasses fill this after loading; every alias method dereferences it, so it must be set
   * first.
   */
  protected KeyParams kps = null;

  protected CSPUtil util = new CSPUtil();

  public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {

    // A null or blank alias is rejected with an exception, while any failure during the lookup
    // itself is printed and yields null; the password argument is not read.
    if (alias == null || alias.trim().equals(""))
      throw new IllegalArgumentException("Private key not found. Alias is null or empty. Alias: " + alias);

    try {
      Key key = (Key) kps.getPrivateKeyList()[kps.getIndexSN(alias).intValue()];
      return key;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }

  }

  public Certificate[] engineGetCertificateChain(String alias) {
    if (alias == null || alias.trim().equals(""))
      throw new IllegalArgumentException("Certificate not found. Alias - " + alias);

    try {
      // The chain always has two slots: the entry's certificate and the CA certificate found at
      // the same index.
      Certificate[] chain = new Certificate[2];
      chain[0] = (Certificate) kps.getCertificateList()[kps.getIndexSN(alias).intValue()];
      X509Certificate caCert = (X509Certificate) kps.getCaCertificateList()[kps.getIndexSN(alias).intValue()];

      chain[1] = caCert;
      return chain;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public Certificate engineGetCertificate(String alias) {
    Object[] cert = kps.getCertificateList();
    try {
      // The index from getIndexSN selects from the certificate list, in step with the other lists.
      return (Certificate) cert[kps.getIndexSN(alias).intValue()];
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public Date engineGetCreationDate(String alias) {
    Object[] time = kps.getCreateTimeList();
    try {
      return (Date) time[kps.getIndexSN(alias).intValue()];
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
  }

  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
  }

  /**
   * The alias is not used; the certificate goes onto whichever user key the container has, trying
   * keySpec 2 first.
   */
  public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
    Number hKey = 0;
    int keySpec = 2;

    try {
      hKey = TumarCspFunctions.cpGetUserKey(hProv, keySpec);
    } catch (CSPException ex) {
      // Only this one error code switches to keySpec 1; any other CSP error, or a failure on the
      // second try, propagates.
      if (ex.errorRes.getError() == -2146893811) {
        keySpec = 1;
        hKey = TumarCspFunctions.cpGetUserKey(hProv, keySpec);
      } else
        throw ex;
    }

    try {
      // The certificate's encoded form is stored as the key's KP_CERTIFICATE parameter; an
      // encoding failure becomes a KeyStoreException.
      TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_CERTIFICATE, cert.getEncoded(), 0);
    } catch (CertificateEncodingException e) {
      throw new KeyStoreException("Certificate to container not imported", e);
    }
    TumarCspFunctions.cpDestroyKey(hProv, hKey);
  }

  public void engineDeleteEntry(String alias) throws KeyStoreException {
  }

  public Enumeration<String> engineAliases() {
    // The keys' serial numbers, which engineGetKey and engineGetCertificate take.
    return KeyParams.makeEnumeration(kps.getSerialNumList());
  }

  public boolean engineContainsAlias(String alias) {
    return false;
  }

  public int engineSize() {
    return kps.getLength();
  }

  public boolean engineIsKeyEntry(String alias) {
    return false;
  }

  public boolean engineIsCertificateEntry(String alias) {
    return false;
  }

  public String engineGetCertificateAlias(Certificate cert) {
    return null;
  }

  public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException,
      CertificateException {
    new Throwable("Method is not implemented");
  }

  /**
   * Opens hProv in one of two ways: for a named profile with no password and usePasswordFromConf
   * set, through verifyForBta and then a silent open of the profile; otherwise, or if that leaves
   * hProv at zero, through a URL. A null usePasswordFromConf fails on unboxing. Returns true or
   * throws.
   */
  protected boolean loadUrlOrProfile(String urlParam, String profileParam, String password, Boolean usePasswordFromConf) {
    this.url = (urlParam == null) ? "" : urlParam.trim();
    profileParam = ProfileParams.getProfileName(profileParam, true);
    this.profile = (profileParam == null) ? "" : profileParam.trim();
    this.pass = (password == null) ? "" : password.trim();

    // Reset so the zero checks below treat the store as not yet opened, whatever an earlier load
    // left.
    this.hProv = 0;

    if (usePasswordFromConf && pass.length() == 0 && this.profile.length() != 0) {
      // verifyForBta sits outside the try below, so its CSPException reaches the caller.
      verifyForBta();

      try {
        // verifyForBta has opened a token or id-card profile already.
        if (hProv.longValue() == 0L)
          hProv = TumarCspFunctions.cpAcquireContext(this.profile, LibraryWrapper.CRYPT_SILENT, LibraryWrapper.PV_TABLE);
      } catch (Throwable t) {
        // A failed silent open of the profile is swallowed so the URL path below gets its turn.
        hProv = 0;
      }
    }

    if (hProv.longValue() == 0L)
      try {
        // Example: url null, profile "p", pass "x" opens getUrl("p", "x", 0); a url with no
        // profile is passed through getUrl with the password; when both are given the url becomes
        // empty.
        if (this.url.length() == 0)
          this.url = UtilCM.getUrl(this.profile, pass, 0);
        else if (this.profile.length() == 0)
          this.url = UtilCM.getUrl(this.url, pass, 0);
        else
          this.url = "";
        this.hProv = TumarCspFunctions.cpAcquireContext(this.url, LibraryWrapper.CRYPT_SILENT,
            LibraryWrapper.PV_TABLE);

      } catch (Throwable t) {
        // The store can't be used without its context, so the CSP's error goes to the caller.
        hProv = 0;
        throw t;
      }

    return true;
  }

  /**
   * Registers a profile for the container file path/user.type, in a context held only while the
   * profile is created and released either way.
   */
  protected static void createProfile(String profileName, String user, String password, String path, String type) {
    Number hContext = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
    try {
      // Profiles are created with storage kind "file" and the library's default exchange and
      // signing algorithms.
      TumarCspFunctions.cpCreateProfile(profileName, "file", user, password, path, type,
          LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN, hContext);
    } finally {
      TumarCspFunctions.cpReleaseContext(hContext, 0);
    }
  }

  /**
   * Reads the device and stored password from the profile's URL in a short verify context; for
   * device kztoken or idcard a stored password is required and, when present, this.hProv is opened
   * silently on the profile. Other devices leave hProv at zero. Every failure, including the
   * missing-password case, is rethrown as one CSPException.
   */
  private void verifyForBta() {
    try {
      // This local shadows the field; the ErrorResolver in the catch below sees the field, as the
      // local is out of scope there.
      Number hProv = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
      byte[] profileDev, profilePass;
      try {
        String url = TumarCspFunctions.cpUrlToNewUrl(this.profile, "", 1, hProv);

        profileDev = TumarCspFunctions.cpGetDataFromUrl(hProv, url, LibraryWrapper.URL_DEV);
        profilePass = TumarCspFunctions.cpGetDataFromUrl(hProv, url, LibraryWrapper.URL_PASS);
      } finally {
        // Отсоединяем URL
        TumarCspFunctions.cpReleaseContext(hProv, 0);
      }

      String profileDevString = null, profilePassString = null;

      try {
        // If Cp1251 were unavailable the strings stay null and the comparison below throws, which
        // the outer catch converts.
        profileDevString = new String(profileDev, "Cp1251");
        profilePassString = new String(profilePass, "Cp1251");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

      if (profilePassString.length() == 0
          && (profileDevString.equals("kztoken") || profileDevString.equals("idcard")))
        throw new Exception("Password length must be more than 0 symbols for kztoken/idcard");
      else if (profilePassString.length() > 0
          && (profileDevString.equals("kztoken") || profileDevString.equals("idcard"))) {
        this.hProv = TumarCspFunctions.cpAcquireContext(this.profile, LibraryWrapper.CRYPT_SILENT,
            LibraryWrapper.PV_TABLE);
      }
    } catch (Throwable t) {

      throw new CSPException(new ErrorResolver(hProv), "Password length must be more than 0 symbols for kztoken/idcard. "
          + "Error load profile ");
    }
  }
}
