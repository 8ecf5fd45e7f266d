package kz.prilano.jce.provider;

import java.security.PrivateKey;

/**
 * A private key that stays in the CSP: the context opened on its container and the key's handle.
 */
public class JCEECPrivateKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    /** The profile or URL whose container holds the key. */
    private String url;
    /**
     * The handles are transient, so a deserialized key has null handles.
     */
    private transient Number hProv;
    private transient Number hKey;

    public JCEECPrivateKey(String url, Number hProv, Number hKey) {
        this.url = url;
        this.hProv = hProv;
        this.hKey = hKey;
    }

    public Number getHandleProv() {
        return hProv;
    }

    public Number getHandleKey() {
        return hKey;
    }

    public String getAlgorithm() {
        // The name is fixed; the CSP key behind the handle isn't consulted.
        return "ECGOST34310";
    }

    /**
     * The key can't leave the CSP, so it has no encoding.
     */
    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }
}
