/*
 * Checks that IkonJwtTokenConverter, wrapping Spring's default scope converter, turns a JWT with
 * scope read and no platformAccess claim into exactly the authority SCOPE_read.
 */
package com.tellario.webservice.security;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;

class IkonJwtTokenConverterTest {
    final IkonJwtTokenConverter converter = new IkonJwtTokenConverter(new JwtGrantedAuthoritiesConverter());

    static Jwt.Builder jwt() {
        // Jwt requires at least one header and one claim; nothing here checks the token value.
        return Jwt.withTokenValue("token").header("alg", "RS256").claim("sub", "user-1").claim("scope", "read");
    }

    @Test
    void keepsScopeAuthoritiesOnlyWithoutPlatformAccess() {
        JwtAuthenticationToken authentication = converter.convert(jwt().build());
        assertThat(AuthorityUtils.authorityListToSet(authentication.getAuthorities())).containsExactly("SCOPE_read");
    }
}
