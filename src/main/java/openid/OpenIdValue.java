/*
 * Mutable value and expiry for one fixed key; the constructor is package-private.
 */
package openid;

/** The last value read for one id type of the Meizu OpenID provider, and when it expires. */
public class OpenIdValue {
    public final String key;
    public String value;
    public long expiresAt;

    OpenIdValue(String key) {
        this.key = key;
    }
}
