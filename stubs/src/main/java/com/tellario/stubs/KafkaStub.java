package com.tellario.stubs;

import java.time.Duration;
import java.util.List;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaZKBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * Starts the real Kafka broker (spring-kafka-test's embedded broker; its KRaft one takes no fixed port) on
 * localhost, port -Dkafka.port (9092), and prints each record that reaches the log topic, standing in for the
 * log service that consumes them.
 */
public class KafkaStub {
    public static final String TOPIC = "web-service.log.message-send.v1";

    public static void main(String[] args) {
        ((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        EmbeddedKafkaZKBroker broker = new EmbeddedKafkaZKBroker(1, false, 1, TOPIC);
        broker.kafkaPorts(Integer.getInteger("kafka.port", 9092)).afterPropertiesSet();
        System.out.println("Kafka broker at " + broker.getBrokersAsString());
        try (Consumer<String, String> consumer = new KafkaConsumer<>(KafkaTestUtils.consumerProps("log-service-stand-in", "true", broker),
                new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(TOPIC));
            while (true) {
                consumer.poll(Duration.ofSeconds(1)).forEach(record -> System.out.println(record.value()));
            }
        }
    }
}
