/*
 * Sends each LogEvent it is given to the Kafka topic "web-service.log.message-send.v1", using the
 * sending logic inherited from AbstractKafkaProducerService.
 */
package com.tellario.webservice.logger;

import com.tellario.kafkautils.service.AbstractKafkaProducerService;
import com.tellario.loggerservice.event.LogEvent;

import java.util.concurrent.CompletableFuture;

import org.springframework.kafka.core.KafkaTemplate;

/**
 * Logger publisher class
 */
class IkonLogPublisher extends AbstractKafkaProducerService<LogEvent> {

    public IkonLogPublisher(KafkaTemplate<String, LogEvent> kafkaTemplate) {
        super(kafkaTemplate);
    }

    @Override
    public CompletableFuture<Void> publishEvent(LogEvent event) {
        // The topic name is fixed, so every event from this publisher goes to the same topic, and
        // the caller gets back the future from sendMessage.
        return sendMessage("web-service.log.message-send.v1", event);
    }
}
