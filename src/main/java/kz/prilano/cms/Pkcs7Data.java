/*
 * Wraps a PKCS#7/CMS signed message. A constructor loads the encoded message, from bytes or from a
 * file path, and optionally the signed text; init then parses the message into signedData and
 * keeps the first signer in info. The accessors read signature bytes, signed attributes and
 * certificates from that parsed state, so they require init to have parsed successfully. verify
 * checks each signer's signature over its signed attributes, then compares a locally computed
 * digest of text with the messageDigest attribute, retrying once with the text re-encoded.
 * retrieveData can instead extract the embedded content into text, which getData returns.
 */
package kz.prilano.cms;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import kz.prilano.core.UtilCM;
import kz.prilano.crypto.digests.GammaGost3411Digest;
import kz.prilano.jce.provider.GammaTechProvider;

public class Pkcs7Data {
	private byte[] pkcs7 = null;
	private byte[] text = null;
	private SignerInformation info = null;
	private CMSSignedData signedData = null;
	/**
	 * Set only by the constructor that takes no text; it tells init to take text from the content
	 * embedded in the message.
	 */
	private boolean isContent = false;
	
	public Pkcs7Data(byte[] pkcs7, byte[] text) {
		this.pkcs7 = pkcs7;
		this.text = text;
		init();
	}
	public Pkcs7Data(byte[] pkcs7, String text) {
		this.pkcs7 = pkcs7;
		// getBytes uses the platform default charset, so the same String can yield different
		// bytes, and so a different digest, on another platform.
		this.text = text.getBytes();
		init();
	}
	public Pkcs7Data(byte[] pkcs7) {
		this.pkcs7 = pkcs7;
		this.isContent = true;
		init();
	}
	
