/*
 * Builds and reads an enveloped CMS message whose recipient information is one custom sequence
 * instead of standard RecipientInfo choices. To send, cryptText encrypts the payload with the
 * shared enc cipher, addKeyRecipient records each recipient's key bytes and a subject-name
 * attribute, and generateEnvelopedData assembles the EnvelopedData. To receive, the byte-array
 * constructor parses out the sender certificate, recipient entries, ciphertext and unprotected
 * attributes, and decryptText then looks up a matching private key in a KeyStore and decrypts. The
 * recipientInfs list, the unAttr vector and the content array are the state both paths share.
 */
package kz.prilano.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import kz.prilano.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetStringParser;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfoParser;
import org.bouncycastle.asn1.cms.EnvelopedData;
import kz.prilano.asn1.cms.EnvelopedDataParser;
import org.bouncycastle.asn1.cms.OriginatorInfo;
import kz.prilano.asn1.cryptopro.GammaObjectIndentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import kz.prilano.core.UtilCM;
import kz.prilano.crypto.chiper.GammaGOST28147;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.jce.provider.JCEECPrivateKey;

public class CMSGammaEnvelopedData {
	/**
	 * One recipient entry: the recipient certificate's issuer name and serial number, plus the key
	 * bytes produced for that recipient's public key.
	 */
	protected class RecipientInfGamma extends ASN1Encodable {
		X509Name dnIssuerRecipient = null;
		DERInteger snRecipient = null; 
		byte[] keySecret = null;
		
		/**
		 * Parses the inner sequence written by toASN1Object: element 0 is a sequence of issuer
		 * name and serial, element 1 an octet string of key bytes; any other shape fails with a
		 * ClassCastException.
		 */
		public RecipientInfGamma(DERSequence der) {
			super();
			dnIssuerRecipient = new X509Name((ASN1Sequence)((DERSequence)der.getObjectAt(0)).getObjectAt(0));
			snRecipient = (DERInteger)((DERSequence)der.getObjectAt(0)).getObjectAt(1);
			keySecret = ((DEROctetString)der.getObjectAt(1)).getOctets();
		}
		
		public RecipientInfGamma(X509Certificate certRecipient, GammaGOST28147 enc) { 
			super();
			keySecret = enc.getSessionKey(certRecipient.getPublicKey());
			dnIssuerRecipient = new X509Name(certRecipient.getIssuerDN().getName());
			snRecipient = new DERInteger(certRecipient.getSerialNumber());
		}
		
		/**
		 * Produces SEQUENCE { SEQUENCE { SEQUENCE { issuer, serial }, OCTET STRING key } }; that
		 * outer one-element wrapper is why the byte-array constructor takes getObjectAt(0) before
		 * building an entry.
		 */
		@Override
		public DERObject toASN1Object() {
			ASN1EncodableVector recInf = new ASN1EncodableVector();
			ASN1EncodableVector infKeyId = new ASN1EncodableVector();
			
			infKeyId.add(dnIssuerRecipient);
			infKeyId.add(snRecipient);
			
			recInf.add(new DERSequence(infKeyId));
			DEROctetString oct = new BERConstructedOctetString(keySecret); 
			recInf.add(oct); 
			
			ASN1EncodableVector out = new ASN1EncodableVector();
			out.add(new DERSequence(recInf)); 
			return new DERSequence(out);
		}
	}
	
	/**
	 * These are filled only when parsing; snSender holds the full DER encoding of the sender
	 * serial INTEGER, not just its value bytes.
	 */
	private int version;
	private X509Name dnSenderIssuer;
	private byte[] snSender;
	private byte[] content;
	/**
	 * Set only by the byte-array constructor; decryptText reads its public key, so decrypting
	 * needs an instance built from an encoded message.
	 */
	X509Certificate senderCert = null;
	
	private List recipientInfs = new ArrayList();
	private ASN1EncodableVector unAttr = new ASN1EncodableVector(); 
	
	/**
	 * The same cipher instance serves cryptText and every addKeyRecipient call.
	 */
	GammaGOST28147 enc = new GammaGOST28147(); 

