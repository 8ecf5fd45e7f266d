/*
 * Computes a digest through a native hash object of the Tumar CSP provider. Each instance acquires
 * its own verify-only context and creates the hash in reset, so constructors call reset after the
 * algorithm id is set. update feeds bytes to the provider. doFinal reads the hash value, copies it
 * out and calls reset for the next message. finalize destroys the hash before releasing the
 * context.
 */
package kz.prilano.crypto.digests;

import kz.prilano.core.UtilCM;
import kz.prilano.crypto.ExtendedDigest;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class GammaGost3411Digest
    implements ExtendedDigest
 {
    /**
     * Native handles owned by this instance; 0 means none is held.
     */
    private Number hProvLocal = 0;
    private Number hHashLocal = 0;
    // 32797 - GOST 34.11, 32772 - SHA1, 32796 - TUMAR
    private int hashAlgId = 32797;


    public GammaGost3411Digest()
    {
        hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        this.reset();
    }

//algId - алгоритм хеширования: Calg_SHA1 и Calg_GR3411 (по умолчанию ГОСТ)
    public GammaGost3411Digest(int hAlgID)
    {
        hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        // Must precede reset, which creates the hash with hashAlgId; the reverse order would hash
        // with the default id.
        hashAlgId = hAlgID;
        this.reset();
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Each release is wrapped separately so a failure to destroy the hash still lets the
        // context be released.
        try {TumarCspFunctions.cpDestroyHash(hProvLocal, hHashLocal);} catch(Exception e){}
        hHashLocal = 0;
        try {TumarCspFunctions.cpReleaseContext(hProvLocal, 0);} catch(Exception e){}
        hProvLocal = 0;
        super.finalize();
    }

    /**
     * copy constructor.  this copies the hash algorithm of the provided
     * message digest, not its state.
     */
    public GammaGost3411Digest(
        GammaGost3411Digest t)
    {
        // A new context is acquired, so the copy shares no handles with t, and bytes already
        // hashed into t are not carried over.
        hProvLocal = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        hashAlgId = t.hashAlgId;
        this.reset();
    }

    @Override
    public int getByteLength()
    {
        int ret = 32;
        // Reports the size of the hash value; if the query throws, the error is printed and 32 is
        // returned.
        try { ret = TumarCspFunctions.cpGetHashParamSize(hProvLocal, hHashLocal, LibraryWrapper.HP_HASHVAL, 0);
        } catch(Exception e) {e.printStackTrace();}
        return ret;
    }

    @Override
    public String getAlgorithmName()
    {
         // Any id other than the three listed is named "GOST3411", while the hash itself still
         // uses that id.
         if (hashAlgId == 32797)
           return "GOST3411";
         else if (hashAlgId == 32772)
           return "SHA1";
         else if (hashAlgId == 32796)
           return "TUMAR";
         else
           return "GOST3411";
    }

    @Override
    public int getDigestSize()
    {
         int ret = 32;
         // If the size query throws, the error is printed and 32 is returned.
         try {ret = TumarCspFunctions.cpGetHashParamSize(hProvLocal, hHashLocal, LibraryWrapper.HP_HASHVAL, 0);}
         catch(Exception e) {e.printStackTrace();}
         return ret;
    }

    @Override
    public void update(
        byte   in)
    {
       // The provider call takes an array and a length, so the single byte is wrapped in a
       // one-element array.
       byte [] btn = new byte [1];
       btn[0] = in;
       try { TumarCspFunctions.cpHashData(hProvLocal, hHashLocal, btn, 1, 0); }
       catch(Exception e) {throw e; }
       return;
    }

    @Override
    public void update(
        byte[]  in,
        int     inOff,
        int     len)
    {
        // The range is copied so the provider gets data starting at index 0; a bad inOff or len
        // throws in arraycopy before anything is hashed.
        byte[] btn = UtilCM.copyByte(in, inOff, len);
        try { TumarCspFunctions.cpHashData(hProvLocal, hHashLocal, btn, len, 0); }
        catch(Exception e) {throw e; }
        return;
    }

    @Override
    public int doFinal(
        byte[]  out,
        int     outOff)
    {

        int size = 32;
        try { size = TumarCspFunctions.cpGetHashParamSize(hProvLocal, hHashLocal, LibraryWrapper.HP_HASHVAL, 0);
        } catch(Exception e) {e.printStackTrace();}
        // When the size is 0, nothing is copied. Otherwise out needs room for the whole value from
        // outOff, or arraycopy throws; the returned count is the queried size.
        if (size != 0)
        {
           byte[] tmp = TumarCspFunctions.cpGetHashParamData(hProvLocal, hHashLocal, LibraryWrapper.HP_HASHVAL, 0);
           System.arraycopy(
              tmp, 0,
              out, outOff, tmp.length);
        }
        // Resetting after reading means the next update starts a fresh hash, as the Digest
        // contract requires.
        this.reset();
        return size;
    }

    /**
     * destroy the current hash and create a new one
     */
    @Override
    public void reset()
    {
        // A destroy error is ignored, since on the first call the handle is still 0. The handle is
        // cleared so that a failed create leaves no destroyed hash behind.
        try {TumarCspFunctions.cpDestroyHash(hProvLocal, hHashLocal);} catch(Exception e){}
        hHashLocal = 0;
        // If create fails, the error is only printed and the handle stays 0, which later update
        // calls then pass to the provider.
        try {hHashLocal = TumarCspFunctions.cpCreateHash(hProvLocal, hashAlgId, 0, 0);
        } catch(Exception e) {e.printStackTrace(); }
    }
}
