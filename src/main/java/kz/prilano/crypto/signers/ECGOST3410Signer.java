package kz.prilano.crypto.signers;

import kz.prilano.crypto.CipherParameters;
import kz.prilano.crypto.DSA;
import kz.prilano.crypto.params.GammaParameters;
import kz.prilano.jce.exception.CSPException;
import kz.prilano.jce.provider.JCEECPrivateKey;
import kz.prilano.tumarcsp.CSPUtil;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Signs a hash value with a key kept in the CSP and verifies it with a public key's encoding.
 */
public class ECGOST3410Signer implements DSA {

    private GammaParameters param;
    private CSPUtil cspUtil = new CSPUtil();

    public void init(boolean forSigning, CipherParameters param) {
        // forSigning is ignored. generateSignature needs a JCEECPrivateKey, and verifySignature
        // needs a key with an encoding.
        this.param = (GammaParameters) param;
    }

    /**
     * Signs the hash value in the private key's context, with the key spec of its algorithm.
     */
    public byte[] generateSignature(byte[] message) throws CSPException {
        JCEECPrivateKey key = (JCEECPrivateKey) param.getKey();
        Number hProv = key.getHandleProv();
        // The hash object lives in the key's own context and is destroyed in finally, even when
        // signing fails.
        Number hHash = TumarCspFunctions.cpCreateHash(hProv, param.gethashAlgID(), 0, 0);
        try {
            // The message is already a hash value. It is set on the hash object, not hashed again.
            TumarCspFunctions.cpSetHashParam(hProv, hHash, LibraryWrapper.HP_HASHVAL, message, 0);
            // The key spec given to the CSP is looked up from the key's handle.
            int keySpec = cspUtil.getTypeKey(hProv, key.getHandleKey());
            return TumarCspFunctions.cpSignHashData(hProv, hHash, keySpec, null, 0);
        } finally {
            TumarCspFunctions.cpDestroyHash(hProv, hHash);
        }
    }

    /**
     * False when the CSP rejects the signature, so that the caller can try other byte orders.
     */
    public boolean verifySignature(byte[] message, byte[] signature) throws CSPException {
        byte[] publicKey = param.getKey().getEncoded();
        // A verify-only context, released in finally. The public key is imported into it from its
        // encoding.
        Number hProv = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        try {
            Number hPubKey = TumarCspFunctions.cpImportKey(hProv, publicKey, publicKey.length, 0, 0);
            Number hHash = TumarCspFunctions.cpCreateHash(hProv, param.gethashAlgID(), 0, 0);
            TumarCspFunctions.cpSetHashParam(hProv, hHash, LibraryWrapper.HP_HASHVAL, message, 0);
            TumarCspFunctions.cpVerifySignature(hProv, hHash, signature, signature.length, hPubKey, null, 0);
            return true;
        } catch (CSPException e) {
            // Any CSP error, not only a rejected signature, reads as false.
            return false;
        } finally {
            TumarCspFunctions.cpReleaseContext(hProv, 0);
        }
    }
}
