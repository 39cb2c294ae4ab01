/*
 * A CredentialException subtype that carries only a message.
 */
package request;

import credentials.CredentialException;

/**
 * A request failure that a selector launcher host hands to its callback's onError.
 */
public class RequestHandle extends CredentialException {
    public RequestHandle(String message) {
        super(message);
    }
}
