package kz.prilano.crypto;

/**
 * the foundation class for the exceptions thrown by the crypto packages.
 */
public class CryptoException
    extends Exception
{
    /**
     * base constructor.
     */
    public CryptoException()
    {
    }

    /**
     * create a CryptoException with the given message.
     *
     * @param message the message to be carried with the exception.
     */
    public CryptoException(String message)
    {
        // The message is kept for the caller.
        super(message);
    }
}
