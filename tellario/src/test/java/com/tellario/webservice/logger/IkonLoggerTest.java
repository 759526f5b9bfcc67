/*
 * Sends log events through IkonLogger to an embedded Kafka broker and reads them back as JSON
 * strings. The producer serialises LogEvent values with JsonSerializer and the consumer reads
 * plain strings, so field names are checked as they appear on the wire. A logger backed by
 * NoOpLog, whose levels are all disabled, must publish nothing, so exactly one record is expected.
 */
package com.tellario.webservice.logger;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellario.core.IkonApplication;
import com.tellario.loggerservice.event.LogEvent;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.impl.NoOpLog;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.serializer.JsonSerializer;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

@EmbeddedKafka(topics = IkonLoggerTest.TOPIC)
class IkonLoggerTest {
    static final String TOPIC = "web-service.log.message-send.v1";

    @Test
    void publishesEnabledLevelsToKafka(EmbeddedKafkaBroker broker) throws Exception {
        KafkaTemplate<String, LogEvent> template = new KafkaTemplate<>(new DefaultKafkaProducerFactory<>(Map.of(
                ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString(),
                ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class,
                ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, JsonSerializer.class)));
        // Uses group log-test with auto-commit and reads from the earliest offset, so records sent
        // right after subscribe are still seen.
        Map<String, Object> consumerProps = KafkaTestUtils.consumerProps("log-test", "true", broker);
        Consumer<String, String> consumer = new DefaultKafkaConsumerFactory<>(consumerProps,
                new StringDeserializer(), new StringDeserializer()).createConsumer();
        consumer.subscribe(List.of(TOPIC));

        new IkonLogger("silent-service", new NoOpLog(), template).error("hidden", new IllegalStateException());
        // Taken between the two loggers. The timestamp is compared in seconds, so an event at
        // 1000.9 passes against a before of 1000.7 truncated to 1000.
        Instant before = Instant.now();
        new IkonLogger("test-service", IkonApplication.getInstance().getLog(), template)
                .error("boom", new IllegalStateException("bad state"));

        JsonNode event = new ObjectMapper().readTree(KafkaTestUtils.getSingleRecord(consumer, TOPIC).value());
        assertThat(event.get("level").asText()).isEqualTo("ERROR");
        assertThat(event.get("service").asText()).isEqualTo("test-service");
        assertThat(event.get("timestamp").asDouble()).isGreaterThanOrEqualTo(before.getEpochSecond());
        // The message is the text, a blank line, then the stack trace, whose frames include this
        // test class.
        assertThat(event.get("message").asText())
                .startsWith("boom\n\njava.lang.IllegalStateException: bad state")
                .contains("at com.tellario.webservice.logger.IkonLoggerTest");
        // A further two-second poll must be empty, so the silent logger's error was not sent late.
        assertThat(KafkaTestUtils.getRecords(consumer, Duration.ofSeconds(2)).count()).isZero();
        consumer.close();
    }
}
