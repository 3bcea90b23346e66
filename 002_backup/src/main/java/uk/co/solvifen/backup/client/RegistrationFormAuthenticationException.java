/*
 * Adds no state or behaviour; both constructors just forward to RegistrationFormException.
 */
package uk.co.solvifen.backup.client;

public class RegistrationFormAuthenticationException
	extends RegistrationFormException
{
	public RegistrationFormAuthenticationException()
	{
		super();
	}

    public RegistrationFormAuthenticationException(String s) 
	{
        super(s);
    }
}
