package kz.prilano.asn1.cms;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import kz.prilano.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.X509Name;
import kz.prilano.cms.CMSException;
import kz.prilano.cms.CMSProcessableByteArray;
import kz.prilano.cms.CMSSignedData;
import kz.prilano.cms.CMSSignedDataGenerator;
import kz.prilano.cms.Pkcs7Data;
import kz.prilano.cms.SignerInformation;
import kz.prilano.cms.SignerInformationStore;
import kz.prilano.core.convertors.CharacterEncodingConvertor;
import kz.prilano.jce.provider.GammaTechProvider;
import kz.prilano.tumarcsp.CertificateFieldsResolver;

/**
 * Container for CMS Signed Data encapsulated CMC revoke request to the Certificate Authority and additional methods for build, sign and open this request.
 *
 */
public class RevokeRequest {

	/**
	 * tbsRequest caches the encoded PKIData, so signing reuses exactly the bytes built or parsed
	 * earlier.
	 */
	private String dnIssuer = null;
	private byte[] snSubject = null;
	private String dnSubject = null;
	private DERGeneralizedTime time = null;
	private int revReason = 0;
	private byte[] tbsRequest = null;
	private X509Certificate sigCert = null;
	private CharacterEncodingConvertor characterEncodingConvertor = new CharacterEncodingConvertor();
	private static CertificateFieldsResolver certificateFieldsResolver = new CertificateFieldsResolver();

	/**
	 * Generates new RevokeRequest object from certificate with revoke reason,
	 * date
	 * 
	 * @param revCert
	 * @param revReason:
	 *            revoke reason code
	 * @param time:
	 *            date definition
	 * @throws UnsupportedEncodingException
	 */
	public RevokeRequest(X509Certificate revCert, int revReason, Date time) throws UnsupportedEncodingException {
		this(revCert, revReason, new DERGeneralizedTime(time));
	}
	
	/**
	 * Generates new RevokeRequest object from certificate with revoke reason
	 * date set at time of object creation
	 * 
	 * @param revCert
	 * @param revReason:
	 *            revoke reason code
	 * @throws UnsupportedEncodingException
	 */
	public RevokeRequest(X509Certificate revCert, int revReason) throws UnsupportedEncodingException {
		this(revCert, revReason, new Date());
	}

	/**
	 * Generates new RevokeRequest object from certificate with revoke reason
	 * and date
	 * 
	 * @param revCert
	 * @param revReason:
	 *            revoke reason code
	 * @param time:
	 *            date definition
	 * @throws UnsupportedEncodingException
	 */
	public RevokeRequest(X509Certificate revCert, int revReason, DERGeneralizedTime time) throws UnsupportedEncodingException {
		// The issuer comes from getName and the subject from toString; both strings are later
		// re-parsed, and the subject is converted to windows-1251.
		this(revCert.getIssuerDN().getName(), 
				(byte[]) certificateFieldsResolver.getSerialNumber(revCert, 1), 
				revCert.getSubjectDN().toString(), 
				revReason, 
				time);
	}
	
	/**
	 * Generates new RevokeRequest object from certificate details with revoke reason
	 * and date
	 * @param dnIssuer
	 * @param snSubject
	 * @param dnSubject
	 * @param revReason
	 * @param time
	 */
	public RevokeRequest(String dnIssuer, byte[] snSubject, String dnSubject, int revReason, DERGeneralizedTime time) {
		this.dnIssuer = dnIssuer;
		this.snSubject = snSubject;
		this.dnSubject = dnSubject;
		this.revReason = revReason;
		this.time = time;
		// The request is built eagerly because each build embeds the current time, and caching
		// fixes the bytes that are later signed. On an encoding failure the cache stays null, so
		// getTBSRequest rebuilds the request and throws at that later call.
		try {
			tbsRequest = getTBSRequest();
		} catch (UnsupportedEncodingException e) {
			tbsRequest = null;
		}
	}

