/*
 * A message-only CredentialException subtype, told apart from others by its type alone.
 */
package request;

import credentials.CredentialException;

/**
 * A request failure that a selector launcher hands to its callback's onError.
 */
public class RequestOptions extends CredentialException {
    public RequestOptions(String message) {
        super(message);
    }
}
