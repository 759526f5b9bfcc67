/*
 * Serves GET /greeting. It verifies the Authorization header itself with IkonJwtTokenUtil and
 * stores the token, user agent, locale and three ids from the claims in CurrentRequestContext. It
 * then answers with the greeting message built from the inherited WebService getters, and clears
 * the context when the request ends.
 */
package com.tellario.example;

import com.tellario.webservice.CurrentRequestContext;
import com.tellario.webservice.WebService;
import com.tellario.webservice.security.IkonJwtTokenUtil;
import com.tellario.webservice.security.IkonUserTokenContext;

import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class GreetingController extends WebService {
    private final IkonJwtTokenUtil tokenUtil;
    private final Log log;

    public GreetingController(IkonJwtTokenUtil tokenUtil, Log log) {
        this.tokenUtil = tokenUtil;
        this.log = log;
    }

    @GetMapping("/greeting")
    public String greeting(@RequestHeader("Authorization") String authorization,
            @RequestHeader(value = "User-Agent", required = false) String userAgent, Locale locale) throws Exception {
        // Throws before anything is stored when verification fails, so that path needs no clear.
        IkonUserTokenContext token = tokenUtil.verifyAccessTokenLocal(authorization);
        // Map.of refuses null values, so a token lacking any of the three ids fails here with
        // NullPointerException, before the try.
        CurrentRequestContext.set(token.getToken(), userAgent, locale, Map.of("userId", token.getUserId(),
                "primaryAccountId", token.getPrimaryAccountId(), "activeAccountId", token.getActiveAccountId()));
        try {
            log.info("Greeting user " + getCurrentUserId() + " of account " + getPrimaryAccountId());
            // With Accept-Language de, the test expects "Hallo <userId>, Ihr aktives Konto ist
            // <activeAccountId>.", the two ids stored above.
            return getMessage("greeting", getCurrentUserId(), getActiveAccountId());
        } finally {
            CurrentRequestContext.clear();
        }
    }
}
