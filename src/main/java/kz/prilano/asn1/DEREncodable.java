package kz.prilano.asn1;

import org.bouncycastle.asn1.DERObject;

/**
 * This interface is used to represent DERObject data.
 */
public interface DEREncodable {

	/**
	 * Every encodable type supplies its DER form through this single method.
	 */
	public DERObject getDERObject();

}
