/*
 * Singleton holding a commons-logging Log and the JVM default locale. getMessage looks up key in
 * the messages bundle for the locale, with ResourceBundle's fallback and a
 * MissingResourceException when the key is absent, and fills the placeholders with MessageFormat.
 * traceMetrics writes at trace level to the Log it is given.
 */
package com.tellario.core;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IkonApplication {
	private static final IkonApplication instance = new IkonApplication();

	private final Log log = LogFactory.getLog(IkonApplication.class);

	public static IkonApplication getInstance() { return instance; }

	public Log getLog() { return log; }

	public Locale getDefaultLocale() { return Locale.getDefault(); }

	public String getMessage(String key, Locale locale, Object... args) {
		String pattern = ResourceBundle.getBundle("messages", locale).getString(key);
		return new MessageFormat(pattern, locale).format(args);
	}

	public void traceMetrics(Log log, String message) {
		log.trace(message);
	}
}
