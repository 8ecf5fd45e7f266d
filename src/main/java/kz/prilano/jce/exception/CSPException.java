package kz.prilano.jce.exception;

import kz.prilano.tumarcsp.ErrorResolver;

/**
 * Error of a CSP call; the message ends with the CSP's last error as ErrorResolver resolved it.
 */
public class CSPException extends RuntimeException {

    public ErrorResolver errorRes;

    public CSPException(ErrorResolver errorRes, String message) {
        // The resolver's string form is appended straight after the message, with no separator.
        super(message + errorRes);
        this.errorRes = errorRes;
    }
}
