package kz.prilano.crypto;

/**
 * all parameter classes implement this.
 */
public interface CipherParameters
{
}
