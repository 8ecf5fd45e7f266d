/*
 * Checked exception that CMS parsing and generation wrap lower-level failures in.
 */
package kz.prilano.cms;

public class CMSException extends Exception {

    private static final long serialVersionUID = 1L;

    public CMSException(String message, Exception cause) {
        super(message, cause);
    }
}
