/*
 * A plain mutable holder for one provider reply: value, expiry time and status code.
 */
package records;

/** One answer of the Meizu OpenID provider; code 1000 means OK. */
public class QueryRecord {
    public Object value;
    public long expiresAt;
    public int code;
}
