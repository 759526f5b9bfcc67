/*
 * Holds static references to the application singleton and its log, and declares no methods.
 */
package com.tellario.webservice;

import com.tellario.core.IkonApplication;

import org.apache.commons.logging.Log;

public class RestServiceFacade {
	private static Log log = IkonApplication.getInstance().getLog();
	private static IkonApplication application = IkonApplication.getInstance();

}
