/*
 * Immutable log event whose Lombok builder is reached through newBuilder, with set-prefixed
 * setters such as setLevel, then build.
 */
package com.tellario.loggerservice.event;

import java.time.Instant;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@Builder(builderMethodName = "newBuilder", setterPrefix = "set")
public class LogEvent {

    private final String level;
    private final String service;
    private final Instant timestamp;
    private final String message;
}
