/*
 * Two DER object identifiers as shared constants; since interface fields are implicitly static and
 * final, any implementing class sees both.
 */
package kz.prilano.asn1.pkcs;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface PKCSObjectIdentifiers
{
    static final DERObjectIdentifier    MS_ENROLL_CERTTYPE_EXTENSION = new DERObjectIdentifier("1.3.6.1.4.1.311.20.2");
    static final DERObjectIdentifier    MS_CERT_EXTENSIONS_OBJID     = new DERObjectIdentifier("1.3.6.1.4.1.311.2.1.14");
}
