/*
 * Adds nothing beyond its type; both constructors forward to RegistrationFormException.
 */
package uk.co.solvifen.backup.client;

public class RegistrationFormConnectionException
	extends RegistrationFormException
{
	public RegistrationFormConnectionException()
	{
		super();
	}

    public RegistrationFormConnectionException(String s) 
	{
        super(s);
    }
}
