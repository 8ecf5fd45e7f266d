/*
 * Generates key pairs inside a CSP key container through TumarCspFunctions, with nested generators
 * for ECGOST34310 and RSA that differ only in how the public key bytes are fetched and which OID
 * is attached. A caller must call setProfName before generateKeyPair, and may call initialize to
 * pick the algorithm id handed to cpGenKey. Generation first tries to open a new key set directly
 * under the profile name when there is no password. Otherwise, or if that fails, it rewrites the
 * profile into a URL carrying the password and opens the key set from that URL. The returned
 * private key holds the open provider and key handles, while the public key holds only exported
 * bytes.
 */
package kz.prilano.jce.provider;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import kz.prilano.jce.exception.CSPException;
import kz.prilano.tumarcsp.ErrorResolver;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.ProfileParams;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Key pair generator class
 * 
 */
public class JDKKeyPairGenerator extends KeyPairGenerator {
  /**
   * Create ununitialized generator, stub function
   * 
   * @param String
   *          algorithm name
   */
  protected JDKKeyPairGenerator(String algorithm) {
    super(algorithm);
  }

  /**
   * ECGOST34310 algorithm generator
   * 
   */
  public static class ECGOST34310 extends JDKKeyPairGenerator {
    private boolean initialized = false;
    private String profile;
    private String password;
    /**
     * Algorithm id passed to cpGenKey; initialize overwrites it with its keySize argument, so this
     * is not a bit length.
     */
    private int algID = 2;

    public ECGOST34310() {
      super("ECGOST34310");
    }

    public ECGOST34310(String algorithm) {
      super(algorithm);
    }

    /**
     * Initializes key generator
     * 
     * @param int
     *          algorithm id of the key
     */
    public void initialize(int keySize) {
      // The keySize argument is stored as the CSP algorithm id as is, with no range check.
      algID = keySize;
    }

    /**
     * Set image/key container name and its password
     * 
     * @param String
     *          name (image or key container name)
     * @param String
     *          password
     */
    public void setProfName(String profile, String password) {
      // The name is resolved through ProfileParams first; a null or blank password becomes the
      // empty string, which selects the direct-open attempt in generateKeyPair.
      this.profile = ProfileParams.getProfileName(profile, true);
      this.password = (password == null) ? "" : password.trim();
      // Only this call sets the flag, so generateKeyPair throws CSPException until it has run.
      this.initialized = true;
    }

    /**
     * Generate the key
     * 
     * @return KeyPair created key
     */
    public KeyPair generateKeyPair() {

      // Zero means no provider handle yet; the check below uses it to choose the URL-based path.
      Number hProv = 0;

      if (!initialized)
        throw new CSPException(new ErrorResolver(0), "Key Pair Generator not initialized. Profile not found");

      // With no password, create the key set straight from the profile; any failure is swallowed
      // and leaves hProv at zero so the URL path runs.
      if (password.length() == 0)
        try {
          hProv = TumarCspFunctions.cpAcquireContext(profile, LibraryWrapper.CRYPT_NEWKEYSETEX,
              LibraryWrapper.PV_TABLE);
        } catch (Exception ex) {
          hProv = 0;
        }

      if (hProv.longValue() == 0L) {

        // A verify-only context exists just to turn the profile into a URL that embeds the
        // password, and finally releases it even if the rewrite throws; the profile field is
        // replaced by that URL, which is what the private key records.
        hProv = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT,
            LibraryWrapper.PV_TABLE);
        try {
          profile = TumarCspFunctions.cpUrlToNewUrl(profile, password, 0, hProv);
        } finally {
          TumarCspFunctions.cpReleaseContext(hProv, 0);
        }

        try {
          // No path is left after this one, so a failure here clears hProv and is rethrown.
          hProv = TumarCspFunctions.cpAcquireContext(profile, LibraryWrapper.CRYPT_NEWKEYSETEX, LibraryWrapper.PV_TABLE);
        } catch (Exception e) {
          hProv = 0;
          throw e;
        }
      }

      // The key is created exportable so its public part can be read out below; KP_USER_KEY is set
      // on it first.
      Number hKey = TumarCspFunctions.cpGenKey(hProv, algID, LibraryWrapper.CRYPT_EXPORTABLE);
      TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_USER_KEY, null, 0);

      byte[] pubKey = TumarCspFunctions.cpExportKeyData(hProv, hKey, 0, LibraryWrapper.PUBLICKEYBLOB, 0);

      // The OID comes from algUtil for the same algID used to generate the key; the private key
      // keeps profile, provider handle and key handle rather than key material.
      return new KeyPair(new JCEECPublicKey(pubKey, GammaTechProvider.algUtil.getOID(algID)), new JCEECPrivateKey(profile,
          hProv, hKey));
    }
  }

  /**
   * RSA algorithm generator
   * 
   */
  public static class RSA extends JDKKeyPairGenerator {
    private boolean initialized = false;
    private String profile;
    private String password;
    private int algID = 2;

    public RSA() {
      super("RSA");
    }

    public RSA(String algorithm) {
      super(algorithm);
    }

    /**
     * Initializes key generator
     * 
     * @param int
     *          algorithm id of the key
     */
    public void initialize(int keySize) {
      algID = keySize;
    }

    /**
     * Set image/key container name and its password
     * 
     * @param String
     *          name (image or key container name)
     * @param String
     *          password
     */
    public void setProfName(String profile, String password) {
      this.profile = ProfileParams.getProfileName(profile, true);
      this.password = (password == null) ? "" : password.trim();
      this.initialized = true;
    }

    /**
     * Generate the key
     * 
     * @return KeyPair created key
     */
    public KeyPair generateKeyPair() {
      // Same context acquisition as ECGOST34310.generateKeyPair: direct open without a password,
      // otherwise or on failure via a password URL.
      Number hProv = 0;

      if (!initialized)
        throw new CSPException(new ErrorResolver(0), "Key Pair Generator not initialized. Profile not found");

      if (password.length() == 0)
        try {
          hProv = TumarCspFunctions.cpAcquireContext(profile, LibraryWrapper.CRYPT_NEWKEYSETEX,
              LibraryWrapper.PV_TABLE);
        } catch (Exception ex) {
          hProv = 0;
        }

      if (hProv.longValue() == 0L) {
        hProv = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT,
            LibraryWrapper.PV_TABLE);
        try {
          profile = TumarCspFunctions.cpUrlToNewUrl(profile, password, 0, hProv);
        } finally {
          TumarCspFunctions.cpReleaseContext(hProv, 0);
        }

        try {
          hProv = TumarCspFunctions.cpAcquireContext(profile, LibraryWrapper.CRYPT_NEWKEYSETEX, LibraryWrapper.PV_TABLE);
        } catch (Exception e) {
          hProv = 0;
          throw e;
        }
      }

      Number hKey = TumarCspFunctions.cpGenKey(hProv, algID, LibraryWrapper.CRYPT_EXPORTABLE);
      TumarCspFunctions.cpSetKeyParam(hProv, hKey, LibraryWrapper.KP_USER_KEY, null, 0);

      // Here the public key bytes come from cpGetKeyParamData with parameter 15 instead of a
      // PUBLICKEYBLOB export.
      byte[] pubKey = TumarCspFunctions.cpGetKeyParamData(hProv, hKey, 15, 0);

      // A fixed OID string is used, so algID has no effect on the public key's OID.
      return new KeyPair(new JCEECPublicKey(pubKey, "1.2.840.113549.1.1.1"), new JCEECPrivateKey(profile, hProv, hKey));
    }
  }
}
