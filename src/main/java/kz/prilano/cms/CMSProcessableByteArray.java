package kz.prilano.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * a holding class for a byte array of data to be processed.
 */
public class CMSProcessableByteArray implements CMSProcessable {

    /**
     * Kept without a copy, so later changes to the caller's array show in write().
     */
    private byte[] bytes;

    public CMSProcessableByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public void write(OutputStream out) throws IOException {
        out.write(bytes);
    }

    public Object getContent() {
        // Returns a copy, so callers can't change what write() sends.
        return bytes.clone();
    }
}
