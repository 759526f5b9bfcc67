/*
 * Drives the single sign-on servlets end to end with mock requests. AuthenticationServlet produces
 * a browser form carrying an AuthnRequest, IdentityProviderStub answers that request with a signed
 * response, and SamlAssertionServlet consumes the response. config() supplies the init parameters,
 * and every helper builds fresh servlets from it. Tampering happens on the decoded XML text, which
 * is then re-encoded, so edited signed content reaches the servlet as a forged document. Log
 * checks use CapturedOutput, which keeps everything printed during the test.
 */
package com.tellario.sso;

import static org.assertj.core.api.Assertions.assertThat;

import com.tellario.core.IkonApplication;
import com.tellario.sso.saml.SamlClient;
import com.tellario.sso.saml.SamlLogoutResponse;
import com.tellario.sso.servlet.AuthenticationServlet;
import com.tellario.sso.servlet.SamlAssertionServlet;
import com.tellario.stubs.IdentityProviderStub;
import com.tellario.webservice.CurrentRequestContext;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServlet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusDetail;
import org.opensaml.saml.saml2.core.StatusMessage;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

@ExtendWith(OutputCaptureExtension.class)
class SamlTest {
    static final String METADATA = "/idp-metadata.xml";
    static final String ACS = "https://sp.example/sso/acs";

    static MockServletConfig config() {
        MockServletConfig config = new MockServletConfig();
        config.addInitParameter("relyingPartyIdentifier", "https://sp.example/${context}");
        config.addInitParameter("assertionConsumerUrl", ACS);
        config.addInitParameter("samlMetadataFile", METADATA);
        return config;
    }

    static String field(String page, String name) {
        // Expects the name attribute directly before value, both double-quoted. It returns the
        // first match's value, which may be empty, and fails with the whole page if there is no
        // match.
        Matcher matcher = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
        assertThat(matcher.find()).as(name + " in " + page).isTrue();
        return matcher.group(1);
    }

    static AuthnRequest signOn(String context) throws Exception {
        AuthenticationServlet servlet = new AuthenticationServlet();
        servlet.init(config());
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/sso/login");
        request.addParameter("context", context);
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);

