package com.tellario.webservice.exception;

/**
 * Unchecked exception carrying only a message, so methods need no throws clause.
 */
public class AuthorizationException  extends RuntimeException {
    public AuthorizationException(String message) {
        super(message);
    }
}
