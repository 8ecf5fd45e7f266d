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
 * Класс хранилища ключей в формате BIN
 */

public class JDKKeyStoreBinPath extends JDKKeyStore {
    
    /**
     * Загрузка хранилища ключей BIN
     *
     * @param stream
     *            путь к файлу ключа
     * @param password
     *            пароль к контейнеру ключа
     */

    public void engineLoad(InputStream stream, char[] password)
        throws IOException, NoSuchAlgorithmException, CertificateException
    {
        // A null stream leaves the store unloaded and returns without error, as KeyStore.load
        // allows.
        if (stream == null) {
            return;
        }

        String pwd = null;
        if (password == null) {
            pwd = "";
        }
        else {
            pwd = new String(password).trim();
        }
        
        // The stream carries the key file path as text, not key bytes, and is read to its end.
        byte[] byteSrc = Streams.readAll(stream);
        // The path is decoded with the platform file-name charset, falling back to Cp1251 when
        // that property is unset.
        String keyContFile = new String(byteSrc, System.getProperty("sun.jnu.encoding", "Cp1251"));

        File keyFile = new File(keyContFile);
        String profileName = "temporary_bin_";
        
        // A name with no dot gives -1 here, and substring(-1) on the next line throws.
        int pos = keyFile.getName().lastIndexOf('.');

        String extension = keyFile.getName().substring(pos);
        String type = keyFile.getName().substring(pos + 1);
        // The name without its extension: "key.bin" leaves "key".
        String storeObject = keyFile.getName().substring(0, keyFile.getName().length() - extension.length());
        
        // For "key.bin" the profile becomes "temporary_bin_key".
        profileName += storeObject;

        createProfile(profileName, storeObject, pwd, keyFile.getParent(), type);

        // The profile is registered first so that it can be loaded by name here; loadUrlOrProfile
        // is expected to set hProv.
        loadUrlOrProfile(null, profileName, pwd, true);

        try {
            // Key parameters are read from the provider opened by loadUrlOrProfile, so this must
            // come after it.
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
