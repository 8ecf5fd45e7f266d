/*
 * Loads a PKCS12 container whose path arrives as the stream's text, through a CSP URL instead of a
 * registered profile. The path is split into directory, base name and extension, and the URL is
 * built from them under a short-lived verification context. The URL then goes to the inherited
 * loader. Key parameters come from the provider handle, so they are built only after loading.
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
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;

/**
 * Класс хранилища ключей в формате PKCS12
 */

public class JDKKeyStorePKCS12NP extends JDKKeyStore {

    /**
     * Загрузка хранилища ключей PKCS12
     *
     * @param stream
     *            путь к файлу ключа
     * @param password
     *            пароль к контейнеру ключа
     */

    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        if (stream == null) {
            return;
        }

        // A null password becomes ""; otherwise surrounding whitespace is trimmed, so " pw " is
        // passed as "pw".
        String pwd = null;
        if (password == null) {
            pwd = "";
        }
        else {
            pwd = new String(password).trim();
        }

        // The stream carries the container path as text and is read to its end.
        byte[] byteSrc = Streams.readAll(stream);
        String keyContFile = new String(byteSrc, System.getProperty("sun.jnu.encoding", "Cp1251"));

        File keyFile = new File(keyContFile);
        String profileName = "temporary_p12_";

        // The file name must contain a dot: with none, pos is -1 and substring throws
        // StringIndexOutOfBoundsException. For "key.p12", pos is 3, extension is ".p12" and type
        // is "p12".
        int pos = keyFile.getName().lastIndexOf('.');

        String extension = keyFile.getName().substring(pos);
        String type = keyFile.getName().substring(pos + 1);
        // The name without its extension; "key.p12" gives "key".
        String storeObject = keyFile.getName().substring(0, keyFile.getName().length() - extension.length());

        profileName += storeObject;

        // This context serves only to build the URL and is released right after.
        Number hContext = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        String url = TumarCspFunctions.cpCreateUrl(profileName, "file", storeObject, pwd,
                keyFile.getParent(), type, LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN, hContext);
        TumarCspFunctions.cpReleaseContext(hContext, 0);

        // The URL takes the place of a profile name, which is passed as null.
        this.loadUrlOrProfile(url, null, pwd, true);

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
