/*
 * The interrupted credential error, carrying only its message.
 */
package credentials;

public class CredentialInterruptedException extends CredentialException {
    public CredentialInterruptedException(String message) {
        super(message);
    }
}
