/*
 * Parent of the registration form exceptions shown here, a BackupException whose constructors
 * forward an optional message.
 */
package uk.co.solvifen.backup.client;

import uk.co.solvifen.backup.BackupException;

public class RegistrationFormException
	extends BackupException
{
	public RegistrationFormException()
	{
		super();
	}

    public RegistrationFormException(String s) 
	{
        super(s);
    }
}
