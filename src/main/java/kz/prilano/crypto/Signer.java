package kz.prilano.crypto;

/**
 * base interface for a digital signature algorithm.
 */
public interface Signer
{
    /**
     * initialise the signer for signature generation or signature
     * verification.
     *
     * @param forSigning true if we are generating a signature, false
     * otherwise.
     * @param param key parameters for signature generation.
     */
    public void init(
        boolean             forSigning,
        CipherParameters    param);

    /**
     * add a single byte to the signer for processing.
     *
     * @param in the byte to be processed.
     */
    public void update(
        byte    in);

    /**
     * add a block of bytes to the signer for processing.
     * 
     * @param in the bytes to be processed.
     * @param off the offset into the byte array of the data to be processed.
     * @param len the length of the data to be processed within the byte array.
     */
    public void update(
        byte[]  in,
        int     off,
        int     len);

    /**
     * Generate a signature for the message we've been loaded with using
     * the key we were initialised with.
     */
    public byte[] generateSignature()
        throws CryptoException, DataLengthException;

    /**
     * return true if the internal state represents the signature described 
     * in the passed in array.
     * 
     * @return true if the internal state represents the signature described 
     * in the passed in array.
     */
    public boolean verifySignature(
        byte[]  signature);

    /**
     * reset the signer so it can be reused.
     */
    public void reset();
}
