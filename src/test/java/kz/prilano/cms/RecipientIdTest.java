/*
 * Builds RecipientId objects from a certificate's issuer, serial number and an optional key
 * identifier. It checks that match accepts only the certificate an id was built from. It also
 * checks that equal fields give equal ids and hash codes, while a different key identifier or
 * certificate gives a different id.
 */
package kz.prilano.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import org.junit.Test;

import kz.prilano.Csp;

public class RecipientIdTest {

    private static RecipientId id(X509Certificate cert, byte[] keyIdentifier) {
        RecipientId id = new RecipientId();
        id.setIssuer(cert.getIssuerX500Principal());
        id.setSerialNumber(cert.getSerialNumber());
        id.setKeyIdentifier(keyIdentifier);
        return id;
    }

    @Test
    public void idMatchesItsCertificateByIssuerAndSerialNumber() throws Exception {
        X509Certificate alice = Csp.party("alice", "bin", false).certificate;
        X509Certificate bob = Csp.party("bob", "bin", false).certificate;
        // With a null key identifier the id still matches alice's certificate by issuer and serial
        // number, and rejects bob's.
        assertTrue(id(alice, null).match(alice));
        assertFalse(id(alice, null).match(bob));
    }

    @Test
    public void equalIdsHaveEqualHashCodesAndKeyIdentifiersTellThemApart() throws Exception {
        X509Certificate alice = Csp.party("alice", "bin", false).certificate;
        RecipientId one = id(alice, new byte[] {1, 2});
        RecipientId same = id(alice, new byte[] {1, 2});
        assertEquals(one, same);
        assertEquals(one.hashCode(), same.hashCode());
        // Ids differing only in the last byte of the key identifier are not equal.
        assertFalse(one.equals(id(alice, new byte[] {1, 3})));
        assertFalse(one.equals(id(Csp.party("bob", "bin", false).certificate, new byte[] {1, 2})));
    }
}
