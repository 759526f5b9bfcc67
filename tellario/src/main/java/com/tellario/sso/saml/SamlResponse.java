/*
 * Wraps one SAML assertion and reads the value of its subject's NameID.
 */
package com.tellario.sso.saml;

import org.opensaml.saml.saml2.core.Assertion;

public class SamlResponse {
	private Assertion assertion;

	public SamlResponse(Assertion assertion) {
		this.assertion = assertion;
	}

	public String getNameID() {
		return assertion.getSubject().getNameID().getValue();
	}
}
