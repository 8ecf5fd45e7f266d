/*
 * Declares a DER-encodable type whose readObject returns an encodable or throws IOException.
 */
package kz.prilano.asn1;

import java.io.IOException;

public interface ASN1SetParser extends DEREncodable {

	public DEREncodable readObject() throws IOException;
}
