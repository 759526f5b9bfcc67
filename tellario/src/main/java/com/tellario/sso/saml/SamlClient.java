/*
 * Acts as the service-provider side of SAML 2.0 sign-in. fromMetadata reads the identity
 * provider's metadata, keeping the single sign-on URL for the chosen binding and every certificate
 * not marked for encryption. redirectToIdentityProvider sends a fresh AuthnRequest to that URL.
 * processPostFromIdentityProvider accepts the returned SAMLResponse only when its status is
 * Success and the response or its first assertion carries a signature that validates against one
 * of those certificates. The static block initializes OpenSAML before any of these methods builds
 * or parses XML.
 */
package com.tellario.sso.saml;

import com.tellario.webservice.exception.AuthenticationException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.text.StringEscapeUtils;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

public class SamlClient {
	/**
	 * Chooses both which SingleSignOnService is taken from the metadata and how
	 * redirectToIdentityProvider delivers the request.
	 */
	public enum SamlIdpBinding { POST, REDIRECT }

	static {
		// A failure here makes class initialization fail with ExceptionInInitializerError, so no
		// SamlClient can be used.
		try {
			InitializationService.initialize();
		} catch (InitializationException e) {
			throw new IllegalStateException("OpenSAML initialization failed", e);
		}
	}

	private String relyingPartyIdentifier;
	private String assertionConsumerUrl;
	private String identityProviderUrl;
	private SamlIdpBinding binding;
	/**
	 * Signing certificates from the metadata; when the list is empty, verifies always returns
	 * false and every response is refused.
	 */
	private List<Credential> credentials;

	private SamlClient(String relyingPartyIdentifier, String assertionConsumerUrl, String identityProviderUrl,
			SamlIdpBinding binding, List<Credential> credentials) {
		this.relyingPartyIdentifier = relyingPartyIdentifier;
		this.assertionConsumerUrl = assertionConsumerUrl;
		this.identityProviderUrl = identityProviderUrl;
		this.binding = binding;
		this.credentials = credentials;
	}

	public static SamlClient fromMetadata(String relyingPartyIdentifier, String assertionConsumerUrl, Reader metadata,
			SamlIdpBinding binding) throws Exception {
		EntityDescriptor entity = (EntityDescriptor) XMLObjectSupport.unmarshallFromReader(
				XMLObjectProviderRegistrySupport.getParserPool(), metadata);
		// Only the SAML 2.0 protocol descriptor counts; an entity lacking one is refused.
		IDPSSODescriptor idp = entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
		if (idp == null)
			throw new AuthenticationException("No IDPSSODescriptor in the metadata of " + entity.getEntityID());

		String bindingUri = binding == SamlIdpBinding.POST
				? SAMLConstants.SAML2_POST_BINDING_URI : SAMLConstants.SAML2_REDIRECT_BINDING_URI;
		String identityProviderUrl = null;
		// If several services share the binding, the last one listed wins.
		for (SingleSignOnService service : idp.getSingleSignOnServices()) {
			if (bindingUri.equals(service.getBinding()))
				identityProviderUrl = service.getLocation();
		}
		if (identityProviderUrl == null)
			throw new AuthenticationException("No SingleSignOnService for " + bindingUri + " in " + entity.getEntityID());

		List<Credential> credentials = new ArrayList<>();
		for (KeyDescriptor key : idp.getKeyDescriptors()) {
			// Only keys marked for encryption are skipped, so keys marked signing and keys with no
			// use both become credentials. One KeyInfo may hold several certificates.
			if (key.getUse() == UsageType.ENCRYPTION || key.getKeyInfo() == null)
				continue;
			for (X509Certificate certificate : KeyInfoSupport.getCertificates(key.getKeyInfo()))
				credentials.add(new BasicX509Credential(certificate));
		}
		return new SamlClient(relyingPartyIdentifier, assertionConsumerUrl, identityProviderUrl, binding, credentials);
	}

