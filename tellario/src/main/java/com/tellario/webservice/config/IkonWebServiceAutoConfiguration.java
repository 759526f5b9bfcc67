/*
 * Spring configuration that supplies a JWT helper and a Log bean, and creates the log file's
 * directory at startup if it is missing. The Kafka-backed IkonLogger is built only when
 * ikon.logger.enabled is present and not "false". Otherwise defaultLog supplies the application's
 * own log, because no Log bean exists.
 */
package com.tellario.webservice.config;

import com.tellario.core.IkonApplication;
import com.tellario.core.utils.CommonUtils;
import com.tellario.loggerservice.event.LogEvent;
import com.tellario.webservice.logger.IkonLogger;
import com.tellario.webservice.security.IkonJwtTokenUtil;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.commons.logging.Log;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.core.KafkaTemplate;

@Configuration
public class IkonWebServiceAutoConfiguration {

    /**
     * Defaults to empty. An empty path has no parent, so init then creates nothing.
     */
    @Value("${logging.file.name:}")
    private String logFilePathStr;

    @Bean
    @ConditionalOnMissingBean
    IkonJwtTokenUtil ikonJwtTokenUtil(@Value("${spring.security.oauth2.resourceserver.jwt.issuer-uri}")String issuerUri) {
        return new IkonJwtTokenUtil(issuerUri);
    }

    @PostConstruct
    public void init() throws IOException {
        Path logPath = null;
        Path logFilePath = Path.of(this.logFilePathStr);
        // A value naming an existing directory is left alone. Otherwise the parent is used; for
        // example, "logs/app.log" gives "logs".
        if (!logFilePath.toFile().isDirectory()) {
            logPath = logFilePath.getParent();
        }

        if (null != logPath) {
            File logDirectory = logPath.toFile();
            if (!logDirectory.exists()) {
                System.out.println(CommonUtils.strcat("Log directory missing. Creating log directory '", logPath.normalize().toAbsolutePath(), "'."));
                // A failed mkdirs is only printed and does not stop startup.
                if (!logDirectory.mkdirs()) {
                    System.out.println(CommonUtils.strcat("Unable to create log directory at ", logPath.normalize().toAbsolutePath()));
                }
            }
        }
    }

    @Bean
    @ConditionalOnProperty(
            name = "ikon.logger.enabled",
            havingValue = "",
            matchIfMissing = false)
    Log log(@Value("${spring.application.name}") String applicationName, KafkaTemplate<String,LogEvent> kafkaTemplate) {
    	System.out.println("############################### CREATING IKON LOGGER ###########################################");
    	if (applicationName == null) {
    		System.out.println("WARNING: null value for spring.application.name");
    		// Element 1 of the stack trace is the frame that called this method, so its class name
    		// becomes the logger name.
    		applicationName = new Throwable().getStackTrace()[1].getClassName();
    	}
    	
        // The application's own log is passed in alongside the Kafka template that carries
        // LogEvent messages.
        return new IkonLogger(
        		applicationName,
        		IkonApplication.getInstance().getLog(), 
        		kafkaTemplate);
    }

    @Bean
    @ConditionalOnMissingBean(Log.class)
    Log defaultLog() {
    	System.out.println("############################### CREATING DEFAULT LOGGER ###########################################");
        return  IkonApplication.getInstance().getLog();
    }
}
