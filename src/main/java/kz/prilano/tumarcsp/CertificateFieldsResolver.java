package kz.prilano.tumarcsp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

public class CertificateFieldsResolver {

    public Object getSerialNumber(X509Certificate cert, int type) {
        return getSerialNumber(cert.getSerialNumber(), type);
    }

    /**
     * Type 1 gives the serial number's two's-complement bytes, as DERInteger and the CSP keep it.
     */
    public Object getSerialNumber(BigInteger serialNumber, int type) {
        switch (type) {
            case 1 :
                // toByteArray keeps a leading zero for positive values whose top bit is set. For
                // example, 128 gives {0x00, (byte) 0x80}.
                return serialNumber.toByteArray();
            default :
                // Every type other than 1 is rejected.
                throw new IllegalArgumentException("Illegal type: " + type);
        }
    }
}
