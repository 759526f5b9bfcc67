/*
 * Receives the SAML response posted back by the identity provider. It rebuilds the SamlClient the
 * same way as the authentication servlet, using RelayState as the context put into the
 * relying-party identifier, so both servlets resolve the same identifier when they share init
 * parameters. It then seeds the thread's CurrentRequestContext with only the user agent and
 * default locale, and has the client process the post. Configuration failure answers 500 and
 * processing failure answers 401. On success nothing is written to the response here.
 */
package com.tellario.sso.servlet;

import com.tellario.core.IkonApplication;
import com.tellario.sso.saml.SamlClient;
import com.tellario.sso.saml.SamlResponse;
import com.tellario.webservice.CurrentRequestContext;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.text.StringSubstitutor;

public class SamlAssertionServlet extends HttpServlet {
	private static Log log = IkonApplication.getInstance().getLog();
   
	// Doget method
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req,resp);
	}

	// Dopost method
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp);
	}
	
	private static Reader getXml(String name) throws IOException {
		return new InputStreamReader(SamlClient.class.getResourceAsStream(name), "UTF-8");
	}
   
   
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		SamlResponse response = null;
		SamlClient client = null;
		
		// Creates the HTTP session now if the request has none, before any response output.
		req.getSession();
		
		/*
		 * RelayState
		 */ 
		String context = req.getParameter("RelayState");
		String userAgent = req.getHeader("User-Agent");
		
		// RelayState carries the context value sent by the authentication servlet.
		log.debug("SSO RELAYSTATE------------------------ " + context);
		
		try {
			ServletConfig config = getServletConfig();

			String relyingPartyIdentifier = config.getInitParameter("relyingPartyIdentifier");
			String assertionConsumerUrl   = config.getInitParameter("assertionConsumerUrl");
			String samlMetadataFile       = config.getInitParameter("samlMetadataFile");
			
			// Metadata url dynamic variables
			final Map<String, String> ssoVariables = new HashMap<String, String>();
			ssoVariables.put("context", context);	
			StringSubstitutor ssoSubstitutor = new StringSubstitutor(ssoVariables);
			relyingPartyIdentifier = ssoSubstitutor.replace(relyingPartyIdentifier);
			 
			// SSO Initialization
			client = SamlClient.fromMetadata(
					relyingPartyIdentifier, 
					assertionConsumerUrl, 	// Assertion consumer URL
					getXml(samlMetadataFile),// Metadata file
					SamlClient.SamlIdpBinding.POST // POST or REDIRECT binding
			);			
		} catch (Exception e) { 
			log.error("Error in webservice sso configuration", e); 
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		
		try {
			// Sso Request Processing
			CurrentRequestContext.set(
				null, // Ticket 
				userAgent, 
				null, // Locale
				null // UserData
			);	
			// Assertion Mapping
			response = client.processPostFromIdentityProvider(req);
			// The value is discarded, and any exception from this call also lands in the 401
			// branch.
			response.getNameID();
			
		} catch (Exception e) {
			log.error("Error in webservice sso processing", e);
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}
}
