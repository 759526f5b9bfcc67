/*
 * Checks that CurrentRequestContext keeps request values per thread and that WebService subclasses
 * answer from them. The first test fills the context, reads it back, shows that another thread
 * sees nothing, and clears it. The second starts a Spring context around a small service and
 * resolves localized messages from the context's locale and user data. Clearing after each test
 * stops values leaking into the next test on a reused thread.
 */
package com.tellario.webservice;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.tellario.core.IkonApplication;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.logging.Log;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class WebServiceTest {
    static class GreetingService extends WebService {
        String greet() {
            // Fills the greeting text with the user id and the active account id, in the current
            // request locale.
            return getMessage("greeting", getCurrentUserId(), getActiveAccountId());
        }
    }

    @AfterEach
    void clear() {
        CurrentRequestContext.clear();
    }

    @Test
    void keepsRequestValuesPerThreadUntilCleared() throws Exception {
        // A null locale reads back as the application's default locale, but after clear() the
        // locale reads as null.
        CurrentRequestContext.set("ticket", "agent", null, Map.of("userId", "u"));
        CurrentRequestContext.setActivityParameters(new String[] {"a"});
        assertThat(CurrentRequestContext.getTicket()).isEqualTo("ticket");
        assertThat(CurrentRequestContext.getUserAgent()).isEqualTo("agent");
        assertThat(CurrentRequestContext.getLocale()).isEqualTo(IkonApplication.getInstance().getDefaultLocale());
        assertThat(CurrentRequestContext.getActivityParameters()).containsExactly("a");
        // supplyAsync runs on a pool thread where nothing was set, so the ticket is null there.
        assertThat(CompletableFuture.supplyAsync(CurrentRequestContext::getTicket).get()).isNull();

        CurrentRequestContext.setUserData(Map.of("userId", "v"));
        assertThat(CurrentRequestContext.getUserData()).containsEntry("userId", "v");
        CurrentRequestContext.clear();
        assertThat(CurrentRequestContext.getTicket()).isNull();
        assertThat(CurrentRequestContext.getUserAgent()).isNull();
        assertThat(CurrentRequestContext.getLocale()).isNull();
        assertThat(CurrentRequestContext.getUserData()).isNull();
        assertThat(CurrentRequestContext.getActivityParameters()).isNull();
    }

    @Test
    void answersFromRequestUserDataInRequestLocale() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(GreetingService.class)) {
            GreetingService service = context.getBean(GreetingService.class);
            assertThat(service.started).isTrue();

            UUID user = UUID.randomUUID(), primary = UUID.randomUUID(), active = UUID.randomUUID();
            Map<String, Object> userData = Map.of("userId", user, "primaryAccountId", primary, "activeAccountId", active);
            CurrentRequestContext.set(null, null, Locale.GERMAN, userData);
            // The same user data in another locale gives the German or English text with the same
            // arguments in place.
            assertThat(service.greet()).isEqualTo("Hallo " + user + ", Konto " + active);
            assertThat(service.getPrimaryAccountId()).isEqualTo(primary);
            CurrentRequestContext.set(null, null, Locale.ENGLISH, userData);
            assertThat(service.greet()).isEqualTo("Hello " + user + ", account " + active);

            Log log = mock(Log.class);
            // traceMetrics passes the text unchanged to the log's trace level.
            service.traceMetrics(log, "took 5 ms");
            verify(log).trace("took 5 ms");
        }
    }
}
