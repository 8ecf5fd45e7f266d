package kz.prilano.asn1;

/**
 * ASN.1 EncodableVector implementaion.
 */
public class ASN1EncodableVector extends org.bouncycastle.asn1.ASN1EncodableVector {

}
