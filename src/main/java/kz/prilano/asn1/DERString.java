/*
 * Declares one method, getString, for types that expose a String value.
 */
package kz.prilano.asn1;

public interface DERString {
	public String getString();
}