	/**
	 * The recipient sequence is laid out as version 3, a [0]-tagged issuer and serial of the given
	 * certificate, the algorithm identifier, then one element per added recipient in insertion
	 * order; the parser relies on those three leading elements.
	 */
	public EnvelopedData generateEnvelopedData(X509Certificate cert) throws CertificateEncodingException, IOException {
		ASN1EncodableVector recipientInfos = new ASN1EncodableVector();
		
		// RecipientInfo - CMS version (3)
		recipientInfos.add(new DERInteger(3));
		
		// RecipientInfo - Sender Info (1).
		ASN1EncodableVector vecSendInf = new ASN1EncodableVector();
		vecSendInf.add(new X509Name(cert.getIssuerDN().toString()));
		vecSendInf.add(new DERInteger (cert.getSerialNumber () ));
		recipientInfos.add(new DERTaggedObject(0, new DERSequence(vecSendInf)));
		
		// RecipientInfo - algorithm force 
		recipientInfos.add(new AlgorithmIdentifier(GammaObjectIndentifiers.gost28147, new DERNull()));

		Iterator it = recipientInfs.iterator();
		while (it.hasNext()) { 
			RecipientInfGamma recipient = (RecipientInfGamma)it.next();
			recipientInfos.add(recipient.toASN1Object());
		}
		
		ASN1InputStream inStr = new ASN1InputStream(cert.getEncoded());
  
    	// put certificate into SET 
    	ASN1EncodableVector v1 = new ASN1EncodableVector(); 
    	
    	v1.add(inStr.readObject());
    	
    	OriginatorInfo originatorInfo = new OriginatorInfo(new DERSet(v1), null);
    	
    	
    	// encryptedContentInfo 
    	EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(
    			new DERObjectIdentifier("1.2.840.113549.1.7.2"),  
    			new AlgorithmIdentifier(GammaObjectIndentifiers.gost28147, new DERNull()), 
    			new BERConstructedOctetString(content) 
    			);
    	
    	// Each call appends another sender-subject attribute to the shared unAttr vector, so
    	// calling this twice on one instance leaves two of them.
    	unAttr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.8"), 
				new DERSet(new X509Name(cert.getSubjectDN().getName()))));

    	return new EnvelopedData(originatorInfo, new DERSet(new DERSequence(recipientInfos)), encryptedContentInfo, new DERSet(unAttr)); 
	}
	
	/**
	 * Recipients are kept in call order, which is the order generateEnvelopedData writes them.
	 */
	public void addKeyRecipient(X509Certificate recipientCert) {
		RecipientInfGamma rec = new RecipientInfGamma(recipientCert, enc);
		recipientInfs.add(rec);
		
		unAttr.add(new Attribute(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.9"), 
				new DERSet(new X509Name(recipientCert.getSubjectDN().getName()))
		)) ;
		
	}
	
	public void addUnprotectedAttrs(Attribute attr) {
		unAttr.add(attr);
	}
	
	public CMSGammaEnvelopedData() {}
	
	/**
	 * Expects the layout generateEnvelopedData writes; only the first entry of the certificate set
	 * is read, and it is taken as the sender certificate.
	 */
	public CMSGammaEnvelopedData(byte[] cmsDevelopedBuf) throws IOException, NoSuchProviderException, CertificateException, CMSException, NoSuchAlgorithmException {
		ASN1StreamParser as = new ASN1StreamParser(cmsDevelopedBuf); 
		
		ContentInfoParser cP = new ContentInfoParser((ASN1SequenceParser)as.readObject());
		
		EnvelopedDataParser eP = new EnvelopedDataParser((ASN1SequenceParser) cP.getContent(ASN1Sequence.SEQUENCE));
		
		// version 
		version = eP.getVersion().getValue().intValue();
		// CertificateParser
		ASN1SetParser certPars = eP.getCertificates();
		// must contain only one certificate - sender's certificate
		DERTaggedObject certObject = (DERTaggedObject)certPars.readObject();
		DEREncodable en = certObject.getObjectParser(0, true); 
		CertificateFactory  fact = CertificateFactory.getInstance("X.509", GammaTechProvider.PROVIDER_NAME);
		this.senderCert = (X509Certificate)fact.generateCertificate((new ByteArrayInputStream(en.getDERObject().getEncoded()))); 
		
		// recipients
		Object obj = eP.getRecipientInfos().getDERObject();
		// Only the first element of the recipient-info set is used; it holds the whole custom
		// sequence.
		DERSequence obj1 = (DERSequence)((DERSet)obj).getObjectAt(0);
		
		int whatVersion = ((DERInteger)obj1.getObjectAt(0)).getValue().intValue();
		// Index 1 is the [0]-tagged sender block; its first element is the issuer name and its
		// second the serial.
		this.dnSenderIssuer = new X509Name((ASN1Sequence)((DERSequence)((DERTaggedObject)obj1.getObjectAt(1)).getObjectParser(0, true)).getObjectAt(0));
		this.snSender = ((DERInteger)((DERSequence)((DERTaggedObject)obj1.getObjectAt(1)).getObjectParser(0, true)).getObjectAt(1)).getEncoded();
		
		recipientInfs.clear();
		// Entries start at index 3, after version, sender block and algorithm identifier; for
		// example a 5-element sequence gives j = 2 and reads indices 3 and 4 as two recipients.
		for (int i = 0, j = obj1.size()-3; i < j; i++) {
			DERSequence seq = (DERSequence)((DERSequence)obj1.getObjectAt(i+3)).getObjectAt(0);
			recipientInfs.add(new RecipientInfGamma(seq));
		}
		
		// encrypted content info 
		EncryptedContentInfoParser ecP = eP.getEncryptedContentInfo();
		// NOT check OID
		
		ASN1OctetStringParser prs1 = (ASN1OctetStringParser)ecP.getEncryptedContent(DERObject.OCTET_STRING);
		this.content = ((DEROctetString)prs1.getDERObject()).getOctets();
		
		// unprotected attributes
        ASN1SetParser prs = eP.getUnprotectedAttrs();
        
        // Reads attributes until the parser returns null, appending them to unAttr in stream
        // order.
        Object nextObject = prs.readObject();
        while (nextObject != null) {
        	unAttr.add((DEREncodable)nextObject);
        	nextObject = prs.readObject();
        }
	}


	/**
	 * Points the shared cipher at the private key's provider handle, has it generate a session
	 * key, and replaces content with the encrypted buffer.
	 */
	public void cryptText(byte[] buf, JCEECPrivateKey privKey) {
		enc.setHProv(privKey.getHandleProv());
		enc.genSesKey(26655);
		content = enc.doEncrypt(buf);
	}
	
	/**
	 * Delegates unchanged to decryptText.
	 */
	@Deprecated
	public byte[] dencryptText(KeyStore store, String password) {
		return decryptText(store, password); 
	}
	
	// дешифровали значение 
	public byte[] decryptText(KeyStore store, String password) {
		// A null password is treated as empty, and surrounding whitespace is removed before
		// lookup.
		if (password == null) password = "";
		password = password.trim();
		
		byte[] ret = null;
		JCEECPrivateKey prKey = null;
		RecipientInfGamma rinf = null;
		
		// Tries recipients in order, using the hex form of each serial number's bytes as the
		// key-store alias; store errors are printed and the next recipient is tried, and the first
		// non-null key stops the search, leaving rinf on the matching entry.
		Iterator itr = recipientInfs.iterator();
		while (itr.hasNext()) {
			rinf = (RecipientInfGamma)itr.next();
			try {
				 prKey = (JCEECPrivateKey)store.getKey(UtilCM.array2hex(rinf.snRecipient.getValue().toByteArray()), password.toCharArray());
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			}
			if (prKey != null) break;
		}
		
		// Reached when no recipient serial maps to a recoverable key, including when the recipient
		// list is empty.
		if (prKey == null)
			throw new IllegalArgumentException("Не найденного подходящего закрытого ключа для расшифрования"); 


		GammaGOST28147 decr = new GammaGOST28147();
		decr.setHProv(prKey.getHandleProv());
		// Restores the session key from the matching recipient's key bytes together with the
		// sender certificate's encoded public key.
		decr.setSessionKey(rinf.keySecret, senderCert.getPublicKey().getEncoded());
		
		byte[] tmp = decr.doDecrypt(content); 
		// The last two decrypted bytes are dropped: for example 34 decrypted bytes return 32, and
		// output shorter than two bytes throws NegativeArraySizeException.
		ret = new byte[tmp.length - 2]; 
		System.arraycopy(tmp, 0, ret, 0, tmp.length - 2); 
		
		return ret;
	}
	
	public X509Certificate getSenderCert() {
		return senderCert;
	}
	
	/**
	 * Returns the live vector, so a caller's changes affect later generateEnvelopedData output.
	 */
	public ASN1EncodableVector getUnAttr() {
		return unAttr;
	}
}
