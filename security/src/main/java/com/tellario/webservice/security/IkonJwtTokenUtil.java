/*
 * Reads and verifies access and refresh tokens, and maps their claims into immutable context
 * objects. The first constructor loads public keys over HTTP by following the issuer's OpenID
 * discovery document to its JWKS endpoint. The second constructor takes a ready-made map of keys
 * instead. Keys are cached by key id. Only verifyAccessTokenLocal uses that cache; the static
 * methods decode a token without checking its signature or issuer.
 */
package com.tellario.webservice.security;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellario.core.utils.CommonUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.StringUtils;

/**
 * Used for token verification
 */
public class IkonJwtTokenUtil {
    /**
     * Key ids are used as keyCache keys; SIGNATURE_KEY is the id verifyAccessTokenLocal looks up.
     */
    public static final String ENCRYPTION_KEY = "ikon-enc-key";
    public static final String SIGNATURE_KEY = "ikon-sig-key";
    /**
     * parseToken removes this exact, case-sensitive prefix from Authorization-style values.
     */
    public static final String ACCESS_TOKEN_PREFIX = "Bearer ";
    private final String issuerUri;
    /**
     * Maps JWKS "kid" values to public keys. It is filled once, at construction, and only read
     * afterwards.
     */
    private final ConcurrentHashMap<String, PublicKey> keyCache;

