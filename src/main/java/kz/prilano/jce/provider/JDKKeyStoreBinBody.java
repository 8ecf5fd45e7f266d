/*
 * Loads a key store from a byte stream holding a bin container. The bytes are saved to a fresh
 * file in the user's home directory, a profile named after that file is registered pointing at it,
 * and loadUrlOrProfile opens it with the given password before KeyParams reads the entries. A null
 * stream returns at once and loads nothing.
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

public class JDKKeyStoreBinBody extends JDKKeyStoreByte {
	public void engineLoad(InputStream stream, char[] password)
			throws IOException, NoSuchAlgorithmException, CertificateException {
		if (stream == null) {
			return;
		}

		String passwordLocal = null;
		if (password == null)
			passwordLocal = "";
		else
			passwordLocal = new String(password).trim();

		// blob keeps the raw bytes that are then written to filePath.
		this.blob = Streams.readAll(stream);

		String fileNameWithoutExt = "temporary_bin_keystore";
		String fileExt = ".bin";

		// A new file for each load.
		fileNameWithoutExt = newContainerFile(fileNameWithoutExt, fileExt);
		// newContainerFile yields the base name shared by the file, the profile name and the
		// profile user.
		this.filePath = System.getProperty("user.home") + "//" + fileNameWithoutExt + fileExt;

		FileOutputStream fos = new FileOutputStream(this.filePath);

		ByteArrayOutputStream bous = new ByteArrayOutputStream();

		try {
			bous.write(this.blob);
			bous.writeTo(fos);
		} finally {
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (bous != null)
				try {
					bous.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		File f = new File(System.getProperty("user.home") + "//" + fileNameWithoutExt + fileExt);

		String profileLocal = fileNameWithoutExt;
		// The file's parent directory becomes the profile path.
		createProfile(profileLocal, fileNameWithoutExt, passwordLocal, f.getParent() /* path */, "bin");
		
		// With an empty password the profile's stored one is checked for token and id-card
		// devices.
		loadUrlOrProfile(null, profileLocal, passwordLocal, true);

		try {
			this.kps = new KeyParams(this.hProv);
		} catch (NoSuchProviderException e) {
			// Provider and parse failures while reading key parameters both surface as
			// IOException.
			throw new IOException("Error get key param. " + e.getMessage());
		} catch (ParseException e) {
			throw new IOException("Error get key param. " + e.getMessage());
		}
	}
}
