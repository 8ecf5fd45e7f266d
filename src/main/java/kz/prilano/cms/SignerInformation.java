package kz.prilano.cms;

import java.io.IOException;
import java.security.cert.X509CertSelector;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerInfo;

/**
 * One signer of a signed message.
 */
public class SignerInformation {

    private SignerInfo info;

    SignerInformation(SignerInfo info) {
        this.info = info;
    }

    /**
     * Selects the signer's certificate by its issuer and serial number.
     */
    public X509CertSelector getSID() throws IOException {
        // The signer identifier must be the IssuerAndSerialNumber form, which getInstance expects
        // here.
        IssuerAndSerialNumber id = IssuerAndSerialNumber.getInstance(info.getSID().getId());
        X509CertSelector selector = new X509CertSelector();
        // setIssuer parses the DER name, so a malformed name ends in IOException.
        selector.setIssuer(id.getName().getEncoded());
        selector.setSerialNumber(id.getSerialNumber().getValue());
        return selector;
    }

    public byte[] getSignature() {
        return info.getEncryptedDigest().getOctets();
    }

    public AttributeTable getSignedAttributes() {
        return new AttributeTable(info.getAuthenticatedAttributes());
    }

    /**
     * The DER SET of signed attributes: the bytes that were signed.
     */
    public byte[] getSignedAttributesByte() {
        return info.getAuthenticatedAttributes().getDEREncoded();
    }

    public String getEncryptionAlgOID() {
        return info.getDigestEncryptionAlgorithm().getObjectId().getId();
    }
}
