package kz.prilano.jce.provider;

/**
 * Key store loaded from the container's bytes, which are written to filePath for the CSP to open.
 */
public abstract class JDKKeyStoreByte extends JDKKeyStore {

    protected byte[] blob = null;
    protected String filePath = null;
}
