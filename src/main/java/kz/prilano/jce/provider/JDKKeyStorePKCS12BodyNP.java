/*
 * Loads a PKCS12 container passed as raw bytes by saving them to a new file under the user's home
 * directory and loading it through a CSP URL instead of a registered profile. The bytes are kept
 * in blob and the file path in filePath. The URL is built from the file's name, its directory and
 * the fixed type "p12". Key parameters are built from the provider handle once the load returns.
 */
package kz.prilano.jce.provider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
 * передаваемый в бинарном виде
 */

public class JDKKeyStorePKCS12BodyNP extends JDKKeyStoreByte {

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

        // The stream carries the PKCS12 bytes and is read to its end.
        blob = Streams.readAll(stream);

        String storeName = "temporary_p12_keystore";
        String storeType = ".p12";

        // A new file under the user's home directory for each load.
        storeName = newContainerFile(storeName, storeType);
        this.filePath = System.getProperty("user.home") + "//" + storeName + storeType;

        // The file is opened before the try, so a failure to create it propagates as IOException.
        // Failures to close are only printed.
        FileOutputStream fileOuputStream = new FileOutputStream(this.filePath);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try
        {
            byteArrayOutputStream.write(blob);
            byteArrayOutputStream.writeTo(fileOuputStream);
        } finally {
            if (fileOuputStream != null) {
                try {
                    fileOuputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // This is the same path as filePath; its parent becomes the directory part of the URL.
        File keyFile = new File(System.getProperty("user.home") + "//" + storeName + storeType);
        String profileName = storeName;

        // The context opened with an empty container name and CRYPT_VERIFYCONTEXT serves only
        // cpCreateUrl and is released before the load.
        Number hContext = TumarCspFunctions.cpAcquireContext("", LibraryWrapper.CRYPT_VERIFYCONTEXT, LibraryWrapper.PV_TABLE);
        String url = TumarCspFunctions.cpCreateUrl(profileName, "file", storeName, pwd,
                keyFile.getParent(), "p12", LibraryWrapper.DEFAULT_ALG_EXCH, LibraryWrapper.DEFAULT_ALG_SIGN, hContext);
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
