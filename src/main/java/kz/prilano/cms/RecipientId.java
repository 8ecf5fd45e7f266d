/*
 * Adds a key identifier to an X509CertSelector and defines equality over it together with the
 * selector's subject key identifier, serial number and issuer, with hashCode built from the same
 * values so that it stays consistent with equals.
 */
package kz.prilano.cms;

import java.math.BigInteger;
import java.security.cert.X509CertSelector;

import org.bouncycastle.util.Arrays;

public class RecipientId extends X509CertSelector {
	/**
	 * Held by reference rather than copied, so changing the array after setting it changes both
	 * equals and hashCode.
	 */
	byte[] keyIdentifier = null; 
	
	public void setKeyIdentifier(byte[] keyIdentifier) {
		this.keyIdentifier = keyIdentifier;
	}
	
	public byte[] getKeyIdentifier() {
		return this.keyIdentifier;
	}
	
	public int hashCode() {
	    // XORs the hashes of the four values that equals compares, skipping a null serial or
	    // issuer, so equal ids hash alike.
	    int code = Arrays.hashCode(this.keyIdentifier) ^ Arrays.hashCode(getSubjectKeyIdentifier());
	    final BigInteger serialNumber = getSerialNumber();
	    if (serialNumber != null) {
	      code ^= serialNumber.hashCode();
	    }
	    final String issuer = getIssuerAsString();
	    if (issuer != null) {
	      code ^= issuer.hashCode();
	    }
	    return code;
	  }

	  public boolean equals(Object o) {
	    if (!(o instanceof RecipientId)) {
	      return false;
	    }
	    final RecipientId id = (RecipientId)o;
	    return Arrays.areEqual(this.keyIdentifier, id.keyIdentifier)
	        && Arrays.areEqual(getSubjectKeyIdentifier(), id.getSubjectKeyIdentifier())
	        && equalsObj(getSerialNumber(), id.getSerialNumber()) && equalsObj(getIssuerAsString(), id.getIssuerAsString());
	  }

	  private boolean equalsObj(Object a, Object b) {
	    // Two nulls count as equal; a null and a value do not.
	    return a != null ? a.equals(b) : b == null;
	  }
}
