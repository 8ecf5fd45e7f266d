/*
 * Declares an empty marker interface with no methods to implement.
 */
package kz.prilano.asn1;

public interface ASN1Choice
{
}
