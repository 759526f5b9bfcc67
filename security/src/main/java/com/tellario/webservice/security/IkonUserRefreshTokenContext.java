/*
 * Immutable holder for the fields read from a refresh token by
 * IkonJwtTokenUtil.withUserRefreshToken. It has no primary account id, platform roles, scope or
 * extra claims.
 */
package com.tellario.webservice.security;

import java.time.Instant;
import java.util.UUID;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder
public class IkonUserRefreshTokenContext {

    private final String token;
    private final String tokenType;
    private final String issuer;
    private final UUID userId;
    private final String sessionId;
    private final UUID activeAccountId;
    private final Instant issuedAt;
    private final Instant expiresAt;
}
