/*
 * Builds a Spring Security authentication token from a decoded JWT. Its authorities come from two
 * sources: the injected JwtGrantedAuthoritiesConverter, and one "ROLE_"-prefixed authority for
 * each entry in the "roles" list of the "platformAccess" claim map. For example, roles ["ADMIN"]
 * becomes ROLE_ADMIN.
 */
package com.tellario.webservice.security;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;

@RequiredArgsConstructor
public class IkonJwtTokenConverter implements Converter<Jwt, JwtAuthenticationToken> {
    private static final String IKON_ROLE_PREFIX = "ROLE_";
    private final JwtGrantedAuthoritiesConverter jwtGrantedAuthoritiesConverter;

    @Override
    public JwtAuthenticationToken convert(Jwt jwt) {
        // platform roles from the "platformAccess" claim, merged with the default authorities
        Stream<SimpleGrantedAuthority> access = Optional
                .ofNullable(jwt)
                .map(token -> token.getClaimAsMap("platformAccess"))
                .map(platformAccess -> (List<String>) platformAccess.get("roles"))
                .orElse(Collections.emptyList())
                .stream()
                .map(role -> new SimpleGrantedAuthority(IKON_ROLE_PREFIX + role));
        // Collecting into a set means a role produced by both sources appears only once.
        Set<GrantedAuthority> authorities = Stream.concat(jwtGrantedAuthoritiesConverter.convert(jwt).stream(), access)
                .collect(Collectors.toSet());
        // The principal name comes from the first claim lookup when it is non-null, and otherwise
        // from the "sub" claim.
        String principalName = Optional.ofNullable(jwt.getClaimAsString(""))
                .orElse(jwt.getClaimAsString("sub"));
        return new JwtAuthenticationToken(jwt, authorities, principalName);
    }

}
