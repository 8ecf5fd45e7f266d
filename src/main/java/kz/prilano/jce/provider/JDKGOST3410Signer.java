package kz.prilano.jce.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import kz.prilano.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import kz.prilano.core.UtilCM;
import kz.prilano.crypto.DSA;
import kz.prilano.crypto.Digest;
import kz.prilano.crypto.digests.GammaGost3411Digest;
import kz.prilano.crypto.params.GammaParameters;
import kz.prilano.crypto.signers.ECGOST3410Signer;
import kz.prilano.jce.exception.CSPException;

/**
 * Digital Signature calculation algoritm GOST3410/GOST3411
 * 
 */
public class JDKGOST3410Signer extends Signature implements PKCSObjectIdentifiers, X509ObjectIdentifiers {
  private Digest digest;
  private DSA signer;

  /**
   * Hash id given to the signer parameters; it should match the digest's own id. ecgost34310 keeps
   * this default, which equals the 32797 its digest is built with.
   */
  private int hAlgID = 32797;

  /**
   * Constructor
   * 
   * @param name
   *          Algoritm name
   * @param digest
   *          Alg digest
   * @param signer
   *          digital signature
   */
  protected JDKGOST3410Signer(String name, Digest digest, DSA signer) {
    super(name);
    this.digest = digest;
    this.signer = signer;
  }

  /**
   * Constructor
   * 
   * @param name
   *          Algoritm name
   * @param digest
   *          Alg digest
   * @param signer
   *          digital signature
   * @param hshAlgID
   *          hash id
   */
  protected JDKGOST3410Signer(String name, Digest digest, DSA signer, int hshAlgID) {
    super(name);
    this.digest = digest;
    this.signer = signer;
    this.hAlgID = hshAlgID;
  }

  /**
   * Key and algorithm inicialization
   * 
   * @param publicKey
   *          key
   */
  @Override
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {

    GammaParameters param = new GammaParameters(publicKey);

    // Set before init so the signer is initialised with the same hash id the digest uses.
    param.sethashAlgID(hAlgID);

    try {
      // Bytes fed before this init are not verified. A CSP failure on reset is reported as a bad
      // key.
      digest.reset();
    } catch (CSPException e) {
      throw new InvalidKeyException(e);
    }

    signer.init(false, param);
  }

  /**
   * Key and algorithm initalication
   * 
   * @param privateKey
   *          key
   */
  @Override
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {

    GammaParameters param = new GammaParameters(privateKey);
    
    param.sethashAlgID(hAlgID);

    // Data given before this init is not signed.
    digest.reset();

    signer.init(true, param);
  }

  /**
   * Adding byte stream to digest
   * 
   * @param byte data
   */
  @Override
  protected void engineUpdate(byte b) throws SignatureException {
    try {
      digest.update(b);
    } catch (CSPException e) {
      throw new SignatureException(e);
    }
  }

  /**
   * Adding byte stream and its size to digest
   * 
   * @param byte[] data
   * @param int offset to byte array
   * @param int size of byte array
   */
  @Override
  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    digest.update(b, off, len);
  }

  /**
   * Sign built from digest
   * 
   * @return byte[] signature data
   */
  @Override
  protected byte[] engineSign() throws SignatureException {

    byte[] sigBytes = null;

    // Any failure while hashing or signing, checked or not, is rethrown as SignatureException.
    try {

      byte[] hash = new byte[digest.getDigestSize()];
      digest.doFinal(hash, 0);

      sigBytes = signer.generateSignature(hash);
    } catch (Exception e) {
      throw new SignatureException(e);
    }

    return sigBytes;
  }

  /**
   * Verify Sign built from digest
   * 
   * @param byte[] sigBytes signature
   */
  @Override
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    boolean ret = false;
    byte[] revSign = null;

    byte[] hash = new byte[digest.getDigestSize()];
    digest.doFinal(hash, 0);

    // The signature is tried in up to four byte layouts and the first that verifies wins: as
    // given, through UtilCM.inverseCopyByte, each half reversed, and the halves swapped. The
    // result is false only if none verifies.
    ret = signer.verifySignature(hash, sigBytes);
    if (!ret) {

      revSign = UtilCM.inverseCopyByte(sigBytes, 0, sigBytes.length);

      ret = signer.verifySignature(hash, revSign);
      if (!ret) {

        revSign = new byte[sigBytes.length];

        // Each half reversed in place: {1,2,3,4} becomes {2,1,4,3}. With an odd length the middle
        // byte is not copied and the last byte stays zero.
        for (int i = 0; i < sigBytes.length / 2; i++)
          revSign[i] = sigBytes[sigBytes.length / 2 - i - 1];

        for (int i = 0; i < sigBytes.length / 2; i++)
          revSign[i + sigBytes.length / 2] = sigBytes[sigBytes.length - i - 1];

        ret = signer.verifySignature(hash, revSign);
        if (!ret) {

          revSign = new byte[sigBytes.length];

          // Halves swapped: {1,2,3,4} becomes {3,4,1,2}. With an odd length the last input byte is
          // not copied and the last byte stays zero.
          for (int i = 0; i < sigBytes.length / 2; i++)
            revSign[i + sigBytes.length / 2] = sigBytes[i];

          for (int i = 0; i < sigBytes.length / 2; i++)
            revSign[i] = sigBytes[sigBytes.length / 2 + i];

          ret = signer.verifySignature(hash, revSign);
        }
      }
    }

    return ret;
  }

  /**
   * Set param (not used)
   */
  @Override
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    // Both parameter methods throw UnsupportedOperationException rather than
    // InvalidParameterException.
    throw new UnsupportedOperationException("engineSetParameter unsupported");
  }

  /**
   * Get param (not used)
   */
  @Override
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    throw new UnsupportedOperationException("engineSetParameter unsupported");
  }

  public static class ecgost34310 extends JDKGOST3410Signer {
    /**
     * Create wrapper object
     * 
     * @throws CSPException
     */
    public ecgost34310() throws CSPException {
      super("GOST3411withECGOST34310", new GammaGost3411Digest(32797), new ECGOST3410Signer());
    }
  }

  public static class tumar extends JDKGOST3410Signer {
    /**
     * Create wrapper object
     * 
     * @throws CSPException
     */
    public tumar() throws CSPException {
      super("TUMARwithECGOST34310", new GammaGost3411Digest(32796), new ECGOST3410Signer(),
          32796);
    }
  }

  public static class ecsha1 extends JDKGOST3410Signer {
    /**
     * Create wrapper object
     * 
     * @throws CSPException
     */
    public ecsha1() throws CSPException {
      super("SHA1withRSA", new GammaGost3411Digest(32772), new ECGOST3410Signer(), 32772);
    }
  }
}
