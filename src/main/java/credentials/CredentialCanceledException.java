/*
 * The canceled credential error; it adds nothing beyond the message.
 */
package credentials;

public class CredentialCanceledException extends CredentialException {
    public CredentialCanceledException(String message) {
        super(message);
    }
}
