package kz.prilano.jce.provider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Key store loaded from the container's bytes, which are written to filePath for the CSP to open.
 */
public abstract class JDKKeyStoreByte extends JDKKeyStore {

    protected byte[] blob = null;
    protected String filePath = null;

    /**
     * Creates a new file for one load's container in the user's home directory, readable by the
     * user alone, so concurrent loads keep their own containers, and returns its name without ext.
     * The CSP reads the file while the store is in use, so it is deleted when the JVM exits.
     */
    protected static String newContainerFile(String prefix, String ext) throws IOException {
        File file = Files.createTempFile(new File(System.getProperty("user.home")).toPath(), prefix, ext).toFile();
        file.deleteOnExit();
        // Strips the extension. For example, a created file p123.bin with ext ".bin" gives "p123".
        return file.getName().substring(0, file.getName().length() - ext.length());
    }
}