	/**
	 * Open byte array and fill object fields
	 * 
	 * @param revokeRequest
	 * @throws IllegalArgumentException
	 *             when the request can't be read
	 */
	public RevokeRequest(byte[] revokeRequest) {

		// A request that can't be read is refused, so no half-filled object reaches the caller.
		try {
			// Open and get certificates
			CMSSignedData signedData = new CMSSignedData(revokeRequest);
			// Get certificate list
			CertStore store1 = signedData.getCertificatesAndCRLs("Collection", GammaTechProvider.PROVIDER_NAME);
			// Get list of signers
			SignerInformationStore sis = signedData.getSignerInfos();
			// Get collection
			Collection signedColl = sis.getSigners();
			//Get iterator
			Iterator signerIt = signedColl.iterator();
			// With several signers, sigCert ends up as the last signer's certificate. A signer
			// without a matching certificate makes next() throw.
			while (signerIt.hasNext()) {
				SignerInformation sinfo1 = (SignerInformation) signerIt.next();
				Collection cl = store1.getCertificates(sinfo1.getSID());
				Iterator itr = cl.iterator();
				sigCert = (X509Certificate) itr.next();
			}

			// The content must be embedded in the signature, as getSignedRequest produces it.
			byte[] content = (byte[]) signedData.getSignedContent().getContent();
			ASN1InputStream in = new ASN1InputStream(content);
			DERSequence reqTBS = (DERSequence) in.readObject();
			tbsRequest = reqTBS.getDEREncoded();
			// Element 0 is the control sequence. Its element 1 is the second attribute, which
			// matches seq4 in getTBSRequest.
			DERSequence reqv = (DERSequence) ((DERSequence) reqTBS.getObjectAt(0)).getObjectAt(1);
			DERObjectIdentifier id = (DERObjectIdentifier) reqv.getObjectAt(1);
			// For any other attribute type, only sigCert and tbsRequest are set.
			if (id.getId().equals("1.3.6.1.5.5.7.7.17")) {
				DERSet set = (DERSet) reqv.getObjectAt(2);
				// Indices 0 to 4 follow the seq5 order written by getTBSRequest; the trailing
				// UTF8String is ignored.
				ASN1Sequence asn1Sequence = (ASN1Sequence)((ASN1Sequence) set.getObjectAt(0)).getObjectAt(0); 
				X509Name x509Name = new X509Name(asn1Sequence);
				dnIssuer = x509Name.toString();
				BigInteger bigInteger = ((DERInteger) ((DERSequence) set.getObjectAt(0)).getObjectAt(1)).getValue();
				snSubject = (byte[])certificateFieldsResolver.getSerialNumber(bigInteger, 1);
				revReason = ((DEREnumerated) ((DERSequence) set.getObjectAt(0)).getObjectAt(2)).getValue().intValue();
				time = (DERGeneralizedTime) ((DERSequence) set.getObjectAt(0)).getObjectAt(3);
				DEROctetString oct = (DEROctetString) ((DERSequence) set.getObjectAt(0)).getObjectAt(4);
				dnSubject = new String(oct.getOctets(), "windows-1251");
				// Reverses the kazChars-to-rusChars mapping that getTBSRequest applies before
				// encoding.
				dnSubject = characterEncodingConvertor.convert(dnSubject, CharacterEncodingConvertor.rusChars, CharacterEncodingConvertor.kazChars);
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException("Request not supported. Message: " + ex.getLocalizedMessage(), ex);
		}
	}

	/**
	 * Get bytes of object request
	 * 
	 * @return DER encoded request
	 * @throws UnsupportedEncodingException 
	 */
	public byte[] getTBSRequest() throws UnsupportedEncodingException {

		// Any cached value is returned unchanged, including one parsed from a signed request.
		if (tbsRequest == null) {
			ASN1EncodableVector seq1 = new ASN1EncodableVector();
			ASN1EncodableVector seq2 = new ASN1EncodableVector();
			ASN1EncodableVector seq5 = new ASN1EncodableVector();
			seq5.add(new X509Name(dnIssuer)); // issuer DN
			seq5.add(new DERInteger(snSubject));
			seq5.add(new DEREnumerated(revReason));
			seq5.add(time);

			// Subject DN in windows-1251 encoding
			String str = dnSubject;
			// Convert to semicolon-separated DN with short attribute names
			str = str.replaceAll(",",";");
			// Example: "CN=A,SERIALNUMBER=7" becomes "CN=A;SN=7;". Commas and these names inside
			// attribute values are replaced too.
			str = str.replaceAll("GIVENNAME","G");
			str = str.replaceAll("SERIALNUMBER","SN");
			str = str + ";";
			// This mapping must run before the encoding, because characters windows-1251 cannot
			// hold are written as '?'.
			str = characterEncodingConvertor.convert(str, CharacterEncodingConvertor.kazChars, CharacterEncodingConvertor.rusChars);
			DEROctetString oct = new BERConstructedOctetString(str.getBytes("windows-1251"));
			seq5.add(oct);
			seq5.add(new DERUTF8String(" "));

			ASN1EncodableVector seq3 = new ASN1EncodableVector();
			// First attribute, body part 1. Its value is an INTEGER holding the DER bytes of the
			// current time, so every fresh build differs.
			seq3.add(new DERInteger(1));
			seq3.add(new DERObjectIdentifier("1.3.6.1.5.5.7.7.5"));
			seq3.add(new DERSet(new DERInteger(new DERGeneralizedTime(new Date()).getDEREncoded())));
			ASN1EncodableVector seq4 = new ASN1EncodableVector();
			seq4.add(new DERInteger(2));
			seq4.add(new DERObjectIdentifier("1.3.6.1.5.5.7.7.17"));
			ASN1EncodableVector seq6 = new ASN1EncodableVector();
			seq6.add(new DERSequence(seq5));
			seq4.add(new DERSet(seq6));
			seq2.add(new DERSequence(seq3));
			seq2.add(new DERSequence(seq4));
			seq1.add(new DERSequence(seq2));
			// Three empty sequences fill the PKIData fields that follow the control sequence.
			seq1.add(new DERSequence());
			seq1.add(new DERSequence());
			seq1.add(new DERSequence());
			return new DERSequence(seq1).getDEREncoded();
		} else
			return tbsRequest;
	}

	/**
	 * Return request signed by sigCert
	 * 
	 * @param key
	 *            private signer key
	 * @param cert
	 *            signer certificate
	 * @return byte[] signed object
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException 
	 * @throws CertStoreException
	 * @throws IOException 
	 * @throws CMSException 
	 */
	public byte[] getSignedRequest(PrivateKey key, X509Certificate cert) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertStoreException, CMSException, IOException {
		CMSSignedData signedData = null;

		if (cert == null)
			throw new NullPointerException("Certificate cannot be null");
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// The digest is chosen by an exact match on getSigAlgName; any other name throws before
		// anything is signed.
		if (cert.getSigAlgName().equals("ECGOST34310")) {
			gen.addSigner(key, cert, CMSSignedDataGenerator.DIGEST_GOST3411G);
		} else if (cert.getSigAlgName().equals("RSA")) {
			gen.addSigner(key, cert, CMSSignedDataGenerator.DIGEST_SHA1);
		} else {
			throw new RuntimeException("Bad signature algorithm name: \"" + cert.getSigAlgName() + "\"");
		}
		// The signer certificate is embedded so the byte-array constructor can find it by signer
		// ID.
		ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
		list.add(cert);
		CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(list), GammaTechProvider.PROVIDER_NAME);
		gen.addCertificatesAndCRLs(store);
		CMSProcessableByteArray content = new CMSProcessableByteArray(getTBSRequest());
		// true embeds the content, which the byte-array constructor needs in order to read the
		// fields back.
		signedData = gen.generate("1.3.6.1.5.5.7.12.2", content, true, GammaTechProvider.PROVIDER_NAME);
		return signedData.getEncoded();
	}

