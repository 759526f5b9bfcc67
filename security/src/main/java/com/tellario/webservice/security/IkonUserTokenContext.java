/*
 * Immutable holder for the claims of a decoded access token, built by IkonJwtTokenUtil. It adds
 * role, scope and expiry checks on top of those claims.
 */
package com.tellario.webservice.security;

import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder
public class IkonUserTokenContext {

    private final String token;
    private final String tokenType;
    private final String issuer;
    private final String sessionId;
    private final UUID userId;
    private final UUID primaryAccountId;
    private final UUID activeAccountId;
    private final Set<String> platformRoles;
    private final Instant issuedAt;
    private final Instant expiresAt;
    private final Set<String> scope;
    private final Map<String, Object> claims;


    public boolean hasPlatformRole(String role) {
        return platformRoles.contains(role);
    }

    /**
     * Returns true on the first match. With no roles passed it returns false.
     */
    public boolean hasAnyPlatformRole(String... roles) {
        for (String role : roles) {
            if (platformRoles.contains(role)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasScope(String scope) {
        return this.scope.contains(scope);
    }

    /**
     * A token counts as expired only strictly after expiresAt, so it is still valid at that exact
     * instant. A null expiry never counts as expired.
     */
    public boolean isTokenExpired() {
        return expiresAt != null && Instant.now().isAfter(expiresAt);
    }
}