	public void redirectToIdentityProvider(HttpServletResponse response, String relayState) throws Exception {
		AuthnRequest request = (AuthnRequest) XMLObjectSupport.buildXMLObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
		request.setID("_" + UUID.randomUUID());
		request.setIssueInstant(Instant.now());
		// Asks for the answer by HTTP-POST whatever binding carries this request, matching
		// processPostFromIdentityProvider, which reads the SAMLResponse request parameter.
		request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
		request.setAssertionConsumerServiceURL(assertionConsumerUrl);
		request.setDestination(identityProviderUrl);
		Issuer issuer = (Issuer) XMLObjectSupport.buildXMLObject(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue(relyingPartyIdentifier);
		request.setIssuer(issuer);
		byte[] xml = SerializeSupport.nodeToString(XMLObjectSupport.marshall(request)).getBytes(StandardCharsets.UTF_8);

		// POST binding: the request XML is Base64 encoded without compression and sent by a page
		// that submits itself, with the URL and relay state HTML-escaped. Without script, the
		// noscript button submits instead.
		if (binding == SamlIdpBinding.POST) {
			response.setContentType("text/html;charset=UTF-8");
			response.getWriter().write("<html><body onload=\"document.forms[0].submit()\">"
					+ "<form method=\"post\" action=\"" + StringEscapeUtils.escapeHtml4(identityProviderUrl) + "\">"
					+ "<input type=\"hidden\" name=\"SAMLRequest\" value=\"" + Base64.getEncoder().encodeToString(xml) + "\"/>"
					+ (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\""
							+ StringEscapeUtils.escapeHtml4(relayState) + "\"/>")
					+ "<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>");
		} else {
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			// nowrap true gives raw DEFLATE without zlib header or checksum, as the HTTP-Redirect
			// binding expects. Closing the stream finishes compression before toByteArray reads
			// it.
			try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
				out.write(xml);
			}
			String url = identityProviderUrl + (identityProviderUrl.contains("?") ? "&" : "?") + "SAMLRequest="
					+ URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8)
					+ (relayState == null ? "" : "&RelayState=" + URLEncoder.encode(relayState, StandardCharsets.UTF_8));
			response.sendRedirect(url);
		}
	}

	public SamlResponse processPostFromIdentityProvider(HttpServletRequest request) throws Exception {
		String encoded = request.getParameter("SAMLResponse");
		if (encoded == null)
			throw new AuthenticationException("No SAMLResponse in the request");
		// The MIME decoder tolerates line breaks inside the Base64; text that is not Base64 throws
		// IllegalArgumentException.
		XMLObject xml = XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
				new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)));
		if (!(xml instanceof Response))
			throw new AuthenticationException("SAMLResponse is not a SAML 2.0 Response");
		Response response = (Response) xml;

		// A missing Status or StatusCode yields null, which fails the Success check and is
		// reported as status null.
		String status = response.getStatus() == null || response.getStatus().getStatusCode() == null
				? null : response.getStatus().getStatusCode().getValue();
		if (!StatusCode.SUCCESS.equals(status))
			throw new AuthenticationException("SAML response status is " + status);
		if (response.getAssertions().isEmpty())
			throw new AuthenticationException("SAML response has no assertion");
		// Only the first assertion is checked and returned; any others are ignored.
		Assertion assertion = response.getAssertions().get(0);

		// One valid signature suffices, on the whole response or on the assertion.
		// IdentityProviderStub signs only the assertion, so its responses pass through the second
		// check.
		if (!verifies(response.getSignature()) && !verifies(assertion.getSignature()))
			throw new AuthenticationException("SAML response carries no valid signature");
		return new SamlResponse(assertion);
	}

	private boolean verifies(Signature signature) {
		if (signature == null)
			return false;
		try {
			// The SAML signature profile is checked before any cryptographic check; a profile
			// failure returns false instead of throwing.
			new SAMLSignatureProfileValidator().validate(signature);
		} catch (Exception e) {
			return false;
		}
		// Each certificate is tried in turn, and the first that validates accepts the signature,
		// so metadata listing several signing certificates works with any of them.
		for (Credential credential : credentials) {
			try {
				SignatureValidator.validate(signature, credential);
				return true;
			} catch (Exception e) {
				// try the next signing certificate
			}
		}
		return false;
	}
}
