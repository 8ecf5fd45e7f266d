package kz.prilano.cms;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for processable CMS Objects.
 */
public interface CMSProcessable 
{
    /**
     * Generic routine to copy out the data we want processed.
     */
    public void write(
        OutputStream out)
        throws IOException, CMSException; 
    
    /**
     * Returns the wrapped content; its runtime type depends on the implementation.
     */
    public Object getContent();
}
