package kz.prilano.cms;

/**
 * a holding class for a byte array of data to be processed.
 *
 * @see CMSProcessable
 */
public class CMSSignableByteArray
    extends CMSProcessableByteArray
{
    /**
     * base constructor
     *
     * @param bytes byte array to be processed.
     */
    public CMSSignableByteArray(
        byte[]    bytes)
    {
    	// Same storage as the envelopable type; only marks bytes meant for signing.
    	super(bytes);
    }
}
