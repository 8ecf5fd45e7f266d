package kz.prilano.cms;

/**
 * a holding class for a byte array of data to be processed.
 *
 * @see CMSProcessable
 */
public class CMSEnvelopableByteArray
    extends CMSProcessableByteArray
{
    /**
     * base constructor
     *
     * @param bytes byte array to be processed.
     */
    public CMSEnvelopableByteArray(
        byte[]    bytes)
    {
        // Adds no behaviour; the type only marks bytes meant for enveloping.
        super(bytes);
    }
}
