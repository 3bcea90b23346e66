/*
 * Adds nothing beyond its type; both constructors forward to RegistrationFormException.
 */
package uk.co.solvifen.backup.client;

public class RegistrationFormInputException
	extends RegistrationFormException
{
	public RegistrationFormInputException()
	{
		super();
	}

    public RegistrationFormInputException(String s) 
	{
        super(s);
    }
}
