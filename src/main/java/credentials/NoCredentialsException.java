/*
 * A message-only CredentialException subtype for the no-credentials case.
 */
package credentials;

public class NoCredentialsException extends CredentialException {
    public NoCredentialsException(String message) {
        super(message);
    }
}
