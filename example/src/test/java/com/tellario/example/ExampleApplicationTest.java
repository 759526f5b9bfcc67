/*
 * Runs the whole example on a random port beside an embedded Kafka broker and an in-process OpenID
 * issuer stub, whose URL becomes the resource server's issuer-uri. One test sends a token with
 * role user and expects the German greeting plus one INFO log record on the Kafka log topic. The
 * other expects 403 for role guest and 401 for a token signed by an unknown key. greet() and
 * claims() build the requests, and the issuer lives for the whole class until stopIssuer.
 */
package com.tellario.example;

import static org.assertj.core.api.Assertions.assertThat;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellario.stubs.KafkaStub;
import com.tellario.stubs.OpenIdIssuerStub;
import com.tellario.webservice.logger.IkonLogger;

import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@EmbeddedKafka(topics = KafkaStub.TOPIC, bootstrapServersProperty = "spring.kafka.bootstrap-servers")
class ExampleApplicationTest {
    /**
     * Created in the static initializer, so it is listening before Spring reads the issuer-uri
     * property. Port 0 lets the system pick a free port, which getIssuer then reports.
     */
    static final OpenIdIssuerStub issuer = startIssuer();
    /**
     * Instance fields, so with JUnit's default of one instance per test method each test gets
     * fresh ids.
     */
    final UUID user = UUID.randomUUID();
    final UUID active = UUID.randomUUID();

    @Autowired
    TestRestTemplate rest;
    @Autowired
    Log log;
    @Autowired
    EmbeddedKafkaBroker broker;

    /**
     * Wraps the checked exception because a static field initializer may not throw one.
     */
    static OpenIdIssuerStub startIssuer() {
        try {
            return new OpenIdIssuerStub(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void issuerUri(DynamicPropertyRegistry registry) {
        // Passed as a supplier, read when the context is built, by which time the issuer has
        // started.
        registry.add("spring.security.oauth2.resourceserver.jwt.issuer-uri", issuer::getIssuer);
    }

    @AfterAll
    static void stopIssuer() {
        issuer.stop();
    }

    /**
     * Copied into a HashMap because Map.of is immutable and put would throw. The keys are the
     * query names OpenIdIssuerStub.token reads, and roles is a comma-separated string the stub
     * splits into the platformAccess roles list. primaryAccountId is random because no assertion
     * checks it.
     */
    Map<String, String> claims(String roles) {
        Map<String, String> claims = new HashMap<>(Map.of("sub", user.toString(), "typ", "Bearer", "sid", "s1", "scope", "read",
                "primaryAccountId", UUID.randomUUID().toString(), "activeAccountId", active.toString()));
        claims.put("platformAccess.roles", roles);
        return claims;
    }

    ResponseEntity<String> greet(String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        // Spring resolves this header into the controller's Locale parameter, which selects the
        // German message.
        headers.set(HttpHeaders.ACCEPT_LANGUAGE, "de");
        return rest.exchange("/greeting", HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    @Test
    void servesRoleHoldersAndLogsToKafka() throws Exception {
        // The injected Log must be an IkonLogger; the Kafka record checked below is expected to
        // come from it.
        assertThat(log).isInstanceOf(IkonLogger.class);
        // Consumer in group log-test with auto-commit on, reading the log topic as plain strings.
        Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(KafkaTestUtils.consumerProps("log-test", "true", broker),
                new StringDeserializer(), new StringDeserializer()).createConsumer();
        consumer.subscribe(List.of(KafkaStub.TOPIC));

        ResponseEntity<String> answer = greet(issuer.token(claims("user")));
        assertThat(answer.getStatusCode().value()).isEqualTo(200);
        assertThat(answer.getBody()).isEqualTo("Hallo " + user + ", Ihr aktives Konto ist " + active + ".");

        // Expects exactly one record on the topic and parses its value as JSON.
        JsonNode event = new ObjectMapper().readTree(KafkaTestUtils.getSingleRecord(consumer, KafkaStub.TOPIC).value());
        assertThat(event.get("level").asText()).isEqualTo("INFO");
        assertThat(event.get("service").asText()).isEqualTo("example-service");
        // startsWith, because the message goes on with the primary account id, which is random.
        assertThat(event.get("message").asText()).startsWith("Greeting user " + user);
        consumer.close();
    }

    @Test
    void refusesOtherRolesAndForeignKeys() throws Exception {
        // A correctly signed token whose only role is guest is authenticated but not authorized,
        // so the answer is 403 rather than 401.
        assertThat(greet(issuer.token(claims("guest"))).getStatusCode().value()).isEqualTo(403);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // Same key id and issuer as real tokens but signed with a new key, so checking it against
        // the issuer's published key fails and the request gets 401. RSA256 needs only the private
        // key to sign, so the public key is null.
        String forged = JWT.create().withKeyId("ikon-sig-key").withIssuer(issuer.getIssuer()).withSubject(user.toString())
                .sign(Algorithm.RSA256(null, (RSAPrivateKey) generator.generateKeyPair().getPrivate()));
        assertThat(greet(forged).getStatusCode().value()).isEqualTo(401);
    }
}
