/*
 * Adapts a Digest to the JCA MessageDigest engine, with each engine method forwarding to the
 * wrapped digest. Each nested class fixes which GammaGost3411Digest the engine wraps by the number
 * it passes to the constructor. Each nested clone method gives the copy its own digest object,
 * built from the current one, so the two are never sharing one digest instance.
 */
package kz.prilano.jce.provider;

import java.security.MessageDigest;

import kz.prilano.crypto.Digest;
import kz.prilano.crypto.digests.GammaGost3411Digest;
import kz.prilano.jce.exception.CSPException;

public class JDKMessageDigest extends MessageDigest
{
    Digest digest;

    protected JDKMessageDigest(
        Digest digest)
    {
        // The JCA algorithm name is taken from the wrapped digest, so digest must be non-null
        // here; it is read before the field is assigned.
        super(digest.getAlgorithmName());
        this.digest = digest;
    }


    @Override
	public void engineReset()
    {
        digest.reset();
    }

    @Override
	public void engineUpdate(
        byte    input)
    {
        digest.update(input);
    }

    @Override
	public void engineUpdate(
        byte[]  input,
        int     offset,
        int     len)
    {
        digest.update(input, offset, len);
    }

    @Override
	public byte[] engineDigest()
    {
        // The output buffer is sized by the digest itself and filled from offset 0, so the
        // returned array is exactly one digest long.
        byte[] digestBytes = new byte[digest.getDigestSize()];
        this.digest.doFinal(digestBytes, 0);

        return digestBytes;
    }

    public static class GOST3411 extends JDKMessageDigest implements Cloneable
    {
        public GOST3411() throws CSPException
        {
            super(new GammaGost3411Digest(32797));
        }

        public Object clone()
            throws CloneNotSupportedException
        {
            // Unlike the other two nested classes, this clone builds a fresh instance through the
            // constructor instead of super.clone(), then replaces its digest.
            GOST3411 d = new GOST3411();
            d.digest = new GammaGost3411Digest((GammaGost3411Digest)digest);

            return d;
        }
    }
    
    public static class SHA1 extends JDKMessageDigest implements Cloneable
    {
        public SHA1() throws CSPException
        {
            super(new GammaGost3411Digest(32772));
        }

        public Object clone()
            throws CloneNotSupportedException
        {
            SHA1 d = (SHA1)super.clone();
            d.digest = new GammaGost3411Digest((GammaGost3411Digest)digest);

            return d;
        }
    }
    
    public static class TUMAR extends JDKMessageDigest implements Cloneable
    {
        public TUMAR() throws CSPException
        {
            super(new GammaGost3411Digest(32796));
        }

        public Object clone()
            throws CloneNotSupportedException
        {
            TUMAR d = (TUMAR)super.clone();
            d.digest = new GammaGost3411Digest((GammaGost3411Digest)digest);

            return d;
        }
    }    
}
