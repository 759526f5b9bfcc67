/*
 * Boots the Spring application and sets its security. Requests under /sso/ skip CSRF checks and
 * need no login. Every other request needs an OAuth2 bearer JWT whose authorities include role
 * user; IkonJwtTokenConverter, wrapped around Spring's scope converter, turns the token into those
 * authorities. Two servlets are registered through sso() with the same three init parameters: the
 * login endpoint and the SAML assertion consumer.
 */
package com.tellario.example;

import com.tellario.sso.servlet.AuthenticationServlet;
import com.tellario.sso.servlet.SamlAssertionServlet;
import com.tellario.webservice.security.IkonJwtTokenConverter;

import jakarta.servlet.http.HttpServlet;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

/**
 * The host's part: a Spring Boot service that loads the library. Not part of the library.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // One matcher serves both the CSRF exemption and permitAll, so the assertion consumer at
        // /sso/acs can accept the identity provider's cross-site form post, which carries no CSRF
        // token.
        PathPatternRequestMatcher sso = PathPatternRequestMatcher.withDefaults().matcher("/sso/**");
        // hasRole("user") matches the authority ROLE_user. ExampleApplicationTest expects a token
        // with platformAccess.roles user to pass and one with guest to get 403. A token whose
        // signature fails gets 401 before authorization is reached.
        return http
                .csrf(csrf -> csrf.ignoringRequestMatchers(sso))
                .authorizeHttpRequests(requests -> requests.requestMatchers(sso).permitAll().anyRequest().hasRole("user"))
                .oauth2ResourceServer(server -> server.jwt(jwt -> jwt.jwtAuthenticationConverter(
                        new IkonJwtTokenConverter(new JwtGrantedAuthoritiesConverter()))))
                .build();
    }

    @Bean
    ServletRegistrationBean<AuthenticationServlet> ssoLogin() {
        return sso(new AuthenticationServlet(), "/sso/login");
    }

    @Bean
    ServletRegistrationBean<SamlAssertionServlet> ssoAssertion() {
        return sso(new SamlAssertionServlet(), "/sso/acs");
    }

    /**
     * Both registrations receive identical init parameters, so assertionConsumerUrl has to name
     * the path mapped in ssoAssertion, here /sso/acs on port 8080. The ${context} text is passed
     * as written, since this method substitutes nothing.
     */
    private static <S extends HttpServlet> ServletRegistrationBean<S> sso(S servlet, String path) {
        ServletRegistrationBean<S> registration = new ServletRegistrationBean<>(servlet, path);
        registration.addInitParameter("relyingPartyIdentifier", "urn:example:service:${context}");
        registration.addInitParameter("assertionConsumerUrl", "http://localhost:8080/sso/acs");
        registration.addInitParameter("samlMetadataFile", "/idp-metadata.xml");
        return registration;
    }
}