    /**
     * Construction blocks on two HTTP requests. Any failure in discovery, fetching or key parsing
     * is rethrown as a RuntimeException, so the object is never built without its keys.
     */
    public IkonJwtTokenUtil(String issuerUri) {
        this.keyCache = new ConcurrentHashMap<>();
        System.out.println("Initializing jwt security, issuerURI: " + issuerUri);
        if (issuerUri == null) {
            throw new RuntimeException("issuer-uri cannot be null. " + "Please setup spring resource server issuer-uri.");
        }
        this.issuerUri = issuerUri;
        try {
            init();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the supplied keys as they are and makes no network calls. A null map would fail in
     * putAll.
     */
    public IkonJwtTokenUtil(String issuerUri, Map<String, PublicKey> publicKeys) {
        this.keyCache = new ConcurrentHashMap<>();
        if (issuerUri == null) {
            throw new RuntimeException("issuer-uri cannot be null. " + "Please setup spring resource server issuer-uri.");
        }
        this.issuerUri = issuerUri;
        keyCache.putAll(publicKeys);
    }

    /**
     * Only decodes the token. It does not check the signature, expiry or issuer, so the result
     * must not be treated as authenticated.
     */
    public static IkonUserTokenContext withUserToken(String accessToken) {
        DecodedJWT decodedJWT = JWT.decode(parseToken(accessToken));

        return mapToUserTokenContext(decodedJWT);
    }

    /**
     * Also decodes without verification. The subject and "activeAccountId" must be UUID strings,
     * and "iat" and "exp" must be present; otherwise parsing throws.
     */
    public static IkonUserRefreshTokenContext withUserRefreshToken(String refreshToken) {
        DecodedJWT decodedJWT = JWT.decode(parseToken(refreshToken));

        String tokenType = decodedJWT.getClaim("typ").asString();
        String sessionId = decodedJWT.getClaim("sid").asString();
        String issuer = decodedJWT.getIssuer();
        UUID userId = UUID.fromString(decodedJWT.getSubject());
        UUID activeAccountId = UUID.fromString(decodedJWT.getClaim("activeAccountId").asString());
        // The Date milliseconds are truncated to whole seconds, so 1700000000999 ms becomes second
        // 1700000000.
        Instant issuedAt = Instant.ofEpochSecond(decodedJWT.getIssuedAt().getTime() / 1000);
        Instant expiresAt = Instant.ofEpochSecond(decodedJWT.getExpiresAt().getTime() / 1000);

        return IkonUserRefreshTokenContext.builder()
                .token(refreshToken)
                .tokenType(tokenType)
                .issuer(issuer)
                .sessionId(sessionId)
                .userId(userId)
                .activeAccountId(activeAccountId)
                .issuedAt(issuedAt)
                .expiresAt(expiresAt)
                .build();
    }

    /**
     * Checks the RS256 signature against the key cached under SIGNATURE_KEY and requires the "iss"
     * claim to equal issuerUri. The auth0 verifier also rejects expired tokens, throwing rather
     * than returning.
     */
    public IkonUserTokenContext verifyAccessTokenLocal(String accessToken) throws Exception {
        RSAPublicKey publicKey = (RSAPublicKey) getPublicKey(SIGNATURE_KEY);
        Algorithm algorithm = Algorithm.RSA256(publicKey, null);
        JWTVerifier verifier = JWT.require(algorithm).withIssuer(issuerUri).build();
        DecodedJWT decodedJWT = verifier.verify(parseToken(accessToken));
        return mapToUserTokenContext(decodedJWT);
    }

    /**
     * "platformAccess", "scope" and "claims" are optional and default to empty collections. The
     * subject, both account-id claims, "iat" and "exp" are required.
     */
    private static IkonUserTokenContext mapToUserTokenContext(DecodedJWT decodedJWT) {
        String tokenType = decodedJWT.getClaim("typ").asString();
        String sessionId = decodedJWT.getClaim("sid").asString();
        String issuer = decodedJWT.getIssuer();
        UUID userId = UUID.fromString(decodedJWT.getSubject());
        UUID primaryAccountId = UUID.fromString(decodedJWT.getClaim("primaryAccountId").asString());
        UUID activeAccountId = UUID.fromString(decodedJWT.getClaim("activeAccountId").asString());
        Set<String> platformRoles = new HashSet<>();
        Claim platformAccessClaim = decodedJWT.getClaim("platformAccess");
        // A "roles" value that is not a list is ignored instead of failing the mapping.
        if (!platformAccessClaim.isMissing() && !platformAccessClaim.isNull()) {
            Map<String, Object> platformAccessMap = platformAccessClaim.asMap();
            if (platformAccessMap.containsKey("roles")) {
                Object roles = platformAccessMap.get("roles");
                if (roles instanceof List) {
                    platformRoles.addAll((List<String>) roles);
                }
            }
        }
        // The scope is split on spaces and commas, so "read write,admin" gives {read, write,
        // admin}. A missing scope claim yields an empty set.
        Set<String> scope = new HashSet<>(List.of(StringUtils.tokenizeToStringArray(decodedJWT.getClaim("scope").asString(), " ,")));
        Instant issuedAt = Instant.ofEpochSecond(decodedJWT.getIssuedAt().getTime() / 1000);
        Instant expiresAt = Instant.ofEpochSecond(decodedJWT.getExpiresAt().getTime() / 1000);

        // An absent or JSON-null "claims" value becomes an empty immutable map, so callers never
        // receive null.
        Claim claim = decodedJWT.getClaim("claims");
        Map<String, Object> claimsMap;
        if (claim.isMissing() || claim.isNull()) {
            claimsMap = Map.of();
        } else {
            claimsMap = claim.asMap();
        }

        return IkonUserTokenContext.builder()
                .token(decodedJWT.getToken())
                .tokenType(tokenType)
                .issuer(issuer)
                .sessionId(sessionId)
                .userId(userId)
                .primaryAccountId(primaryAccountId)
                .activeAccountId(activeAccountId)
                .platformRoles(platformRoles)
                .issuedAt(issuedAt)
                .expiresAt(expiresAt)
                .scope(scope)
                .claims(claimsMap)
                .build();
    }

    private PublicKey getPublicKey(String keyId) {
        return keyCache.get(keyId);
    }

    /**
     * Keys without a "kid" are skipped silently. RS256 and RSA-OAEP keys are both stored as RSA
     * public keys under their kid, and any other algorithm is only logged. A later key with the
     * same kid replaces an earlier one.
     */
    private void init() throws Exception {
        String wellKnownEndpointsUri = issuerUri + "/.well-known/openid-configuration";
        JsonNode wellknownEndpointsNode = fetchWellKnownEndpoints(wellKnownEndpointsUri);
        String jwksUri = wellknownEndpointsNode.get("jwks_uri").asText();
        JsonNode jwksNode = fetchJwks(jwksUri);
        JsonNode keys = jwksNode.get("keys");
        for (JsonNode key : keys) {
            String keyId = key.path("kid").textValue();
            if (keyId != null) {
                if ("RS256".equals(key.path("alg").asText())) {
                    String n = key.get("n").asText();
                    String e = key.get("e").asText();
                    RSAPublicKey publicKey = createRsaPublicKey(n, e);
                    keyCache.put(keyId, publicKey);
                } else if ("RSA-OAEP".equals(key.path("alg").asText())) {
                    String n = key.get("n").asText();
                    String e = key.get("e").asText();
                    RSAPublicKey publicKey = createRsaPublicKey(n, e);
                    keyCache.put(keyId, publicKey);
                } else
                    System.out.println(CommonUtils.strcat("WARNING: Unsupported key algorithm, ",
                            "kid: ", keyId, ", key algorithm: '", key.path("alg").asText(), "'"));
            }
        }
        System.out.println("Cached Keys: " + keyCache);
    }

    private static JsonNode fetchWellKnownEndpoints(String wellknownEndpointsUri) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(wellknownEndpointsUri))
                .GET()
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(response.body());
    }

    private static JsonNode fetchJwks(String jwksUri) throws IOException, InterruptedException {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(jwksUri))
                .GET()
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readTree(response.body());
    }

    /**
     * JWKS encodes "n" and "e" as unpadded base64url. Signum 1 makes the bytes read as a positive
     * number even when the top bit is set.
     */
    private static RSAPublicKey createRsaPublicKey(String modulus, String exponent) throws Exception {
        byte[] modulusBytes = Base64.getUrlDecoder().decode(modulus);
        byte[] exponentBytes = Base64.getUrlDecoder().decode(exponent);
        BigInteger modulusBigInt = new BigInteger(1, modulusBytes);
        BigInteger exponentBigInt = new BigInteger(1, exponentBytes);
        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulusBigInt, exponentBigInt);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) factory.generatePublic(spec);
    }

    /**
     * Null passes through unchanged, and a value without the prefix is returned as it is.
     */
    private static String parseToken(String rawToken) {
        if (rawToken == null)
            return null;
        else if (rawToken.startsWith(ACCESS_TOKEN_PREFIX)) {
            return rawToken.substring(ACCESS_TOKEN_PREFIX.length());
        } else {
            return rawToken;
        }
    }
}
