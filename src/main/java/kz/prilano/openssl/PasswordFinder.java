package kz.prilano.openssl;

/**
 * Callback that supplies a password as a char array when one is needed.
 */
public interface PasswordFinder {
    // This method will be called when the password is needed.
    char [] getPassword();
}
