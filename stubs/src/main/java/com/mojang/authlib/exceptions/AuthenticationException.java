// Stand-in for authlib's AuthenticationException (not served by any registry).
package com.mojang.authlib.exceptions;

public class AuthenticationException extends Exception {
    public AuthenticationException(final String message) {
        super(message);
    }
}
