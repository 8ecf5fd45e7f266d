/*
 * Loads a PKCS12 container whose file path arrives as the stream's text, by registering a
 * temporary profile for it and loading that profile by name. The path is split into directory,
 * base name and extension, and the base name both names the store object and completes the profile
 * name. Key parameters are read from the provider handle only after the load.
 */
package kz.prilano.jce.provider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;

import org.bouncycastle.util.io.Streams;

import kz.prilano.tumarcsp.KeyParams;

/**
 * Класс хранилища ключей в формате PKCS12
 */

public class JDKKeyStorePKCS12 extends JDKKeyStore {

    @Override
    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if (stream == null) {
            return;
        }

        // A null password becomes ""; otherwise surrounding whitespace is trimmed.
        String pwd = null;
        if (password == null) {
            pwd = "";
        }
        else {
            pwd = new String(password).trim();
        }

        // The stream holds the container path as text and is read to its end.
        byte[] byteSrc = Streams.readAll(stream);
        String keyContFile = new String(byteSrc, System.getProperty("sun.jnu.encoding", "Cp1251"));

        File keyFile = new File(keyContFile);
        String profileName = "temporary_p12_";

        // The file name must contain a dot: with none, pos is -1 and substring throws
        // StringIndexOutOfBoundsException.
        int pos = keyFile.getName().lastIndexOf('.');

        String extension = keyFile.getName().substring(pos);
        String type = keyFile.getName().substring(pos + 1);
        // The name without its extension; "key.p12" gives "key", and the profile becomes
        // "temporary_p12_key".
        String storeObject = keyFile.getName().substring(0, keyFile.getName().length() - extension.length());

        profileName += storeObject;

        // The extension without its dot, such as "p12", is passed as the container type, with the
        // path's parent directory beside it.
        createProfile(profileName, storeObject, pwd, keyFile.getParent(), type);

        this.loadUrlOrProfile(null, profileName, pwd, true);

        try {
            this.kps = new KeyParams(this.hProv);
        }
        catch (NoSuchProviderException e) {
            throw new IOException("Error get key param. " + e.getMessage());
        }
        catch (ParseException e) {
            throw new IOException("Error get key param. " + e.getMessage());
        }
    }
}
