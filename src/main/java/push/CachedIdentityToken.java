/*
 * Immutable value holding a token together with the distinct id and app id it belongs to, with
 * value equality over all three fields. The constructor rejects any null argument through Kotlin's
 * null checks, so equals, hashCode and toString use every field without null handling. toString
 * prints all three fields, including the token itself.
 */
package push;

import kotlin.jvm.internal.Intrinsics;

public final class CachedIdentityToken {
    public final String token;
    public final String distinctId;
    public final String appId;

    public CachedIdentityToken(String token, String distinctId, String appId) {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(distinctId, "distinctId");
        Intrinsics.checkNotNullParameter(appId, "appId");
        this.token = token;
        this.distinctId = distinctId;
        this.appId = appId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CachedIdentityToken)) {
            return false;
        }
        CachedIdentityToken cachedIdentityToken = (CachedIdentityToken) obj;
        // Fields are compared in declaration order and the first mismatch returns false, so all
        // three must match for equality.
        if (!Intrinsics.areEqual(this.token, cachedIdentityToken.token)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.distinctId, cachedIdentityToken.distinctId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.appId, cachedIdentityToken.appId)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the field hashes in declaration order with multiplier 31: for field hashes 1, 2
        // and 3 the result is (1*31+2)*31+3 = 1026, and int overflow simply wraps.
        int i = this.token.hashCode() * 31;
        int hashCode = (this.distinctId.hashCode() + i) * 31;
        return this.appId.hashCode() + hashCode;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("CachedIdentityToken(token=");
        sb.append(this.token);
        sb.append(", distinctId=");
        sb.append(this.distinctId);
        sb.append(", appId=");
        sb.append(this.appId);
        sb.append(')');
        return sb.toString();
    }
}