	/**
	 * Treats the String as a file path and reads the message from it: the buffer is sized by
	 * available() and filled by one read call. If opening or reading fails, the error is only
	 * printed and init still runs on whatever pkcs7 holds.
	 */
	@SuppressWarnings("resource")
	public Pkcs7Data(String pkcs7, byte[] text) {
		this.text = text;
		FileInputStream f = null;
		try{
			f = new FileInputStream(pkcs7);
			int size = f.available();
			this.pkcs7 = new byte[size];
			f.read(this.pkcs7,0,size);
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally {
			if (f != null) {
				try {
					f.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		init();
	}
	
	@SuppressWarnings("resource")
	public Pkcs7Data(String pkcs7, String text) {
		this.text = text.getBytes();
		FileInputStream f = null;
		try{
			f = new FileInputStream(pkcs7);
			int size = f.available();
			this.pkcs7 = new byte[size];
			f.read(this.pkcs7,0,size);
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally {
			if (f != null) {
				try {
					f.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		init();
	}
	
	@SuppressWarnings("resource")
	public Pkcs7Data(String pkcs7, File text) {
		FileInputStream fis1 = null;
		try {
			fis1 = new FileInputStream(text);
			int size = fis1.available();

			this.text = new byte[size];
			fis1.read(this.text,0,size);
			// Drops a leading 0xFF 0xFE byte-order mark so that the digest covers only the text
			// bytes; for example, a 6-byte file FF FE 41 00 42 00 leaves the 4 bytes 41 00 42 00.
			if(size >= 2 && this.text[0] == -1 && this.text[1] == -2) {
				this.text = UtilCM.copyByte(this.text,2,size-2);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis1 != null) {
				try {
					fis1.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		FileInputStream f = null;
		try{
			f = new FileInputStream(pkcs7);
			int size = f.available();
			this.pkcs7 = new byte[size];
			f.read(this.pkcs7,0,size);
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally {
			if (f != null) {
				try {
					f.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		init();
	}
	
	/**
	 * Parses pkcs7 and keeps the first signer found in info; with no signers, info stays null. A
	 * CMSException is only printed, which leaves signedData and info null.
	 */
	private void init() {
		try{
			this.signedData = new CMSSignedData(this.pkcs7);
			SignerInformationStore signers = this.signedData.getSignerInfos();
			Collection sinfo = signers.getSigners();
			Iterator itcert = sinfo.iterator();
			if(itcert.hasNext()){
				this.info = (SignerInformation)itcert.next();
			}
			// Runs only for the single-argument constructor: text is replaced by the embedded
			// content, when the message carries any, so that verify can hash it.
			if(this.isContent && this.signedData.getSignedContent() != null){
				this.text = (byte[])this.signedData.getSignedContent().getContent();
			}
		}catch(CMSException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * These accessors read from the first signer only, so they need init to have found one.
	 */
	public byte[] getSignedAttributesInBytes(){
		return this.info.getSignedAttributesByte();
	}
	
	public byte[] getSignature(){
		return this.info.getSignature();
	}
	
	public AttributeTable getSignedAttributes(){
		return this.info.getSignedAttributes();
	}
	
	/**
	 * Returns null if the store cannot be built; the error is only printed.
	 */
	public CertStore getCertStore(){
		CertStore crt=null;
		try{
			crt = this.signedData.getCertificatesAndCRLs("Collection", GammaTechProvider.PROVIDER_NAME);
		}catch(Exception e){
			e.printStackTrace();
		}
		return crt;
	}
	
	public boolean verify(){
		return this.verify(null);
	}
	
	/**
	 * Returns the DER encoding of the first value of the named signed attribute of the first
	 * signer; the attribute must be present.
	 */
	public byte[] getAttributeByOid(String oid)	throws IOException {
		AttributeTable attributes = this.getSignedAttributes();
		Attribute at = attributes.get(new DERObjectIdentifier(oid));
		DEREncodable  obj = at.getAttrValues().getObjectAt(0);
		return obj.getDERObject().getEncoded();
	}
	
	/**
	 * Always reports failure.
	 */
	public boolean verifyOther() {
		return false;
	}
	
	@Deprecated
	//для верификации CAPICOM
	public boolean verifyCapicom(){
		return this.verify(null);
	}
	
	/**
	 * Checks every signer in turn and returns true only if all of them pass; with no signers, or
	 * on any exception, it returns false. A given certificate is used for every signer, in place
	 * of a lookup by signer id.
	 */
	public boolean verify(X509Certificate x509Certificate){
		boolean ret = false;
		Signature sgn = null;
		byte[] hash = null;
		byte[] hashpkcs = null;
		try{
			//получаем хранилище сертификаты и СОС
			CertStore store = this.signedData.getCertificatesAndCRLs("Collection", GammaTechProvider.PROVIDER_NAME);
			SignerInformationStore sis = this.signedData.getSignerInfos();
			Collection signedColl = sis.getSigners();
			//если подписей много, проверяем в цикле
			Iterator signerIt = signedColl.iterator();
			while (signerIt.hasNext()){
				//извлекаем конкретный экземпляр подписи (информацию о ней)
				SignerInformation sinfo = (SignerInformation)signerIt.next();
				//каждая подпись проверяется заново, одна неверная делает неверным всё сообщение
				ret = false;
				//атрибуты подписи
				AttributeTable attr = sinfo.getSignedAttributes();
				//атрибут хэша содержимого (messageDigest)
				Attribute at = attr.get(new DERObjectIdentifier("1.2.840.113549.1.9.4"));
				Enumeration e = at.getAttrValues().getObjects();
				//получаем хэш из PKCS#7
				while(e.hasMoreElements()) {
					DERObject o = (DERObject)e.nextElement();
					ASN1InputStream aIn = new ASN1InputStream(o.getEncoded());
					ASN1OctetString key = (ASN1OctetString)aIn.readObject();
					hashpkcs = key.getOctets();
					hash = new byte[hashpkcs.length];
				}
				//находим в хранилище сертификаты одного из создавшего подпись
				X509Certificate ccer = null;
				if(x509Certificate == null){
					// The lookup must return at least one certificate, otherwise next() throws and
					// verify returns false; with two or more, the second one is used.
					Collection cl = store.getCertificates(sinfo.getSID());
					Iterator itr = cl.iterator();
					//первый для работы
					ccer = (X509Certificate) itr.next();

					//если сертификатов много, то берем следующий
					if(itr.hasNext()){
						ccer = (X509Certificate) itr.next();
					}
				} else
					ccer = x509Certificate;
					
				//в зависимости от алгоритма инициализиуем экземпляр для проверки подписи
				String signatureAlg=null;
				int hashAlgId;
				// The RSA encryption OID selects RSA, and any other OID is treated as ECGOST34310;
				// each choice passes its own digest id to GammaGost3411Digest.
				if(sinfo.getEncryptionAlgOID().equals("1.2.840.113549.1.1.1")) {
					signatureAlg="RSA";
					hashAlgId = 32772;
				} else {
					signatureAlg="ECGOST34310";
					hashAlgId = 32797;
				}
				sgn = Signature.getInstance(signatureAlg, GammaTechProvider.PROVIDER_NAME);
				//инициализируем проверку подписи публичным ключом сертификата
				sgn.initVerify(ccer.getPublicKey());
				//передаем на проверку байты с атрибутами подписи
				sgn.update(sinfo.getSignedAttributesByte());
				//проверяем само значение подписи
				if(sgn.verify(sinfo.getSignature())){
					ret = true;
					GammaGost3411Digest digest = new GammaGost3411Digest(hashAlgId);
					digest.update(this.text, 0, this.text.length);
					digest.doFinal(hash, 0);
					for(int i=0;i<hash.length;i++){
						if(hash[i] != hashpkcs[i]){
							ret = false;
							break;
						}
					}

					//если возникла проблема с проверкой хэша, то пробуем поменять кодировку
					//для RU-windows cp1251 или unicode
					if(!ret){
						// Fallback: decodes text as Cp1251, re-encodes it as UTF-16 and hashes
						// again; ret is set true here and cleared by the comparison below.
						ret = true;
						String unicodeStr = new String(this.text, "Cp1251");
						// The "Unicode" charset writes an FE FF byte-order mark before big-endian
						// units. Either mark order is stripped, and without a mark the bytes are
						// used whole.
						byte[] tmp = unicodeStr.getBytes("Unicode");
						byte[] pureUn = new byte[tmp.length-2];
						final byte b1 = -2; 
						final byte b2 = -1;
						if(tmp[0] == b1 && tmp[1] == b2){
							System.arraycopy(tmp, 2, pureUn, 0, tmp.length-2);
						} else if(tmp[1] == b1 && tmp[0] == b2){
							System.arraycopy(tmp, 2, pureUn, 0, tmp.length-2);
						} else {
							pureUn = tmp;
						}
						//перестаавим байты местами
						byte[] tmp1 = new byte[pureUn.length];
						// Swaps each byte pair, turning big-endian units into little-endian ones.
						// Since i advances twice per pass, for pureUn 04 10 the loop writes
						// tmp1[1]=04 and then tmp1[0]=10, giving 10 04; this needs an even length.
						for(int i=0;i < pureUn.length;i++){
							tmp1[i+1]=pureUn[i++];
							tmp1[i-1]=pureUn[i];
						}
						// Starts a fresh digest for the re-encoded text.
						digest.reset();
						digest.update(tmp1, 0, tmp1.length);
						digest.doFinal(hash, 0);
						//сравниваем значения
						for(int i=0;i<hash.length;i++){
							if(hash[i] != hashpkcs[i]){
								ret = false;
								break;
							}
						}
					}
				}
				// One failing signer ends the loop with false.
				if(!ret) break;
			}
		}catch(Exception e){
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}
	
	@SuppressWarnings("rawtypes")
	private int getType(Object obj){
		int type = 0;
		try{
			if (obj instanceof DERSequence) type = 1;
			if (obj instanceof DERObjectIdentifier) type = 2;
			if (obj instanceof DEROctetString) type = 3;
			if (obj instanceof DERGeneralizedTime) type = 4;
			if (obj instanceof DERPrintableString) type = 5;
			if (obj instanceof DEREnumerated) type = 6;
			if (obj instanceof DERBitString) type = 7;
			if (obj instanceof DERTaggedObject) type = 8;
			if (obj instanceof DERInteger) type = 9;
			if (obj instanceof DERSet) type = 10;
			if (obj instanceof BERSequence) type = 11;
		}catch(Exception e){
			e.printStackTrace();
		}
		return type;
	}
	
	@SuppressWarnings({ "rawtypes", "unused" })
	public void retrieveData() throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		Object obj = this.signedData.contentInfo.getContent();
		final int type = getType(obj);
		if (type == 1) {
			DERSequence ssq = (DERSequence)obj;
			// Takes element 2 of the sequence, then its tagged element 1, and reads that as an
			// implicitly tagged OCTET STRING (tag 4).
			DERSequence ssq1 = (DERSequence)ssq.getObjectAt(2);
			DERTaggedObject objc = (DERTaggedObject)ssq1.getObjectAt(1);
			DEROctetString oboct = (DEROctetString)objc.getObjectParser(4, false);
			byteArrayOutputStream.write(oboct.getOctets());
		} else if (type == 3) {
			byteArrayOutputStream.write(((DEROctetString)obj).getOctets());
		} else if (type == 11) { //for BER encoded
			BERSequence ssq = (BERSequence)obj;
			BERSequence ssq1 = (BERSequence)ssq.getObjectAt(2);
			BERTaggedObject objc = (BERTaggedObject)ssq1.getObjectAt(1);
			BERConstructedOctetString conoct = (BERConstructedOctetString)objc.getObjectParser(4, false);
			DEROctetString oboct = null;
			Enumeration parts = conoct.getObjects();
			// Chunks are concatenated in order, and elements that are not DEROctetString are
			// skipped.
			while (parts.hasMoreElements()) {
				Object obj1 = parts.nextElement();
				if (obj1 instanceof DEROctetString) {
					oboct = (DEROctetString)obj1;
					byteArrayOutputStream.write(oboct.getOctets());
				}
			}
		} else {
			throw new Exception("Not supported format for the signed message");
		}
		this.text = byteArrayOutputStream.toByteArray();
	}
	
	/**
	 * Returns text as set by a constructor, init or retrieveData, or null if none of them set it.
	 */
	public byte[] getData() throws Exception {
		return this.text;
	}
}