	/**
	 * Verify signed request
	 * 
	 * @param signedRequest
	 *            request
	 * @return
	 * @throws IOException
	 * @throws CMSException
	 */
	public boolean verifyRevSignRequest(byte[] signedRequest) throws IOException, CMSException {
		// Uses only the argument, never this object's fields, and re-encodes it before verifying.
		CMSSignedData signedData = new CMSSignedData(signedRequest);
		Pkcs7Data sgnData = new Pkcs7Data(signedData.getEncoded());
		return sgnData.verify();
	}

	/**************************** get_functions *********************************/
	/**
	 * @return revoke reason
	 */
	public int getRevokeReason() {
		return revReason;
	}

	/**
	 * @return signer certificate
	 */
	public X509Certificate getSignCertificate() {
		return sigCert;
	}

	/**
	 * @return serial number of revoked certificate
	 */
	public byte[] getCertificateSN() {
		return snSubject;

	}

	/**
	 * @return subject DN of revoked certificate
	 */
	public String getCertificateDN() {
		return dnSubject;

	}

	/**
	 * 
	 * @return dates of revoke in GeneralizedTime
	 */
	public String getrevokeDate() {
		return time.getTime();
	}

	/**
	 * 
	 * @return issuer DN
	 */
	public String getDnIssuer() {
		return dnIssuer;
	}

}
