package kz.prilano.asn1.x509.qualified;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * RFC 3739 ASN.1 - 
 *  id-qcs-pkixQCSyntax-v1       OBJECT IDENTIFIER ::= {id-qcs 1} --  RFC 3039
 *  id-qcs-pkixQCSyntax-v2       OBJECT IDENTIFIER ::= {id-qcs 2}
 *  id-qcs       OBJECT IDENTIFIER ::= { iso(1) identified-organization(3) dod(6) internet(1) security(5) mechanisms(5) pkix(7) qcs(11) }
 */
public interface RFC3739QCObjectIdentifiers
{
    /**
     * Kept as a string so child arcs can be joined on by concatenation.
     */
    static final String    id_qcs                       = "1.3.6.1.5.5.7.11";
    /**
     * Each syntax OID appends one arc to id_qcs, e.g. 1.3.6.1.5.5.7.11.1 for v1.
     */
    static final DERObjectIdentifier    id_qcs_pkixQCSyntax_v1       = new DERObjectIdentifier(id_qcs+".1");
    static final DERObjectIdentifier    id_qcs_pkixQCSyntax_v2       = new DERObjectIdentifier(id_qcs+".2");
}
