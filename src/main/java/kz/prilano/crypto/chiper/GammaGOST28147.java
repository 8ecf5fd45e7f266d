/*
 * Encrypts and decrypts data with a session key held in a Tumar CSP provider. setHProv must come
 * first, since every call passes that provider handle. A key then comes from genSesKey, or from
 * setSessionKey for a received key and its public key, before doEncrypt or doDecrypt.
 * getSessionKey exports the generated key wrapped under an imported public key.
 */
package kz.prilano.crypto.chiper;

import java.security.PublicKey;

import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

public class GammaGOST28147 {

    private Number hSesKey = 0;
    private Number hProv = 0;

    public void setHProv(Number hProv) {
       this.hProv = hProv;
    }

    public void genSesKey(int algID) {
      hSesKey = TumarCspFunctions.cpGenKey(hProv, algID, LibraryWrapper.CRYPT_EXPORTABLE);
    }


    public byte[] getSessionKey(PublicKey pubKey) {
           // The recipient's encoded public key is imported so the provider can use it as the
           // wrapping key for the export below.
           Number hPubkey = TumarCspFunctions.cpImportKey(hProv, pubKey.getEncoded(), pubKey.getEncoded().length, 0, 0);
           return TumarCspFunctions.cpExportKeyData(hProv, hSesKey, hPubkey, 1, 0);
    }

    public byte[] doEncrypt(byte[] data) {
        return TumarCspFunctions.cpEncrypt(hProv, hSesKey, 0, 1, 0,
            data, data.length, data.length);
    }

    public void setSessionKey(byte[] sesKey, byte[] openKey) {
        Number hPubKey = TumarCspFunctions.cpImportKey(hProv, openKey, openKey.length, 0, 0);
        hSesKey = TumarCspFunctions.cpImportKey(hProv, sesKey, sesKey.length, hPubKey, 0);
    }

    public byte[] doDecrypt(byte[] data) {
      return TumarCspFunctions.cpDecrypt(hProv, hSesKey, 0, 1, 0, data, data.length);
    }
}
