/*
 * A message-only CredentialException subtype that callers tell apart by its type.
 */
package credentials;

public class SelectorException extends CredentialException {
    public SelectorException(String message) {
        super(message);
    }
}
