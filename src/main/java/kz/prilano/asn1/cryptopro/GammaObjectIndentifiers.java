/*
 * Holds the object identifier that the GOST 28147-89 cipher is named by.
 */
package kz.prilano.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface GammaObjectIndentifiers
{
    /** GOST 28147-89 */
    static final DERObjectIdentifier    gost28147 = new DERObjectIdentifier("1.2.643.2.2.21");
}