        // The servlet answers with a form page whose action must be the identity provider's SSO
        // endpoint and whose RelayState echoes the context.
        String page = response.getContentAsString();
        assertThat(page).contains("action=\"http://localhost:8180/sso\"");
        assertThat(field(page, "RelayState")).isEqualTo(context);
        // SAMLRequest is only base64-decoded before parsing, so the servlet must send the XML
        // undeflated.
        return (AuthnRequest) XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                new ByteArrayInputStream(Base64.getDecoder().decode(field(page, "SAMLRequest"))));
    }

    static MockHttpServletRequest post(String samlResponse) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/sso/acs");
        request.addHeader("User-Agent", "test-browser");
        request.addParameter("SAMLResponse", samlResponse);
        // RelayState is fixed to acme, the context every signOn call here uses.
        request.addParameter("RelayState", "acme");
        return request;
    }

    static int consume(String samlResponse) throws Exception {
        SamlAssertionServlet servlet = new SamlAssertionServlet();
        servlet.init(config());
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Only the status is returned; callers inspect the log and CurrentRequestContext
        // themselves.
        servlet.service(post(samlResponse), response);
        return response.getStatus();
    }

    static String edit(String samlResponse, String from, String to) {
        String xml = new String(Base64.getDecoder().decode(samlResponse), StandardCharsets.UTF_8);
        // Asserting the text is present makes sure the edit really changes the document;
        // String.replace swaps every occurrence.
        assertThat(xml).contains(from);
        return Base64.getEncoder().encodeToString(xml.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void postsAuthnRequestToIdentityProvider() throws Exception {
        AuthnRequest request = signOn("acme");
        assertThat(request.getIssuer().getValue()).isEqualTo("https://sp.example/acme");
        assertThat(request.getAssertionConsumerServiceURL()).isEqualTo(ACS);
        assertThat(request.getDestination()).isEqualTo("http://localhost:8180/sso");
    }

    @Test
    void acceptsSignedResponse(CapturedOutput output) throws Exception {
        String samlResponse = IdentityProviderStub.signedResponse(signOn("acme"), "alice");
        // The servlet runs on the test thread, so the request context it leaves behind is readable
        // here, including the User-Agent header set by post().
        consume(samlResponse);
        assertThat(output.getOut()).doesNotContain("Error in webservice sso");
        assertThat(CurrentRequestContext.getUserAgent()).isEqualTo("test-browser");
        assertThat(CurrentRequestContext.getLocale()).isEqualTo(IkonApplication.getInstance().getDefaultLocale());

        // A second, direct parse through SamlClient with the same relying party, ACS URL and
        // metadata shows that the subject NameID is alice.
        SamlClient client = SamlClient.fromMetadata("https://sp.example/acme", ACS,
                new InputStreamReader(SamlClient.class.getResourceAsStream(METADATA), StandardCharsets.UTF_8),
                SamlClient.SamlIdpBinding.POST);
        assertThat(client.processPostFromIdentityProvider(post(samlResponse)).getNameID()).isEqualTo("alice");
    }

    @Test
    void refusesForgedOrFailedResponse(CapturedOutput output) throws Exception {
        String samlResponse = IdentityProviderStub.signedResponse(signOn("acme"), "alice");
        // Changing the NameID text after signing breaks the signature, so the servlet answers 401
        // and logs why.
        assertThat(consume(edit(samlResponse, ">alice<", ">mallory<"))).isEqualTo(401);
        assertThat(output.getOut()).contains("Error in webservice sso processing").contains("no valid signature");

        // The captured output still holds the earlier error, so this check looks for the status
        // text specific to this case.
        assertThat(consume(edit(samlResponse, StatusCode.SUCCESS, StatusCode.REQUESTER))).isEqualTo(401);
        assertThat(output.getOut()).contains("status is " + StatusCode.REQUESTER);
    }

    @Test
    void answersServerErrorWhenConfigurationFails() throws Exception {
        // An empty config lacks every init parameter, so both servlets must answer 500 to the same
        // dummy POST.
        for (HttpServlet servlet : List.of(new AuthenticationServlet(), new SamlAssertionServlet())) {
            servlet.init(new MockServletConfig());
            MockHttpServletResponse response = new MockHttpServletResponse();
            servlet.service(post("none"), response);
            assertThat(response.getStatus()).isEqualTo(500);
        }
    }

    @Test
    void readsLogoutStatus() {
        Status status = (Status) XMLObjectSupport.buildXMLObject(Status.DEFAULT_ELEMENT_NAME);
        StatusCode code = (StatusCode) XMLObjectSupport.buildXMLObject(StatusCode.DEFAULT_ELEMENT_NAME);
        code.setValue(StatusCode.SUCCESS);
        status.setStatusCode(code);
        // With only a Success code, the status is valid, and the absent message and detail both
        // read as none.
        SamlLogoutResponse success = new SamlLogoutResponse(status);
        assertThat(success.isValid()).isTrue();
        assertThat(success.isNotValid()).isFalse();
        assertThat(success.getMessage()).isEqualTo("none");
        assertThat(success.getDetails()).isEqualTo("none");

        // Reuses the same Status: a Responder code, a message and an empty detail give a failure
        // whose details read as something other than none.
        code.setValue(StatusCode.RESPONDER);
        StatusMessage message = (StatusMessage) XMLObjectSupport.buildXMLObject(StatusMessage.DEFAULT_ELEMENT_NAME);
        message.setValue("session unknown");
        status.setStatusMessage(message);
        status.setStatusDetail((StatusDetail) XMLObjectSupport.buildXMLObject(StatusDetail.DEFAULT_ELEMENT_NAME));
        SamlLogoutResponse failure = new SamlLogoutResponse(status);
        assertThat(failure.isNotValid()).isTrue();
        assertThat(failure.getStatusCode()).isEqualTo(StatusCode.RESPONDER);
        assertThat(failure.getMessage()).isEqualTo("session unknown");
        assertThat(failure.getDetails()).isNotEqualTo("none");
    }
}
