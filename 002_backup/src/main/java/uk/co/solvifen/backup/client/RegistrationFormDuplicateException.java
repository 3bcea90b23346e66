/*
 * Adds nothing beyond its type; both constructors forward to RegistrationFormException.
 */
package uk.co.solvifen.backup.client;

public class RegistrationFormDuplicateException
	extends RegistrationFormException
{
	public RegistrationFormDuplicateException()
	{
		super();
	}

    public RegistrationFormDuplicateException(String s) 
	{
        super(s);
    }
}
