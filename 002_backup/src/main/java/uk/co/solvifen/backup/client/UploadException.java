/*
 * An IOException subtype that UploadOutputStream throws when sending a block to the file server
 * fails.
 */
package uk.co.solvifen.backup.client;

import java.io.IOException;

public class UploadException extends IOException
{
    public UploadException()
    {
        super();
    }
    
    public UploadException(String msg)
    {
        super(msg);
    }
}
