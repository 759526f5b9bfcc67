/*
 * Wraps a commons-logging Log so that each message is written to the wrapped logger and also sent
 * to Kafka as a LogEvent. Every level method first calls the wrapped logger. Then, only if that
 * level is enabled on the wrapped logger, it hands the message to publishLog. publishLog takes the
 * timestamp on the caller's thread and submits the rest of the work to a virtual-thread-per-task
 * executor. That work turns the message and any throwable into text, builds a LogEvent with the
 * level, application name and timestamp, and passes it to IkonLogPublisher.
 */
package com.tellario.webservice.logger;

import com.tellario.kafkautils.service.AbstractKafkaProducerService;
import com.tellario.loggerservice.event.LogEvent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * Ikon logger class
 */
public class IkonLogger implements Log {

    /**
     * Delegate log instance
     */
    private final Log logger;

    /**
     * Application name
     */
    private final String applicationName;

    /**
     * Microservice log publisher
     */
    private final AbstractKafkaProducerService<LogEvent> microserviceLogPublisher;

    /**
     * Executor service for log publishing
     */
    private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * The application name becomes the service field of every published event, and the template is
     * used only to build this logger's own publisher.
     */
    public IkonLogger(String applicationName, Log logger, KafkaTemplate<String, LogEvent> kafkaTemplate) {
        this.logger = logger;
        this.applicationName = applicationName;
        microserviceLogPublisher = new IkonLogPublisher(kafkaTemplate);
    }

    /**
     * The is*Enabled checks only ask the wrapped logger, so its settings decide both what gets
     * printed and what gets published.
     */
    @Override
    public boolean isFatalEnabled() {
        return logger.isFatalEnabled();
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    /**
     * The wrapped logger is called before the level check, so local output does not depend on
     * Kafka publishing.
     */
    @Override
    public void fatal(Object message) {
        logger.fatal(message);
        if (isFatalEnabled()) {
            // Instant.now() runs here, on the caller's thread, so the event keeps the time of the
            // log call even when the task runs later.
            publishLog("FATAL", Instant.now(), message);
        }
    }

    @Override
    public void fatal(Object message, Throwable t) {
        logger.fatal(message, t);
        if (isFatalEnabled()) publishLog("FATAL", Instant.now(), message, t);
    }

    @Override
    public void error(Object message) {
        logger.error(message);
        if (isErrorEnabled()) {
            publishLog("ERROR", Instant.now(), message);
        }
    }

    @Override
    public void error(Object message, Throwable t) {
        logger.error(message, t);
        if (isErrorEnabled()) {
            publishLog("ERROR", Instant.now(), message, t);
        }
    }

    @Override
    public void warn(Object message) {
        logger.warn(message);
        if (isWarnEnabled()) {
            publishLog("WARN", Instant.now(), message);
        }
    }

    @Override
    public void warn(Object message, Throwable t) {
        logger.warn(message, t);
        if (isWarnEnabled()) {
            publishLog("WARN", Instant.now(), message, t);
        }
    }

    @Override
    public void info(Object message) {
        logger.info(message);
        if (isInfoEnabled()) {
            publishLog("INFO", Instant.now(), message);
        }
    }

    @Override
    public void info(Object message, Throwable t) {
        logger.info(message, t);
        if (isInfoEnabled()) {
            publishLog("INFO", Instant.now(), message, t);
        }
    }

    @Override
    public void debug(Object message) {
        logger.debug(message);
        if (isDebugEnabled()) {
            publishLog("DEBUG", Instant.now(), message);
        }
    }

    @Override
    public void debug(Object message, Throwable t) {
        logger.debug(message, t);
        if (isDebugEnabled()) {
            publishLog("DEBUG", Instant.now(), message, t);
        }
    }

    @Override
    public void trace(Object message) {
        logger.trace(message);
        if (isTraceEnabled()) {
            publishLog("TRACE", Instant.now(), message);
        }
    }

    @Override
    public void trace(Object message, Throwable t) {
        logger.trace(message, t);
        if (isTraceEnabled()) {
            publishLog("TRACE", Instant.now(), message, t);
        }
    }

    /**
     * Each call gets its own virtual thread, so events from calls made one after another may reach
     * Kafka in a different order; the timestamp field keeps the order of the calls.
     */
    private void publishLog(String logLevel, Instant timestamp, Object message) {
        executor.submit(
                () -> {
                    LogEvent event = buildLogEvent(logLevel, timestamp, parseMessage(message));
                    microserviceLogPublisher.publishEvent(event);
                }
        );
    }

    /**
     * Builds the text inside the task, so the stack trace is formatted off the caller's thread.
     */
    private void publishLog(String logLevel, Instant timestamp, Object message, Throwable t) {
        executor.submit(
                () -> {
                    StringBuilder messageBuilder = new StringBuilder();
                    // A null message comes back from parseMessage as null, and StringBuilder
                    // appends it as "null"; with t also null, the event text is just "null".
                    messageBuilder.append(parseMessage(message));
                    if (t != null) {
                        // A blank line separates the message from the full stack trace of t, for
                        // example "failed\n\njava.lang.IllegalStateException: ...".
                        messageBuilder.append("\n\n").append(getThrowableAsString(t));
                    }

                    LogEvent event = buildLogEvent(logLevel, timestamp, messageBuilder.toString());
                    microserviceLogPublisher.publishEvent(event);
                }
        );
    }

    /**
     * The message is already a String here, and parseMessage returns a String unchanged, so the
     * second call leaves the text the same.
     */
    private LogEvent buildLogEvent(String logLevel, Instant timestamp, String message) {
        return LogEvent.newBuilder()
                .setLevel(logLevel)
                .setService(applicationName)
                .setTimestamp(timestamp)
                .setMessage(parseMessage(message))
                .build();
    }

    /**
     * Turns any log message object into text. Null stays null, and throwables become their printed
     * stack trace instead of their toString().
     */
    private static String parseMessage(Object message) {
        if (message == null) {
            return null;
        }
        if (message instanceof String) {
            return message.toString();
        }
        // Exception is tested before Throwable, but both branches print the stack trace in the
        // same way, so the result is the same text.
        if (message instanceof Exception exception) {
            return getStackTraceAsString(exception);
        }
        if (message instanceof Throwable exception) {
            return getThrowableAsString(exception);
        }
        // Any other object, for example an Integer 42, becomes "42" through its own toString().
        return message.toString();
    }

    /**
     * printStackTrace writes into an in-memory StringWriter, so the trace, including its causes,
     * comes back as a string rather than going to standard error.
     */
    private static String getStackTraceAsString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Used both for message objects that are Throwables and for the separate Throwable argument of
     * the two-argument log methods.
     */
    private static String getThrowableAsString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }
}
