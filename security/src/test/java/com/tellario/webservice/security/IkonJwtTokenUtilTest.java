/*
 * Tests IkonJwtTokenUtil's two paths. verifyAccessTokenLocal checks signature and issuer against
 * the key registered under SIGNATURE_KEY and against ISSUER. The static withUserToken and
 * withUserRefreshToken decode without verifying. Tokens come from claims(), which sets every field
 * the contexts read, and are signed by sign() with a given key pair; token() adds platformAccess
 * roles admin and user and signs with the shared KEYS. The assertions fix what each context getter
 * returns, including empty results when a claim is absent.
 */
package com.tellario.webservice.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.IncorrectClaimException;
import com.auth0.jwt.exceptions.SignatureVerificationException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class IkonJwtTokenUtilTest {
    static final String ISSUER = "http://localhost/issuer";
    /**
     * One 2048-bit pair shared by all tests. Static fields are initialized before the instance
     * field util, which uses KEYS.
     */
    static final KeyPair KEYS = newKeyPair();
    static final UUID USER = UUID.randomUUID();
    static final UUID PRIMARY = UUID.randomUUID();
    static final UUID ACTIVE = UUID.randomUUID();

    /**
     * Trusts only the public key of KEYS and only ISSUER, so the refusal test can break each check
     * on its own.
     */
    final IkonJwtTokenUtil util = new IkonJwtTokenUtil(ISSUER, Map.of(IkonJwtTokenUtil.SIGNATURE_KEY, KEYS.getPublic()));

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The issue time is backdated a minute, so with a future expiry getExpiresAt is after
     * getIssuedAt. The scope is space-separated, and the tests expect it split into read and
     * write.
     */
    static JWTCreator.Builder claims(String issuer, Instant expiresAt) {
        return JWT.create()
                .withIssuer(issuer)
                .withSubject(USER.toString())
                .withClaim("typ", "Bearer")
                .withClaim("sid", "session-1")
                .withClaim("primaryAccountId", PRIMARY.toString())
                .withClaim("activeAccountId", ACTIVE.toString())
                .withClaim("scope", "read write")
                .withIssuedAt(Instant.now().minusSeconds(60))
                .withExpiresAt(expiresAt);
    }

    static String sign(JWTCreator.Builder builder, KeyPair keys) {
        return builder.sign(Algorithm.RSA256((RSAPublicKey) keys.getPublic(), (RSAPrivateKey) keys.getPrivate()));
    }

    /**
     * Roles are nested as platformAccess.roles, the shape getPlatformRoles is expected to read.
     */
    static String token(Instant expiresAt) {
        return sign(claims(ISSUER, expiresAt).withClaim("platformAccess", Map.of("roles", List.of("admin", "user"))), KEYS);
    }

    @Test
    void verifiesAccessTokenWithAndWithoutBearerPrefix() throws Exception {
        String token = token(Instant.now().plusSeconds(600));
        // The bare token and the Bearer-prefixed header value must give the same context, with
        // getToken returning the token without the prefix.
        for (String raw : List.of(token, "Bearer " + token)) {
            IkonUserTokenContext context = util.verifyAccessTokenLocal(raw);
            assertThat(context.getToken()).isEqualTo(token);
            assertThat(context.getTokenType()).isEqualTo("Bearer");
            assertThat(context.getIssuer()).isEqualTo(ISSUER);
            assertThat(context.getSessionId()).isEqualTo("session-1");
            assertThat(context.getUserId()).isEqualTo(USER);
            assertThat(context.getPrimaryAccountId()).isEqualTo(PRIMARY);
            assertThat(context.getActiveAccountId()).isEqualTo(ACTIVE);
            assertThat(context.getPlatformRoles()).containsExactlyInAnyOrder("admin", "user");
            assertThat(context.getScope()).containsExactlyInAnyOrder("read", "write");
            // No claims claim was set, so getClaims is expected to be empty rather than null;
            // decodesUserAndRefreshTokensUnverified sets one.
            assertThat(context.getClaims()).isEmpty();
            assertThat(context.getExpiresAt()).isAfter(context.getIssuedAt());
        }
    }

    @Test
    void refusesTokenSignedByAnotherKeyOrFromAnotherIssuer() {
        // otherKey has the right issuer but a foreign key, so it must fail the signature check.
        // otherIssuer has the right key but another issuer, so it must fail the issuer check.
        // auth0's exceptions are expected to pass through unwrapped.
        String otherKey = sign(claims(ISSUER, Instant.now().plusSeconds(600)), newKeyPair());
        String otherIssuer = sign(claims("http://localhost/other", Instant.now().plusSeconds(600)), KEYS);
        assertThatThrownBy(() -> util.verifyAccessTokenLocal(otherKey)).isInstanceOf(SignatureVerificationException.class);
        assertThatThrownBy(() -> util.verifyAccessTokenLocal(otherIssuer)).isInstanceOf(IncorrectClaimException.class);
    }

    @Test
    void decodesUserAndRefreshTokensUnverified() {
        // Signed by a new key that util does not know, yet both static methods decode it, which
        // shows they skip signature checks.
        String token = sign(claims(ISSUER, Instant.now().plusSeconds(600)).withClaim("claims", Map.of("tenant", "t1")), newKeyPair());
        IkonUserTokenContext user = IkonJwtTokenUtil.withUserToken("Bearer " + token);
        assertThat(user.getUserId()).isEqualTo(USER);
        assertThat(user.getTokenType()).isEqualTo("Bearer");
        assertThat(user.getClaims()).containsEntry("tenant", "t1");

        // The same token serves as a refresh token, and the refresh context is expected to read
        // the same sid, sub, activeAccountId, iat and exp.
        IkonUserRefreshTokenContext refresh = IkonJwtTokenUtil.withUserRefreshToken(token);
        assertThat(refresh.getToken()).isEqualTo(token);
        assertThat(refresh.getTokenType()).isEqualTo("Bearer");
        assertThat(refresh.getSessionId()).isEqualTo("session-1");
        assertThat(refresh.getUserId()).isEqualTo(USER);
        assertThat(refresh.getActiveAccountId()).isEqualTo(ACTIVE);
        assertThat(refresh.getExpiresAt()).isAfter(refresh.getIssuedAt());
    }

    @Test
    void answersRoleScopeAndExpiryChecks() {
        IkonUserTokenContext context = IkonJwtTokenUtil.withUserToken(token(Instant.now().plusSeconds(600)));
        assertThat(context.hasPlatformRole("admin")).isTrue();
        assertThat(context.hasPlatformRole("owner")).isFalse();
        assertThat(context.hasAnyPlatformRole("owner", "user")).isTrue();
        assertThat(context.hasAnyPlatformRole("owner", "guest")).isFalse();
        assertThat(context.hasScope("write")).isTrue();
        assertThat(context.hasScope("delete")).isFalse();
        assertThat(context.isTokenExpired()).isFalse();
        // Expired ten seconds ago: withUserToken still decodes it, and only isTokenExpired reports
        // the expiry.
        assertThat(IkonJwtTokenUtil.withUserToken(token(Instant.now().minusSeconds(10))).isTokenExpired()).isTrue();

        // Without platformAccess the roles come back as an empty set, so role checks answer false
        // rather than throwing.
        IkonUserTokenContext withoutAccess = IkonJwtTokenUtil.withUserToken(sign(claims(ISSUER, Instant.now().plusSeconds(600)), KEYS));
        assertThat(withoutAccess.getPlatformRoles()).isEqualTo(Set.of());
        assertThat(withoutAccess.hasAnyPlatformRole("admin", "user")).isFalse();
    }
}
