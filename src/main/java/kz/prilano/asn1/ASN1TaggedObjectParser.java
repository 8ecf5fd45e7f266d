package kz.prilano.asn1;

import java.io.IOException;

/**
 * Gives the tag number; getObjectParser takes the expected inner tag and explicitness.
 */
public interface ASN1TaggedObjectParser extends DEREncodable {

	public int getTagNo();

	/**
	 * Return whatever was following the tag.
	 *
	 * @return the object held by this tagged object.
	 * @throws IOException
	 */
	public DEREncodable getObjectParser(int tag, boolean isExplicit) throws IOException;
}
