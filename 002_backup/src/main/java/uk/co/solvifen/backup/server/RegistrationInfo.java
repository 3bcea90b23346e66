/*
 * Holds the details a user supplies when signing up (credentials, security question, contact and
 * billing details, and the chosen price band and service options) as a Serializable value. The
 * constructor checks the username and password with NameValidator before storing anything, so a
 * constructed instance carries names that passed those checks, while every other field is kept as
 * given. There are no setters, so values change only through construction, and each getter returns
 * its stored field directly.
 */
package uk.co.solvifen.backup.server;

import java.io.Serializable;

import uk.co.solvifen.backup.InvalidArgumentException;
import uk.co.solvifen.backup.NameValidator;

/**
 * <p>
 * Specific information capturing the registration process of a user.
 * </p>
 */
public class RegistrationInfo implements Serializable {

    /**
     * Fixed stream version so serialized instances stay readable across builds while the fields
     * are unchanged.
     */
    private static final long serialVersionUID = 1L;
    
    private String _user;
    private String _password;
    private String _securityQuestion;
    private String _securityAnswer;
    
    private String _firstName;
    private String _lastName;
    private String _company;
    private String _address1;
    private String _address2;
    private String _town;
    private String _postcode;
    private String _country;
    private String _email;
    
    private String _billingEmail;
    
    private String _tel;
    private String _fax;
    
    private String _referralCode;
    
    /**
     * Stored as given; the constructor applies no range check to the band.
     */
    private int _priceBand;
    private boolean _hasBackup;
    private boolean _hasPlan;
    private boolean _hasSupport;
    /**
     * Setting this flag also sets _hasSupport in the constructor, so the two flags are not
     * independent.
     */
    private boolean _hasSupport2;
    private boolean _hasExchange;
    
    private String _howDidYouHear;
    
    public RegistrationInfo(String user, String password,
        String securityQuestion, String securityAnswer,
        String firstName, String lastName, String company, String address1,
        String address2, String town, String postcode, String country,
        String email, String billingEmail, String tel, String fax,
        String referralCode, int priceBand, boolean hasBackup,
        boolean hasPlan, boolean hasSupport, boolean hasSupport2,
        boolean hasExchange, String howDidYouHear)
        throws InvalidArgumentException {
        // The username is checked before the password, so input failing both reports only "Bad
        // username"; no field is assigned when either check throws.
        if (! NameValidator.checkUserName(user)) {
            throw new InvalidArgumentException("Bad username");
        }
        if (! NameValidator.checkPassword(password)) {
            throw new InvalidArgumentException("Bad password");
        }
        _user = user;
        _password = password;
        _securityQuestion = securityQuestion;
        _securityAnswer = securityAnswer;
        _firstName = firstName;
        _lastName = lastName;
        _company = company;
        _address1 = address1;
        _address2 = address2;
        _town = town;
        _postcode = postcode;
        _country = country;
        _email = email;
        _billingEmail = billingEmail;
        _tel = tel;
        _fax = fax;
        _referralCode = referralCode;
        _priceBand = priceBand;
        _hasBackup = hasBackup;
        _hasPlan = hasPlan;
        _hasSupport = hasSupport;
        _hasSupport2 = hasSupport2;
        _hasExchange = hasExchange;
        _howDidYouHear = howDidYouHear;
        
        // Support2 is one way to get Support
        if (_hasSupport2) {
            // For example hasSupport false with hasSupport2 true yields getHasSupport() true,
            // while hasSupport true with hasSupport2 false stays true, since this branch only ever
            // raises the flag.
            _hasSupport = true;
        }
    }
    
    public String getUser() { return _user; }
    public String getPassword() { return _password; }
    public String getSecurityQuestion() { return _securityQuestion; }
    public String getSecurityAnswer() { return _securityAnswer; }
    public String getFirstName() { return _firstName; }
    public String getLastName() { return _lastName; }
    public String getCompany() { return _company; }
    public String getAddress1() { return _address1; }
    public String getAddress2() { return _address2; }
    public String getTown() { return _town; }
    public String getPostcode() { return _postcode; }
    public String getCountry() { return _country; }
    public String getEmail() { return _email; }
    public String getBillingEmail() { return _billingEmail; }
    public String getTel() { return _tel; }
    public String getFax() { return _fax; }
    public String getReferralCode() { return _referralCode; }
    public int getPriceBand() { return _priceBand; }
    public boolean getHasBackup() { return _hasBackup; }
    public boolean getHasPlan() { return _hasPlan; }
    /**
     * Returns the adjusted value, so it can be true even when false was passed to the constructor.
     */
    public boolean getHasSupport() { return _hasSupport; }
    public boolean getHasSupport2() { return _hasSupport2; }
    public boolean getHasExchange() { return _hasExchange; }
    public String getHowDidYouHear() { return _howDidYouHear; }
}
