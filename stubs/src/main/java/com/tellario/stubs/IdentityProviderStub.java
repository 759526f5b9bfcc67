/*
 * Plays a SAML identity provider over the JDK HTTP server. handle merges query and form fields,
 * unmarshals the AuthnRequest and answers with an auto-posting page carrying the output of
 * signedResponse. Any failure, such as a missing SAMLRequest, gives 400.
 */
package com.tellario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;

/**
 * Stand-in for a SAML 2.0 identity provider (a sign-in service, not rebuilt here).
 * It signs in anybody: POST /sso takes an AuthnRequest (SAMLRequest, RelayState and an optional
 * "user", default "user@example.com") and answers with a page whose form posts a signed Success
 * SAMLResponse for that user to the request's AssertionConsumerServiceURL.
 * Its key is idp.p12, described by idp-metadata.xml. Port: -Didp.port (8180, as in the metadata).
 */
public class IdentityProviderStub {
    public static final String ENTITY_ID = "urn:stub:identity-provider";

    static {
        try {
            InitializationService.initialize();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("idp.port", 8180);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/sso", IdentityProviderStub::handle);
        server.start();
        System.out.println("Identity provider stand-in at http://localhost:" + port + "/sso");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // the server's thread starts with the system class loader, where exec:java's classpath is missing
        Thread.currentThread().setContextClassLoader(IdentityProviderStub.class.getClassLoader());
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> form = parseForm((query == null ? "" : query + "&")
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] page;
        int code = 200;
        try {
            // Reads SAMLRequest only as plain Base64 XML. Under the HTTP-Redirect binding an
            // identity provider first inflates a DEFLATE-compressed request, which this stub does
            // not do, so such requests end in 400.
            AuthnRequest request = (AuthnRequest) XMLObjectSupport.unmarshallFromInputStream(
                    XMLObjectProviderRegistrySupport.getParserPool(),
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(form.get("SAMLRequest"))));
            String relayState = form.getOrDefault("RelayState", "");
            page = ("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                    + request.getAssertionConsumerServiceURL() + "\">"
                    + "<input type=\"hidden\" name=\"SAMLResponse\" value=\""
                    + signedResponse(request, form.getOrDefault("user", "user@example.com")) + "\"/>"
                    + "<input type=\"hidden\" name=\"RelayState\" value=\"" + relayState.replace("\"", "&quot;") + "\"/>"
                    + "<noscript><input type=\"submit\"/></noscript></form></body></html>").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 400;
            page = ("Bad SAMLRequest: " + e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
        exchange.sendResponseHeaders(code, page.length);
        exchange.getResponseBody().write(page);
        exchange.close();
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /**
     * A Success Response to the request, its Assertion for user signed with the stand-in's key, Base64 encoded.
     */
    public static String signedResponse(AuthnRequest request, String user) throws Exception {
        Instant now = Instant.now();
        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID("_" + UUID.randomUUID());
        response.setIssueInstant(now);
        response.setInResponseTo(request.getID());
        response.setDestination(request.getAssertionConsumerServiceURL());
        response.setIssuer(issuer());
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(StatusCode.SUCCESS);
        status.setStatusCode(statusCode);
        response.setStatus(status);

        // The assertion carries only an issuer and a NameID. An identity provider following the
        // SAML web browser SSO profile also adds a bearer SubjectConfirmation and an
        // AuthnStatement.
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID("_" + UUID.randomUUID());
        assertion.setIssueInstant(now);
        assertion.setIssuer(issuer());
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(user);
        subject.setNameID(nameId);
        assertion.setSubject(subject);
        response.getAssertions().add(assertion);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(IdentityProviderStub.class.getResourceAsStream("/idp.p12"), "changeit".toCharArray());
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(new BasicX509Credential((X509Certificate) keyStore.getCertificate("idp"),
                (PrivateKey) keyStore.getKey("idp", "changeit".toCharArray())));
        signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
        signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
        assertion.setSignature(signature);
        XMLObjectSupport.marshall(response);
        Signer.signObject(signature);
        String xml = SerializeSupport.nodeToString(response.getDOM());
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    private static Issuer issuer() {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(ENTITY_ID);
        return issuer;
    }

    @SuppressWarnings("unchecked")
    private static <T> T build(QName name) {
        return (T) XMLObjectSupport.buildXMLObject(name);
    }
}
