/*
 * Builds an ASN.1 set that carries a template name as a BMPString. The name is round-tripped
 * through Cp1251 and encoded with Java's "Unicode" charset. Its byte-order mark is dropped, and
 * the bytes are swapped to big-endian when the mark was little-endian. The result is wrapped as
 * octets after an object identifier and a true flag. That sequence is nested in a sequence and a
 * set, paired with a second identifier, and returned in an outer set.
 */
package kz.prilano.asn1.cms;

import java.io.IOException;

import kz.prilano.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import kz.prilano.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Microsoft Certificate Template.
 */
public class MSTemplate {

	/**
	 * Get certificate template in ASN1.
	 * 
	 * @return template in ASN1
	 */
	public static ASN1Set getASN1Template(String name) throws IOException {
		// Round-tripping through Cp1251 turns any character that code page can't encode into its
		// replacement byte.
		String templ = new String(name.getBytes("Cp1251"), "Cp1251");
		byte[] tmp1 = null;
		byte[] tmp = templ.getBytes("Unicode");
		byte[] pureUn = null;
		byte b1 = (byte) 0xFE;
		byte b2 = (byte) 0xFF;
		// With either mark order the two leading bytes are dropped; with no mark the bytes are
		// kept whole.
		if ((tmp[0] == b1) && (tmp[1] == b2)) {
			pureUn = new byte[tmp.length - 2];
			System.arraycopy(tmp, 2, pureUn, 0, tmp.length - 2);
		} else if ((tmp[1] == b1) && (tmp[0] == b2)) {
			pureUn = new byte[tmp.length - 2];
			System.arraycopy(tmp, 2, pureUn, 0, tmp.length - 2);
		} else {
			pureUn = tmp;
		}
		// A BMPString holds big-endian two-byte characters, so every byte pair is swapped only when
		// the byte-order mark named little-endian.
		if ((tmp[1] == b1) && (tmp[0] == b2)) {
			tmp1 = new byte[pureUn.length];
			// Steps by two over two-byte characters, so little-endian 'A' as 41 00 becomes 00 41.
			for (int i = 0; i < pureUn.length; i += 2) {
				tmp1[i + 1] = pureUn[i];
				tmp1[i] = pureUn[i + 1];
			}
		} else {
			tmp1 = new byte[pureUn.length];
			System.arraycopy(pureUn, 0, tmp1, 0, pureUn.length);
		}
		DERBMPString str = new DERBMPString(tmp1);
		// The full DER encoding of the BMPString, tag and length included, becomes the octet
		// string's content.
		ASN1OctetString ASNocts = new BERConstructedOctetString(str.getEncoded());
		DERBoolean ASNtrue = new DERBoolean(true);
		ASN1EncodableVector vectTemp = new ASN1EncodableVector();
		vectTemp.add(PKCSObjectIdentifiers.MS_ENROLL_CERTTYPE_EXTENSION);
		vectTemp.add(ASNtrue);
		vectTemp.add(ASNocts);
		DERSequence seqTemplate = new DERSequence(vectTemp);
		ASN1EncodableVector vecSeqTemplate = new ASN1EncodableVector();
		vecSeqTemplate.add(seqTemplate);
		DERSequence seqvecSeqTemplate = new DERSequence(vecSeqTemplate);
		DERSet setSeqTemplate = new DERSet(seqvecSeqTemplate);
		ASN1EncodableVector vecExtensions = new ASN1EncodableVector();
		vecExtensions.add(PKCSObjectIdentifiers.MS_CERT_EXTENSIONS_OBJID);
		vecExtensions.add(setSeqTemplate);
		DERSequence seqExtensions = new DERSequence(vecExtensions);
		return new DERSet(seqExtensions);
	}
}
