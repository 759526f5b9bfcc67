/*
 * Base class for services built on Control. It provides localized messages and user and account
 * ids, all read from the current thread's CurrentRequestContext, plus container lifecycle hooks.
 */
package com.tellario.webservice;

import com.tellario.core.IkonApplication;
import com.tellario.core.control.Control;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.UUID;

import org.apache.commons.logging.Log;

public class WebService extends Control {
	protected int timeoutInMinutes;

	boolean started;
	
	/**
	 * The message locale comes from the thread context, which is the application default unless a
	 * request set one.
	 */
	public String getMessage(String messageKey, Object ... formatArgs) {
		return IkonApplication.getInstance().getMessage(messageKey, CurrentRequestContext.getLocale(), formatArgs);
	}
	
	protected void traceMetrics(Log log, String message) {
		IkonApplication.getInstance().traceMetrics(log, message);
	}
	
	/**
	 * Each id getter needs user data set on this thread. A null map throws NullPointerException,
	 * and a non-UUID entry throws ClassCastException.
	 */
	protected UUID getCurrentUserId() {
		return (UUID) CurrentRequestContext.getUserData().get("userId");
	}
	
	protected UUID getPrimaryAccountId() {
		return (UUID) CurrentRequestContext.getUserData().get("primaryAccountId");
	}
	
	protected UUID getActiveAccountId() {
		return (UUID) CurrentRequestContext.getUserData().get("activeAccountId");
	}
	
	/**
	 * Runs once after construction and marks the service as started.
	 */
	@PostConstruct
	protected void start() throws Exception {
		this.started = true;
	}
	
	@PreDestroy
	protected void stop() throws Exception {
		
	}
}
