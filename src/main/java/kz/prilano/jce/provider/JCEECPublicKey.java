package kz.prilano.jce.provider;

import java.security.PublicKey;

/**
 * A public key as the CSP exported it: its SubjectPublicKeyInfo and its algorithm's OID.
 */
public class JCEECPublicKey implements PublicKey {

    private static final long serialVersionUID = 1L;

    private byte[] encoded;
    private String oid;

    public JCEECPublicKey(byte[] encoded, String oid) {
        // Stored without a copy, but getEncoded hands out a copy on each call.
        this.encoded = encoded;
        this.oid = oid;
    }

    public String getAlgorithm() {
        // The algorithm name is the OID string given at construction.
        return oid;
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
