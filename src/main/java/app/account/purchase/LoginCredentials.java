package app.account.purchase;

/**
 * The login name and password entered on the login screen.
 */
public class LoginCredentials {
    /**
     * Both fields are sent as-is as the email and password parameters.
     */
    public String email;
    public String password;
}
