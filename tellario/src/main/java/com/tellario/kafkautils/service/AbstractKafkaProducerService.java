/*
 * Base for Kafka publishers of events of type T. Subclasses implement publishEvent and can call
 * sendMessage, which sends the event without a key to the given topic and drops the send result,
 * so the future only reports completion or failure.
 */
package com.tellario.kafkautils.service;

import java.util.concurrent.CompletableFuture;

import org.springframework.kafka.core.KafkaTemplate;

public abstract class AbstractKafkaProducerService<T> {

    private final KafkaTemplate<String, T> kafkaTemplate;

    protected AbstractKafkaProducerService(KafkaTemplate<String, T> kafkaTemplate) {
        this.kafkaTemplate = kafkaTemplate;
    }

    public abstract CompletableFuture<Void> publishEvent(T event);

    protected CompletableFuture<Void> sendMessage(String topic, T event) {
        return kafkaTemplate.send(topic, event).thenAccept(result -> { });
    }
}
