/*
 * Loads a profile that already exists, whose name arrives as the stream's text; no file is written
 * and no URL is built. Key parameters are then built from the provider handle set up by the load.
 */
package kz.prilano.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.ParseException;

import org.bouncycastle.util.io.Streams;

import kz.prilano.tumarcsp.KeyParams;

/**
 * Класс хранилища ключей в формате GAMMA Profile
 */

public class JDKKeyStoreProfile extends JDKKeyStore {

    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if (stream == null) {
            return;
        }

        // A null password becomes ""; otherwise surrounding whitespace is trimmed.
        String pwd = password == null ? "" : new String(password).trim();
        // The stream holds the name of an existing profile and is read to its end.
        byte[] byteSrc = Streams.readAll(stream);
        // Unlike the path-based loaders, this always decodes with Cp1251 and does not trim the
        // name, so a trailing newline stays part of it.
        String profileName = new String(byteSrc, "Cp1251");
        loadUrlOrProfile(null, profileName, pwd, true);

        try {
            kps = new KeyParams(hProv);
        }
        catch (NoSuchProviderException e) {
            throw new IOException("Error get key param. " + e.getMessage());
        }
        catch (ParseException e) {
            throw new IOException("Error get key param. " + e.getMessage());
        }
    }
}
