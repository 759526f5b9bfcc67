/*
 * Unchecked exception carrying only a message, so methods need no throws clause.
 */
package com.tellario.webservice.exception;

public class AuthenticationException extends RuntimeException{
    public AuthenticationException(String errorMessage) {
        super (errorMessage);
    }
}
