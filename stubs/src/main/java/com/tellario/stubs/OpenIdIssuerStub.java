/*
 * Plays an OpenID issuer on the JDK HTTP server. The constructor makes both key pairs, binds the
 * port and registers the discovery, key-set and token handlers. token builds and signs the JWT
 * that the /token handler and the tests use.
 */
package com.tellario.stubs;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an OpenID issuer (a sign-in service, not rebuilt here). At start it makes an RSA key pair for
 * kid ikon-sig-key (RS256, sig) and ikon-enc-key (RSA-OAEP, enc) and serves /.well-known/openid-configuration
 * and /jwks, which also lists the encryption key as ikon-old-key without alg. For tries, GET /token signs with
 * ikon-sig-key a token whose claims are the query parameters sub, sid, typ, primaryAccountId, activeAccountId, platformAccess.roles (comma separated), scope, iat, exp
 * (epoch seconds; now and an hour later when absent). Port: -Dissuer.port (8181).
 */
public class OpenIdIssuerStub {
    private final HttpServer server;
    private final String issuer;
    private final KeyPair signatureKey;
    private final KeyPair encryptionKey;

    public OpenIdIssuerStub(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        signatureKey = generator.generateKeyPair();
        encryptionKey = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        issuer = "http://localhost:" + server.getAddress().getPort();
        // The discovery document holds only issuer and jwks_uri. OpenID Connect Discovery also
        // requires fields such as authorization_endpoint and response_types_supported, which this
        // stub omits.
        server.createContext("/.well-known/openid-configuration",
                exchange -> send(exchange, "{\"issuer\":\"" + issuer + "\",\"jwks_uri\":\"" + issuer + "/jwks\"}"));
        server.createContext("/jwks", exchange -> send(exchange, "{\"keys\":[" + jwk("ikon-sig-key", "RS256", "sig", signatureKey)
                + "," + jwk("ikon-enc-key", "RSA-OAEP", "enc", encryptionKey) + "," + jwk("ikon-old-key", null, "enc", encryptionKey) + "]}"));
        server.createContext("/token", exchange -> send(exchange,
                token(IdentityProviderStub.parseForm(String.valueOf(exchange.getRequestURI().getRawQuery())))));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("OpenID issuer stand-in at " + new OpenIdIssuerStub(Integer.getInteger("issuer.port", 8181)).getIssuer());
    }

    public String getIssuer() {
        return issuer;
    }

    public void stop() {
        server.stop(0);
    }

    public String token(Map<String, String> claims) {
        long now = Instant.now().getEpochSecond();
        JWTCreator.Builder token = JWT.create().withKeyId("ikon-sig-key").withIssuer(issuer)
                .withIssuedAt(Instant.ofEpochSecond(Long.parseLong(claims.getOrDefault("iat", String.valueOf(now)))))
                .withExpiresAt(Instant.ofEpochSecond(Long.parseLong(claims.getOrDefault("exp", String.valueOf(now + 3600)))));
        for (String name : List.of("sub", "sid", "typ", "primaryAccountId", "activeAccountId", "scope")) {
            if (claims.containsKey(name)) {
                token.withClaim(name, claims.get(name));
            }
        }
        if (claims.containsKey("platformAccess.roles")) {
            token.withClaim("platformAccess", Map.of("roles", List.of(claims.get("platformAccess.roles").split(","))));
        }
        return token.sign(Algorithm.RSA256((RSAPublicKey) signatureKey.getPublic(), (RSAPrivateKey) signatureKey.getPrivate()));
    }

    private static String jwk(String kid, String alg, String use, KeyPair keyPair) {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        return "{\"kty\":\"RSA\",\"kid\":\"" + kid + (alg == null ? "" : "\",\"alg\":\"" + alg) + "\",\"use\":\"" + use
                + "\",\"n\":\"" + base64(key.getModulus()) + "\",\"e\":\"" + base64(key.getPublicExponent()) + "\"}";
    }

    private static String base64(BigInteger value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.toByteArray());
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
