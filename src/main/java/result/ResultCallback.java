/*
 * Two-way callback: a result object on success, a CredentialException on failure.
 */
package result;

import credentials.CredentialException;

public interface ResultCallback {
    void onResult(Object result);

    void onError(CredentialException error);
}
