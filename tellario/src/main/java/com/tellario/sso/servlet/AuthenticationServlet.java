/*
 * Starts SAML single sign-on. Both GET and POST run processRequest, which builds a SamlClient from
 * the servlet's init parameters and a classpath metadata file, then redirects the browser to the
 * identity provider. The request's "context" parameter is put into ${context} placeholders of the
 * relying-party identifier. The same parameter is also sent as RelayState, so the assertion
 * servlet can rebuild the identifier when the browser returns. Configuration failures answer 500,
 * while redirect failures are only logged.
 */
package com.tellario.sso.servlet;

import com.tellario.core.IkonApplication;
import com.tellario.sso.saml.SamlClient;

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

public class AuthenticationServlet extends HttpServlet {
	private static Log log = IkonApplication.getInstance().getLog();
   
	// Doget method
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException { processRequest(req,resp); }
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException { processRequest(req, resp); }
	
	/**
	 * The name is resolved relative to SamlClient's package unless it starts with "/". A missing
	 * resource gives a null stream, which InputStreamReader rejects, so the caller ends in the 500
	 * branch.
	 */
	private static Reader getXml(String name) throws IOException {
		return new InputStreamReader(SamlClient.class.getResourceAsStream(name), "UTF-8");
	}
   
   
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Declared outside the try so the second block can use the client built in the first.
		SamlClient client = null;
		
		try {
			ServletConfig config = getServletConfig();
			
			String relyingPartyIdentifier = config.getInitParameter("relyingPartyIdentifier");
			String assertionConsumerUrl = config.getInitParameter("assertionConsumerUrl");
			String samlMetadataFile = config.getInitParameter("samlMetadataFile");
			
			// Metadata url dynamic variables
			final Map<String, String> ssoVariables = new HashMap<String, String>();
			ssoVariables.put("context", req.getParameter("context"));	
			StringSubstitutor ssoSubstitutor = new StringSubstitutor(ssoVariables);
			// Example: identifier "urn:app:${context}" with context "sales" becomes
			// "urn:app:sales".
			String relyingPartyIdentifierFinal = ssoSubstitutor.replace(relyingPartyIdentifier);
			
			// SSO Initialization
			client = SamlClient.fromMetadata(
					relyingPartyIdentifierFinal, 
					assertionConsumerUrl, // Assertion consumer URL
					getXml(samlMetadataFile), // Metadata file
					SamlClient.SamlIdpBinding.POST // POST or REDIRECT binding
			);
		} catch (Exception e) { 
			log.error("Error in webservice sso configuration", e); 
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			// Returning here keeps the redirect block from running with a null client.
			return;
		}
	
		
		// Failures here are only logged, with no error status, because the redirect may already
		// have written to the response.
		try {
			// Identity provider redirection
			client.redirectToIdentityProvider(
					resp, 
					req.getParameter("context")	// RelayState variable
			);
		} catch (Exception e) { log.error("Error in webservice sso processing", e); }
	}
}
