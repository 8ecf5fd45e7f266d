/*
 * Defines a signer that is set up once for signing or verifying, then handles whole messages,
 * reporting provider failures as CSPException.
 */
package kz.prilano.crypto;

import kz.prilano.jce.exception.CSPException;

public interface DSA {
    public void init(boolean forSigning, CipherParameters param);

    public byte[] generateSignature(byte[] message)
        throws CSPException;

    public boolean verifySignature(byte[] message, byte[] signature) 
        throws CSPException;
}
