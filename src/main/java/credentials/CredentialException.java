/*
 * An abstract checked exception, so only its message-carrying subclasses are ever thrown.
 */
package credentials;

/** Base of the credential errors that DeviceIdHelper.createException maps a type tag to. */
public abstract class CredentialException extends Exception {
    protected CredentialException(String message) {
        super(message);
    }
}
