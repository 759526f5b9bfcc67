/*
 * Keeps per-thread request data (ticket, user agent, locale, user data map and activity
 * parameters) in static ThreadLocals. Code on the same thread, such as WebService, can then read
 * them without passing them along. set fills four of them, and clear removes all five.
 */
package com.tellario.webservice;

import com.tellario.core.IkonApplication;

import java.util.Locale;
import java.util.Map;

public class CurrentRequestContext {
	private static ThreadLocal<String> ticketContext = new ThreadLocal<String>();
	private static ThreadLocal<String> userAgentContext = new ThreadLocal<String>();
	
	private static ThreadLocal<Locale> localeContext = new ThreadLocal<Locale>();
	private static ThreadLocal<Map<String, Object>> userData = new ThreadLocal<Map<String, Object>>();
	
	/**
	 * Set and read only through its own accessors; set neither writes nor resets it.
	 */
	private static ThreadLocal<String[]> activityParameters = new ThreadLocal<String[]>();
	
	public static void set(String ticket, String userAgent, Locale locale, Map<String, Object> userData_) {
		ticketContext.set(ticket);		
		userData.set(userData_);
		
		userAgentContext.set(userAgent);
		
		// A null locale is replaced by the application's default locale, so callers of getLocale
		// get that default after set(…, null, …).
		if (locale == null)
			localeContext.set(IkonApplication.getInstance().getDefaultLocale());
		else
			localeContext.set(locale);
	}

	public static String getTicket() { return ticketContext.get(); }
	public static String getUserAgent() { return userAgentContext.get(); }
	
	public static Map<String, Object> getUserData() { return userData.get(); }
	
	public static Locale getLocale() { return localeContext.get(); }

	public static void setUserData(Map<String, Object> userData_) { userData.set(userData_); }
	
	public static void setActivityParameters(String[] parameters) { activityParameters.set(parameters); }
	public static String[] getActivityParameters() { return activityParameters.get(); }
		
	/**
	 * Uses remove rather than setting null, so a pooled thread keeps no entries from the previous
	 * request.
	 */
	public static void clear() {
		ticketContext.remove();		
		userAgentContext.remove();
		localeContext.remove();
		userData.remove();
		activityParameters.remove();
	}
}
