/*
 * Wraps the Status of a SAML logout response and reads its code, message and detail. The exchange
 * counts as successful only when the top-level status code equals the SAML success URI, and a
 * missing message or detail is returned as the text "none".
 */
package com.tellario.sso.saml;

import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusDetail;
import org.opensaml.saml.saml2.core.StatusMessage;

public class SamlLogoutResponse {
	private Status status;
	
	public SamlLogoutResponse(Status status) {
		this.status = status;
	}
	
	public boolean isValid() {
		return StatusCode.SUCCESS.equals(status.getStatusCode().getValue());
    }
	
    public boolean isNotValid() {
    	return !isValid();
    }
	
    public String getStatusCode() {
    	return status.getStatusCode().getValue();
    }
    
    public String getMessage() { 
    	StatusMessage statusMessage = status.getStatusMessage();
    	return statusMessage == null ? "none" : statusMessage.getValue();    	
    }

    public String getDetails() {
    	StatusDetail statusDetail = status.getStatusDetail();
    	// The detail is rendered with its toString, not by reading its child elements.
    	return statusDetail == null ? "none" : statusDetail.toString();    	
    }

}
