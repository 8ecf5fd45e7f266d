package kz.prilano.crypto;

import kz.prilano.jce.exception.CSPException;

/**
 * a byte oriented digest is one that handles its input as a byte stream.
 */
public interface ExtendedDigest
    extends Digest
{
    /**
     * return the size of the digest's internal buffer.
     *
     * @return byte length of the digests internal buffer.
     */
    public int getByteLength() throws CSPException;
}
