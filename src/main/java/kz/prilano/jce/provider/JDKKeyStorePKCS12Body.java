/*
 * Loads a PKCS12 container passed as raw bytes. The bytes are kept in blob and written to a new
 * file under the user's home directory, whose path is kept in filePath. That file is then
 * registered as a profile and loaded by name, and the key parameters are built from the provider
 * handle after the load.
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

/**
 * Класс хранилища ключей в формате PKCS12
 * передаваемый в бинарном виде
 */

public class JDKKeyStorePKCS12Body extends JDKKeyStoreByte {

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

        // Here the stream carries the PKCS12 bytes themselves and is read to its end.
        blob = Streams.readAll(stream);

        // storeType keeps its dot for the file name, while the type given to createProfile below
        // is "p12" without it.
        String storeName = "temporary_p12_keystore";
        String storeType = ".p12";

        // A new file in the user's home directory for each load.
        storeName = newContainerFile(storeName, storeType);
        this.filePath = System.getProperty("user.home") + "//" + storeName + storeType;

        // The file is opened before the try, so a failure to create it propagates as IOException
        // and nothing is written. Failures to close in the finally block are only printed and do
        // not stop the load.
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

        // This is the same path as filePath; its parent is the directory handed to createProfile.
        File keyFile = new File(System.getProperty("user.home") + "//" + storeName + storeType);
        String profileName = storeName;

        // The profile takes the file's own name, so each load registers a profile of its own.
        createProfile(profileName, storeName, pwd, keyFile.getParent(), "p12");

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
