/*
 * Checks the template attribute from MSTemplate.getASN1Template by encoding it, parsing the bytes
 * back and walking the structure. The result is one set holding a sequence of an identifier and a
 * set with the extension list. Its single extension carries its own identifier, a critical flag of
 * true and the name. The name is checked once in ASCII and once in Cyrillic, read through the
 * private helper.
 */
package kz.prilano.asn1.cms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.junit.Test;

public class MSTemplateTest {

    @Test
    public void templateIsTheCertTypeExtensionWithTheNameAsBMPString() throws Exception {
        // Encoding and parsing back means the assertions check the bytes a caller would send, not
        // the objects built in memory.
        ASN1Set template = (ASN1Set) ASN1Object.fromByteArray(MSTemplate.getASN1Template("WebServer").getEncoded());

        assertEquals(1, template.size());
        ASN1Sequence extensions = (ASN1Sequence) template.getObjectAt(0);
        assertEquals("1.3.6.1.4.1.311.2.1.14", ((DERObjectIdentifier) extensions.getObjectAt(0)).getId());
        ASN1Sequence extensionList = (ASN1Sequence) ((ASN1Set) extensions.getObjectAt(1)).getObjectAt(0);
        ASN1Sequence extension = (ASN1Sequence) extensionList.getObjectAt(0);
        assertEquals("1.3.6.1.4.1.311.20.2", ((DERObjectIdentifier) extension.getObjectAt(0)).getId());
        assertTrue(((DERBoolean) extension.getObjectAt(1)).isTrue());
        assertEquals("WebServer", name(extension));

        // a Cyrillic name, whatever the platform's default charset
        String cyrillic = "\u0428\u0430\u0431\u043b\u043e\u043d";
        template = (ASN1Set) ASN1Object.fromByteArray(MSTemplate.getASN1Template(cyrillic).getEncoded());
        extensions = (ASN1Sequence) template.getObjectAt(0);
        extensionList = (ASN1Sequence) ((ASN1Set) extensions.getObjectAt(1)).getObjectAt(0);
        assertEquals(cyrillic, name((ASN1Sequence) extensionList.getObjectAt(0)));
    }

    /**
     * The extension value is an octet string whose content is itself a DER BMPString, so it is
     * parsed a second time to get the text; any other type there fails with ClassCastException.
     */
    private static String name(ASN1Sequence extension) throws Exception {
        byte[] value = ((ASN1OctetString) extension.getObjectAt(2)).getOctets();
        return ((DERBMPString) ASN1Object.fromByteArray(value)).getString();
    }
}
