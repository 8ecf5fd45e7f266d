package kz.prilano.asn1;

import java.io.InputStream;

/**
 * Streaming view of an OCTET STRING that can also yield its DERObject.
 */
public interface ASN1OctetStringParser extends DEREncodable {
	/**
	 * Return an InputStream representing the contents of the object.
	 * @return raw octet data from the object.
	 */
	public InputStream getOctetStream();
}
