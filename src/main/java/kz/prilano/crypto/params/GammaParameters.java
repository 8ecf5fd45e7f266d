package kz.prilano.crypto.params;

import java.security.Key;

import kz.prilano.crypto.CipherParameters;

/**
 * A CSP key with the hash algorithm id that signing or verifying uses.
 */
public class GammaParameters implements CipherParameters {

    private Key key;
    /**
     * The default hash algorithm id passed to cpCreateHash, unless sethashAlgID replaces it before
     * signing or verifying.
     */
    private int hashAlgID = 32797;

    public GammaParameters(Key key) {
        this.key = key;
    }

    public Key getKey() {
        return key;
    }

    public int gethashAlgID() {
        return hashAlgID;
    }

    public void sethashAlgID(int hashAlgID) {
        this.hashAlgID = hashAlgID;
    }
}
